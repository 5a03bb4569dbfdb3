#!/usr/bin/env bash
# Runs inside `mvn` (exec-maven-plugin, phase generate-sources), after maven-dependency-plugin
# copied the AARs to target/aar/main (compile+runtime scope) and target/aar/test (all scopes).
#  1. explode each AAR; unzip classes.jar (+ libs/*.jar) into target/classes (main AARs)
#     or target/test-classes (test-only AARs) so kotlinc, javac and surefire see them
#  2. aapt2 compile each main AAR's res/ and src/main/res, aapt2 link against framework-res.apk
#     -> target/resources.ap_ + full R.java for the app package and EXTRA_PACKAGES;
#     each AAR package gets an R.java with only the symbols of its own R.txt
#  3. write com/android/tools/test_config.properties for Robolectric (binary resources mode)
# Usage: android-res.sh <basedir> <builddir>
set -euo pipefail
BASE=$(cd "$1" && pwd)
T=$2
AAPT2=${AAPT2:-aapt2}
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
MANIFEST=$BASE/src/main/AndroidManifest.xml
APP_PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -1)
EXTRA_PACKAGES="com.renlalio.location com.renlalio.baselibrary com.renlalio.mybase lib.comment"      # packages sharing the app resource table

X=$T/aar/exploded
FLAT=$T/aar/flat
GEN=$T/generated-sources/r
rm -rf "$X" "$FLAT" "$GEN"
mkdir -p "$X" "$FLAT" "$GEN" "$T/classes" "$T/test-classes/com/android/tools"

full_r_pkgs=()
RTXT=$T/aar/rtxt
rm -rf "$RTXT"; mkdir -p "$RTXT"
res_inputs=()
shopt -s nullglob
for aar in "$T"/aar/test/*.aar; do
  name=$(basename "$aar" .aar)
  d=$X/$name
  mkdir -p "$d"
  unzip -q -o "$aar" -d "$d"
  if [ -f "$T/aar/main/$name.aar" ]; then dest=$T/classes; main=1; else dest=$T/test-classes; main=0; fi
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -q -o "$j" -d "$dest"; fi
  done
  if [ "$main" = 1 ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    if [ -n "$pkg" ] && [ "$pkg" != "$APP_PKG" ]; then
      if [ -f "$d/R.txt" ]; then
        cat "$d/R.txt" >> "$RTXT/$pkg.txt"          # R class of this package = symbols of its R.txt
      else
        full_r_pkgs+=("$pkg")                         # no R.txt: give it the full R class
      fi
    fi
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
      "$AAPT2" compile --dir "$d/res" -o "$FLAT/$name.flata"
      res_inputs+=(-R "$FLAT/$name.flata")
    fi
  elif [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    echo "android-res.sh: note: test-only AAR $name has resources; not linked" >&2
  fi
done
"$AAPT2" compile --dir "$BASE/src/main/res" -o "$FLAT/app.flata"
extra=$(printf '%s\n' "${full_r_pkgs[@]}" $EXTRA_PACKAGES | sort -u | grep -vx "$APP_PKG" | paste -sd: -)
"$AAPT2" link -o "$T/resources.ap_" -I "$FRAMEWORK" --manifest "$MANIFEST" \
  --min-sdk-version 21 --target-sdk-version 29 --auto-add-overlay \
  "${res_inputs[@]}" -R "$FLAT/app.flata" \
  --java "$GEN" --extra-packages "$extra" --output-text-symbols "$T/R.txt"

# R class for each AAR package: only the symbols listed in its R.txt, with the final ids from the
# app's R.txt (what AGP does; --extra-packages for all of them would give ~1.7 MB of R.java each)
for f in "$RTXT"/*.txt; do
  pkg=$(basename "$f" .txt)
  out=$GEN/$(echo "$pkg" | tr . /)/R.java
  mkdir -p "$(dirname "$out")"
  awk -v pkg="$pkg" '
    FNR == NR {                                   # app R.txt: "int type name 0x7f..." / "int[] styleable name { ... }"
      key = $2 " " $3; v = $0
      if ($1 == "int[]") { sub(/^[^{]*/, "", v); arr[key] = 1 } else { v = $4 }
      val[key] = v; next
    }
    {
      key = $2 " " $3
      if (!(key in val) || (key in seen)) next
      seen[key] = 1; types[$2] = 1
      body[$2] = body[$2] "    public static final int" ((key in arr) ? "[] " : " ") $3 " = " val[key] ";\n"
    }
    END {
      printf "package %s;\n\npublic final class R {\n  private R() {}\n", pkg
      for (t in types) printf "  public static final class %s {\n    private %s() {}\n%s  }\n", t, t, body[t]
      print "}"
    }' "$T/R.txt" "$f" > "$out"
done

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$MANIFEST
android_resource_apk=$T/resources.ap_
android_merged_assets=$BASE/src/main/assets
android_custom_package=$APP_PKG
PROPS
echo "android-res.sh: $(ls "$T"/aar/test/*.aar | wc -l) AARs, $(find "$GEN" -name R.java | wc -l) R classes, $T/resources.ap_"
