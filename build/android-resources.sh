#!/usr/bin/env bash
# Run by Maven in generate-sources. Unpacks the AARs that maven-dependency-plugin copied to target/aar,
# puts their classes on the class paths (main AARs into target/classes, test AARs into
# target/test-classes) and links the libraries' resources, Capacitor's and the app's manifest and
# assets with Debian's aapt into the resources apk that Robolectric loads. It writes the R classes of
# the library packages; the app's own R is src/main/java/dev/lannotia/mobile/R.java.
set -euo pipefail
target=target
capacitor=node_modules/@capacitor/android/capacitor/src/main
res_args=()
packages=(com.getcapacitor.android)
for aar in "$target"/aar/main/*.aar "$target"/aar/test/*.aar; do
    dir="$target/aar/unpacked/$(basename "$aar" .aar)"
    rm -rf "$dir" && mkdir -p "$dir" && unzip -q "$aar" -d "$dir"
    case "$aar" in */test/*) classes="$target/test-classes" ;; *) classes="$target/classes" ;; esac
    mkdir -p "$classes"
    if [ -f "$dir/classes.jar" ]; then unzip -q -o "$dir/classes.jar" -d "$classes"; fi
    if [ "$classes" = "$target/classes" ] && [ -d "$dir/res" ]; then
        # aapt takes <item type="id" name="…"/> but stops at the <id name="…"/> form some AARs use.
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        res_args+=(-S "$dir/res")
        packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)")
    fi
done

rm -rf "$target/generated-sources/r" && mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay --non-constant-id \
    -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    "${res_args[@]}" -S "$capacitor/res" \
    -A src/main/assets -A "$capacitor/assets" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"
rm "$target/generated-sources/r/dev/lannotia/mobile/R.java"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_resource_apk=$PWD/$target/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=dev.lannotia.mobile
PROPERTIES
