#!/usr/bin/env bash
# Builds the project and runs every test, the MySQL ones on a MariaDB server of their own
# (installed when missing), which is stopped at the end.
set -euo pipefail
cd "$(dirname "$0")"

if ! command -v mariadbd >/dev/null; then
	apt-get update
	DEBIAN_FRONTEND=noninteractive apt-get install -y mariadb-server
fi

port=${PID_MARIADB_PORT:-3307}
dir=$(mktemp -d)
trap 'mariadb-admin --socket="$dir/socket" -uroot shutdown 2>/dev/null || true; rm -rf "$dir"' EXIT
mariadb-install-db --no-defaults --datadir="$dir/data" --user=root --auth-root-authentication-method=normal >"$dir/install.log"
mariadbd --no-defaults --datadir="$dir/data" --socket="$dir/socket" --pid-file="$dir/pid" \
	--bind-address=127.0.0.1 --port="$port" --user=root >"$dir/server.log" 2>&1 &
for _ in $(seq 60); do
	mariadb-admin --socket="$dir/socket" -uroot ping >/dev/null 2>&1 && break
	sleep 1
done
mariadb --socket="$dir/socket" -uroot -e "CREATE DATABASE pid;
	CREATE USER 'pid'@'127.0.0.1' IDENTIFIED BY 'pid';
	GRANT ALL ON pid.* TO 'pid'@'127.0.0.1';"

mvn -B clean verify -Dpid.mysql.url="jdbc:mysql://127.0.0.1:$port/pid?nullDatabaseMeansCurrent=true" \
	-Dpid.mysql.username=pid -Dpid.mysql.password=pid
