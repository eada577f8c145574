#!/bin/sh
# Instance CPU metrics for monitor/fetcher/CPUMetricFetcher: two lines, the percent of CPU time
# spent waiting for IO, then the percent of CPU time busy (neither idle nor waiting), both over a
# one-second sample of the first line of /proc/stat (user nice system idle iowait irq softirq
# steal; the guest times that follow are already counted in user and nice).
export LC_ALL=C
first=$(head -n 1 /proc/stat)
sleep 1
second=$(head -n 1 /proc/stat)
printf '%s\n%s\n' "$first" "$second" | awk '
  { total[NR] = 0; for (i = 2; i <= 9 && i <= NF; i++) total[NR] += $i; idle[NR] = $5; iowait[NR] = $6 }
  END {
    t = total[2] - total[1]
    if (t <= 0) t = 1
    w = iowait[2] - iowait[1]
    printf "%.2f\n%.2f\n", 100 * w / t, 100 * (t - (idle[2] - idle[1]) - w) / t
  }'
