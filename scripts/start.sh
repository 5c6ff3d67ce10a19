#!/usr/bin/env bash
# Starts the app: the stand-in server on 127.0.0.1, then CashewnutApplication and the launcher
# (LauncherActivity) under Robolectric, pointed at the stand-in; prints the first screen's texts.
# BUILD_DIR (default target) is Maven's build directory; extra arguments go to Maven (e.g. -o).
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q "$@" -Dbuild.dir="${BUILD_DIR:-$PWD/target}" test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
