#!/usr/bin/env bash
# Puts the AAR dependencies on the class path and runs aapt: R.java for the app and every library
# package, and target/app.ap_, the resource package Robolectric loads. Run by Maven from the root.
set -euo pipefail
cd "$(dirname "$0")"
aar=target/aar
packages=()
for scope in compile test; do
    [ -d "$aar/$scope" ] || continue
    for f in "$aar/$scope"/*.aar; do
        dir="${f%.aar}"
        rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$f" -d "$dir"
        classes=target/classes
        [ "$scope" = test ] && classes=target/test-classes
        mkdir -p "$classes"
        [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$classes"
        if [ "$scope" = compile ]; then
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
        fi
    done
done
res=()
for d in "$aar"/compile/*/res; do res+=(-S "$d"); done
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J target/generated-sources/r \
    -F target/app.ap_ --extra-packages "$(IFS=:; echo "${packages[*]}")"
