#!/bin/sh
# Disk metrics for monitor/fetcher/DiskDetailMetricFetcher, tab-separated. For each mount of the
# instance's disks ("/", "/mnt", "/mnt1", ...) one line "0 <used percent> <mount>", followed by up
# to ten lines "1 <mount> <megabytes> <folder>" for its largest top-level folders on that disk.
export LC_ALL=C
df -P | awk 'NR > 1 && ($6 == "/" || $6 ~ /^\/mnt[0-9]*$/) { sub(/%$/, "", $5); print $5 "\t" $6 }' |
while IFS="$(printf '\t')" read -r used mount; do
  printf '0\t%s\t%s\n' "$used" "$mount"
  du -x -m -d 1 "$mount" 2>/dev/null | awk -v m="$mount" '$2 != m' | sort -rn | head -n 10 |
    while IFS="$(printf '\t')" read -r size folder; do
      printf '1\t%s\t%s\t%s\n' "$mount" "$size" "$folder"
    done
done
