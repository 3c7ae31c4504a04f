#!/usr/bin/env bash
# Run by Maven in generate-sources (pom.xml), with the build's target folder as its argument.
# Unpacks the classes of the Android libraries (AARs) that Maven copied to target/aars into
# target/classes, and compiles the app's resources together with theirs using Debian's aapt:
# the R sources of the app and of each library, and the resource package that Robolectric loads.
set -euo pipefail
target=$1
app=$(cd "$(dirname "$0")/../src/main" && pwd)
res=$target/aar-res
rm -rf "$res" "$target/generated-sources/r"
mkdir -p "$res" "$target/classes" "$target/generated-sources/r"

packages=()
sources=()
for aar in "$target"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    mkdir -p "$res/$name"
    unzip -q -o "$aar" classes.jar AndroidManifest.xml 'res/*' -d "$res/$name" || true
    unzip -q -o "$res/$name/classes.jar" -x 'META-INF/*' -d "$target/classes"
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$res/$name/AndroidManifest.xml")")
    if [ -d "$res/$name/res" ]; then
        sources+=(-S "$res/$name/res")
    fi
done

# Debian's aapt (Android 10) refuses three things in these libraries' resources: <id> value tags,
# the attribute android:lStar (Android 12), and core-splashscreen's res/values-v31.
rm -rf "$res"/core-splashscreen-*/res/values-v31
find "$res" -path '*/res/*' -name '*.xml' -exec sed -i \
    -e 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' \
    -e 's/ android:lStar="[^"]*"//g' \
    -e '/<attr name="android:lStar"\s*\/>/d' {} +

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M "$app/AndroidManifest.xml" -S "$app/res" "${sources[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$extra" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"

# Robolectric finds the app's manifest and compiled resources through this file.
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_merged_manifest=$app/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.lifepartners.lifemanager
PROPERTIES
