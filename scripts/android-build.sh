#!/bin/bash
# Android build steps that Maven has no plugin for here: unpacks the support library AARs,
# makes R and the resource package with Debian's aapt, writes Robolectric's test config and
# builds the JNI libraries. Run by exec-maven-plugin in generate-sources.
# Usage: android-build.sh <basedir> <target>
set -euo pipefail
BASE=$1
TARGET=$2
AARS=$TARGET/aars
GEN=$TARGET/generated-sources/r
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$AARS" "$GEN" "$TARGET/classes" "$TARGET/test-classes" "$TARGET/native"

unpack() { # aar file -> folder
    # Different groups ship AARs of the same file name (runtime-1.1.1.aar), so the path picks the folder.
    local dir=$AARS/$(basename "$(dirname "$(dirname "$(dirname "$1")")")")-$(basename "$1" .aar)
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        unzip -q -o "$1" -d "$dir"
    fi
    echo "$dir"
}

res_args=()
packages=()
IFS=: read -r -a compile_aars < "$AARS/compile.txt" || true
for aar in "${compile_aars[@]}"; do
    [ -n "$aar" ] || continue
    dir=$(unpack "$aar")
    [ -f "$dir/classes.jar" ] && unzip -qq -o "$dir/classes.jar" -x 'META-INF/*' -d "$TARGET/classes"
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
IFS=: read -r -a test_aars < "$AARS/test.txt" || true
for aar in "${test_aars[@]}"; do
    [ -n "$aar" ] || continue
    case ":${compile_aars[*]}:" in *"$aar"*) continue ;; esac
    dir=$(unpack "$aar")
    [ -f "$dir/classes.jar" ] && unzip -qq -o "$dir/classes.jar" -x 'META-INF/*' -d "$TARGET/test-classes"
done

MANIFEST=$BASE/src/main/AndroidManifest.xml
ASSETS=$BASE/src/main/assets
mkdir -p "$ASSETS" "$BASE/src/main/res"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -J "$GEN" -M "$MANIFEST" -S "$BASE/src/main/res" \
    "${res_args[@]}" ${extra:+--extra-packages "$extra"} -A "$ASSETS" -I "$FRAMEWORK" \
    -F "$TARGET/resources.ap_"

CONFIG=$TARGET/test-classes/com/android/tools
mkdir -p "$CONFIG"
cat > "$CONFIG/test_config.properties" <<PROPS
android_merged_manifest=$MANIFEST
android_resource_apk=$TARGET/resources.ap_
android_merged_assets=$ASSETS
android_custom_package=com.jieli.bluetooth.box
PROPS

JAVA_HOME=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
for src in $(find "$BASE/src/main/jni" "$BASE/stubs/jni" -name '*.c' 2>/dev/null); do
    name=$(basename "$src" .c)
    gcc -shared -fPIC -O2 -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
        -o "$TARGET/native/lib${name#lib}.so" "$src" -lm
done
