#!/usr/bin/env bash
# Unpacks the AAR dependencies, runs aapt (R classes and the resource APK Robolectric reads)
# and writes Robolectric's test_config.properties. Arguments: base directory, build directory.
set -euo pipefail
base=$1
build=$2
AAPT=${AAPT:-aapt}
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
for tool in "$AAPT" unzip sha1sum; do
  command -v "$tool" >/dev/null || { echo "android-res.sh: $tool not found (apt-get install aapt android-framework-res unzip)" >&2; exit 1; }
done
[ -f "$FRAMEWORK" ] || { echo "android-res.sh: $FRAMEWORK not found (apt-get install aapt android-framework-res unzip)" >&2; exit 1; }

manifest=$base/src/main/AndroidManifest.xml
res=$base/src/main/res
assets=$base/src/main/assets
out=$build/android
config=$build/test-classes/com/android/tools/test_config.properties
mkdir -p "$out"

stamp=$( { cat "$out/aars-compile.txt" "$out/aars-test.txt" "$0" 2>/dev/null
           find "$manifest" "$res" "$assets" -type f -printf '%p %s %T@\n' 2>/dev/null | sort || true; } | sha1sum | cut -d' ' -f1)
if [ -f "$out/resources.ap_" ] && [ -f "$config" ] && [ "$(cat "$out/stamp" 2>/dev/null)" = "$stamp" ]; then
  exit 0
fi

app_pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$manifest" | head -1)
[ -n "$app_pkg" ] || { echo "android-res.sh: no package in $manifest" >&2; exit 1; }

IFS=: read -r -a compile_aars <<< "$(cat "$out/aars-compile.txt" 2>/dev/null)"
IFS=: read -r -a test_aars <<< "$(cat "$out/aars-test.txt" 2>/dev/null)"

rm -rf "$out/aar" "$build/generated-sources/r" "$out/stamp"
mkdir -p "$out/aar" "$build/generated-sources/r" "$build/classes" "$build/test-classes" "$(dirname "$config")"

is_compile() { local a; for a in "${compile_aars[@]}"; do [ "$a" = "$1" ] && return 0; done; return 1; }
nonempty() { [ -d "$1" ] && [ -n "$(ls -A "$1")" ]; }

res_args=() asset_args=() pkgs=()
if nonempty "$res"; then res_args+=(-S "$res"); fi
if nonempty "$assets"; then asset_args+=(-A "$assets"); fi
i=0
for aar in "${test_aars[@]}"; do
  [ -n "$aar" ] || continue
  i=$((i + 1))
  dir=$out/aar/$(printf '%02d' $i)-$(basename "$aar" .aar)
  mkdir -p "$dir"
  unzip -qo "$aar" -d "$dir"
  if is_compile "$aar"; then dest=$build/classes; else dest=$build/test-classes; fi
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$dest"; fi
  done
  is_compile "$aar" || continue
  if nonempty "$dir/res"; then
    res_args+=(-S "$dir/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    if [ -n "$pkg" ] && [ "$pkg" != "$app_pkg" ] && [[ " ${pkgs[*]} " != *" $pkg "* ]]; then pkgs+=("$pkg"); fi
  fi
  if nonempty "$dir/assets"; then asset_args+=(-A "$dir/assets"); fi
done

extra=()
if [ ${#pkgs[@]} -gt 0 ]; then extra=(--extra-packages "$(IFS=:; echo "${pkgs[*]}")"); fi
"$AAPT" package -f -m --auto-add-overlay -M "$manifest" "${res_args[@]}" "${asset_args[@]}" -I "$FRAMEWORK" \
  "${extra[@]}" -J "$build/generated-sources/r" -F "$out/resources.ap_"

cat > "$config" <<PROPS
android_merged_manifest=$manifest
android_resource_apk=$out/resources.ap_
PROPS
echo "$stamp" > "$out/stamp"
