#!/usr/bin/env bash
# Part of the stand-in for Oracle Database: makes sure MariaDB runs on 127.0.0.1:3306 and prepares the
# databases that the tests (simpler_test), the server's example (simpler) and the deployer's platform example
# (simpler_platform) use, with user simpler/simpler.
# Installs mariadb-server with apt-get where it is absent; starts it where it has stopped.
set -euo pipefail
here=$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)

if [ ! -x /usr/sbin/mariadbd ]; then
    apt-get update
    DEBIAN_FRONTEND=noninteractive apt-get install -y mariadb-server
fi
if ! mysqladmin -uroot status >/dev/null 2>&1; then
    mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld 2>/dev/null || true
    start-stop-daemon --start --oknodo --background --exec /usr/sbin/mariadbd
    for _ in $(seq 1 60); do mysqladmin -uroot status >/dev/null 2>&1 && break; sleep 1; done
fi

mysql -uroot <<'SQL'
CREATE DATABASE IF NOT EXISTS simpler;
CREATE DATABASE IF NOT EXISTS simpler_test;
CREATE DATABASE IF NOT EXISTS simpler_platform;
CREATE USER IF NOT EXISTS 'simpler'@'localhost' IDENTIFIED BY 'simpler';
CREATE USER IF NOT EXISTS 'simpler'@'127.0.0.1' IDENTIFIED BY 'simpler';
GRANT ALL PRIVILEGES ON simpler.* TO 'simpler'@'localhost';
GRANT ALL PRIVILEGES ON simpler.* TO 'simpler'@'127.0.0.1';
GRANT ALL PRIVILEGES ON simpler_test.* TO 'simpler'@'localhost';
GRANT ALL PRIVILEGES ON simpler_test.* TO 'simpler'@'127.0.0.1';
GRANT ALL PRIVILEGES ON simpler_platform.* TO 'simpler'@'localhost';
GRANT ALL PRIVILEGES ON simpler_platform.* TO 'simpler'@'127.0.0.1';
FLUSH PRIVILEGES;
SQL

# Tables of an example folder, when one is named (the server's example; the platform's names its own database)
for sql in "$@"; do
    mysql -uroot simpler < "$sql"
done
