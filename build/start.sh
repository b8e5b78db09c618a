#!/usr/bin/env bash
# Starts the app under Robolectric as its Android host (src/test/kotlin/.../Demarrer.kt).
# Usage: build/start.sh [ACTIONS_FILE]   (without a file, actions are read from standard input)
set -euo pipefail
cd "$(dirname "$0")/.."
actions=${1:+$(realpath "$1")}
mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt -Dmdep.includeScope=test >&2
exec java -Xmx3g -Drobolectric.usePreinstrumentedJars=false -Djdk.net.hosts.file=stubs/hosts \
  -Djavax.net.ssl.trustStore=stubs/certs/stubs.p12 -Djavax.net.ssl.trustStorePassword=stubs \
  -Dactions="$actions" -cp "target/test-classes:target/classes:$(cat target/cp.txt)" \
  org.junit.runner.JUnitCore fr.alvonor.montv.Demarrer
