#!/usr/bin/env bash
# Runs the given test classes (surefire -Dtest pattern) in its own build folder; one run at a time
# on this machine, since the tests' API server stand-in listens on the app's port 8089.
# Usage: build/test.sh NAME TEST_PATTERN
cd "$(dirname "$0")/.."
name=$1; pattern=$2
log=/tmp/test-$name.log
flock /tmp/belvavik-test.lock timeout 420 mvn -q -B -o test -Dbuild.dir="$PWD/target-$name" -Dtest="$pattern" \
  -Dsurefire.failIfNoSpecifiedTests=false > "$log" 2>&1
rc=$?
grep -hE 'Tests run|FAIL' "$PWD/target-$name"/surefire-reports/*.txt 2>/dev/null
grep -E '^\[ERROR\] [^ ]*: \(|error:' "$log" | sort -u | head -40
[ $rc -eq 0 ] || echo "mvn exit $rc; full log: $log; reports: target-$name/surefire-reports"
exit $rc
