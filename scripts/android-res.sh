#!/bin/sh
# Puts the classes of the AARs that Maven copied to target/aar/<scope> on the class paths, then makes
# the R classes and the resource apk with Debian's aapt, and Robolectric's test_config.properties.
set -e
cd "$(dirname "$0")/.."
T=$PWD/target
rm -rf "$T/aar-x" "$T/generated-sources/r"
mkdir -p "$T/aar-x" "$T/test-classes/com/android/tools" "$T/generated-sources/r"
res= pkgs=
for a in "$T"/aar/*/*.aar; do
  d=$T/aar-x/$(basename "$a" .aar) out=$T/classes
  case $a in */test/*) out=$T/test-classes ;; esac
  unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$out"; done
  [ "$out" = "$T/classes" ] && [ -d "$d/res" ] || continue
  res="$res -S $d/res"
  pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
done
# This aapt knows no <id> tag and no API 31 attribute: android:lStar becomes a local attr of the same R name.
find "$T/aar-x" -path '*/res/values*/*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
  -e 's/<attr name="android:lStar"\/>/<attr name="android_lStar" format="float"\/>/' {} +
[ -d src/main/res ] && res="-S src/main/res $res"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk $res --extra-packages "${pkgs#:}" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n' \
  "$PWD/src/main/AndroidManifest.xml" "$T/resources.ap_" com.ralronia.qrzahlteilscanner \
  > "$T/test-classes/com/android/tools/test_config.properties"
