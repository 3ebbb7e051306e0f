#!/usr/bin/env bash
# Lays out the app's sources and resources for the build:
#  1. $target/included-src: links to every file of src/main/java and stubs/src/main/java,
#     less those named in excluded-sources.txt (one path a line, '#' starts a reason);
#  2. R.java for com.alvafen and each AAR's package, and resources.ap_, by Debian's aapt
#     from src/main/res and the res of each unpacked AAR (maven/aars/target/aar/*);
#  3. com/android/tools/test_config.properties, which tells Robolectric where they are.
set -euo pipefail
root=$(cd "$1" && pwd)
target=$2
mkdir -p "$target"
target=$(cd "$target" && pwd)

inc="$target/included-src"
rm -rf "$inc"; mkdir -p "$inc"
excluded=$(mktemp)
sed -e 's/#.*//' -e 's/[[:space:]]*$//' -e '/^$/d' "$root/excluded-sources.txt" | sort -u > "$excluded"
for base in src/main/java stubs/src/main/java; do
  [ -d "$root/$base" ] || continue
  (cd "$root" && find "$base" -type f \( -name '*.java' -o -name '*.kt' \) | sort) \
    | { grep -vxFf "$excluded" || true; } | while read -r f; do
        rel=${f#"$base"/}
        mkdir -p "$inc/$(dirname "$rel")"
        ln -sf "$root/$f" "$inc/$rel"
      done
done
rm -f "$excluded"

aars="$root/maven/aars/target/aar"
res_args=()
pkgs=()
for dir in "$aars"/*/; do
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] || continue
  res_args+=(-S "$dir/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && pkgs+=("$pkg")
done
gen="$target/generated-sources/r"
rm -rf "$gen"; mkdir -p "$gen"
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay \
  -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${res_args[@]}" \
  $( [ -d "$root/src/main/assets" ] && echo -A "$root/src/main/assets" ) \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$gen" --extra-packages "$extra" -F "$target/resources.ap_"

cfg="$target/test-classes/com/android/tools"
mkdir -p "$cfg"
cat > "$cfg/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.alvafen
PROPS
