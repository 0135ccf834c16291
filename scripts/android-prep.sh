#!/usr/bin/env bash
# Build step run by Maven (exec-maven-plugin, generate-sources): unpacks the support-library AARs
# that maven-dependency-plugin copied to target/aar/<scope>/, puts their classes on the class
# paths, compiles the app's resources with theirs through Debian's aapt (R.java for the app and
# for every library package, plus target/resources.ap_) and writes Robolectric's test config.
set -euo pipefail
target=${1:-target}
base=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"
target=$(cd "$target" && pwd)
x="$target/aar-x"
rm -rf "$x" && mkdir -p "$x"

res_args=() asset_args=() packages=()
[ -d "$base/src/main/assets" ] && asset_args+=(-A "$base/src/main/assets")
for scope_dir in "$target"/aar/*/; do
  scope=$(basename "$scope_dir")
  out="$target/classes"; [ "$scope" = test ] && out="$target/test-classes"
  for aar in "$scope_dir"*.aar; do
    [ -e "$aar" ] || continue
    d="$x/$scope/$(basename "$aar" .aar)"
    mkdir -p "$d" && (cd "$d" && jar xf "$aar")
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      [ -f "$j" ] && (cd "$out" && jar xf "$j")
    done
    rm -rf "$out/META-INF"
    [ "$scope" = test ] && continue
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    has_res=false
    [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && { res_args+=(-S "$d/res"); has_res=true; }
    [ -s "$d/R.txt" ] && has_res=true
    [ -d "$d/assets" ] && asset_args+=(-A "$d/assets")
    $has_res && [ -n "$pkg" ] && packages+=("$pkg")
  done
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${res_args[@]}" "${asset_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/generated-sources/r" -F "$target/resources.ap_" \
  --extra-packages "$extra"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOC
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.bravolix.hub
EOC
