#!/usr/bin/env bash
# Build step run by Maven in generate-sources: unpacks the AAR dependencies onto the class path,
# rewrites old support-library names in the libraries that still use them, and compiles src/main/res
# with Debian's aapt into R.java and target/resources.ap_ (the resources package Robolectric reads).
set -euo pipefail
BASE=$(cd "$(dirname "$0")/.." && pwd)
T="${1:-$BASE/target}"
FW=/usr/share/android-framework-res/framework-res.apk
APP_PKG=com.io.sdchain

# Nothing to do when the resources package is newer than every input (classes are still in place)
if [ -f "$T/resources.ap_" ] && [ -d "$T/classes/androidx" ] && [ -d "$T/generated-sources/r" ] && [ -z "$(find \
        "$BASE/src/main/res" "$BASE/src/main/assets" "$BASE/src/main/AndroidManifest.xml" "$BASE/build" "$T/aar-files" \
        -newer "$T/resources.ap_" -print -quit)" ]; then
    exit 0
fi
rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/classes" "$T/generated-sources/r" "$T/jetify"
javac -d "$T/jetify" "$BASE/build/Jetify.java"

unz() { unzip -q -o "$@" 2>/dev/null || [ $? -eq 11 ]; }

res_args=()
lib_pkgs=()
for aar in "$T"/aar-files/*.aar; do
    name=$(basename "$aar" .aar)
    d="$T/aar/$name"
    mkdir -p "$d"
    unz "$aar" -d "$d"
    jars=()
    [ -f "$d/classes.jar" ] && jars+=("$d/classes.jar")
    for j in "$d"/libs/*.jar; do [ -f "$j" ] && jars+=("$j"); done
    for j in "${jars[@]}"; do
        case "$name" in
            androidx.*|com.google.android.material.*) unz "$j" -d "$T/classes" -x 'META-INF/*' ;;
            *)
                tmp="$d/jetified"
                rm -rf "$tmp"; mkdir -p "$tmp"
                unz "$j" -d "$tmp" -x 'META-INF/*'
                java -cp "$T/jetify" Jetify "$tmp"
                cp -r "$tmp"/. "$T/classes/"
                ;;
        esac
    done
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
        # aapt v1 cannot read a few things that AAPT2-era libraries write
        find "$d/res" -path '*values*' -name '*.xml' -exec sed -i \
            -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
            -e 's#<attr format="[^"]*" name="android:\([^"]*\)"#<attr name="android:\1"#g' {} +
        find "$d/res" -path '*layout*' -name '*.xml' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
        res_args+=(-S "$d/res")
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
        [ -n "$pkg" ] && [ "$pkg" != "$APP_PKG" ] && lib_pkgs+=("$pkg")
    fi
done

# The signing page's crypto library comes from the npm registry at build time, beside the app's assets
A="$T/assets"
rm -rf "$A" "$T/npm"; mkdir -p "$A" "$T/npm"
cp -r "$BASE/src/main/assets/." "$A/"
(cd "$T/npm" && npm pack --silent tweetnacl@1.0.3 >/dev/null && tar -xzf tweetnacl-1.0.3.tgz package/nacl-fast.min.js)
cp "$T/npm/package/nacl-fast.min.js" "$A/"
assets=(-A "$A")
aapt package -f -m --auto-add-overlay \
    -M "$BASE/src/main/AndroidManifest.xml" \
    -S "$BASE/src/main/res" "${res_args[@]}" \
    -I "$FW" "${assets[@]}" \
    -J "$T/generated-sources/r" -F "$T/resources.ap_"

# The app's R classes are opened for subclassing; each library package gets an R whose nested
# classes extend the app's, so library code finds the merged ids through the superclass.
APP_R="$T/generated-sources/r/${APP_PKG//.//}/R.java"
sed -i 's/public static final class/public static class/' "$APP_R"
kinds=$(sed -n 's/.*public static class \([a-z_]*\) {.*/\1/p' "$APP_R")
for pkg in $(printf '%s\n' "${lib_pkgs[@]}" | sort -u); do
    dir="$T/generated-sources/r/${pkg//.//}"
    mkdir -p "$dir"
    {
        echo "package $pkg;"
        echo "public final class R {"
        for k in $kinds; do echo "    public static final class $k extends $APP_PKG.R.$k {}"; done
        echo "}"
    } > "$dir/R.java"
done
