#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): unpacks the AARs that copy-dependencies put in
# target/aar, puts their classes on the class path (androidx.test's on the test class path), and
# makes R, the resource APK and Robolectric's test_config.properties with Debian's aapt.
# Usage: android-resources.sh <target directory>
set -euo pipefail
base=$(cd "$(dirname "$0")" && pwd)
target=$1
rm -rf "$target/aar-x" "$target/generated-sources/r"
mkdir -p "$target/aar-x" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"
res=()
packages=()
for aar in $(find "$target/aar" -name '*.aar' | sort); do
    dir="$target/aar-x/$(basename "$aar" .aar)"
    unzip -qo "$aar" -d "$dir"
    case "$aar" in
        */androidx/test/*) out="$target/test-classes" ;;
        *) out="$target/classes" ;;
    esac
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d "$out"; fi
    done
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
# pdfium's native core is replaced by stubs/java/com/shockwave/pdfium/PdfiumCore.java
rm -f "$target"/classes/com/shockwave/pdfium/PdfiumCore*.class
aapt package -f -m --auto-add-overlay -J "$target/generated-sources/r" \
    -M "$base/src/main/AndroidManifest.xml" -I /usr/share/android-framework-res/framework-res.apk \
    -A "$base/src/main/assets" -F "$target/resources.ap_" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -S "$base/src/main/res" "${res[@]}"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<END
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.calmetia.ble.sunde
END
