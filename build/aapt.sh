# Links the app's resources with the AARs' for Robolectric and generates the R classes.
# Usage: bash build/aapt.sh <project dir> <build dir>
set -euo pipefail
base=$1
out=$2
fw=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f "$fw" ] && command -v unzip >/dev/null || {
  echo "aapt.sh: needs 'apt-get install -y aapt android-framework-res unzip'" >&2; exit 1; }

gen="$out/generated-sources/aapt"
rm -rf "$out/aars" "$gen"
mkdir -p "$out/aars" "$gen" "$out/classes" "$out/test-classes"

res_args=()
pkgs=()
for aar in "$out"/aar/main/*.aar; do
  d="$out/aars/$(basename "$aar" .aar)"
  unzip -qo "$aar" -d "$d"
  unzip -qo "$d/classes.jar" -d "$out/classes"
  for j in "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d "$out/classes"; fi
  done
  # the library's code reads its own R class: generate one for every AAR with symbols
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)")
  fi
  if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
    # aapt 1 knows neither <id name=".."/> nor a format= on an android: attr in a declare-styleable
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' {} +
    res_args+=(-S "$d/res")
  fi
done

for aar in "$out"/aar/test/*.aar; do
  [ -f "$aar" ] || continue
  d="$out/aars/test-$(basename "$aar" .aar)"
  unzip -qo "$aar" classes.jar -d "$d"
  unzip -qo "$d/classes.jar" -d "$out/test-classes"
done

# attributes newer than Debian's framework-res (API 29), with their real ids
aapt package -f -x -M "$base/build/framework-extras/AndroidManifest.xml" \
  -S "$base/build/framework-extras/res" -F "$out/framework-extras.apk"

assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")

# -S order = priority: the app's res first, then the AARs'; --auto-add-overlay lets later -S add new names
aapt package -f --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${res_args[@]}" "${assets[@]}" \
  -I "$fw" -I "$out/framework-extras.apk" \
  -m -J "$gen" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -F "$out/resources.ap_" \
  2> >(grep -v -e 'entry count inconsistent' -e 'is beyond type entryCount' >&2)
echo "aapt.sh: linked $((${#res_args[@]} / 2)) AAR res dirs; R for ${#pkgs[@]} library packages"
