#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar (their classes go on the class path), links the
# app's resources with theirs through Debian's aapt, compiles nothing itself: it writes the
# libraries' R sources and the resource apk that Robolectric reads (test_config.properties).
set -euo pipefail
target="$1"
root="$(cd "$(dirname "$0")" && pwd)"
unpacked="$target/aar-unpacked"
classes="$target/classes"
gen="$target/generated-sources/r"
rm -rf "$unpacked" "$gen"
mkdir -p "$unpacked" "$classes" "$gen"

res_args=()
packages=()
for aar in "$target"/aar/*.aar; do
    dir="$unpacked/$(basename "$aar" .aar)"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d "$classes"; fi
    done
    if [ -d "$dir/res" ]; then res_args+=(-S "$dir/res"); fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done

aapt package -f -m --auto-add-overlay \
    -M "$root/src/main/AndroidManifest.xml" \
    -S "$root/src/main/res" "${res_args[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -F "$target/resources.ap_" -J "$gen"
# The app's own R is src/main/java/jp/pelleria/R.java; res/values/public.xml keeps its ids.
rm -f "$gen/jp/pelleria/R.java"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$target/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_custom_package=jp.pelleria
EOF
