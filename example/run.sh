#!/usr/bin/env bash
# Runs example/AesRoundTrip.java on a fresh SoftHSM2 token: ./example/run.sh "some text"
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q -DskipTests package dependency:build-classpath -Dmdep.includeScope=runtime -Dmdep.outputFile=target/classpath.txt
dir="$PWD/target/example"
rm -rf "$dir" && mkdir -p "$dir/tokens"
export SOFTHSM2_CONF="$dir/softhsm2.conf"
printf 'directories.tokendir = %s\nobjectstore.backend = file\nlog.level = ERROR\n' "$dir/tokens" > "$SOFTHSM2_CONF"
softhsm2-util --init-token --free --label example --so-pin 5678 --pin 1234 > /dev/null
module=$(dpkg -L libsofthsm2 | grep 'libsofthsm2.so$' | head -1)
java -cp "target/classes:$(cat target/classpath.txt)" example/AesRoundTrip.java "$module" 1234 "${1:-Hello, token}"
