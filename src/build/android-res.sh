#!/bin/sh
# Build step, not app code (run by pom.xml): unpacks each AAR, rewrites AHBottomNavigation to
# androidx, and makes R and the resource apk with Debian's aapt from the app's res and each AAR's.
# Args: <target dir> <base dir> <framework-res.apk> <extra packages> <jetifier class path>
set -e
target=$1; base=$2; framework=$3; packages=$4; jetifier_cp=$5
for kind in aars test-aars; do
  for aar in "$target/$kind-files"/*.aar; do
    [ -e "$aar" ] || continue
    dir="$target/$kind/$(basename "$aar" .aar)"
    rm -rf "$dir"; mkdir -p "$dir"; unzip -q -o "$aar" -d "$dir"
  done
done
ahbn="$target/aars/ahbottomnavigation"
mv "$ahbn/classes.jar" "$ahbn/support.jar"
java -cp "$jetifier_cp" "$base/src/build/Jetify.java" "$ahbn/support.jar" "$ahbn/classes.jar"
res=""
for dir in "$target"/aars/*/res; do res="$res -S $dir"; done
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
  -S "$base/src/main/res" $res -A "$base/src/main/assets" --extra-packages "$packages" \
  -J "$target/generated-sources/r" -F "$target/app.apk"
