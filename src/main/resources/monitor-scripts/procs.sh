#!/bin/sh
# Process metrics for monitor/fetcher/ProcessMetricFetcher, tab-separated, from one listing of all
# processes: first a line "0 <pid> <elapsed [[dd-]hh:]mm:ss> <command>" for each process, then a
# line "1 <pid> <cpu percent> <memory percent> <command>" for each.
export LC_ALL=C
ps -eo pid=,etime=,pcpu=,pmem=,args= | awk '
  {
    pid = $1; elapsed = $2; cpu = $3; mem = $4
    command = $0
    sub(/^ *[^ ]+ +[^ ]+ +[^ ]+ +[^ ]+ +/, "", command)
    gsub(/\t/, " ", command)
    if (command == "") next
    n++
    print "0\t" pid "\t" elapsed "\t" command
    usage[n] = "1\t" pid "\t" cpu "\t" mem "\t" command
  }
  END { for (i = 1; i <= n; i++) print usage[i] }'
