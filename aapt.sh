#!/usr/bin/env bash
# Generates R for the app and each library package that has resources, and the resources APK Robolectric reads.
set -e
T=${1:-target}
cd "$(dirname "$0")"
S=""; P=""
for d in $T/aar/*; do
  if [ -d "$d/res" ] && [ -n "$(ls "$d/res")" ]; then
    S="$S -S $d/res"; P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
  fi
done
A=""; [ -d src/main/assets ] && A="-A src/main/assets"
mkdir -p $T/generated-sources/r
aapt package -f -m --auto-add-overlay -J $T/generated-sources/r -M src/main/AndroidManifest.xml \
  -S src/main/res $S --extra-packages "${P#:}" $A \
  -I /usr/share/android-framework-res/framework-res.apk -F $T/resources.ap_
