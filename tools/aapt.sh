#!/usr/bin/env bash
# Build step (run by maven-antrun-plugin in generate-sources): unpacks the AARs that
# maven-dependency-plugin copied into <target>/aar, puts their classes on the class paths,
# and runs aapt over the app's and the AARs' res and assets: R sources for com.Zallezo and
# every library package, the resource apk, and Robolectric's test_config.properties.
# Usage: tools/aapt.sh <target dir> <framework-res.apk>
set -euo pipefail
T="$1"; FRAMEWORK="$2"
X="$T/aar-exploded"
mkdir -p "$X" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"

unpack() { # unpack <aar> <classes dir>
    local d="$X/$(basename "$1" .aar)"
    [ -f "$d/.done" ] && return 0
    rm -rf "$d"; mkdir -p "$d"
    unzip -q -o "$1" -d "$d"
    for jar in "$d/classes.jar" "$d"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -x 'META-INF/*' -d "$2"
    done
    touch "$d/.done"
}

res=(-S src/main/res); assets=(); packages=()
[ -d src/main/assets ] && assets+=(-A src/main/assets)
for aar in "$T"/aar/main/*.aar; do
    unpack "$aar" "$T/classes"
    d="$X/$(basename "$aar" .aar)"
    [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && res+=(-S "$d/res")
    [ -d "$d/assets" ] && assets+=(-A "$d/assets")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
for aar in "$T"/aar/test/*.aar; do
    [ -f "$aar" ] && unpack "$aar" "$T/test-classes"
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" "${assets[@]}" \
    -I "$FRAMEWORK" --extra-packages "$extra" -J "$T/generated-sources/r" -F "$T/zallezo.ap_"
echo "android_resource_apk=$T/zallezo.ap_" > "$T/test-classes/com/android/tools/test_config.properties"
