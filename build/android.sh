#!/usr/bin/env bash
# Build step run by Maven (generate-sources): puts the unpacked AARs' classes on the class path,
# packs the app's resources with theirs through Debian's aapt (R for the app and for every AAR
# package, and the resource package Robolectric loads), writes Robolectric's test_config and makes
# the backend stand-in's certificate.
set -euo pipefail
target=$1
framework=$2
base=$(cd "$target/.." && pwd)

mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r" "$target/assets"

unpack() { # $1: folder of the AARs Maven copied, $2: class folder
  for aar in "$1"/*.aar; do
    rm -rf "${aar%.aar}" && unzip -qo "$aar" -d "${aar%.aar}"
  done
  for jar in "$1"/*/classes.jar "$1"/*/libs/*.jar; do
    # unzip answers 11, with a caution, when a jar has nothing to leave out
    [ ! -f "$jar" ] || unzip -qo "$jar" -x 'META-INF/*' -d "$2" 2>/dev/null || [ $? -eq 11 ]
  done
  return 0
}
unpack "$target/aar" "$target/classes"
unpack "$target/aar-test" "$target/test-classes"

res=(-S "$base/src/main/res")
packages=()
for aar in "$target"/aar/*/; do
  [ -d "$aar/res" ] && res+=(-S "$aar/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)")
done

aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" -I "$framework" "${res[@]}" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"

# the backend stand-in's certificate, for every name in stubs/hosts; the test JVM trusts it
if [ "$base/stubs/hosts" -nt "$target/standin.p12" ]; then
  rm -f "$target/standin.p12"
  names=$(grep -v '^#' "$base/stubs/hosts" | tr -s ' ' '\n' | grep -v '^127' | sed 's/^/dns:/' | paste -sd, -)
  keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname CN=standin \
    -ext "SAN=$names" -keystore "$target/standin.p12" -storetype PKCS12 -storepass standin -keypass standin 2>/dev/null
fi

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$target/assets
android_resource_apk=$target/resources.ap_
android_custom_package=me.automove.partner
EOF
