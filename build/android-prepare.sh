#!/usr/bin/env bash
# Puts the AARs' classes on the class path and makes R and the packaged resources with aapt.
# Usage: android-prepare.sh main|test <basedir> <target dir> <framework-res.apk>
set -euo pipefail
mode=$1; base=$2; target=$3; framework=$4

if [ "$mode" = test ]; then
  for aar in "$target"/aar-test-files/*.aar; do
    [ -e "$aar" ] || continue
    d="$target/aar-test-files/x/$(basename "$aar" .aar)"
    rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$aar" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$target/test-classes" \
      -x 'module-info.class' 'META-INF/versions/*' 'META-INF/MANIFEST.MF' 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' >/dev/null 2>&1 || true
  done
  exit 0
fi

x="$target/aar-files/x"
# target/classes starts empty on every build, so no class of a file now left out of the build stays behind.
rm -rf "$x" "$target/classes"; mkdir -p "$x" "$target/classes"
res_args=(); packages=()
for aar in "$target"/aar-files/*.aar; do
  [ -e "$aar" ] || continue
  d="$x/$(basename "$aar" .aar)"
  mkdir -p "$d"; unzip -q -o "$aar" -d "$d"
  for jar in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$jar" ] || continue
    unzip -q -o "$jar" -d "$target/classes" \
      -x 'module-info.class' 'META-INF/versions/*' 'META-INF/MANIFEST.MF' 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' >/dev/null 2>&1 || true
  done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res_args+=(-S "$d/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done

python3 "$base/build/aar-res-fix.py" "$framework" "$x"/*/res

r="$target/generated-sources/r"
rm -rf "$r"; mkdir -p "$r"
extra=$(printf '%s\n' "${packages[@]}" com.welvofen.privirel | grep -v '^com.welvofen.privirel.tv$' | sort -u | paste -sd:)
assets=(); [ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" "${assets[@]}" \
  -I "$framework" -J "$r" --extra-packages "$extra" -F "$target/resources.ap_"

find "$r" -name R.java -exec sed -i -e '/^\s*\/\*\*/,/\*\//d' -e '/^\s*\/\/.*$/d' \
  -e 's/^\(\s*public static final int ColorStateListItem_lStar\s*=\s*\([0-9]*\);\)/\1 public static final int ColorStateListItem_android_lStar = \2;/' {} +
