#!/usr/bin/env bash
# The build's own step, run by Maven before compiling: the AARs' classes onto the class paths, the
# AIDL interfaces in Java, R and the resource APK from Debian's aapt, Robolectric's test config,
# and the APK template (stubs' launcher assembled by smali) zipped as the device holds it.
set -euo pipefail
cd "$(dirname "$0")/.."
t=$PWD/target
fw=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/aidl" "$t/generated-sources/r"
rm -rf "$t/aar-res" "$t/template" && mkdir -p "$t/aar-res" "$t/template"

# Each AAR's classes into the output folder of its scope; its res, made readable by aapt 1 and API 29.
res_args=()
for aar in "$t"/aars/main/*.aar "$t"/aars/test/*.aar; do
  name=$(basename "$aar" .aar)
  case "$aar" in
    */main/*) out=$t/classes ;;
    *) [ -e "$t/aars/main/$name.aar" ] && continue; out=$t/test-classes ;;
  esac
  x=$t/aar-res/$name
  unzip -qo "$aar" 'classes.jar' 'libs/*' 'res/*' AndroidManifest.xml -d "$x" 2>/dev/null || true
  for jar in "$x"/classes.jar "$x"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$out"; done
  if [ "$out" = "$t/classes" ] && [ -d "$x/res" ]; then
    find "$x/res" -maxdepth 1 -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\)\(-.*\)?' -exec rm -rf {} +
    find "$x/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' -e 's/android:lStar/lStar/g' {} +
    res_args+=(-S "$x/res")
  fi
done

# AIDL
find src/main/aidl -name '*.aidl' -print0 | xargs -0 aidl --lang=java -I src/main/aidl -o "$t/generated-sources/aidl"

# R for the app, and for each library whose code reads its own R at run time.
extra=androidx.activity:androidx.compose.material3:androidx.compose.ui:androidx.core:androidx.core.viewtree
extra=$extra:androidx.customview.poolingcontainer:androidx.lifecycle.viewmodel:androidx.navigationevent:androidx.savedstate
aapt package -f -m -J "$t/generated-sources/r" -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  --auto-add-overlay -I "$fw" --extra-packages "$extra" -F "$t/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<CONF
android_resource_apk=$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.google.android.webapp.service
CONF

# The APK template: the project's files, and the minted app's code from stubs/.
cp -r src/main/template/. "$t/template/"
smali assemble --api 26 -o "$t/template/classes.dex" stubs/template/WebAppLauncher.smali
(cd "$t/template" && rm -f "$t/webapp-template.zip" && zip -qr "$t/webapp-template.zip" .)
