#!/usr/bin/env bash
# Run by the build (generate-sources): unpacks the AARs that Maven copied to target/aar,
# puts their classes into target/classes and links all resources with aapt into
# target/resources.ap_ and the R classes of the libraries.
set -e
cd "$(dirname "$0")"
t=target
rm -rf "$t/aar-unpacked" "$t/generated-sources/r"
mkdir -p "$t/classes" "$t/generated-sources/r" "$t/aar-unpacked"
res=()
packages=()
for aar in "$t"/aar/*.aar; do
  dir="$t/aar-unpacked/$(basename "$aar" .aar)"
  unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$t/classes"
  if [ -d "$dir/res" ]; then
    # aapt 1 does not know the <id> tag
    find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i 's/<id /<item type="id" /g; s#</id>#</item>#g' {} +
    res+=(-S "$dir/res")
  fi
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/r" \
  --extra-packages "$extra" -F "$t/resources.ap_"
# The committed R.java is the app's R.
rm "$t/generated-sources/r/com/zalreren/previewapp/R.java"
