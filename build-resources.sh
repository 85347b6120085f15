#!/usr/bin/env bash
# Called by Maven (generate-sources) with the build folder. Unpacks each AAR that Maven copied to
# <build>/aar: its classes go to <build>/classes, so that they are on the compile and test class
# paths; its res/ and the app's res/ and assets go through Debian's aapt into the resource apk that
# Robolectric reads (<build>/resources.ap_). The library packages' R classes go to
# <build>/generated-sources/r; the app's and androidx.fragment's R stay the committed ones.
set -euo pipefail
cd "$(dirname "$0")"
build=$1
rm -rf "$build/aar-unpacked" "$build/generated-sources/r"
mkdir -p "$build/aar-unpacked" "$build/classes" "$build/generated-sources/r"
res=()
packages=()
for aar in "$build"/aar/*.aar; do
    dir=$build/aar-unpacked/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    unzip -qo "$dir/classes.jar" -d "$build/classes"
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    if [ -d "$dir/res" ]; then
        # aapt1 reads an id only as <item type="id" .../>
        find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        res+=(-S "$dir/res")
    fi
done
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    -F "$build/resources.ap_" -J "$build/generated-sources/r" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"
rm "$build/generated-sources/r/com/dorvarel/app/R.java" "$build/generated-sources/r/androidx/fragment/R.java"
