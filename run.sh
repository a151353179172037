#!/usr/bin/env bash
# The start: builds if needed, then runs one operation (or one period-close check) on a data file.
#   ./run.sh <entity> <operation> <id>... --data file.json
#   ./run.sh check <class> --org <id> --period <id> --data file.json
set -e
cd "$(dirname "$0")"
if [ ! -f target/cp.txt ] || [ -n "$(find src/main stubs pom.xml -newer target/cp.txt -print -quit)" ]; then
  mvn -q -B -o compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt >&2 ||
    mvn -q -B compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt >&2
fi
exec java -cp "target/classes:$(cat target/cp.txt)" kd.bos.launcher.Launcher "$@"
