#!/bin/bash
# Gets the database the engine's generated applicationContext.xml names running here (run as root):
# installs Debian's mariadb-server if missing, starts it without systemd, lets root log in with the
# empty password over TCP (localhost:3306), creates database dbcwf and loads the engine's schema.
# Safe to run again while MariaDB is already installed and running.
set -euo pipefail
cd "$(dirname "$0")/.."
if ! command -v mysqld_safe > /dev/null; then
  apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server > /dev/null
fi
if ! mysqladmin ping > /dev/null 2>&1; then
  mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld
  setsid mysqld_safe > /tmp/mysqld_safe.log 2>&1 < /dev/null &
  for _ in $(seq 60); do mysqladmin ping > /dev/null 2>&1 && break; sleep 1; done
fi
# As root, the socket login works before (unix_socket) and after (empty password) the ALTER.
mysql -uroot <<'SQL'
ALTER USER root@localhost IDENTIFIED VIA mysql_native_password USING PASSWORD('');
CREATE DATABASE IF NOT EXISTS dbcwf;
SQL
mysql -uroot dbcwf < src/main/resources/ca/elbetra/logic/cwf/engine/schema.sql
mysql -uroot -h127.0.0.1 -P3306 -e 'SELECT 1' dbcwf > /dev/null && echo "MariaDB ready: jdbc:mysql://localhost:3306/dbcwf, root, empty password"
