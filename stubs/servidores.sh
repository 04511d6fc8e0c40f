#!/usr/bin/env bash
# Starts the stand-in servers (servidores/servidores.js: DynamoDB, S3 and Cognito Identity over TLS
# on 127.0.0.1) with a throw-away CA, server certificate and Java truststore made here, in
# stubs/servidores/run, which the pom's test JVM settings name. Given a command, runs it and stops
# the servers after it, ending with its exit code; without one, leaves them running.
set -euo pipefail
aqui=$(cd "$(dirname "$0")" && pwd)
run=$aqui/servidores/run
if [ ! -d "$aqui/servidores/node_modules" ]; then
    (cd "$aqui/servidores" && npm ci --no-audit --no-fund)
fi
if [ -f "$run/pid" ]; then kill "$(cat "$run/pid")" 2>/dev/null || true; fi
rm -rf "$run" && mkdir -p "$run"
openssl req -x509 -newkey rsa:2048 -nodes -days 30 -subj /CN=CA-local -keyout "$run/ca.key" -out "$run/ca.pem" 2>/dev/null
openssl req -newkey rsa:2048 -nodes -subj /CN=127.0.0.1 -keyout "$run/servidor.key" -out "$run/servidor.csr" 2>/dev/null
openssl x509 -req -in "$run/servidor.csr" -CA "$run/ca.pem" -CAkey "$run/ca.key" -CAcreateserial -days 30 \
    -extfile <(printf 'subjectAltName=IP:127.0.0.1,DNS:localhost') -out "$run/servidor.pem" 2>/dev/null
keytool -importcert -noprompt -storetype PKCS12 -keystore "$run/confianza.p12" -storepass confianza \
    -alias ca-local -file "$run/ca.pem" >/dev/null 2>&1
node "$aqui/servidores/servidores.js" "$run" > "$run/servidores.log" 2>&1 &
pid=$!
echo $pid > "$run/pid"
for _ in $(seq 60); do
    [ -f "$run/regiones.xml" ] && break
    kill -0 $pid 2>/dev/null || { cat "$run/servidores.log"; exit 1; }
    sleep 0.5
done
[ -f "$run/regiones.xml" ] || { cat "$run/servidores.log"; exit 1; }
cat "$run/servidores.log"
if [ $# -gt 0 ]; then
    trap 'kill $pid 2>/dev/null || true' EXIT
    "$@"
fi
