#!/usr/bin/env bash
# Starts the stand-ins for the app's servers, all on 127.0.0.1 (run as root; safe to run again:
# what already runs is left as it is). stop.sh stops them.
#   PostgreSQL 15 + PostGIS  127.0.0.1:55432, data in run/pgdata, database "parse" (trust auth, user postgres)
#   parse-server (npm)       http://127.0.0.1:1337/parse   stands in for the Parse back end (parse-server.config.js:
#                            appId elnorex, clientKey elnorex-client, masterKey elnorex-master)
#   server.js                https://127.0.0.1:443         stands in for api.tracker.example, live-api.trackrun.example
#                            and maps.googleapis.com (the JVM reaches it through the file "hosts")
# Made once: run/tls/{key.pem,cert.pem} (self-signed, SAN = those host names) and run/truststore.p12
# (password changeit) that the test JVM trusts. Needs: node 20, npm, openssl, keytool, and the Debian
# packages postgresql-15 and postgresql-15-postgis-3. Installs nothing but `npm ci` when node_modules is missing.
set -euo pipefail
umask 022
export PATH="$PATH:/usr/sbin:/sbin"
t0=$EPOCHREALTIME
D=$(cd "$(dirname "$0")" && pwd)
RUN=$D/run
PGBIN=/usr/lib/postgresql/15/bin
PGDATA=$RUN/pgdata
PGPORT=55432
mkdir -p "$RUN"

die() { echo "start.sh: $*" >&2; exit 1; }
# alive <pid file> <text in its command line>
alive() { [ -s "$1" ] && kill -0 "$(cat "$1")" 2>/dev/null && tr '\0' ' ' < "/proc/$(cat "$1")/cmdline" | grep -qF -- "$2"; }
# wait_for <seconds> <pid file> <what> <command...>: until the command succeeds, failing if the process died
wait_for() {
  local n=$(( $1 * 10 )) pidf=$2 what=$3; shift 3
  until "$@" >/dev/null 2>&1; do
    if [ -n "$pidf" ] && ! kill -0 "$(cat "$pidf")" 2>/dev/null; then die "$what exited; see its log in $RUN"; fi
    n=$((n - 1)); [ $n -gt 0 ] || die "$what did not answer in time; see its log in $RUN"
    sleep 0.1
  done
}

# 1. node modules (the lock file pins them)
if [ ! -d "$D/node_modules/parse-server" ]; then
  (cd "$D" && npm ci --no-audit --no-fund --loglevel=error) || die "npm ci failed"
fi

# 2. PostgreSQL in run/pgdata (initdb refuses root: the postgres user owns the folder)
[ -x "$PGBIN/postgres" ] || die "$PGBIN/postgres missing: apt-get install postgresql-15 postgresql-15-postgis-3"
if [ ! -s "$PGDATA/PG_VERSION" ]; then
  rm -rf "$PGDATA"
  install -d -o postgres -g postgres -m 700 "$PGDATA"
  runuser -u postgres -- test -w "$PGDATA" || die "the postgres user cannot reach $PGDATA (a parent folder is closed to others)"
  runuser -u postgres -- "$PGBIN/initdb" -D "$PGDATA" -U postgres -A trust -E UTF8 --locale=C.UTF-8 > "$RUN/initdb.log" 2>&1 \
    || { cat "$RUN/initdb.log" >&2; die "initdb failed"; }
  printf "listen_addresses = '127.0.0.1'\nport = %s\nunix_socket_directories = ''\n" "$PGPORT" >> "$PGDATA/postgresql.conf"
fi
if ! runuser -u postgres -- "$PGBIN/pg_ctl" -D "$PGDATA" status >/dev/null 2>&1; then
  install -o postgres -g postgres -m 644 /dev/null "$RUN/postgres.log"
  runuser -u postgres -- "$PGBIN/pg_ctl" -D "$PGDATA" -l "$RUN/postgres.log" -w -t 60 start >/dev/null \
    || { tail -20 "$RUN/postgres.log" >&2; die "PostgreSQL did not start"; }
