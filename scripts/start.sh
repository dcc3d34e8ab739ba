#!/usr/bin/env bash
# Starts the job service with PostgreSQL, RabbitMQ and the integration engine stand-in of stubs/.
set -euo pipefail
cd "$(dirname "$0")/.."
bash scripts/services.sh
mvn -q -B compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
classpath="target/classes:$(cat target/classpath.txt)"
java -cp "$classpath" engine.IntegrationEngine &
exec java --add-opens java.base/java.lang=ALL-UNNAMED -cp "$classpath" -Dpidfile.path=/dev/null play.core.server.ProdServerStart
