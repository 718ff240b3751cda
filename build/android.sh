#!/usr/bin/env bash
# Android part of the Maven build (run by exec-maven-plugin in generate-sources):
# unpacks the AARs onto the class path, links all res with Debian's aapt into the
# resource APK that Robolectric reads, generates each library's R, merges the assets.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
CAP=node_modules/@capacitor/android/capacitor/src/main
[ -d "$CAP" ] || npm ci --no-audit --no-fund
rm -rf "$T/aar" "$T/aapt" "$T/assets" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/aapt" "$T/classes" "$T/assets" "$T/generated-sources/r"

res=(-S src/main/res -S "$CAP/res")
pkgs=com.getcapacitor.android
for a in "$T"/aars/*.aar; do
  d="$T/aar/$(basename "$a" .aar)"
  unzip -q -o "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$T/classes"
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$T/classes"; done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt v1 knows neither aapt2's <id name="x"/> shorthand nor API 31's android:lStar.
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -E \
      -e 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g' \
      -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' \
      -e 's#name="android:lStar"#name="android_lStar"#g' {} +
    res+=(-S "$d/res")
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
  fi
done

# aapt v1 refuses android:foregroundServiceType (API 30); Robolectric reads the real manifest.
sed 's/ android:foregroundServiceType="[^"]*"//' src/main/AndroidManifest.xml > "$T/aapt/AndroidManifest.xml"
cp -r src/main/assets/. "$T/assets/"
cp "$CAP/assets/native-bridge.js" "$T/assets/"

aapt package -f -m --auto-add-overlay --extra-packages "$pkgs" \
  -M "$T/aapt/AndroidManifest.xml" "${res[@]}" -A "$T/assets" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"
# The app's own R.java is hand-written (src/main/java); aapt's copy is not compiled.
rm -f "$T/generated-sources/r/app/sydanor/timetable/R.java"
