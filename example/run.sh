#!/usr/bin/env bash
# Builds the library, starts the file sharing service stand-in, runs the example with the java
# flags the library needs, and stops the stand-in. Arguments become the first request's payload.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
CP="target/classes:$(cat target/classpath.txt)"
mkdir -p target/example
javac -d target/example -cp "$CP" example/Example.java
java -cp "$CP" com.zalririx.soa.efss.FileSharingServer 18766 &
EFSS=$!
trap 'kill $EFSS' EXIT
for _ in $(seq 50); do (: > /dev/tcp/localhost/18766) 2>/dev/null && break; sleep 0.2; done
java --add-exports java.xml/com.sun.org.apache.xerces.internal.parsers=ALL-UNNAMED \
     --add-exports java.xml/com.sun.org.apache.xalan.internal.xsltc.trax=ALL-UNNAMED \
     -cp "target/example:example:$CP" Example "$@"
