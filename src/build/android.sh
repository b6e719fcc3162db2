#!/usr/bin/env bash
# The Android part of the build, run by Maven at generate-sources.
# 1. Unpacks each AAR that Maven copied into AAR_DIR; its classes.jar (and libs/*.jar) go to
#    AAR_DIR/classes and from there join CLASSES, the app's output directory, which is on the
#    compile, test and run class paths.
# 2. Runs Debian's aapt over src/main/res and each AAR's res/: writes com.lorvalix.R and an R for
#    every library package into R_DIR, and the resource APK that Robolectric reads.
# Files whose inputs did not change stay as they are (a runner started from target/ may be up,
# and the compiler recompiles every source when an R file is newer than its classes).
# usage: android.sh AAR_DIR CLASSES R_DIR APK FRAMEWORK_RES
set -euo pipefail
aars=$1 classes=$2 rdir=$3 apk=$4 framework=$5
mkdir -p "$aars/classes" "$classes" "$rdir"
for aar in "$aars"/*.aar; do
  dir=${aar%.aar}
  [ "$dir/.unpacked" -nt "$aar" ] && continue
  rm -rf "$dir" && mkdir -p "$dir"
  (cd "$dir" && jar xf "$aar")
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && (cd "$aars/classes" && jar xf "$jar")
  done
  touch "$dir/.unpacked"
done
rm -rf "$aars/classes/META-INF"
cp -R -u "$aars/classes/." "$classes/"
res=(-S src/main/res) packages=()
for dir in "$aars"/*/; do
  [ -f "$dir/AndroidManifest.xml" ] && [ -d "$dir/res" ] || continue
  res+=(-S "$dir/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
extra=$(IFS=:; echo "${packages[*]}")
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
[ -f "$apk" ] && [ -f "$rdir/com/lorvalix/R.java" ] && [ -z "$(find src/main/res src/main/AndroidManifest.xml src/main/assets "$aars"/*.aar \
  "$aars"/*/.unpacked "$framework" -newer "$apk" -print -quit 2>/dev/null)" ] && exit 0
new=$(mktemp -d "${apk%/*}/aapt.XXXXXX")
trap 'rm -rf "$new"' EXIT
mkdir "$new/r"
aapt package -f -m --auto-add-overlay -J "$new/r" -M src/main/AndroidManifest.xml "${res[@]}" "${assets[@]}" \
  ${extra:+--extra-packages "$extra"} -I "$framework" -F "$new/resources.ap_"
(cd "$new/r" && find . -name R.java) | while read -r file; do
  cmp -s "$new/r/$file" "$rdir/$file" || { mkdir -p "$(dirname "$rdir/$file")" && cp "$new/r/$file" "$rdir/$file"; }
done
mv "$new/resources.ap_" "$apk"
