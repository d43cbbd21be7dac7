#!/bin/bash
# Stops what server/up.sh started, by the PIDs it recorded in target/backend.
# --purge also deletes the database cluster, keys, trust store, config and logs.
set -uo pipefail
ROOT="$(cd "$(dirname "$0")/.." && pwd)"
B="$ROOT/target/backend"
PGBIN=/usr/lib/postgresql/15/bin

for name in fsq parse; do
    [ -f "$B/$name.pid" ] || continue
    pid=$(cat "$B/$name.pid")
    if kill -TERM "$pid" 2>/dev/null; then
        # gone, or a zombie (one left to an init that does not reap)
        for _ in $(seq 50); do ps -o stat= -p "$pid" | grep -qv '^Z' || break; sleep 0.1; done
        kill -KILL "$pid" 2>/dev/null
    fi
    rm -f "$B/$name.pid"
done
if [ -f "$B/pgdata/postmaster.pid" ]; then
    runuser -u postgres -- $PGBIN/pg_ctl -D "$B/pgdata" -m fast -w stop > /dev/null
fi
rm -f "$B/pg.pid"
if [ "${1:-}" = --purge ]; then
    rm -rf "$B/pgdata" "$B/pgsock" "$B/logs" "$B"/*.log "$B"/*.pem "$B/trust.p12" "$B/parse-config.json"
fi
echo "down.sh: backend stopped${1:+ ($1)}"
