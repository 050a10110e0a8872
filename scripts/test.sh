#!/usr/bin/env bash
# Installs MariaDB if missing, starts it, creates the database and user of db.properties, loads the
# schema and the sample rows, starts the AWS stand-in (stubs/) and builds and tests the project.
set -eu
cd "$(dirname "$0")/.."
if [ ! -x /usr/sbin/mariadbd ]; then
  apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server
fi
service mariadb start
mysql -uroot -e "CREATE DATABASE IF NOT EXISTS edm; CREATE USER IF NOT EXISTS 'edm'@'localhost' IDENTIFIED BY 'edm'; GRANT ALL ON edm.* TO 'edm'@'localhost';"
mysql -uroot edm < src/main/resources/schema.sql
mysql -uroot edm < src/main/resources/sample.sql
mvn -B -q package -DskipTests
java -cp target/emrcluster.jar stubs/AwsStandIn.java &
standin=$!
trap 'kill $standin' EXIT
for i in $(seq 60); do (echo > /dev/tcp/127.0.0.1/443) 2>/dev/null && break; sleep 1; done
mvn -B test
