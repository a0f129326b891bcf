#!/usr/bin/env bash
# Starts lanraRex.CtlDatiFatturaBUS against the AS400 stand-in (stubs/java): the library LIB is
# the SQLite file LIB.db in the project root. jt400 is left off the class path.
# Use: bash stubs/as400.sh 127.0.0.1 LIB USER PASSWORD
set -e
cd "$(dirname "$0")/.."
mvn -B -q -DskipTests package
exec java -cp "target/classes:target/test-classes:$(ls target/lib/sqlite-jdbc-*.jar)" lanraRex.CtlDatiFatturaBUS "$@"
