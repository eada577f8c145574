#!/bin/sh
# Instance memory metric for monitor/fetcher/MemMetricFetcher: one line, the free memory in
# megabytes (MemFree of /proc/meminfo).
export LC_ALL=C
awk '$1 == "MemFree:" { printf "%.2f\n", $2 / 1024 }' /proc/meminfo