fi
head -1 "$PGDATA/postmaster.pid" > "$RUN/postgres.pid"
PSQL=(env PGOPTIONS=-c\ client_min_messages=warning psql -h 127.0.0.1 -p "$PGPORT" -U postgres -v ON_ERROR_STOP=1 -qtA)
wait_for 30 "$RUN/postgres.pid" PostgreSQL "${PSQL[@]}" -c 'SELECT 1'
if [ "$("${PSQL[@]}" -c "SELECT count(*) FROM pg_database WHERE datname = 'parse'")" = 0 ]; then
  "${PSQL[@]}" -c 'CREATE DATABASE parse'
fi
"${PSQL[@]}" -d parse -c 'CREATE EXTENSION IF NOT EXISTS postgis'   # parse-server needs it for geo queries

# 3. parse-server (working folder run/: files in run/files, its logs in run/logs)
if ! alive "$RUN/parse-server.pid" parse-server.config.js; then
  (cd "$RUN" && exec nohup node "$D/node_modules/parse-server/bin/parse-server" "$D/parse-server.config.js" \
     > "$RUN/parse-server.log" 2>&1 < /dev/null) &
  echo $! > "$RUN/parse-server.pid"
fi

# 4. certificate + trust store for the HTTPS stand-in (made once)
if [ ! -s "$RUN/tls/key.pem" ] || [ ! -s "$RUN/tls/cert.pem" ] || [ ! -s "$RUN/truststore.p12" ]; then
  rm -rf "$RUN/tls" "$RUN/truststore.p12" && mkdir -p "$RUN/tls"
  openssl req -x509 -newkey rsa:2048 -nodes -sha256 -days 825 -keyout "$RUN/tls/key.pem" -out "$RUN/tls/cert.pem" \
    -subj "/CN=local stand-in servers" \
    -addext "subjectAltName=DNS:api.tracker.example,DNS:live-api.trackrun.example,DNS:maps.googleapis.com,DNS:localhost,IP:127.0.0.1" \
    > "$RUN/tls/make.log" 2>&1 || { cat "$RUN/tls/make.log" >&2; die "openssl failed"; }
  keytool -importcert -noprompt -alias local-stand-in -file "$RUN/tls/cert.pem" \
    -keystore "$RUN/truststore.p12" -storetype PKCS12 -storepass changeit >> "$RUN/tls/make.log" 2>&1 \
    || { cat "$RUN/tls/make.log" >&2; die "keytool failed"; }
fi

# 5. the HTTPS stand-in (server.js)
new_server=0
if ! alive "$RUN/server.pid" "$D/server.js"; then
  (exec nohup node "$D/server.js" "$RUN/tls" > "$RUN/server.log" 2>&1 < /dev/null) &
  echo $! > "$RUN/server.pid"
  new_server=1
fi

# 6. wait until all answer
wait_for 60 "$RUN/parse-server.pid" parse-server curl -sf http://127.0.0.1:1337/parse/health
for h in api.tracker.example live-api.trackrun.example maps.googleapis.com; do
  wait_for 30 "$RUN/server.pid" server.js \
    curl -s -o /dev/null --cacert "$RUN/tls/cert.pem" --resolve "$h:443:127.0.0.1" "https://$h/"
done
[ "$new_server" = 0 ] || : > "$RUN/requests.jsonl"   # a new server's log starts without these probes
printf 'servers up in %.1f s: postgres 127.0.0.1:%s (pid %s), parse-server :1337 (pid %s), server.js :443 (pid %s)\n' \
  "$(awk -v a="$t0" -v b="$EPOCHREALTIME" 'BEGIN { print b - a }')" "$PGPORT" "$(cat "$RUN/postgres.pid")" "$(cat "$RUN/parse-server.pid")" "$(cat "$RUN/server.pid")"
