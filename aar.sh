#!/usr/bin/env bash
# Installs Capacitor's Android runtime from npm when it is missing, puts the Android libraries
# copied into target/libs on the class path (target/classes), mends their res for Debian's aapt v1,
# and has aapt make the R classes and the resource package that Robolectric loads.
set -euo pipefail
[ -d node_modules/@capacitor/android ] || npm ci --no-audit --no-fund
cap=node_modules/@capacitor/android/capacitor/src/main
t=target
rm -rf $t/aar $t/r $t/assets && mkdir -p $t/aar $t/r $t/assets $t/classes
res=(-S src/main/res -S $cap/res)
pkgs=com.getcapacitor.android
for f in $t/libs/*; do
  n=$(basename "$f" | sed 's/\.[a-z]*$//')
  if [[ $f == *.jar ]]; then unzip -qo "$f" -d $t/classes; continue; fi
  d=$t/aar/$n && unzip -qo "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $t/classes; done
  pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d"/AndroidManifest.xml | head -1)
  [ -d "$d"/res ] || continue
  rm -rf "$d"/res/*-v31
  find "$d"/res -name '*.xml' -path '*values*' -exec sed -i \
    -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' -e '/<attr name="android:lStar"\/>/d' {} +
  res+=(-S "$d"/res)
done
cp -r $cap/assets/. $t/assets/
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
  --extra-packages "$pkgs" -J $t/r -F $t/resources.ap_
# The API 29 framework knows no android:lStar; androidx.core reads it under this name.
find $t/r -name R.java -exec sed -i \
  's|\(ColorStateListItem_lStar = \([0-9]*\);\)|\1 public static final int ColorStateListItem_android_lStar = \2;|' {} +
mkdir -p $t/test-classes/com/android/tools
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$t/assets
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.example.agenthub
PROPS
