#!/usr/bin/env bash
# Run by Maven before compiling: puts the classes of the aars that Maven copied to target/aar into
# target/classes, and compiles the app's resources with Capacitor's and the aars' into
# target/resources.ap_ and the R classes that Capacitor and the aars load.
set -euo pipefail
cap=node_modules/@capacitor/android/capacitor/src/main
res=(-S src/main/res -S $cap/res)
packages=()
for aar in target/aar/*.aar; do
  dir=target/aar/${aar##*/}.d
  rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
  [ ! -f "$dir/classes.jar" ] || unzip -qo "$dir/classes.jar" -d target/classes
  [ ! -d "$dir/res" ] || res+=(-S "$dir/res")
  packages+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml"))
  # aapt v1 does not know the <id name=…/> tag
  find "$dir" -name 'values*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
done
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -A src/main/assets -A $cap/assets \
  -F target/resources.ap_ -J target/generated-sources/r \
  --custom-package com.getcapacitor.android --extra-packages "$(IFS=:; echo "${packages[*]}")"
