#!/usr/bin/env bash
# Android resources with Debian's aapt2 (Maven's generate-sources phase runs it): unpacks the
# AARs that maven-dependency-plugin copied to target/aar (their classes into target/classes, or
# target/test-classes for the test ones), compiles their res and src/main/res, links them into
# target/resources.ap_ and writes the libraries' R classes to target/r. The app's own R.java in
# src/main/java is the one compiled; res/values/public.xml keeps its ids.
set -euo pipefail
cd "$(dirname "$0")"
t=target
rm -rf $t/unpacked $t/flat $t/r
mkdir -p $t/unpacked $t/flat $t/r $t/classes $t/test-classes
overlays=() ; packages=()
for scope in main test; do
  dest=$t/classes; [ $scope = test ] && dest=$t/test-classes
  for aar in $t/aar/$scope/*.aar; do
    name=$(basename "$aar" .aar); dir=$t/unpacked/$name
    unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d $dest
    [ $scope = main ] && [ -d "$dir/res" ] || continue
    # framework-res.apk is API 29: core's android:lStar (API 31) becomes a local attr
    { grep -rl 'android:lStar' "$dir/res" || true; } | xargs -r sed -i 's/name="android:lStar"/format="float" name="android_lStar"/'
    aapt2 compile --dir "$dir/res" -o $t/flat/$name.zip
    overlays+=(-R $t/flat/$name.zip)
    [ -s "$dir/R.txt" ] && packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
  done
done
aapt2 compile --dir src/main/res -o $t/flat/app.zip
aapt2 link -o $t/resources.ap_ -I /usr/share/android-framework-res/framework-res.apk \
  --manifest src/main/AndroidManifest.xml --auto-add-overlay --non-final-ids \
  --java $t/r --extra-packages "$(IFS=:; echo "${packages[*]}")" "${overlays[@]}" -R $t/flat/app.zip
rm $t/r/com/weldevex/weldevexApp/R.java
