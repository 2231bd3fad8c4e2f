#!/usr/bin/env bash
# Run by Maven (generate-sources) in target/: unpacks each AAR, puts its classes on the class path,
# makes R and the resource apk with aapt, and tells Robolectric where they are.
set -euo pipefail
base=$1 framework=$2
rm -rf aar && mkdir -p aar classes test-classes/com/android/tools generated-sources/r assets
res=()
for a in aars/*.aar; do
    dir=aar/$(basename "$a" .aar)
    mkdir -p "$dir" && (cd "$dir" && jar xf "../../$a")
    (cd classes && jar xf "../$dir/classes.jar")
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
done
aapt package -f -m --auto-add-overlay -J generated-sources/r -M "$base/src/main/AndroidManifest.xml" \
    -S "$base/src/main/res" "${res[@]}" \
    --extra-packages android.support.v7.recyclerview:android.support.compat:android.support.coordinatorlayout \
    -I "$framework" -F resources.ap_
cat > test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$PWD/assets
PROPS
