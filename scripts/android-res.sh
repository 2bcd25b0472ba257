#!/usr/bin/env bash
# Build step (Maven runs it in generate-sources): puts each AAR's classes on the class path (main ones in
# target/classes, test ones in target/test-classes), compiles the app's and the AARs' resources with
# Debian's aapt into target/resources.ap_ with an R class per library, and tells Robolectric where they are.
set -euo pipefail
cd "$(dirname "$0")/.."
base=$(pwd)
t=target
rm -rf $t/aar-x $t/generated-sources/aapt
mkdir -p $t/aar-x $t/classes $t/test-classes/com/android/tools $t/generated-sources/aapt
res=()
pkgs=()
for scope in compile test; do
  dest=$t/classes
  [ $scope = test ] && dest=$t/test-classes
  for aar in $t/aar/$scope/*.aar; do
    d=$t/aar-x/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d $dest
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
      # aapt 1 knows neither the <id name=".."/> shorthand nor attributes newer than its API 29.
      find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i \
        -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' -e '/android:lStar/d' {} +
      res+=(-S "$d/res")
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
  done
done
mkdir -p $t/aapt
sed 's/ *android:localeConfig="[^"]*"//' src/main/AndroidManifest.xml > $t/aapt/AndroidManifest.xml
aapt package -f -m --auto-add-overlay -M $t/aapt/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J $t/generated-sources/aapt -F $t/resources.ap_
# The app keeps its own R.java (src/main/java); aapt's copy of it would clash.
rm -f $t/generated-sources/aapt/com/welnorix/footmesh/R.java
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$base/$t/resources.ap_
android_custom_package=com.welnorix.footmesh
PROPS
