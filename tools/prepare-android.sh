#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars (classes into target/classes, since Maven
# puts no AAR on a class path) and links all resources with aapt2: R classes for the app and
# each library package into target/generated-sources/r, the resource package for Robolectric
# into target/resources.ap_.
set -euo pipefail
framework=${1:-/usr/share/android-framework-res/framework-res.apk}
cd "$(dirname "$0")/.."
t=target
mkdir -p $t/aar $t/classes $t/res-flat $t/generated-sources/r
overlays=()
packages=()
for aar in $t/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$t/aar/$name
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -qo "$jar" -d $t/classes; fi
    done
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    [ -f $t/res-flat/$name.zip ] || aapt2 compile --legacy --dir "$dir/res" -o $t/res-flat/$name.zip
    overlays+=(-R $t/res-flat/$name.zip)
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
rm -f $t/res-flat/app.zip
aapt2 compile --dir src/main/res -o $t/res-flat/app.zip
rm -rf $t/generated-sources/r && mkdir -p $t/generated-sources/r
extra=$(IFS=:; echo "${packages[*]}")
aapt2 link -I "$framework" --manifest src/main/AndroidManifest.xml \
  "${overlays[@]}" -R $t/res-flat/app.zip --auto-add-overlay -A src/main/assets \
  --extra-packages "$extra" --java $t/generated-sources/r -o $t/resources.ap_
# The project keeps its own Manifest class.
rm -f $t/generated-sources/r/com/torrodex/treehole/Manifest.java
