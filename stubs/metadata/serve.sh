#!/usr/bin/env bash
# Stand-in for the instance metadata service: serves the instance identity and the user data on
# 127.0.0.1 from a folder, for programs started with
#   -Dcom.amazonaws.sdk.ec2MetadataServiceEndpointOverride=http://127.0.0.1:PORT
# The user data names this node master or slave and carries a self-signed node TLS context.
# usage: stubs/metadata/serve.sh [PORT] [master|slave]
set -euo pipefail
port=${1:-18080}
role=${2:-master}
dir=$(mktemp -d)
md=$dir/latest/meta-data
mkdir -p "$md/placement"
printf i-0000000001 > "$md/instance-id"
printf 127.0.0.1 > "$md/local-ipv4"
printf localhost > "$md/local-hostname"
printf us-east-1a > "$md/placement/availability-zone"
openssl req -x509 -newkey rsa:2048 -nodes -keyout "$dir/key.pem" -out "$dir/cert.pem" -days 30 \
  -subj /CN=localhost 2>/dev/null
python3 - "$dir" "$role" <<'PY'
import json, sys
d, role = sys.argv[1], sys.argv[2]
cert, key = open(d + "/cert.pem").read(), open(d + "/key.pem").read()
json.dump({"isMaster": role == "master", "isSlave": role == "slave", "clusterId": "j-LOCAL",
           "nodeTlsContext": {"caCertificatePem": cert, "certificatePem": cert, "privateKeyPem": key}},
          open(d + "/latest/user-data", "w"))
PY
exec python3 -m http.server "$port" --bind 127.0.0.1 --directory "$dir"
