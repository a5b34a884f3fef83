#!/usr/bin/env bash
# Unpacks the AARs that Maven resolved (target/aars.txt) and runs Debian's aapt over the app's and
# the AARs' resources: R classes go to target/generated-sources/r, the resources apk and the
# test_config.properties that Robolectric reads go to target/test-config.
set -euo pipefail
framework=$1
t=target
mkdir -p $t/aars $t/classes $t/test-aars $t/generated-sources/r $t/test-config/com/android/tools
res=(-S src/main/res)
packages=()
IFS=: read -ra aars < $t/aars.txt || true
for aar in "${aars[@]}"; do
  dir=$t/aars/$(basename "$aar" .aar)
  if [ ! -d "$dir" ]; then
    unzip -q -o "$aar" -d "$dir"
    # androidx.test AARs come with Robolectric: their classes are for the tests only
    case "$aar" in */androidx/test/*) dest=$t/test-aars ;; *) dest=$t/classes ;; esac
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$dest"
    # aapt 1 does not read the <id name="x"/> form
    [ -d "$dir/res" ] && find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' {} +
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -I "$framework" \
  -J $t/generated-sources/r ${extra:+--extra-packages "$extra"} -F $t/test-config/resources.apk
cat > $t/test-config/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/test-config/resources.apk
android_custom_package=com.belvidex.OMeuGinasio
PROPS
