#!/usr/bin/env bash
# Stand-in for the MapReduce JobHistory server's REST API (/ws/v1/history), which the V2 step
# runner asks, at the master's address on port 19888, for the MapReduce jobs a step started (a
# step whose jobs failed, or whose job list cannot be read, is FAILED). No MapReduce runs on this
# machine (the hadoop stand-in runs a step's main class in a plain JVM), so the job list it serves
# is empty. It listens on all the host's addresses (a V2 master asks at its own address).
# usage: stubs/jobhistory/serve.sh [PORT]
set -euo pipefail
port=${1:-19888}
dir=$(mktemp -d)
mkdir -p "$dir/ws/v1/history/mapreduce"
printf '{"jobs":{"job":[]}}' > "$dir/ws/v1/history/mapreduce/jobs"
# The query (startedTimeBegin, finishedTimeEnd) does not change the answer.
exec python3 -c 'import functools, http.server as h, sys
h.ThreadingHTTPServer(("", int(sys.argv[1])), functools.partial(h.SimpleHTTPRequestHandler, directory=sys.argv[2])).serve_forever()' "$port" "$dir"
