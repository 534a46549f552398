#!/usr/bin/env bash
# Puts the AARs to use: each classes.jar (and libs/*.jar) onto the class path, and their
# res/ with the app's into one aapt run that makes R (app and library packages) and the resource
# package that Robolectric reads.  Args: <copied aars> <target dir> <framework-res.apk>
set -euo pipefail
aars=$1; target=$2; framework=$3
base=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$target/classes" "$target/aar-test-classes" "$target/generated-sources/r" "$target/assets"
res=(-S "$base/src/main/res"); pkgs=()
for aar in $(find "$aars" -name '*.aar' | sort); do
  dir=${aar%.aar}; manifest=$dir/AndroidManifest.xml
  [ "$aar" -nt "$manifest" ] && rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
  case "$dir" in */androidx/test/*) out="$target/aar-test-classes" ;; *) out="$target/classes" ;; esac
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
  done
  case "$dir" in */androidx/test/*) continue ;; esac
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then res+=(-S "$dir/res"); fi
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$manifest" | head -1)")
done
[ -d "$base/src/main/assets" ] && cp -r "$base/src/main/assets/." "$target/assets/"
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" "${res[@]}" \
  -A "$target/assets" -I "$framework" -J "$target/generated-sources/r" \
  --extra-packages "$extra" -F "$target/resources.ap_"
