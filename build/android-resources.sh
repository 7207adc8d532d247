#!/usr/bin/env bash
# Run by Maven at generate-sources: unpacks each AAR, puts its classes on the class path, links the
# app's, Capacitor's and every AAR's res with aapt (an R class for each package), merges the assets
# and writes the config through which Robolectric finds the app.
set -euo pipefail
cd "$(dirname "$0")/.."
out=target; cap=node_modules/@capacitor/android/capacitor/src/main
mkdir -p "$out/classes" "$out/generated-sources/r" "$out/merged-assets" "$out/test-classes/com/android/tools"
res=(-S src/main/res -S "$cap/res"); packages=com.getcapacitor.android
for file in "$out"/aars/*.aar; do
  aar="${file%.aar}/"; rm -rf "$aar"; unzip -qo "$file" -d "$aar"
  for jar in "$aar"classes.jar "$aar"libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$out/classes"
  done
  if [ -n "$(ls -A "$aar"res 2>/dev/null)" ]; then
    # aapt takes no <id name="x"/> tag in values.
    find "$aar"res -name '*.xml' -path '*values*' -exec sed -i 's#<id name="\([^"]*\)"\s*/>#<item name="\1" type="id"/>#g' {} +
    res+=(-S "${aar}res")
    packages+=":$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar"AndroidManifest.xml | head -n 1)"
  fi
done
rm -rf "$out/merged-assets"; mkdir -p "$out/merged-assets"
cp -r src/main/assets/. "$cap/assets/." "$out/merged-assets/"
aapt package -f -m --auto-add-overlay --extra-packages "$packages" -M src/main/AndroidManifest.xml "${res[@]}" \
  -I "$out/aapt/android-all-framework.jar" -J "$out/generated-sources/r" -F "$out/resources.ap_" -A "$out/merged-assets"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$out/resources.ap_
android_merged_assets=$PWD/$out/merged-assets
android_custom_package=com.valmelor.app
PROPS
