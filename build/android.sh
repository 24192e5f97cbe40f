#!/usr/bin/env bash
# The build's Android step (pom.xml runs it in generate-sources):
#  - the classes of the unpacked AARs go to target/android-classes (compile and test class path);
#  - aapt compiles src/main/res with each AAR's res/ into target/resources.ap_, and writes R for the
#    app and for every library package into target/generated-sources/r;
#  - Robolectric's test_config.properties points at that resource package, the manifest and assets;
#  - target/classpath.txt holds the compile class path for ../shared/errors.
# Usage: android.sh TARGET FRAMEWORK_RES_APK MAVEN_CLASS_PATH
set -euo pipefail
target=$1 framework=$2 mavencp=$3
base=$(cd "$(dirname "$0")/.." && pwd)
classes=$target/android-classes
mkdir -p "$classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools"

res=(-S "$base/src/main/res")
packages=()
for file in "$target"/aar/*.aar; do
  aar=${file%.aar}/
  if [ ! "$aar" -nt "$file" ]; then
    rm -rf "$aar"; unzip -qo "$file" -d "$aar"
    # Debian's aapt knows ids only as <item type="id">
    [ -d "$aar/res" ] && find "$aar/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]*)"( ?/>|></id>)#<item type="id" name="\1"/>#g' {} +
  fi
  for jar in "$aar"classes.jar "$aar"libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$classes" -x 'META-INF/*'
  done
  [ -d "$aar/res" ] && res+=(-S "$aar/res")
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)
  [ -n "$package" ] && packages+=("$package")
done

assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" "${res[@]}" "${assets[@]}" \
  -I "$framework" -J "$target/generated-sources/r" --extra-packages "$extra" \
  -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_resource_apk=$target/resources.ap_
android_custom_package=com.taldavan.circuitsafari
EOF
echo "$classes:$mavencp" > "$target/classpath.txt"
# ../shared/errors compiles target/generated-sources along with src/main/java: a copy of stubs/ for it
rm -rf "$target/generated-sources/stubs"
[ -d "$base/stubs/java" ] && cp -r "$base/stubs/java" "$target/generated-sources/stubs"
