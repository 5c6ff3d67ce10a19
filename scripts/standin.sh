#!/usr/bin/env bash
# Starts the stand-in server (stubs/server) alone on 127.0.0.1; arguments go to it (--port, --max-seconds, --version).
# BUILD_DIR (default target) is Maven's build directory.
set -euo pipefail
cd "$(dirname "$0")/.."
build=${BUILD_DIR:-$PWD/target}
mvn -q -B -Dbuild.dir="$build" test-compile dependency:build-classpath -Dmdep.includeScope=test \
    -Dmdep.outputFile="$build/standin.classpath"
exec java -cp "$build/test-classes:$(cat "$build/standin.classpath")" standin.StandInServer "$@"
