#!/bin/bash
# Installs MariaDB (Debian's mariadb-server) where it is missing, starts it on 127.0.0.1:3306 unless
# one answers there, creates database and user "example" and loads schema.sql afresh.
set -e
cd "$(dirname "$0")"
export PATH="$PATH:/usr/sbin:/sbin"
if ! command -v mariadbd >/dev/null; then
	apt-get update
	DEBIAN_FRONTEND=noninteractive apt-get install -y mariadb-server
fi
if ! (exec 3<>/dev/tcp/127.0.0.1/3306) 2>/dev/null; then
	mkdir -p /run/mysqld
	chown mysql:mysql /run/mysqld
	if [ ! -d /var/lib/mysql/mysql ]; then
		mariadb-install-db --user=mysql --datadir=/var/lib/mysql >/dev/null
	fi
	nohup mariadbd --user=mysql --datadir=/var/lib/mysql --bind-address=127.0.0.1 --port=3306 \
		>/tmp/mariadb-example.log 2>&1 </dev/null &
	for i in $(seq 60); do
		mariadb-admin ping >/dev/null 2>&1 && break
		sleep 1
	done
fi
mariadb -uroot <<'SQL'
CREATE DATABASE IF NOT EXISTS example CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS 'example'@'localhost' IDENTIFIED BY 'example';
CREATE USER IF NOT EXISTS 'example'@'127.0.0.1' IDENTIFIED BY 'example';
GRANT ALL ON example.* TO 'example'@'localhost';
GRANT ALL ON example.* TO 'example'@'127.0.0.1';
FLUSH PRIVILEGES;
SQL
mariadb -uroot example < schema.sql
echo "MariaDB ready: database example on 127.0.0.1:3306"
