#!/usr/bin/env bash
# Unpacks the AARs that Maven copied (classes onto one class folder) and links every resource
# with Debian's aapt into R classes and the resource package that Robolectric reads.
set -e
t=$1
rm -rf "$t/aar-x" "$t/aar-classes" "$t/assets"; mkdir -p "$t/aar-x" "$t/aar-classes" "$t/assets" "$t/generated-sources/r"
res=(); pkgs=com.lorvirix.axon
for a in $(find "$t/aar" -name '*.aar' | sort); do
  d=$t/aar-x/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$t/aar-classes"; done
  case $a in */androidx/test/*) continue;; esac
  [ -d "$d/res" ] || continue
  # aapt 10 rejects <id name="x"/> and a format on an android: attr
  find "$d/res" -path '*values*' -name '*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
    -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' \
    -e 's#<attr format="[^"]*" (name="android:[^"]*")#<attr \1#g' {} +
  res+=(-S "$d/res")
  pkgs=$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
  -J "$t/generated-sources/r" -F "$t/resources.ap_" --extra-packages "$pkgs"
