#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs' classes, then makes R and target/resources.ap_
# from src/main/res and the AARs' res with aapt2, linked against the framework apk given as $1.
set -euo pipefail
framework=$1
t=target
rm -rf "$t/aar" "$t/res-compiled" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/res-compiled" "$t/generated-sources/r" "$t/classes" "$t/test-classes"

libs=()
packages=()
for aar in "$t"/aar-main/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$t/aar/$name"
    unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$t/classes"
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        aapt2 compile --dir "$dir/res" -o "$t/res-compiled/$name.zip"
        libs+=("$t/res-compiled/$name.zip")
    fi
done

# Test-only AARs (androidx.test): their classes go to the test class path.
for aar in "$t"/aar-test/*.aar; do
    [ -f "$t/aar-main/$(basename "$aar")" ] && continue
    dir="$t/aar/test-$(basename "$aar" .aar)"
    unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$t/test-classes"
done

aapt2 compile --dir src/main/res -o "$t/res-compiled/app.zip"
# The API 29 framework doesn't know shortService; the real manifest keeps it.
sed 's/|shortService//' src/main/AndroidManifest.xml > "$t/res-compiled/AndroidManifest.xml"
extra=$(IFS=:; echo "${packages[*]}")
aapt2 link -I "$framework" --manifest "$t/res-compiled/AndroidManifest.xml" --auto-add-overlay \
    --extra-packages "$extra" --java "$t/generated-sources/r" -o "$t/resources.ap_" \
    "${libs[@]}" -R "$t/res-compiled/app.zip"
