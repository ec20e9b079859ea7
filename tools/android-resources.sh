#!/usr/bin/env bash
# The part of an Android Gradle build that Maven lacks, run by pom.xml after copy-dependencies:
# unpacks the AARs (classes into target/classes, for both class paths) and packages the app's,
# Capacitor's and the AARs' resources and assets with Debian's aapt into target/resources.ap_
# (read by Robolectric) and target/generated-sources/r (R classes of the libraries only:
# ru.jallerio.app keeps its own R.java, whose ids src/main/res/values/public.xml pins).
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
CAP=node_modules/@capacitor/android/capacitor/src/main
rm -rf $T/aar $T/assets $T/lstar $T/generated-sources/r
mkdir -p $T/aar $T/classes $T/assets $T/lstar/res/values $T/generated-sources/r

res=(-S src/main/res -S $CAP/res)
pkgs=()
for a in $T/aars/*.aar; do
  d=$T/aar/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d $T/classes; fi
  done
  if [ -d "$d/res" ]; then
    # aapt1 rejects <id name=".."/> in values.
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' -e 's#</id>#</item>#g' {} +
    res+=(-S "$d/res")
  fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  if [ -n "$p" ]; then pkgs+=("$p"); fi
done

# aapt1's framework-res lacks android:attr/lStar (API 31): a one-attr package gives its real id.
cat > $T/lstar/AndroidManifest.xml <<'XML'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>
XML
cat > $T/lstar/res/values/attrs.xml <<'XML'
<resources>
  <attr name="lStar" format="float"/>
  <public type="attr" name="lStar" id="0x01010647"/>
</resources>
XML
aapt package -f -x -M $T/lstar/AndroidManifest.xml -S $T/lstar/res -F $T/lstar/lstar.apk

cp -r $CAP/assets/. $T/assets/
cp -r src/main/assets/. $T/assets/
extra=$(IFS=:; echo "${pkgs[*]}")
# aapt warns once per use of lStar that its id lies past framework-res's attrs: those lines go.
{ aapt package -f -M src/main/AndroidManifest.xml "${res[@]}" --auto-add-overlay -A $T/assets \
  -I $T/lstar/lstar.apk -I /usr/share/android-framework-res/framework-res.apk \
  -F $T/resources.ap_ -m -J $T/generated-sources/r \
  --custom-package com.getcapacitor.android --extra-packages "$extra" 2>&1 1>&3 | { grep -v 'entry index(1607)\|entry count inconsistent' || true; } >&2; } 3>&1
