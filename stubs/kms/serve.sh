#!/usr/bin/env bash
# Stand-in for AWS KMS: the two calls of encryptor/provider/KmsLUKSPassphraseProvider,
# TrentService.GenerateDataKey and TrentService.Decrypt (JSON 1.1 over POST /), on 127.0.0.1, for
# programs whose kms.endpoint setting is http://127.0.0.1:PORT. Each file in KEYS is a key: its name
# is the key id (requests name it by id or by key ARN), its content the key state (Enabled,
# Disabled, PendingDeletion or PendingImport). A data key is encrypted under the named key (an
# HMAC-SHA256 keystream and tag, keyed from the key id and KEYS/.secret, made on first start); the
# blob carries the key id, so only Decrypt of that blob with that key gives the data key back.
# Errors as KMS names them: NotFoundException, DisabledException and KMSInvalidStateException for
# the key, InvalidCiphertextException for a blob not made here, ValidationException and
# UnknownOperationException for other requests. Request signatures are not checked.
# usage: stubs/kms/serve.sh PORT KEYS
set -euo pipefail
port=${1:?usage: serve.sh PORT KEYS}
keys=${2:?usage: serve.sh PORT KEYS}
mkdir -p "$keys"
[ -s "$keys/.secret" ] || head -c 32 /dev/urandom > "$keys/.secret"
exec python3 - "$port" "$keys" <<'PY'
import base64, hashlib, hmac, http.server, json, os, sys
port, keys = int(sys.argv[1]), sys.argv[2]
secret = open(os.path.join(keys, ".secret"), "rb").read()

class Fault(Exception):
    pass

def usable_key(name):
    """The key id that name (an id or a key ARN) gives, if its file exists and it is Enabled."""
    kid = name.split(":key/")[-1] if name.startswith("arn:") else name
    path = os.path.join(keys, kid)
    if not kid or "/" in kid or kid.startswith(".") or not os.path.isfile(path):
        raise Fault("NotFoundException", "Key '%s' does not exist" % name)
    state = open(path).read().strip()
    if state == "Disabled":
        raise Fault("DisabledException", "%s is disabled." % name)
    if state != "Enabled":
        raise Fault("KMSInvalidStateException", "%s is %s." % (name, state))
    return kid

def mac(key, data):
    return hmac.new(key, data, hashlib.sha256).digest()

def cipher_keys(kid):
    root = mac(secret, kid.encode())
    return mac(root, b"encrypt"), mac(root, b"authenticate")

def xor_stream(key, nonce, data):
    stream = b"".join(mac(key, nonce + i.to_bytes(4, "big")) for i in range(len(data) // 32 + 1))
    return bytes(a ^ b for a, b in zip(data, stream))

def encrypt(kid, plain):
    enc, auth = cipher_keys(kid)
    nonce = os.urandom(16)
    body = bytes([len(kid)]) + kid.encode() + nonce + xor_stream(enc, nonce, plain)
    return body + mac(auth, body)

def decrypt(blob):
    try:
        n = blob[0]
        kid = blob[1:1 + n].decode()
    except (IndexError, UnicodeDecodeError):
        raise Fault("InvalidCiphertextException", "The ciphertext is not one of this service's")
    enc, auth = cipher_keys(kid)
    body, tag = blob[:-32], blob[-32:]
    if len(body) < 1 + n + 16 or not hmac.compare_digest(tag, mac(auth, body)):
        raise Fault("InvalidCiphertextException", "The ciphertext is not one of this service's")
    usable_key(kid)
    return kid, xor_stream(enc, body[1 + n:17 + n], body[17 + n:])

def b64(data):
    return base64.b64encode(data).decode()

class Handler(http.server.BaseHTTPRequestHandler):
    def do_POST(self):
        target = self.headers.get("X-Amz-Target", "")
        try:
            try:
                request = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))))
                if target == "TrentService.GenerateDataKey":
                    kid = usable_key(request["KeyId"])
                    plain = os.urandom({"AES_128": 16, "AES_256": 32}[request["KeySpec"]])
                    answer = {"KeyId": kid, "Plaintext": b64(plain), "CiphertextBlob": b64(encrypt(kid, plain))}
                elif target == "TrentService.Decrypt":
                    kid, plain = decrypt(base64.b64decode(request["CiphertextBlob"]))
                    answer = {"KeyId": kid, "Plaintext": b64(plain)}
                else:
                    raise Fault("UnknownOperationException", "%s is not served here" % target)
            except (KeyError, TypeError, ValueError) as e:
                raise Fault("ValidationException", "Bad request: %r" % e)
            self.answer(200, answer)
        except Fault as e:
            self.answer(400, {"__type": e.args[0], "message": e.args[1]})

    def answer(self, status, body):
        data = json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/x-amz-json-1.1")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

http.server.ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
PY
