#!/usr/bin/env bash
# Runs the given command (e.g. `mvn -B test`) with the backend stand-in up, then stops the
# stand-in; exits with the command's status.
here=$(dirname "$0")
bash "$here/start.sh" || exit 1
"$@"
status=$?
bash "$here/stop.sh"
exit $status
