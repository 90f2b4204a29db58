#!/usr/bin/env bash
# Starts the app under Robolectric with the dispatcher stand-in on 127.0.0.1:18080 (config.json's
# hostDomain), then passes each line of standard input to the game page's android.post bridge.
set -e
cd "$(dirname "$0")/.."
mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/test-classpath.txt -Dmdep.includeScope=test </dev/null >&2
exec java -Drobolectric.usePreinstrumentedJars=false --add-opens=java.base/java.io=ALL-UNNAMED -cp "target/test-classes:target/classes:$(cat target/test-classpath.txt)" host.AppHost
