#!/usr/bin/env bash
# Stops what start.sh started (the stand-ins for the app's servers): server.js and parse-server by the
# pids in run/, PostgreSQL with pg_ctl on run/pgdata. Nothing running is no error. Data stays in run/.
set -uo pipefail
export PATH="$PATH:/usr/sbin:/sbin"
t0=$EPOCHREALTIME
D=$(cd "$(dirname "$0")" && pwd)
RUN=$D/run
PGDATA=$RUN/pgdata

# running <pid>: alive and not a zombie (an exited child of ours that init has not reaped yet)
running() { local st; st=$(ps -o stat= -p "$1" 2>/dev/null) && [ "${st:0:1}" != Z ]; }
# stop_pid <pid file> <text in its command line>: TERM, then KILL after 10 s
stop_pid() {
  local pid
  if [ -s "$1" ] && pid=$(cat "$1") && kill -0 "$pid" 2>/dev/null \
     && tr '\0' ' ' < "/proc/$pid/cmdline" | grep -qF -- "$2"; then
    kill -TERM "$pid"
    for _ in $(seq 100); do running "$pid" || break; sleep 0.1; done
    running "$pid" && kill -KILL "$pid"
    echo "stopped $(basename "$1" .pid) (pid $pid)"
  fi
  rm -f "$1"
}
stop_pid "$RUN/server.pid" "$D/server.js"
stop_pid "$RUN/parse-server.pid" parse-server.config.js
if [ -s "$PGDATA/PG_VERSION" ] && runuser -u postgres -- /usr/lib/postgresql/15/bin/pg_ctl -D "$PGDATA" status >/dev/null 2>&1; then
  runuser -u postgres -- /usr/lib/postgresql/15/bin/pg_ctl -D "$PGDATA" -m fast -w stop >/dev/null && echo "stopped postgres"
fi
rm -f "$RUN/postgres.pid"
printf 'stop.sh done in %.1f s\n' "$(awk -v a="$t0" -v b="$EPOCHREALTIME" 'BEGIN { print b - a }')"
