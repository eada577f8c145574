#!/usr/bin/env bash
# Stand-in for the instance metadata service: serves the instance identity, its region document,
# the instance profile (iam/info and the credentials of role local-role: AKIDLOCAL, local-secret)
# and the user data on 127.0.0.1 from a folder, for programs started with
#   -Dcom.amazonaws.sdk.ec2MetadataServiceEndpointOverride=http://127.0.0.1:PORT
# The user data names this node master or slave and carries a self-signed node TLS context: the key
# pair in TLS_DIR (key.pem, cert.pem), made there on first start, so that the nodes of one cluster,
# given the same TLS_DIR, trust each other (default: a new pair at every start).
# usage: stubs/metadata/serve.sh [PORT [master|slave [ID [ADDRESS [HOST [TLS_DIR]]]]]]
# ID, ADDRESS and HOST are the node's instance-id, local-ipv4 and local-hostname (default
# i-0000000001, 127.0.0.1, localhost).
set -euo pipefail
port=${1:-18080}
role=${2:-master}
id=${3:-i-0000000001}
ip=${4:-127.0.0.1}
dir=$(mktemp -d)
tls=${6:-$dir}
md=$dir/latest/meta-data
mkdir -p "$md/placement" "$md/iam/security-credentials" "$dir/latest/dynamic/instance-identity"
printf %s "$id" > "$md/instance-id"
printf %s "$ip" > "$md/local-ipv4"
printf %s "${5:-localhost}" > "$md/local-hostname"
printf us-east-1a > "$md/placement/availability-zone"
printf local-role > "$md/iam/security-credentials/index.html"
# Nodes started at once make one pair: the folder is locked while it is made.
flock "$tls" sh -c '[ -s "$0/cert.pem" ] || openssl req -x509 -newkey rsa:2048 -nodes -keyout "$0/key.pem" \
  -out "$0/cert.pem" -days 30 -subj /CN=localhost 2>/dev/null' "$tls"
python3 - "$dir" "$role" "$tls" "$id" "$ip" <<'PY'
import json, sys
d, role, tls, id, ip = sys.argv[1:]
cert, key = open(tls + "/cert.pem").read(), open(tls + "/key.pem").read()
json.dump({"isMaster": role == "master", "isSlave": role == "slave", "clusterId": "j-LOCAL",
           "nodeTlsContext": {"caCertificatePem": cert, "certificatePem": cert, "privateKeyPem": key}},
          open(d + "/latest/user-data", "w"))
json.dump({"instanceId": id, "privateIp": ip, "availabilityZone": "us-east-1a",
           "region": "us-east-1"}, open(d + "/latest/dynamic/instance-identity/document", "w"))
md = d + "/latest/meta-data/iam/"
json.dump({"Code": "Success", "InstanceProfileArn": "arn:aws:iam::000000000000:instance-profile/local-role",
           "InstanceProfileId": "AIPALOCAL"}, open(md + "info", "w"))
json.dump({"Code": "Success", "Type": "AWS-HMAC", "AccessKeyId": "AKIDLOCAL", "SecretAccessKey": "local-secret",
           "Token": "local-token", "Expiration": "2100-01-01T00:00:00Z"}, open(md + "security-credentials/local-role", "w"))
PY
# Files are served as they are; a PUT (the SDK's request for a session token) gets a token.
exec python3 -c 'import functools, http.server as h, sys
class Handler(h.SimpleHTTPRequestHandler):
    def do_PUT(self):
        self.send_response(200); self.end_headers(); self.wfile.write(b"local-token")
h.ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), functools.partial(Handler, directory=sys.argv[2])).serve_forever()' "$port" "$dir"
