#!/usr/bin/env bash
# Runs one command with the stand-in backend (server.py) up on this machine, then stops it:
#   bash stubs/serve.sh mvn test
# Makes a fresh certificate for the app's https host, and a trust store for the test JVM in $STUBS_RUN.
set -eu
here=$(cd "$(dirname "$0")" && pwd)
export STUBS_RUN=$(mktemp -d)
openssl req -x509 -newkey rsa:2048 -nodes -days 2 -subj /CN=tours.example \
  -addext subjectAltName=DNS:tours.example,DNS:travel-app.example,DNS:www.agency.example \
  -keyout "$STUBS_RUN/key.pem" -out "$STUBS_RUN/cert.pem" 2>/dev/null
keytool -importcert -noprompt -alias stand-in -file "$STUBS_RUN/cert.pem" \
  -keystore "$STUBS_RUN/trust.p12" -storetype PKCS12 -storepass changeit 2>/dev/null
python3 "$here/server.py" "$STUBS_RUN/cert.pem" "$STUBS_RUN/key.pem" > "$STUBS_RUN/server.log" 2>&1 &
server=$!
trap 'kill $server 2>/dev/null; rm -rf "$STUBS_RUN"' EXIT
until grep -q ready "$STUBS_RUN/server.log"; do
  kill -0 $server 2>/dev/null || { cat "$STUBS_RUN/server.log"; exit 1; }
  sleep 0.2
done
"$@"
