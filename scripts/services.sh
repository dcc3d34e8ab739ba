#!/usr/bin/env bash
# Installs when missing and starts PostgreSQL and RabbitMQ on this machine, creates the jobs database
# and loads the schemas (the service's own, then the stand-in tables of stubs/).
set -euo pipefail
cd "$(dirname "$0")/.."

if ! command -v rabbitmq-server >/dev/null || ! ls /usr/lib/postgresql/*/bin/postgres >/dev/null 2>&1; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq postgresql rabbitmq-server >/dev/null
fi

cluster=$(pg_lsclusters -h | head -1)
pg_ctlcluster $(echo "$cluster" | awk '{print $1, $2}') start 2>/dev/null || true
until pg_isready -q -h localhost; do sleep 1; done

if ! rabbitmq-diagnostics -q ping >/dev/null 2>&1; then
  rabbitmq-server -detached
  for _ in $(seq 120); do rabbitmq-diagnostics -q ping >/dev/null 2>&1 && break; sleep 1; done
fi

su postgres -c "psql -qtAc \"SELECT 1 FROM pg_roles WHERE rolname='jobs'\"" | grep -q 1 ||
  su postgres -c "psql -qc \"CREATE ROLE jobs LOGIN PASSWORD 'jobs'\""
su postgres -c "psql -qtAc \"SELECT 1 FROM pg_database WHERE datname='jobs'\"" | grep -q 1 ||
  su postgres -c "createdb -O jobs jobs"
for schema in src/main/resources/schema.sql stubs/schema.sql; do
  PGPASSWORD=jobs PGOPTIONS='-c client_min_messages=warning' psql -q -h localhost -U jobs -d jobs -v ON_ERROR_STOP=1 -f "$schema"
done
