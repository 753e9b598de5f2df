#!/usr/bin/env bash
# Explode the AARs copied by maven-dependency-plugin, put their classes on the class paths,
# and run Debian's aapt. Args: <basedir> <build dir> <java.home>
set -euo pipefail
BASE=$1; OUT=$2; JAVA_HOME_DIR=$3
JAR="$JAVA_HOME_DIR/bin/jar"; [ -x "$JAR" ] || JAR=jar
explode() { # $1 = dir with *.aar, $2 = class output dir
  local src=$1 classes=$2 aar d
  mkdir -p "$classes"
  for aar in "$src"/*.aar; do
    [ -e "$aar" ] || continue
    d="${aar%.aar}"
    rm -rf "$d"; mkdir -p "$d"
    (cd "$d" && "$JAR" xf "$aar")
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] || continue
      (cd "$classes" && "$JAR" xf "$j" && rm -rf META-INF/MANIFEST.MF)
    done
  done
}
explode "$OUT/aars/main" "$OUT/classes"
explode "$OUT/aars/test" "$OUT/test-classes"

# ---- aapt: R.java for the app + every library package that has resources, and a binary resource apk ----
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null || { echo "aapt missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK missing: apt-get install -y android-framework-res" >&2; exit 1; }
RES_ARGS=(-S "$BASE/src/main/res")          # app first: leftmost -S wins
EXTRA=()
for d in "$OUT"/aars/main/*/; do
  d=${d%/}
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then RES_ARGS+=(-S "$d/res"); fi
  if [ -s "$d/R.txt" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [[ " ${EXTRA[*]-} " == *" $pkg "* ]] || EXTRA+=("$pkg")
  fi
done
GEN="$OUT/generated-sources/r"
rm -rf "$GEN"; mkdir -p "$GEN"
EXTRA_PKGS=$(IFS=:; echo "${EXTRA[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$BASE/src/main/AndroidManifest.xml" \
  -I "$FRAMEWORK" \
  "${RES_ARGS[@]}" \
  -J "$GEN" \
  --extra-packages "$EXTRA_PKGS" \
  -F "$OUT/app-resources.ap_"
# Robolectric (DefaultManifestFactory) reads this from the test class path
mkdir -p "$OUT/test-classes/com/android/tools"
cat > "$OUT/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$OUT/app-resources.ap_
android_custom_package=${APP_PACKAGE:-com.lanretra.syzygysubcontrol}
PROPS
