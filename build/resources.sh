#!/usr/bin/env bash
# Unpacks the Android libraries (.aar) that maven-dependency-plugin copied to target/aar, makes R with aapt
# from src/main/res and the libraries' res, puts the libraries' classes on the class path and writes the
# test_config.properties that Robolectric reads.  Usage: resources.sh TARGET_DIR FRAMEWORK_APK
set -euo pipefail
target=$1; framework=$2; base=$(pwd)
packages=(); res=()
for aar in "$target"/aar/*.aar; do
  dir=${aar%.aar}
  if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then rm -rf "$dir"; mkdir -p "$dir"; unzip -qo "$aar" -d "$dir"; fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n1)
  [ -n "$pkg" ] && packages+=("$pkg")
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && res+=(-S "$dir/res")
done
mkdir -p "$target/generated-sources/r" "$target/classes" "$target/test-classes/com/android/tools"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --extra-packages "$extra" -M src/main/AndroidManifest.xml \
  -S src/main/res "${res[@]}" -A src/main/assets -I "$framework" -J "$target/generated-sources/r" \
  -F "$target/resources.ap_"
for aar in "$target"/aar/*.aar; do
  dir=${aar%.aar}
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes" -x 'META-INF/*'
  done
done
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.belvavik.android
PROPS
