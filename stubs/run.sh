#!/usr/bin/env bash
# Runs a command with the stand-in servers up: makes their TLS key and the JVM's trust store and
# hosts file in target/stubs (the build's surefire argLine points the JVM there), starts
# stubs/server.py, waits until it answers, runs the command, then stops the servers.
set -u
cd "$(dirname "$0")/.."
dir=target/stubs
mkdir -p "$dir"
hosts="api.eventapp.example m.eventapp.example m.vendor.example api.vendor.example m.app-server.example m.eventhost.example static.cdn.example"
if [ ! -f "$dir/truststore.p12" ]; then
  san=$(printf 'DNS:%s,' $hosts)
  openssl req -x509 -newkey rsa:2048 -nodes -days 30 -subj /CN=stubs -addext "subjectAltName=${san%,}" \
    -keyout "$dir/key.pem" -out "$dir/cert.pem" 2>/dev/null
  keytool -importcert -noprompt -storetype PKCS12 -alias stubs -file "$dir/cert.pem" \
    -keystore "$dir/truststore.p12" -storepass stubpass >/dev/null 2>&1
fi
{ echo "127.0.0.1 localhost"; for h in $hosts; do echo "127.0.0.1 $h"; done; } > "$dir/hosts"
python3 stubs/server.py "$dir" &
server=$!
trap 'kill $server 2>/dev/null' EXIT
for i in $(seq 50); do
  curl -s -o /dev/null http://127.0.0.1/ -H 'Host: static.cdn.example' && break
  sleep 0.2
done
"$@"
