#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): support-library classes onto the class path, the app's resources
# packed by aapt with the first commit's ids, the pull-to-refresh library's R, and Robolectric's test config.
# Arguments: build folder, local Maven repository, support-library version.
set -euo pipefail
out=$1 repo=$2 sv=$3
cd "$(dirname "$0")/.."
rm -rf "$out/ptr" && mkdir -p "$out/ptr" && (cd "$out/ptr" && unzip -qo ../pulltorefresh.apklib)
mkdir -p "$out/classes" "$out/test-classes/com/android/tools" "$out/generated-sources/r"
for a in support-compat support-core-ui support-core-utils support-fragment; do
  unzip -p "$repo/com/android/support/$a/$sv/$a-$sv.aar" classes.jar > "$out/$a.jar"
  (cd "$out/classes" && unzip -qo "../$a.jar")
done
unzip -p "$repo/androidx/test/monitor/1.8.0/monitor-1.8.0.aar" classes.jar > "$out/monitor.jar"
(cd "$out/test-classes" && unzip -qo ../monitor.jar)
python3 build/gen_public.py src/main/java/com/brarolix/R.java src/main/res/values/public.xml src/main/res "$out/ptr/res"
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -S "$out/ptr/res" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$out/resources.ap_" \
  -m -J "$out/generated-sources/r" --custom-package com.handmark.pulltorefresh.library
rm -f "$out/generated-sources/r/com/brarolix/R.java"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=com.brarolix
PROPS
