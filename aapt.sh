#!/usr/bin/env bash
# Build step run by Maven (antrun, generate-sources) with the paths of every AAR dependency:
# unpacks each AAR, puts its jars' classes into target/classes, makes its resources readable by
# Debian's aapt 10, then has aapt write R.java for the app and every library package and the
# resources apk that Robolectric loads (named in com/android/tools/test_config.properties).
set -euo pipefail
cd "$(dirname "$0")"
top=$PWD
t=$top/target
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$t/aar" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/classes" "$t/generated-sources/r" "$t/aapt" "$t/test-classes/com/android/tools"
resources=() packages=()
for aar in "$@"; do
  dir=$t/aar/$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$t/classes" -x 'META-INF/*'
  done
  if [ -d "$dir/res" ]; then
    resources+=(-S "$dir/res")
    find "$dir/res" -name '*.xml' -exec perl -pi -e '
      s/<id name="([^"]*)"\s*\/>/<item type="id" name="$1"\/>/g;
      s/(<attr\b[^>]*?)\s+format="[^"]*"([^>]*name="android:)/$1$2/g;
      s/(<attr\b[^>]*name="android:[^"]*"[^>]*?)\s+format="[^"]*"/$1/g;
      s/"\@id\//"\@+id\//g if $ARGV =~ m{/layout[^/]*/};
      s/\@android:color\/system_\w+/#ff808080/g if $ARGV =~ m{-v31/};
      s/<dimen name="([^"]*)">([0-9.]+%)<\/dimen>/<item name="$1" type="dimen" format="fraction">$2<\/item>/g;
    ' {} +
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" \
  -S src/main/res -A src/main/assets "${resources[@]}" --extra-packages "$extra" \
  -J "$t/generated-sources/r" -F "$t/aapt/resources.apk"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$t/aapt/resources.apk
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_custom_package=me.galnelia.users.watanaby.clipboardfromto
PROPS
