#!/bin/sh
# Stand-in for the app's .aab conversion server: builds a tiny test bundle (tiny.aab) for it.
# Usage: sh make-tiny-aab.sh [out.aab]  (needs zip, unzip, Debian android-framework-res, and the aapt2 jar in ~/.m2:
#   run `mvn -q -f stubs/conversion-server/pom.xml dependency:resolve` once first)
set -e
OUT=$(realpath -m "${1:-tiny.aab}")
W=$(mktemp -d); trap 'rm -rf "$W"' EXIT
unzip -q -o -j ~/.m2/repository/com/android/tools/build/aapt2/8.13.2-14304508/aapt2-8.13.2-14304508-linux.jar aapt2 -d "$W"
chmod +x "$W/aapt2"
cat > "$W/AndroidManifest.xml" <<'XML'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="com.example.tiny"
    android:versionCode="1" android:versionName="1.0">
  <uses-sdk android:minSdkVersion="21" android:targetSdkVersion="21"/>
  <application android:label="Tiny" android:hasCode="false"/>
</manifest>
XML
"$W/aapt2" link --proto-format -o "$W/base.zip" --manifest "$W/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk
mkdir -p "$W/base/manifest" && cd "$W/base"
unzip -q ../base.zip && mv AndroidManifest.xml manifest/ && cd ..
printf '\n\010\022\006%s' 1.18.3 > BundleConfig.pb  # proto: bundletool { version: "1.18.3" }
rm -f "$OUT" && zip -q -r -D "$OUT" BundleConfig.pb base
echo "$OUT"
