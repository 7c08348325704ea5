#!/bin/bash
# Unpacks the AARs that maven-dependency-plugin copied, puts their classes on the class path
# (target/classes), and runs Debian's aapt once over src/main/res and every AAR's res: R.java for
# the app and each AAR's package, and the resource table that Robolectric loads.
# Usage: build/resources.sh <build dir> <framework-res.apk>
set -e
out=$1
framework=$2
gen=$out/generated-sources/aapt
mkdir -p "$gen" "$out/classes" "$out/test-classes/com/android/tools" "$out/aar-unpacked"
res=(-S src/main/res)
packages=
for aar in "$out"/aars/*.aar; do
    [ -e "$aar" ] || continue
    dir=$out/aar-unpacked/$(basename "$aar" .aar)
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$out/classes" -x 'META-INF/*'
    fi
    [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && res+=(-S "$dir/res")
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$package" ] && packages=${packages:+$packages:}$package
done
aapt package -m -f --auto-add-overlay --min-sdk-version 16 \
    ${packages:+--extra-packages "$packages"} \
    -M src/main/AndroidManifest.xml "${res[@]}" $([ -d src/main/assets ] && echo -A src/main/assets) \
    -I "$framework" -J "$gen" -F "$out/resources.ap_"
# aapt also writes Manifest.java; the checked-in one is kept.
find "$gen" -name Manifest.java -delete
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_merged_assets=$PWD/src/main/assets
android_custom_package=no.torsadex.smartly
PROPS
