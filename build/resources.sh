#!/usr/bin/env bash
# Android resources with Debian's aapt2, for the Maven build (run by exec-maven-plugin in
# generate-sources). Unpacks the AARs that dependency:copy-dependencies put in target/aar,
# puts their classes on the class paths, compiles every res/ folder, links them with the app's
# manifest against framework-res.apk into target/resources.ap_, writes the R classes of the app
# and of each library, and points Robolectric at the linked package.
set -euo pipefail
base=$1; target=$2; framework=$3
app_package=com.quanevo
work=$target/aar-unpacked
gen=$target/generated-sources/r
rm -rf "$work" "$gen" "$target/src-main"
mkdir -p "$work" "$gen" "$target/classes" "$target/test-classes/com/android/tools" "$target/res-compiled"

unpack() { # aar, folder its classes go to
  local aar=$1 classes=$2 dir
  dir=$work/$(basename "$aar" .aar)
  mkdir -p "$dir"
  (cd "$dir" && jar xf "$aar")
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] && (cd "$classes" && jar xf "$jar" && rm -f META-INF/MANIFEST.MF)
  done
  echo "$dir"
}

libs=()
for aar in "$target"/aar/main/*.aar; do libs+=("$(unpack "$aar" "$target/classes")"); done
for aar in "$target"/aar/all/*.aar; do
  [ -f "$target/aar/main/$(basename "$aar")" ] || unpack "$aar" "$target/test-classes" >/dev/null
done

# Compile each library's res/ and the app's; only changed inputs are compiled again.
link_args=() packages=() assets=()
for dir in "${libs[@]}"; do
  name=$(basename "$dir")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && packages+=("$pkg")
  [ -d "$dir/assets" ] && assets+=(-A "$dir/assets")
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    zip=$target/res-compiled/$name.zip
    [ -f "$zip" ] || aapt2 compile --dir "$dir/res" -o "$zip"
    link_args+=(-R "$zip")
  fi
done
app_zip=$target/res-compiled/app.zip
rm -f "$app_zip"
if [ -d "$base/src/main/res" ]; then
  aapt2 compile --dir "$base/src/main/res" -o "$app_zip"
  link_args+=(-R "$app_zip")
fi
[ -d "$base/src/main/assets" ] && assets+=(-A "$base/src/main/assets")

extra=$(IFS=:; echo "${packages[*]}")
aapt2 link -I "$framework" --manifest "$base/src/main/AndroidManifest.xml" \
  --java "$gen" --custom-package "$app_package" --extra-packages "$extra" \
  --auto-add-overlay "${link_args[@]}" "${assets[@]}" -o "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=$app_package
PROPS
