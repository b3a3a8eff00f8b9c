#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied (classes into target/classes, test-only ones into
# target/test-classes) and runs Debian's aapt once over the app's res and every AAR's res to make R.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/classes $T/test-classes $T/generated-sources/r $T/android $T/aar-unpacked
res_args=()
packages=()
unpack() { # $1 aar file, $2 classes dir
  local aar=$1 dest=$2 dir=$T/aar-unpacked/$(basename "$1" .aar)
  rm -rf "$dir"; mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$dest" -x "META-INF/*" 2>/dev/null || true
  for j in "$dir"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$dest" -x "META-INF/*" 2>/dev/null || true; done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    local pkg
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && packages+=("$pkg")
  fi
  return 0
}
main_aars=$(ls $T/aars/main/*.aar 2>/dev/null || true)
for a in $main_aars; do unpack "$a" $T/classes; done
for a in $(ls $T/aars/test/*.aar 2>/dev/null || true); do
  [ -f "$T/aars/main/$(basename "$a")" ] || unpack "$a" $T/test-classes
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r \
  -F $T/android/resources.ap_ --extra-packages "$extra"
