#!/usr/bin/env bash
# Runs the project's own MariaDB instance (Debian's mariadb-server binaries) for tests and runs.
#   scripts/db.sh start [dbname]   start it (idempotent), create the viewpoint user and load the schema
#   scripts/db.sh stop             shut it down cleanly
#   scripts/db.sh status           tell whether it runs (exit 0) or not (exit 1)
# Data in <repo>/.db/data, socket <repo>/.db/mysqld.sock, TCP 127.0.0.1:${VP_DB_PORT:-3407}.
# The schema goes into database ${2:-${VP_DB_NAME:-viewpoint}}.
# The server runs with lower_case_table_names=1, because the code spells tables in several cases.
set -euo pipefail

ROOT="$(cd "$(dirname "${BASH_SOURCE[0]}")/.." && pwd)"
DBDIR="$ROOT/.db"
DATADIR="$DBDIR/data"
SOCK="$DBDIR/mysqld.sock"
PIDFILE="$DBDIR/mysqld.pid"
LOG="$DBDIR/mysqld.log"
CNF="$DBDIR/my.cnf"
PORT="${VP_DB_PORT:-3407}"
DBNAME="${2:-${VP_DB_NAME:-viewpoint}}"
SQLDIR="$ROOT/src/main/resources/sql"

client() { mariadb --no-defaults --default-character-set=utf8mb4 --socket="$SOCK" -u root "$@"; }

alive() { [ -S "$SOCK" ] && mariadb-admin --no-defaults --socket="$SOCK" -u root ping >/dev/null 2>&1; }

ensure_binaries() {
    if [ ! -x /usr/sbin/mariadbd ]; then
        export DEBIAN_FRONTEND=noninteractive
        apt-get update
        apt-get install -y mariadb-server
    fi
}

write_cnf() {
    mkdir -p "$DBDIR"
    cat > "$CNF" <<EOF
[mariadbd]
user=root
datadir=$DATADIR
socket=$SOCK
pid-file=$PIDFILE
log-error=$LOG
port=$PORT
bind-address=127.0.0.1
skip-name-resolve
lower_case_table_names=1
character-set-server=utf8mb4
collation-server=utf8mb4_general_ci
innodb_buffer_pool_size=128M
EOF
}

port_taken() {
    (exec 3<>"/dev/tcp/127.0.0.1/$PORT") 2>/dev/null
}

ensure_schema() {
    local lctn
    lctn="$(client -N -e 'SELECT @@lower_case_table_names')"
    if [ "$lctn" != "1" ]; then
        echo "db.sh: lower_case_table_names is $lctn, not 1; remove $DBDIR and start again" >&2
        exit 1
    fi
    client <<EOF
CREATE USER IF NOT EXISTS 'viewpoint'@'localhost' IDENTIFIED BY 'viewpoint';
CREATE USER IF NOT EXISTS 'viewpoint'@'127.0.0.1' IDENTIFIED BY 'viewpoint';
GRANT ALL PRIVILEGES ON *.* TO 'viewpoint'@'localhost';
GRANT ALL PRIVILEGES ON *.* TO 'viewpoint'@'127.0.0.1';
CREATE DATABASE IF NOT EXISTS \`$DBNAME\` CHARACTER SET utf8mb4;
EOF
    local f
    for f in $(ls "$SQLDIR"/*.sql 2>/dev/null | LC_ALL=C sort); do
        client "$DBNAME" < "$f"
    done
    echo "db.sh: schema loaded into $DBNAME (port $PORT, socket $SOCK)"
}

start() {
    if alive; then
        ensure_schema
        return
    fi
    ensure_binaries
    write_cnf
    if port_taken; then
        echo "db.sh: 127.0.0.1:$PORT is taken by another program; set VP_DB_PORT" >&2
        exit 1
    fi
    if [ ! -d "$DATADIR/mysql" ]; then
        rm -rf "$DATADIR"
        mkdir -p "$DATADIR"
        mariadb-install-db --defaults-file="$CNF" --user=root --datadir="$DATADIR" \
            --skip-test-db --auth-root-authentication-method=socket > "$DBDIR/install.log" 2>&1 \
            || { cat "$DBDIR/install.log" >&2; exit 1; }
    fi
    rm -f "$PIDFILE" "$SOCK"
    nohup setsid /usr/sbin/mariadbd --defaults-file="$CNF" --user=root < /dev/null > /dev/null 2>&1 &
    local i
    for i in $(seq 1 120); do
        if alive; then
            ensure_schema
            return
        fi
        sleep 0.5
    done
    echo "db.sh: MariaDB did not answer; see $LOG" >&2
    tail -n 30 "$LOG" >&2 || true
    exit 1
}

stop() {
    if ! alive; then
        echo "db.sh: not running"
        return
    fi
    local pid=""
    [ -f "$PIDFILE" ] && pid="$(cat "$PIDFILE")"
    mariadb-admin --no-defaults --socket="$SOCK" -u root shutdown
    local i
    for i in $(seq 1 120); do
        if [ -z "$pid" ] || ! kill -0 "$pid" 2>/dev/null; then
            echo "db.sh: stopped"
            return
        fi
        sleep 0.5
    done
    echo "db.sh: MariaDB (pid $pid) did not stop" >&2
    exit 1
}

status() {
    if alive; then
        echo "db.sh: running (pid $(cat "$PIDFILE" 2>/dev/null), port $PORT, socket $SOCK)"
    else
        echo "db.sh: not running"
        exit 1
    fi
}

case "${1:-}" in
    start) start ;;
    stop) stop ;;
    status) status ;;
    *) echo "usage: $0 start [dbname] | stop | status" >&2; exit 2 ;;
esac
