#!/usr/bin/env bash
# Stand-in for the Hologres server: starts a throwaway PostgreSQL cluster on a free local port,
# loads hologres.sql, runs the given command with HOLO_ENDPOINT, HOLO_DATABASE, HOLO_USERNAME and
# HOLO_PASSWORD in its environment, then stops and removes the cluster.
set -euo pipefail
sql=$(cd "$(dirname "$0")" && pwd)/hologres.sql
bin=$(ls -d /usr/lib/postgresql/*/bin | sort -V | tail -n 1)
dir=$(mktemp -d)
port=25432
while (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null; do port=$((port + 1)); done
as_server() {
    if [ "$(id -u)" = 0 ]; then su postgres -s /bin/bash -c "$*"; else bash -c "$*"; fi
}
cleanup() {
    as_server "'$bin/pg_ctl' -D '$dir/data' -m fast stop" >/dev/null 2>&1 || true
    rm -rf "$dir"
}
trap cleanup EXIT
echo holo >"$dir/pw"
cp "$sql" "$dir/hologres.sql"
[ "$(id -u)" != 0 ] || chown -R postgres "$dir"
as_server "'$bin/initdb' -D '$dir/data' -U holo --pwfile='$dir/pw' -A scram-sha-256" >"$dir/initdb.log"
as_server "'$bin/pg_ctl' -D '$dir/data' -l '$dir/server.log' -w start \
    -o '-p $port -k $dir -c listen_addresses=127.0.0.1 -c max_connections=200'" >/dev/null
export PGPASSWORD=holo
"$bin/psql" -q -v ON_ERROR_STOP=1 -h 127.0.0.1 -p "$port" -U holo -d template1 -f "$dir/hologres.sql"
"$bin/createdb" -h 127.0.0.1 -p "$port" -U holo holo
HOLO_ENDPOINT=127.0.0.1:$port HOLO_DATABASE=holo HOLO_USERNAME=holo HOLO_PASSWORD=holo "$@"
