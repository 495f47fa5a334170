#!/usr/bin/env bash
# Compiles into its own build folder and prints the compiler's errors, optionally only those whose
# path contains one of the given words.  Usage: build/errors.sh NAME [WORD...]
cd "$(dirname "$0")/.."
name=$1; shift
log=/tmp/build-$name.log
mvn -q -B -o compile -Dbuild.dir="$PWD/target-$name" > "$log" 2>&1
if grep -q 'antrun.*(aapt)' "$log"; then
  echo "aapt failed (resources); its errors:"
  bash build/resources.sh "$PWD/target-$name" /usr/share/android-framework-res/framework-res.apk 2>&1 | grep -i 'error' | head -40
  exit 1
fi
if [ $# -eq 0 ]; then grep -E '^\[ERROR\] [^ ]*: \(|error:' "$log" | sort -u | head -400
else pat=$(IFS='|'; echo "$*"); grep -E '^\[ERROR\] [^ ]*: \(|error:' "$log" | grep -E "$pat" | sort -u | head -400; fi
grep -q 'ERROR' "$log" || echo "(no errors)"
