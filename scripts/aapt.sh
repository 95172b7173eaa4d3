#!/bin/bash
# Unpacks the androidx AARs, puts their classes on the class path (target/classes), and runs aapt
# over the app's resources and theirs: R sources into target/generated-sources/r, the compiled
# resources into target/resources.ap_, and Robolectric's test_config.properties pointing at them.
set -e
cd "$(dirname "$0")/.."
T=target
rm -rf $T/aar-unpacked $T/assets
mkdir -p $T/aar-unpacked $T/classes $T/generated-sources/r $T/test-classes/com/android/tools $T/assets
RES_ARGS=()
PKGS=()
for aar in $T/aars/*.aar; do
  d=$T/aar-unpacked/$(basename "$aar" .aar)
  mkdir -p "$d"
  unzip -q -o "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d $T/classes -x 'META-INF/*'
  if [ -d "$d/res" ]; then
    # This aapt cannot read <id name="x"/>; write it the long way.
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]*)"[^>]*/>#<item type="id" name="\1"/>#g' {} +
    RES_ARGS+=(-S "$d/res")
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  # androidx/recyclerview/R.java is a source of the app itself.
  if [ -n "$pkg" ] && [ "$pkg" != "androidx.recyclerview" ]; then PKGS+=("$pkg"); fi
done
[ -d src/main/assets ] && cp -r src/main/assets/. $T/assets/
cp $T/webjars/META-INF/resources/webjars/jquery/3.4.1/jquery.min.js $T/assets/jquery-3.4.1.min.js
EXTRA=$(IFS=:; echo "${PKGS[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${RES_ARGS[@]}" -A $T/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$EXTRA" -J $T/generated-sources/r -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.quanetix.android
PROPS
