#!/bin/bash
# Run by Maven (exec-maven-plugin, generate-sources). Args: <basedir> <build dir> <java.home>
# 1. explodes target/aars/{main,test}/*.aar; classes.jar (+ libs/*.jar) are unzipped into
#    target/classes (main) / target/test-classes (test) so they are on Maven's class paths
# 2. copies library res/ folders, fixing what Debian's aapt (v1, framework-res API 29) rejects
# 3. test manifest = app manifest + <activity> entries of the test AARs
# 4. aapt -> target/resources.ap_ + R.java for every library package; javac R -> target/classes
# 5. writes com/android/tools/test_config.properties for Robolectric
# The packaged assets are src/main/assets plus jssip.min.js from npm's jssip (npm ci when node_modules is
# missing or older than package-lock.json), gathered in target/assets; nothing of jssip is committed.
set -euo pipefail; shopt -s nullglob
BASE=$1 OUT=$2 JAVA_HOME=$3
FW=/usr/share/android-framework-res/framework-res.apk
MAN=$BASE/src/main/AndroidManifest.xml
APP_PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MAN" | head -1)
STAMP=$OUT/android-prep.stamp
if [[ -f $STAMP && $STAMP -nt $BASE/pom.xml && $STAMP -nt $0 && -f $OUT/classes/androidx/core/R.class &&
      -z $(find "$BASE/src/main/res" "$BASE/src/main/assets" "$MAN" "$BASE/package-lock.json" -newer "$STAMP" 2>/dev/null) ]]; then
  echo "android-prep: up to date"; exit 0
fi
rm -rf "$OUT/aar" "$OUT/lib-res" "$OUT/generated-sources/r"
mkdir -p "$OUT/test-manifest" "$OUT/aar" "$OUT/lib-res" "$OUT/generated-sources/r" "$OUT/classes" "$OUT/test-classes/com/android/tools"
PKGS=() RES=() TEST_ACTIVITIES=""
for kind in main test; do
  dest=$OUT/classes; [[ $kind == test ]] && dest=$OUT/test-classes
  for f in "$OUT/aars/$kind"/*.aar; do
    n=$(basename "$f" .aar); d=$OUT/aar/$n
    unzip -qq -o "$f" -d "$d"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      [[ -f $j ]] && unzip -qq -o "$j" -d "$dest"
    done
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    # test AARs' <activity> entries (ui-test-manifest: ComponentActivity for createComposeRule()) go into the test manifest
    [[ $kind == test ]] && TEST_ACTIVITIES+=$(perl -0ne 'print "$1\n" while /(<activity\b[^>]*?\/>|<activity\b.*?<\/activity>)/gs' "$d/AndroidManifest.xml")
    if [[ -n $(ls -A "$d/res" 2>/dev/null) ]]; then
      cp -r "$d/res" "$OUT/lib-res/$n" && RES+=(-S "$OUT/lib-res/$n")
    fi
  done
done
# Library res/ is written for aapt2 + the newest android.jar; Debian's aapt is v1 and framework-res.apk is API 29:
#  - <id name="x"/> (aapt2-only short form)                  -> <item name="x" type="id"/>
#  - <item name="android:X"> of attrs missing from API 29    -> removed (e.g. windowSplashScreen* in values-v31)
#  - <attr name="android:X"/> in a declare-styleable         -> local attr "android_X", so R.styleable.*_android_X
#                                                               still exists (e.g. ColorStateListItem_android_lStar)
#  - android:X="..." XML attributes missing from API 29      -> removed
aapt dump resources "$FW" | sed -n 's/.*android:attr\/\([A-Za-z0-9_]*\).*/\1/p' | sort -u > "$OUT/framework-attrs.txt"
find "$OUT/lib-res" -name '*.xml' -print0 | FW_ATTRS=$OUT/framework-attrs.txt xargs -0 perl -0pi -e '
  BEGIN { local $/ = "\n"; open F, "<", $ENV{FW_ATTRS}; %k = map { chomp; ($_, 1) } <F> }
  s{<id name="([^"]+)"\s*/>}{<item name="$1" type="id"/>}g;
  s{\s*<item name="android:(\w+)"[^>]*>.*?</item>}{$k{$1} ? $& : ""}gse;
  s{<attr name="android:(\w+)"\s*/>}{$k{$1} ? $& : "<attr name=\"android_$1\" format=\"float\"/>"}ge;
  s{\sandroid:(\w+)="[^"]*"}{$k{$1} ? $& : ""}ge;'

# Robolectric reads the manifest compiled into resources.ap_, so aapt gets the test manifest (aapt wants that file name)
TEST_ACTIVITIES=$TEST_ACTIVITIES perl -0pe 's#</application>#$ENV{TEST_ACTIVITIES}\n    </application>#' "$MAN" > "$OUT/test-manifest/AndroidManifest.xml"
[[ $BASE/package-lock.json -nt $BASE/node_modules/.package-lock.json ]] && (cd "$BASE" && npm ci --no-audit --no-fund --loglevel=error)
rm -rf "$OUT/assets" && mkdir -p "$OUT/assets" && cp -r "$BASE/src/main/assets/." "$BASE/node_modules/jssip/dist/jssip.min.js" "$OUT/assets/"
aapt package -f -m --auto-add-overlay \
  -M "$OUT/test-manifest/AndroidManifest.xml" -S "$BASE/src/main/res" "${RES[@]}" -A "$OUT/assets" \
  -I "$FW" -F "$OUT/resources.ap_" -J "$OUT/generated-sources/r" \
  --extra-packages "$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd:)"
# the app's own R.java (src/main/java, ids pinned by res/values/public.xml) is the one compiled
rm "$OUT/generated-sources/r/${APP_PKG//.//}/R.java"
find "$OUT/generated-sources/r" -name R.java > "$OUT/r-sources.txt"
"$JAVA_HOME/bin/javac" -nowarn -encoding UTF-8 -d "$OUT/classes" @"$OUT/r-sources.txt"

cat > "$OUT/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$OUT/test-manifest/AndroidManifest.xml
android_resource_apk=$OUT/resources.ap_
android_custom_package=$APP_PKG
EOF
touch "$STAMP"
echo "android-prep: ${#PKGS[@]} AARs, $(wc -l < "$OUT/r-sources.txt") R classes, resources.ap_ written"
