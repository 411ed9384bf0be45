#!/usr/bin/env bash
# Maven has no Android plug-in here, so this step does what the Android build would do:
# puts each AAR's classes on the class path (main AARs into target/classes, test-only AARs into
# target/test-classes), compiles the resources of the app and of every AAR with Debian's aapt
# into R classes and a resources.ap_, and tells Robolectric where those are.
# Usage: aar.sh <main AARs, ':'-joined> <all AARs of the test scope, ':'-joined>
set -euo pipefail
cd "$(dirname "$0")/.."
base=$(pwd)
target=$base/target
gen=$target/generated-sources/r
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/aar" "$gen"

unpack() { # aar, classes dir
    local dir=$target/aar/$(basename "$1" .aar)
    rm -rf "$dir" && unzip -qo "$1" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qqo "$jar" -x 'META-INF/*' -d "$2"
    done
    echo "$dir"
}

res_args=(-S "$base/src/main/res")
packages=()
IFS=: read -ra main_aars <<< "${1:-}"
for aar in "${main_aars[@]}"; do
    [ -n "$aar" ] || continue
    dir=$(unpack "$aar" "$target/classes")
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        # aapt v1 does not know the <id name="x"/> form of newer AARs.
        find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} +
        res_args+=(-S "$dir/res")
    fi
    packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done

IFS=: read -ra test_aars <<< "${2:-}"
for aar in "${test_aars[@]}"; do
    [ -n "$aar" ] || continue
    case ":${1:-}:" in *":$aar:"*) continue ;; esac
    unpack "$aar" "$target/test-classes" > /dev/null
done

extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" "${res_args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$gen" --extra-packages "$extra" \
    -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.caldenex
EOF
