#!/usr/bin/env bash
# Developer check: compiles src/main/java, stubs/ and the generated R classes into a scratch
# folder, without Maven (safe beside a running build). Needs one earlier `mvn generate-sources`.
cd "$(dirname "$0")/.."
out=$(mktemp -d)
cp=$(tr ':' '\n' < target/cp.txt | grep -v '\.aar$' | paste -sd:)
javac -nowarn -encoding UTF-8 -d "$out" -cp "$cp:target/classes" \
  $(find src/main/java stubs target/generated-sources/r -name '*.java' 2>/dev/null) 2>&1 | grep -v '^Note:' | head -${LINES_SHOWN:-60}
rm -rf "$out"
