#!/usr/bin/env bash
# Stand-in for the YARN ResourceManager's REST API (/ws/v1/cluster: nodes, apps, metrics), which
# the master's poller, ictool --graceful_shrink and the metrics collector ask at
# yarn.resourcemanager.webapp.address (default the master on port 8088), and for the web proxy's
# view of a running MapReduce application master (/proxy/<app>/ws/v1/mapreduce/jobs[/<job>/counters]).
# It answers from files, read again on every request:
# - NodeManagers: one file a node in $YARN_NODES_DIR (default /mnt/var/lib/yarn/nodes), named by its
#   host. Touching the file is the node's heartbeat; one not touched for 600 s (YARN's default
#   expiry) is LOST. Its first line, if any, is the node's state (NEW, RUNNING, UNHEALTHY,
#   DECOMMISSIONING, DECOMMISSIONED, LOST, REBOOTED), else RUNNING; `yarn rmadmin -refreshNodes`
#   (stubs/bin/yarn) changes it. Each node offers this machine's memory.
# - Applications: one MapReduce application a job in $MAPRED_JOBS_DIR (default
#   /mnt/var/lib/mapred/jobs; the jobs of stubs/bin/mapred): job_<t>_<n> is application_<t>_<n>,
#   with the job's state and its application master on the host named in the file.
# It listens on all the host's addresses. usage: stubs/resourcemanager/serve.sh [PORT]
set -euo pipefail
port=${1:-8088}
exec python3 - "$port" "${YARN_NODES_DIR:-/mnt/var/lib/yarn/nodes}" "${MAPRED_JOBS_DIR:-/mnt/var/lib/mapred/jobs}" <<'PY'
import glob, http.server as h, json, os, pwd, re, socket, sys, time, urllib.parse

port, nodes_dir, jobs_dir = int(sys.argv[1]), sys.argv[2], sys.argv[3]
APP_STATES = {"PREP": "ACCEPTED", "RUNNING": "RUNNING", "SUCCEEDED": "FINISHED", "FAILED": "FAILED",
              "KILLED": "KILLED"}


def memory_mb():
    with open("/proc/meminfo") as f:
        return int(f.readline().split()[1]) // 1024


def first_line(path):
    with open(path) as f:
        return f.readline().split()


def jobs():
    """The jobs as stubs/bin/mapred keeps them: first line 'STATE [AM_HOST]', then the counters."""
    out = []
    for path in sorted(glob.glob(os.path.join(jobs_dir, "job_*"))):
        words = first_line(path)
        mtime = int(os.stat(path).st_mtime * 1000)
        state = words[0] if words else "RUNNING"
        out.append({"id": os.path.basename(path), "state": state, "user": pwd.getpwuid(os.stat(path).st_uid).pw_name,
                    "amHost": words[1] if len(words) > 1 else socket.gethostname(),
                    "startTime": mtime, "finishTime": 0 if state in ("PREP", "RUNNING") else mtime})
    return out


def counters(path):
    groups = []
    with open(path) as f:
        for line in f.readlines()[1:]:
            if line.startswith("\t\t") and "=" in line:
                name, value = line.strip().rsplit("=", 1)
                groups[-1]["counter"].append({"name": name, "totalCounterValue": int(value),
                                              "mapCounterValue": 0, "reduceCounterValue": 0})
            elif line.startswith("\t"):
                groups.append({"counterGroupName": line.strip(), "counter": []})
    return groups


def nodes():
    now, mem, out = time.time(), memory_mb(), []
    running = [j for j in jobs() if j["state"] == "RUNNING"]
    for path in sorted(glob.glob(os.path.join(nodes_dir, "*"))):
        host, mtime = os.path.basename(path), os.stat(path).st_mtime
        words = first_line(path)
        state = "LOST" if now - mtime > 600 else (words[0] if words else "RUNNING")
        out.append({"id": host + ":8041", "nodeHostName": host, "nodeHTTPAddress": host + ":8042",
                    "rack": "/default-rack", "state": state, "lastHealthUpdate": int(mtime * 1000),
                    "healthReport": "", "version": "3.3.6", "usedMemoryMB": 0, "availMemoryMB": mem,
                    "numContainers": sum(1 for j in running if j["amHost"] == host)})
    return out


