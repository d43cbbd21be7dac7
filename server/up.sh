#!/bin/bash
# Starts Lyke's backend on this machine, for the tests and the app under Robolectric:
#  - PostgreSQL 15 + PostGIS, own cluster in target/backend/pgdata on 127.0.0.1:55432
#    (Debian's default cluster is left alone);
#  - parse-server (npm, this folder) on http://127.0.0.1:1337/parse, the app's settings;
#  - the Foursquare replacement (stubs/foursquare/server.js) on https://127.0.0.1:443 with a fresh
#    self-signed certificate for api.foursquare.com and the trust store target/backend/trust.p12
#    (password changeit), which the pom hands to the JVM with the hosts file.
# Installs what is missing (PostGIS, node modules), records the PIDs, waits until both answer.
# A part that is already running is left running. Stop with server/down.sh, or give a command
# to run with the backend up (see the end). Needs root.
set -euo pipefail
ROOT="$(cd "$(dirname "$0")/.." && pwd)"
B="$ROOT/target/backend"
PGBIN=/usr/lib/postgresql/15/bin
PGPORT=55432
cd "$ROOT"

port_taken() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }
# running, and not a zombie (one left to an init that does not reap)
alive() { [ -f "$1" ] && ps -o stat= -p "$(cat "$1")" 2>/dev/null | grep -qv '^Z'; }
wait_for() {   # wait_for SECONDS NAME LOG COMMAND...
    local end=$((SECONDS + $1)) name=$2 log=$3; shift 3
    until "$@" > /dev/null 2>&1; do
        if [ $SECONDS -ge $end ]; then echo "up.sh: $name did not answer; see $log" >&2; tail -20 "$log" >&2; exit 1; fi
        sleep 0.2
    done
}

if [ ! -x $PGBIN/initdb ] || [ ! -f /usr/share/postgresql/15/extension/postgis.control ]; then
    export DEBIAN_FRONTEND=noninteractive
    apt-get update -q && apt-get install -y -q --no-install-recommends postgresql postgresql-15-postgis-3
fi
[ -d server/node_modules ] || (cd server && npm ci --no-audit --no-fund)

install -d "$B"
install -d -o postgres -g postgres -m 700 "$B/pgdata" "$B/pgsock"
touch "$B/pg.log"; chown postgres "$B/pg.log"

# PostgreSQL
[ -f "$B/pgdata/PG_VERSION" ] || runuser -u postgres -- $PGBIN/initdb -D "$B/pgdata" -U postgres -A trust -E UTF8 --locale=C --no-sync > "$B/initdb.log"
if ! runuser -u postgres -- $PGBIN/pg_ctl -D "$B/pgdata" status > /dev/null 2>&1; then
    port_taken $PGPORT && { echo "up.sh: port $PGPORT is taken" >&2; exit 1; }
    runuser -u postgres -- $PGBIN/pg_ctl -D "$B/pgdata" -l "$B/pg.log" -w -t 30 \
        -o "-c listen_addresses=127.0.0.1 -p $PGPORT -k $B/pgsock -c fsync=off -c synchronous_commit=off" start > /dev/null
fi
head -1 "$B/pgdata/postmaster.pid" > "$B/pg.pid"
export PGOPTIONS="-c client_min_messages=warning"
PSQL="psql -X -q -h 127.0.0.1 -p $PGPORT -U postgres"
[ "$($PSQL -tAc "SELECT 1 FROM pg_database WHERE datname = 'parse'")" = 1 ] || $PSQL -c 'CREATE DATABASE parse'
$PSQL -d parse -c 'CREATE EXTENSION IF NOT EXISTS postgis'

# parse-server; appId and clientKey are the app's (res/values parse_app_id, parse_client_key)
if ! alive "$B/parse.pid"; then
    port_taken 1337 && { echo "up.sh: port 1337 is taken" >&2; exit 1; }
    cat > "$B/parse-config.json" <<JSON
{ "appId": "lykeAppId", "clientKey": "lykeClientKey", "masterKey": "$(openssl rand -hex 16)",
  "databaseURI": "postgres://postgres@127.0.0.1:$PGPORT/parse", "serverURL": "http://127.0.0.1:1337/parse",
  "host": "127.0.0.1", "port": 1337, "mountPath": "/parse", "allowClientClassCreation": true }
JSON
    PARSE_SERVER_LOGS_FOLDER="$B/logs" setsid node server/node_modules/parse-server/bin/parse-server "$B/parse-config.json" > "$B/parse.log" 2>&1 < /dev/null &
    echo $! > "$B/parse.pid"
fi

# Foursquare replacement, with a new key and trust store at each start
if ! alive "$B/fsq.pid"; then
    port_taken 443 && { echo "up.sh: port 443 is taken" >&2; exit 1; }
    openssl req -x509 -newkey rsa:2048 -nodes -keyout "$B/key.pem" -out "$B/cert.pem" -days 3650 \
        -subj /CN=api.foursquare.com -addext subjectAltName=DNS:api.foursquare.com 2> /dev/null
    rm -f "$B/trust.p12"
    keytool -importcert -noprompt -alias stub -file "$B/cert.pem" -keystore "$B/trust.p12" \
        -storetype PKCS12 -storepass changeit > /dev/null 2>&1
    setsid node stubs/foursquare/server.js "$B/key.pem" "$B/cert.pem" > "$B/fsq.log" 2>&1 < /dev/null &
    echo $! > "$B/fsq.pid"
fi

wait_for 60 parse-server "$B/parse.log" curl -fsS http://127.0.0.1:1337/parse/health
wait_for 20 "the Foursquare replacement" "$B/fsq.log" curl -fsS --cacert "$B/cert.pem" \
    --resolve api.foursquare.com:443:127.0.0.1 "https://api.foursquare.com/v2/venues/search?ll=52.52,13.405&limit=1"
echo "up.sh: PostgreSQL 127.0.0.1:$PGPORT (pid $(cat "$B/pg.pid")), parse-server http://127.0.0.1:1337/parse (pid $(cat "$B/parse.pid")), Foursquare replacement https://api.foursquare.com -> 127.0.0.1:443 (pid $(cat "$B/fsq.pid"))"

# Given a command (e.g. server/up.sh mvn -B test): runs it with the backend up, then stops the
# backend and exits with the command's status.
if [ $# -gt 0 ]; then
    status=0; "$@" || status=$?
    server/down.sh
    exit $status
fi
