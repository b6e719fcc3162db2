#!/usr/bin/env bash
# The Android part of the build, run by Maven at generate-sources.
# 1. Unpacks each AAR that Maven copied into AAR_DIR; its classes.jar (and libs/*.jar) go to
#    AAR_DIR/classes and from there join CLASSES, the app's output directory, which is on the
#    compile, test and run class paths.
# 2. Runs Debian's aapt over src/main/res and each AAR's res/: writes com.lorvalix.R and an R for
#    every library package into R_DIR, and the resource APK that Robolectric reads.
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
cp -R "$aars/classes/." "$classes/"
res=(-S src/main/res) packages=()
for dir in "$aars"/*/; do
  [ -f "$dir/AndroidManifest.xml" ] && [ -d "$dir/res" ] || continue
  res+=(-S "$dir/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
extra=$(IFS=:; echo "${packages[*]}")
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -J "$rdir" -M src/main/AndroidManifest.xml "${res[@]}" "${assets[@]}" \
  ${extra:+--extra-packages "$extra"} -I "$framework" -F "$apk"
