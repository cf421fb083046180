#!/bin/bash
# Build step (run by the pom in generate-sources): unpacks the AARs that Maven copied to target/aars,
# puts their classes into target/classes and gives their res/ to Debian's aapt, which makes R.
set -e
cd target
rm -rf aar generated-sources/r && mkdir -p aar classes generated-sources/r
res=() pkgs=()
for a in aars/*.aar; do
  d=aar/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  unzip -qo "$d/classes.jar" -d classes
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d classes; done
  [ -d "$d/res" ] && res+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
for a in test-aars/*.aar; do unzip -qo -p "$a" classes.jar > "${a%%-[0-9]*}-classes.jar"; done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --extra-packages "$extra" -M ../src/main/AndroidManifest.xml \
  -S ../src/main/res "${res[@]}" -I /usr/share/android-framework-res/framework-res.apk \
  -J generated-sources/r -F resources.ap_
# the first commit's com/galronia/Manifest.java stands for aapt's copy
rm -f generated-sources/r/com/galronia/Manifest.java
