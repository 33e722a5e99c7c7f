#!/bin/bash
# Starts the Eclipse 4.38 IDE with the plug-in and the GEF 3.2 compatibility stub installed.
# Builds both, assembles the IDE from Maven Central on the first run (ide/eclipse), then launches it.
# Needs a display (DISPLAY, or run under xvfb-run). WS=workspace folder (default ide/workspace).
set -euo pipefail
HERE="$(cd "$(dirname "$0")" && pwd)"
cd "$HERE/.."
./mvnw -B -q -f stubs/gef-compat/pom.xml install
./mvnw -B -q package -DskipTests
[ -d "$HERE/eclipse/plugins" ] || (cd "$HERE" && ./assemble.sh)
mkdir -p "$HERE/eclipse/dropins"
rm -f "$HERE/eclipse/dropins"/*.jar
cp stubs/gef-compat/target/gef-compat-1.0.0.jar target/ca.elbetra.logic.gui-1.0.0-SNAPSHOT.jar "$HERE/eclipse/dropins/"
exec "$HERE/launch.sh"
