#!/usr/bin/env bash
# Starts the app under Robolectric as its Android host (src/test/kotlin/.../Demarrer.kt).
# Usage: build/start.sh [-Dprop=value...] [ACTIONS_FILE]   (without a file, actions are read from standard input)
set -euo pipefail
opts=(); while [[ ${1:-} == -D* ]]; do opts+=("$1"); shift; done
cd "$(dirname "$0")/.."
actions=${1:+$(realpath "$1")}
mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt -Dmdep.includeScope=test >&2
# Stand-in servers (stubs/SERVERS.md), unless they already answer; stopped when the app's run ends.
if ! (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null; then
  python3 stubs/servers/serve.py >target/stand-ins.log 2>&1 &
  serveurs=$!
  trap 'kill $serveurs 2>/dev/null; wait $serveurs 2>/dev/null' EXIT
  until (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null; do kill -0 $serveurs || { cat target/stand-ins.log >&2; exit 1; }; sleep 0.1; done
fi
# bindRealServices: bindService creates the app's service and hands its onBind binder over, as Android does.
# The Google client id and secret that google.py accepts (any non-empty pair; the real app carries its own).
java -Xmx3g -Drobolectric.usePreinstrumentedJars=false -Drobolectric.bindRealServices=true -Djdk.net.hosts.file=stubs/hosts \
  -Djavax.net.ssl.trustStore=stubs/certs/stubs.p12 -Djavax.net.ssl.trustStorePassword=stubspass -Dmontv.dns=127.0.0.1 \
  -Dmontv.google.idClient="${MONTV_GOOGLE_ID_CLIENT:-montv-demarrer}" -Dmontv.google.secretClient="${MONTV_GOOGLE_SECRET_CLIENT:-secret-demarrer}" \
  -Dactions="$actions" -cp "target/test-classes:target/classes:$(cat target/cp.txt)" \
  "${opts[@]}" org.junit.runner.JUnitCore fr.alvonor.montv.Demarrer
