#!/usr/bin/env bash
# Build steps Maven has no plugin for: unpack the AARs onto the class paths, make R and the
# resource package with Debian's aapt, and build the stand-in native library with gcc.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/classes $T/test-classes $T/aar/x $T/generated-sources/r $T/native

unpack() { # aar, class folder
    local x=$T/aar/x/$(basename "$1" .aar)
    rm -rf "$x"; unzip -qq -o "$1" -d "$x"
    for j in "$x"/classes.jar "$x"/libs/*.jar; do
        [ -f "$j" ] || continue
        unzip -qq -o "$j" -x 'META-INF/*' -d "$2" || [ $? = 11 ]
    done
}

res=() pkgs=com.elvalia.dlibeyecolorlib:com.elvalia.photoactivity:com.elvalia.gallerylib:com.elvalia.collagelib:com.elvalia.imagesavelib:com.elvalia.promodialog
for a in $T/aar/main/*.aar; do
    unpack "$a" $T/classes
    x=$T/aar/x/$(basename "$a" .aar)
    [ -n "$(ls -A "$x/res" 2>/dev/null)" ] && res+=(-S "$x/res")
    pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)
done
for a in $T/aar/all/*.aar; do
    [ -f "$T/aar/main/$(basename "$a")" ] || unpack "$a" $T/test-classes
done

aapt package -f -m --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk \
    -M src/main/AndroidManifest.xml -S src/main/res -S src/test/res "${res[@]}" -A src/main/assets \
    --extra-packages "$pkgs" -J $T/generated-sources/r -F $T/app.ap_

JH=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
gcc -O2 -shared -fPIC -I"$JH/include" -I"$JH/include/linux" stubs/people_det/people_det.c \
    -o $T/native/libpeople_det.so -lm
