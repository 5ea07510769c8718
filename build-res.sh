#!/usr/bin/env bash
# Run by Maven (antrun, generate-sources): unpacks each AAR that copy-dependencies put in
# target/aar, its classes.jar into target/classes (Maven puts no AAR on a class path), then
# aapt makes R and the resource package from src/main/res and the AARs' res folders.
set -e
t=target
mkdir -p $t/classes $t/generated-sources/r
res=(); pkgs=()
for a in $t/aar/*.aar; do
  d=${a%.aar}
  rm -rf "$d"; unzip -qo "$a" -d "$d"
  # unzip exits 11 for the empty umbrella jars (support-v4's)
  [ -f "$d/classes.jar" ] && { unzip -qo "$d/classes.jar" -d $t/classes -x 'META-INF/*' || [ $? = 11 ]; }
  if [ -d "$d/res" ]; then
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
aapt package -f -m --auto-add-overlay -J $t/generated-sources/r -M src/main/AndroidManifest.xml \
  -S src/main/res "${res[@]}" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -A src/main/assets -I "$1" -F $t/resources.ap_