def apps(address):
    out = []
    for j in jobs():
        app_id = j["id"].replace("job_", "application_", 1)
        state = APP_STATES.get(j["state"], j["state"])
        end = j["finishTime"] or int(time.time() * 1000)
        # Running: the web proxy to the application master; finished: the job in the history server.
        url = ("http://%s/proxy/%s/" % (address, app_id) if state in ("ACCEPTED", "RUNNING")
               else "http://%s:19888/jobhistory/job/%s" % (address.split(":")[0], j["id"]))
        out.append({"id": app_id, "state": state, "applicationType": "MAPREDUCE",
                    "progress": 100.0 if j["finishTime"] else 0.0, "trackingUrl": url,
                    "amHostHttpAddress": j["amHost"] + ":8042", "startedTime": j["startTime"],
                    "finishedTime": j["finishTime"], "elapsedTime": end - j["startTime"],
                    "runningContainers": 1 if state == "RUNNING" else 0})
    return out


def metrics(address):
    n, a = nodes(), apps(address)
    count = lambda items, state: sum(1 for i in items if i["state"] == state)
    total = sum(i["availMemoryMB"] for i in n if i["state"] == "RUNNING")
    return {"appsSubmitted": len(a), "appsCompleted": count(a, "FINISHED"),
            "appsPending": count(a, "ACCEPTED"), "appsRunning": count(a, "RUNNING"),
            "appsFailed": count(a, "FAILED"), "appsKilled": count(a, "KILLED"),
            "reservedMB": 0, "availableMB": total, "allocatedMB": 0, "totalMB": total,
            "containersAllocated": count(a, "RUNNING"), "containersReserved": 0,
            "containersPending": 0, "totalNodes": len(n), "activeNodes": count(n, "RUNNING"),
            "lostNodes": count(n, "LOST"), "unhealthyNodes": count(n, "UNHEALTHY"),
            "decommissionedNodes": count(n, "DECOMMISSIONED"), "rebootedNodes": count(n, "REBOOTED")}


class Handler(h.BaseHTTPRequestHandler):
    def do_GET(self):
        url = urllib.parse.urlsplit(self.path)
        query = urllib.parse.parse_qs(url.query)
        states = set(",".join(query.get("states", [])).upper().split(",")) - {""}
        address = self.headers.get("Host", "localhost:%d" % port)
        proxy = re.fullmatch(r"/proxy/application_([0-9]+_[0-9]+)/ws/v1/mapreduce/jobs(?:/([^/]+)/counters)?", url.path)
        if url.path == "/ws/v1/cluster/nodes":
            body = {"nodes": {"node": [n for n in nodes() if not states or n["state"] in states]}}
        elif url.path == "/ws/v1/cluster/apps":
            begin = int(query.get("finishedTimeBegin", ["0"])[0])
            end = int(query.get("finishedTimeEnd", [str(2 ** 63)])[0])
            selected = [a for a in apps(address) if (not states or a["state"] in states)
                        and ("finishedTimeBegin" not in query and "finishedTimeEnd" not in query
                             or begin <= a["finishedTime"] <= end)]
            body = {"apps": {"app": selected} if selected else None}
        elif url.path == "/ws/v1/cluster/metrics":
            body = {"clusterMetrics": metrics(address)}
        elif proxy and not proxy.group(2):
            body = {"jobs": {"job": [{"id": j["id"], "name": j["id"], "user": j["user"], "state": j["state"],
                                      "startTime": j["startTime"], "finishTime": j["finishTime"]}
                                     for j in jobs() if j["id"] == "job_" + proxy.group(1)]}}
        elif proxy and os.path.isfile(os.path.join(jobs_dir, proxy.group(2))):
            body = {"jobCounters": {"id": proxy.group(2), "counterGroup": counters(os.path.join(jobs_dir, proxy.group(2)))}}
        else:
            return self.send_error(404)
        data = json.dumps(body).encode()
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


h.ThreadingHTTPServer(("", port), Handler).serve_forever()
PY
