#!/usr/bin/env bash
# Starts the stand-in for the app's backend (the real one can't be had): makes run/ with a
# self-signed certificate, the trust store run/truststore.p12 (password changeit) and the hosts
# file run/hosts for the JVM, installs socket.io, then runs server.js on :443 and :80 in the
# background (log run/server.log, pid run/server.pid) and waits until both ports answer.
set -euo pipefail
cd "$(dirname "$0")"
mkdir -p run
./stop.sh

if [ ! -s run/cert.pem ] || [ ! -s run/key.pem ] || [ ! -s run/truststore.p12 ]; then
  rm -f run/cert.pem run/key.pem run/truststore.p12
  openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj /CN=streaming-backend.example \
    -addext "subjectAltName=DNS:streaming-backend.example,DNS:socket.example,DNS:localhost" \
    -keyout run/key.pem -out run/cert.pem 2>/dev/null
  keytool -importcert -noprompt -storetype PKCS12 -keystore run/truststore.p12 -storepass changeit \
    -alias stand-in -file run/cert.pem >/dev/null 2>&1
fi
printf '127.0.0.1 streaming-backend.example\n127.0.0.1 socket.example\n127.0.0.1 localhost\n' > run/hosts

npm ci --silent --no-audit --no-fund
nohup node server.js > run/server.log 2>&1 < /dev/null &
echo $! > run/server.pid

for _ in $(seq 1 40); do
  if curl -sf -o /dev/null --cacert run/cert.pem --resolve streaming-backend.example:443:127.0.0.1 \
       https://streaming-backend.example/api/player/ &&
     curl -sf -o /dev/null --resolve streaming-backend.example:80:127.0.0.1 \
       http://streaming-backend.example/api/player/; then
    echo "backend stand-in up (pid $(cat run/server.pid))"
    exit 0
  fi
  kill -0 "$(cat run/server.pid)" 2>/dev/null || break
  sleep 0.5
done
echo "backend stand-in did not come up on :443 and :80; run/server.log says:" >&2
tail -n 20 run/server.log >&2
./stop.sh
exit 1
