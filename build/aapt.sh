#!/usr/bin/env bash
# Unpacks each AAR that Maven copied into $1 (one folder a scope), puts the classes of the
# compile/runtime ones into target/classes and of the test ones into target/test-classes, then has
# Debian's aapt make R (the app's and each AAR's) and the resource package Robolectric loads.
set -euo pipefail
aars=$1 target=$2
mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/r" "$target/aar-unpacked"
res_args=() packages=()
for aar in "$aars"/*/*.aar; do
  [ -e "$aar" ] || continue
  scope=$(basename "$(dirname "$aar")")
  out="$target/aar-unpacked/$(basename "$aar" .aar)"
  rm -rf "$out" && mkdir -p "$out" && unzip -qo "$aar" -d "$out"
  dest="$target/classes"; [ "$scope" = test ] && dest="$target/test-classes"
  [ -f "$out/classes.jar" ] && unzip -qo "$out/classes.jar" -d "$dest" -x 'META-INF/*'
  if [ -d "$out/res" ] && [ "$scope" != test ]; then
    res_args+=(-S "$out/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$out/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  ${extra:+--extra-packages "$extra"} -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
