#!/usr/bin/env bash
# Called by Maven (exec-maven-plugin, phase generate-sources) after maven-dependency-plugin copied the .aar files
# to target/aar-files/{main,test}. Needs: bash, unzip, zip, awk, aapt2 (apt-get install -y aapt).
#  1. puts the classes of every AAR on the class path: unzips classes.jar (+ libs/*.jar) into target/classes
#     (main AARs) or target/test-classes (test-only AARs); Maven puts those folders on every class path.
#  2. links the resources of the app + all main AARs with Debian's aapt2 against android-all 14's resources.arsc:
#     -> target/aapt/resources.ap_ (for Robolectric) and R.java for every library package that has resources.
#     The app's assets (target/assets: mermaid.min.js from the npm package, see below) go into resources.ap_ too.
#     The app's own R stays hand-written (ids pinned by res/values/public.xml); aapt's copy is checked, then dropped.
#  3. writes target/test-classes/com/android/tools/test_config.properties for Robolectric.
set -euo pipefail
BASE=$(cd "$1" && pwd); APP_PKG=$2
T=$BASE/target
command -v aapt2 >/dev/null || { echo "aapt2 missing: apt-get install -y aapt" >&2; exit 1; }

unpack_classes() { # $1 = dir with one subfolder per AAR, $2 = destination
  [ -d "$1" ] || return 0
  mkdir -p "$2"
  for d in "$1"/*/; do
    for j in "$d"classes.jar "$d"libs/*.jar; do
      if [ -f "$j" ]; then unzip -qo "$j" -d "$2"; fi
    done
  done
}
rm -rf "$T/aar"
for kind in main test; do  # unzip each .aar into target/aar/<kind>/<file-name>/
  for a in "$T/aar-files/$kind"/*.aar; do
    if [ ! -f "$a" ]; then continue; fi
    d="$T/aar/$kind/$(basename "$a" .aar)"
    mkdir -p "$d"; unzip -qo "$a" -d "$d"
  done
done
unpack_classes "$T/aar/main" "$T/classes"
unpack_classes "$T/aar/test" "$T/test-classes"

GEN=$T/generated-sources/aapt; OUT=$T/aapt
rm -rf "$GEN" "$OUT"; mkdir -p "$GEN" "$OUT/flat"
FRAMEWORK=$OUT/android-34.apk   # AndroidManifest.xml + resources.arsc of android-all 14, as an .apk for -I
(cd "$T/framework" && zip -q -0 "$FRAMEWORK" AndroidManifest.xml resources.arsc)  # unpacked there by dependency:unpack
# aapt2 (Debian's aapt v1 rejects the <id> tags of current androidx values.xml)
OVERLAYS=()
PKGS=()
i=0
for d in "$T"/aar/main/*/; do
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    i=$((i+1)); z="$OUT/flat/$(printf %03d $i)-$(basename "$d").zip"
    aapt2 compile --dir "$d/res" -o "$z"
    OVERLAYS+=(-R "$z")
  fi
  if [ -s "$d/R.txt" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    if [ -n "$p" ]; then PKGS+=("$p"); fi
  fi
done
aapt2 compile --dir "$BASE/src/main/res" -o "$OUT/flat/app.zip"
# the app's assets: the minified build of the npm package `mermaid` (LiteAssets.mermaidJs), fetched once with npm
MERMAID=12.4.1; ASSETS=$T/assets
if [ ! -s "$ASSETS/mermaid.min.js" ] || [ ! -f "$T/npm/mermaid-$MERMAID.tgz" ]; then
  command -v npm >/dev/null || { echo "npm missing (Node.js): needed for the mermaid asset" >&2; exit 1; }
  mkdir -p "$T/npm" "$ASSETS"
  (cd "$T/npm" && npm pack "mermaid@$MERMAID" --silent >/dev/null)
  tar xzf "$T/npm/mermaid-$MERMAID.tgz" -C "$T/npm" package/dist/mermaid.min.js
  cp "$T/npm/package/dist/mermaid.min.js" "$ASSETS/mermaid.min.js"
fi
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | grep -vx "$APP_PKG" | paste -sd: -)
aapt2 link -o "$OUT/resources.ap_" -I "$FRAMEWORK" --custom-package "$APP_PKG" --manifest "$BASE/src/main/AndroidManifest.xml" -A "$ASSETS" \
  --auto-add-overlay "${OVERLAYS[@]}" -R "$OUT/flat/app.zip" \
  --java "$GEN" --extra-packages "$EXTRA" --output-text-symbols "$OUT/R.txt" 2> "$OUT/aapt2.log" \
  || { cat "$OUT/aapt2.log" >&2; exit 1; }
grep -v "Unknown chunk type '200'" "$OUT/aapt2.log" >&2 || true   # android-all 14's arsc has a chunk this aapt2 skips
cp "$BASE/src/main/AndroidManifest.xml" "$OUT/AndroidManifest.xml"
# the app's R is hand-written: make sure aapt gave the same ids, then drop aapt's copy
APP_R="$GEN/${APP_PKG//.//}/R.java"
ids() { # "class.name=0x..." lines of an R.java (hand-written or aapt2's)
  awk '/class [A-Za-z0-9_]+/ { for (i = 1; i <= NF; i++) if ($i == "class") c = $(i + 1) }
       match($0, /int [A-Za-z0-9_]+ *= *0x[0-9a-fA-F]+/) { s = substr($0, RSTART + 4, RLENGTH - 4); gsub(/ /, "", s); print c "." tolower(s) }' "$1" | sort
}
HAND="$BASE/src/main/java/${APP_PKG//.//}/R.java"
MISSING=$(comm -23 <(ids "$HAND") <(ids "$APP_R"))
if [ -n "$MISSING" ]; then echo "hand-written R ids not what aapt2 assigned (check res/values/public.xml): $MISSING" >&2; exit 1; fi
rm -f "$APP_R"

CFG=$T/test-classes/com/android/tools
mkdir -p "$CFG"
cat > "$CFG/test_config.properties" <<PROPS
android_merged_manifest=$OUT/AndroidManifest.xml
android_resource_apk=$OUT/resources.ap_
android_custom_package=$APP_PKG
PROPS
echo "android-prep: $(ls "$T"/aar/main | wc -l) main AARs, $(echo "$EXTRA" | tr ':' '\n' | wc -l) library R packages"
