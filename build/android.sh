#!/usr/bin/env bash
# The Android build steps that Maven has no plugin for here (Maven runs this in generate-sources):
# the AARs' classes onto the class path, the app's resources packaged with Debian's aapt into the
# apk that Robolectric reads, and the R classes of the libraries whose code looks up resources.
set -euo pipefail
cd "$(dirname "$0")/.."
out=target
framework=/usr/share/android-framework-res/framework-res.apk

# Classes: each AAR's classes.jar and libs/*.jar, unpacked into target/classes.
mkdir -p "$out/classes"
for aar in "$out"/aar/*.aar; do
    dir="$out/aar-unpacked/$(basename "$aar" .aar)"
    rm -rf "$dir"
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$out/classes"
    done
done

# Resources: the app's res with the res of the libraries whose R classes are loaded at run time.
libraries=(com.google.android.gms.common:play-services-basement androidx.startup:startup-runtime androidx.work:work-runtime)
resources=(-S src/main/res)
for library in "${libraries[@]}"; do
    resources+=(-S "$(echo "$out"/aar-unpacked/"${library#*:}"-*/res)")
done
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml "${resources[@]}" -I "$framework" \
    -F "$out/resources.ap_"

# One R class per library package; aapt writes each to the same R.java.
for library in "${libraries[@]}"; do
    package="${library%%:*}"
    rm -rf "$out/r-tmp"
    mkdir -p "$out/r-tmp" "$out/generated-sources/r/${package//.//}"
    aapt package -f -m --non-constant-id --auto-add-overlay -M src/main/AndroidManifest.xml "${resources[@]}" \
        -I "$framework" --custom-package "$package" -J "$out/r-tmp"
    find "$out/r-tmp" -name R.java -exec mv {} "$out/generated-sources/r/${package//.//}/R.java" \;
done
rm -rf "$out/r-tmp"
