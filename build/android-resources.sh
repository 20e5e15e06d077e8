#!/usr/bin/env bash
# Puts the AndroidX AARs that Maven copied to target/aars on the build's classpath and makes R
# and the resource package (manifest, resources.arsc, assets) with Debian's aapt.
# Usage: android-resources.sh <target dir> <app package>
set -euo pipefail
target=$1
package=$2
base=$(dirname "$target")
work=$target/aars/unpacked
rm -rf "$work" "$target/generated-sources/r"
mkdir -p "$work" "$target/classes" "$target/test-classes" "$target/generated-sources/r"

res_args=()
extra_packages=()

# unpack <aar> <classes dir>: its classes go to the classes dir; returns the unpacked folder in $dir
unpack() {
    dir=$work/$(basename "$1" .aar)
    mkdir -p "$dir"
    (cd "$dir" && jar xf "$1")
    for lib in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$lib" ]; then (cd "$2" && jar xf "$lib"); fi
    done
}

for aar in "$target"/aars/main/*.aar; do
    unpack "$aar" "$target/classes"
    if [ -d "$dir/res" ]; then
        # Debian's aapt is aapt1: it wants <item type="id"> where newer AARs write <id>
        grep -rl '<id name=' "$dir/res" | xargs -r sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' || true
        res_args+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        extra_packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done

for aar in "$target"/aars/test/*.aar; do
    if [ ! -f "$target/aars/main/$(basename "$aar")" ]; then unpack "$aar" "$target/test-classes"; fi
done

extra=$(IFS=:; echo "${extra_packages[*]}")
aapt package -f -m --auto-add-overlay \
    --custom-package "$package" --extra-packages "$extra" \
    -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
    -A "$base/src/main/assets" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"
