#!/usr/bin/env bash
# Stops the stand-in for the app's backend started by start.sh (the pid in run/server.pid).
cd "$(dirname "$0")"
pid=$(cat run/server.pid 2>/dev/null) || exit 0
if grep -q server.js "/proc/$pid/cmdline" 2>/dev/null; then
  kill "$pid"
  for _ in $(seq 1 50); do kill -0 "$pid" 2>/dev/null || break; sleep 0.1; done
  kill -9 "$pid" 2>/dev/null || true
fi
rm -f run/server.pid
