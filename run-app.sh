#!/bin/bash
# Starts the app in its host (there is no device here): builds the project, then runs host/AppHost.java,
# a Robolectric run of the app with the backend stand-in (stubs/BackendStub.java), driven by text
# commands on standard input (typed, or piped in). Usage: bash run-app.sh [DATA_DIR]
# DATA_DIR holds the stand-in's uploads/ and music/ (default: a new temporary folder).
set -e
root=$(cd "$(dirname "$0")" && pwd)
mvn -q -B -f "$root/pom.xml" test-compile dependency:build-classpath \
    -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=test </dev/null
exec java -Drobolectric.usePreinstrumentedJars=false \
    -cp "$root/target/test-classes:$root/target/classes:$(cat "$root/target/classpath.txt")" \
    com.ixbetor.ixbetor.AppHost "$@"
