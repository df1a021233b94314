#!/usr/bin/env bash
# The start: builds the plug-in and runs the host example (example/host/PushHost.java) under Robolectric.
#   ./run-host.sh MESSAGES_FILE [--intent] [--oem] [--click] [--hold SECONDS] [--wifi] [--maker NAME]
set -e
cd "$(dirname "$0")"
mvn -q test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=test
exec java -Drobolectric.usePreinstrumentedJars=false \
  -cp "target/test-classes:target/classes:target/monitor/classes.jar:$(cat target/classpath.txt)" host.PushHost "$@"
