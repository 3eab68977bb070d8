#!/bin/bash
# Called by exec-maven-plugin in generate-sources:
#   aapt.sh <project.basedir> <project.build.directory> <capacitor module dir>
# Expects maven-dependency-plugin (copy-dependencies) to have copied every AAR to target/aar/*.aar
# (test-scoped ones to target/test-aar/*.aar).
# 1. puts each AAR's classes.jar content into target/classes (compile + test class path),
#    test-scoped AARs (androidx.test:monitor ...) into target/test-classes;
# 2. merges assets (capacitor's native-bridge.js + app assets) into target/merged-assets;
# 3. runs Debian's aapt (aapt1) -> target/resources.ap_ + R.java for every library package;
# 4. drops aapt's com/drasalia/pos/R.java (the hand-written one, pinned by public.xml, is used).
set -euo pipefail
base=$1; out=$2; cap=$3
aapt=${AAPT:-aapt}
framework=${ANDROID_JAR:-/usr/share/android-framework-res/framework-res.apk}
gen=$out/generated-sources/r
assets=$out/merged-assets
rm -rf "$gen" "$assets"
mkdir -p "$gen" "$assets" "$out/classes" "$out/test-classes"

unjar() { # jar dest
  if command -v unzip >/dev/null; then unzip -qo "$1" -d "$2" && rm -rf "$2/META-INF"
  else (cd "$2" && jar xf "$1" && rm -rf META-INF); fi
}

res_args=(-S "$base/src/main/res" -S "$cap/src/main/res")
pkgs=(com.getcapacitor.android)
for scope in aar test-aar; do
  [ -d "$out/$scope" ] || continue
  dest=$out/classes; [ "$scope" = test-aar ] && dest=$out/test-classes
  for f in "$out/$scope"/*.aar; do
    d=$out/$scope-x/$(basename "$f" .aar)
    rm -rf "$d"; mkdir -p "$d"
    unjar "$f" "$d"
    [ -f "$d/classes.jar" ] && unjar "$d/classes.jar" "$dest"
    if [ -d "$d/libs" ]; then for j in "$d"/libs/*.jar; do unjar "$j" "$dest"; done; fi
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
      # API 30+ qualified resources (e.g. core-splashscreen's values-v31 android:windowSplashScreen*)
      # name attributes the API 29 framework-res does not have: aapt1 cannot compile them
      find "$d/res" -mindepth 1 -maxdepth 1 -type d -regextype posix-extended -regex '.*-v(3[0-9]|[4-9][0-9])' -exec rm -rf {} +
      # aapt2-only shorthand <id name="x"/> -> aapt1's <item type="id" name="x"/>
      find "$d/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
      res_args+=(-S "$d/res")
      pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    fi
  done
done

cp -r "$cap/src/main/assets/." "$assets/"
[ -d "$base/src/main/assets" ] && cp -r "$base/src/main/assets/." "$assets/"

extra=$(IFS=:; echo "${pkgs[*]}")
"$aapt" package -f -m --auto-add-overlay --non-constant-id \
  --extra-packages "$extra" \
  -M "$base/src/main/AndroidManifest.xml" \
  "${res_args[@]}" \
  -A "$assets" \
  -I "$framework" \
  -F "$out/resources.ap_" \
  -J "$gen"

# The app keeps its hand-written R.java (ids pinned by res/values/public.xml).
rm -f "$gen/com/drasalia/pos/R.java"
