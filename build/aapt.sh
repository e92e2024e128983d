#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied into $1/aars, puts their classes into
# $1/classes, and runs Debian's aapt over the app's resources and theirs: R classes for
# com.dalmetec.android.client, com.dalmetec.android and each AAR's package, and $1/client.ap_.
set -eu
target=$1
framework=$2
base=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$target/aar" "$target/classes" "$target/generated-sources/r"
packages=com.dalmetec.android
overlays=()
for aar in "$target"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$target/aar/$name"
    rm -rf "$dir"
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$target/classes" -x 'META-INF/*'
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        # Debian's aapt doesn't read the <id name="..."/> shorthand.
        grep -rl '<id name=' "$dir/res" | xargs -r sed -i 's|<id name="\([^"]*\)"[^>]*/>|<item type="id" name="\1"/>|g'
        package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
        packages="$packages:$package"
        overlays+=(-S "$dir/res")
    fi
done
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" \
    -S "$base/src/main/res" "${overlays[@]}" \
    -A "$base/src/main/assets" \
    -I "$framework" \
    -J "$target/generated-sources/r" \
    -F "$target/client.ap_" \
    --extra-packages "$packages"
