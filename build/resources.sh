#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars: their classes go into target/classes, their
# resources into target/aar-res. Then Debian's aapt compiles the app's resources over theirs into
# R classes (one per package) and the resource package that Robolectric reads.
set -euo pipefail
framework_res=$1
cd "$(dirname "$0")/.."
target=target
mkdir -p "$target/classes" "$target/generated-sources/r"

stamp="$target/aar-res/.stamp"
aars=$(ls "$target"/aars/*.aar | sort)
if [ ! -f "$stamp" ] || [ "$(cat "$stamp")" != "$aars" ]; then
  rm -rf "$target/aar-res" "$target/aar-tmp"
  mkdir -p "$target/aar-res" "$target/aar-tmp"
  for aar in $aars; do
    name=$(basename "$aar" .aar)
    tmp="$target/aar-tmp/$name"
    unzip -q -o "$aar" -d "$tmp"
    for jar in "$tmp/classes.jar" "$tmp"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes" -x 'META-INF/*'
    done
    if [ -d "$tmp/res" ] && [ -n "$(ls -A "$tmp/res")" ]; then
      mkdir -p "$target/aar-res/$name"
      cp -r "$tmp/res" "$target/aar-res/$name/res"
      cp "$tmp/AndroidManifest.xml" "$target/aar-res/$name/"
    fi
  done
  rm -rf "$target/classes/META-INF" "$target/aar-tmp"
  # aapt v1 refuses a few constructs of newer AARs: rewrite them in the copies.
  find "$target/aar-res" -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\)\(-.*\)?$' -prune -exec rm -rf {} +
  find "$target/aar-res" -path '*/values*/*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
    -e 's#(<attr name="android:[^"]*")[[:space:]]+format="[^"]*"#\1#g' \
    -e 's#<attr format="[^"]*"[[:space:]]+(name="android:[^"]*")#<attr \1#g' {} +
  find "$target/aar-res" -path '*/layout*/*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
  echo "$aars" > "$stamp"
fi

res_args=(-S src/main/res)
packages=()
for dir in "$target"/aar-res/*/; do
  res_args+=(-S "$dir/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)

rm -rf "$target/generated-sources/r"
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml "${res_args[@]}" \
  -I "$framework_res" \
  -J "$target/generated-sources/r" \
  --extra-packages "$extra" \
  -F "$target/proxycloud.ap_"
