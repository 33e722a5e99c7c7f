#!/bin/bash
# Runs a generated workflow project on the engine (README, "Run a generated project on the engine").
# Usage: engine/run-example.sh <container folder of the generated project>
#   The folder holds what JavaTranslator writes: <workflow>/service/*.java, util/Constants.java, conf/.
# Needs MariaDB with dbcwf (engine/mariadb-setup.sh) and builds the plug-in once for the engine classes
# (target/classes) and the engine's jars (target/engine-lib).
set -euo pipefail
main=$(cd "$(dirname "$0")/.." && pwd)
project=$(cd "${1:?usage: $0 <generated container folder>}" && pwd)
if [ ! -d "$main/target/engine-lib" ] || [ ! -d "$main/target/classes/ca/elbetra/logic/cwf/engine" ]; then
  (cd "$main" && ./mvnw -B -q package -DskipTests)
fi
root=$(sed -n 's/^package \(.*\)\.util;.*/\1/p' "$project/util/Constants.java")
out=$(mktemp -d)
trap 'rm -rf "$out"' EXIT
cp="$main/target/classes:$main/target/engine-lib/*"
javac -nowarn -d "$out" -cp "$cp" "$project"/util/Constants.java "$project"/*/service/*.java \
  "$main/engine/RunWorkflow.java" "$main/engine/ListOperations.java"
java --add-opens java.base/java.lang=ALL-UNNAMED \
  -Dorg.apache.commons.logging.Log=org.apache.commons.logging.impl.SimpleLog \
  -Dorg.apache.commons.logging.simplelog.defaultlog=warn \
  -cp "$out:$project/conf:$cp" RunWorkflow "$root" | grep -v '^Hibernate: ' # the SQL (show_sql in the generated context)
