#!/usr/bin/env bash
# Installs PostgreSQL and RabbitMQ from Debian's packages when missing, starts both, creates the database cms.
set -e
cd "$(dirname "$0")"
dpkg -s postgresql rabbitmq-server >/dev/null 2>&1 ||
  { apt-get update && DEBIAN_FRONTEND=noninteractive apt-get install -y postgresql rabbitmq-server; }
service postgresql start
service rabbitmq-server start
sql() { su postgres -c "psql -tAc \"$1\""; }
[ "$(sql "select 1 from pg_roles where rolname = 'cms'")" = 1 ] || sql "create role cms login password 'cms'"
[ "$(sql "select 1 from pg_database where datname = 'cms'")" = 1 ] || sql "create database cms owner cms"
PGPASSWORD=cms psql -q -h localhost -U cms -d cms -f schema.sql
