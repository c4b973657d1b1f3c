#!/usr/bin/env bash
# Resources for the Maven build, with Debian's aapt (Android 10): unpacks each AAR dependency
# (its classes into the class output, its res/ for aapt), then writes target/resources.ap_ for
# Robolectric and the R classes that the libraries read at run time. The app's own R classes are
# the committed ones; values/public.xml keeps their ids.
set -euo pipefail
target=$1 framework=$2
work=$target/aar
rm -rf "$work/res" "$target/generated-sources/r"
mkdir -p "$work/res" "$target/generated-sources/r" "$target/classes" "$target/test-classes"
res_args=() packages=()
for aar in "$work"/main/*.aar "$work"/test/*.aar; do
  name=$(basename "$aar" .aar)
  out=$target/classes
  if [[ $aar == */test/* ]]; then
    [[ -e $work/main/$name.aar ]] && continue
    out=$target/test-classes
  fi
  unzip -p "$aar" classes.jar > "$work/classes.jar" && unzip -qo "$work/classes.jar" -d "$out" || true
  [[ $out == "$target/classes" ]] || continue
  dir=$work/res/$name
  unzip -qo "$aar" 'res/*' -d "$dir" 2>/dev/null || continue
  # aapt1 knows neither an id written as <id/> nor android:lStar (API 31).
  find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' {} +
  res_args+=(-S "$dir/res")
  packages+=("$(unzip -p "$aar" AndroidManifest.xml | grep -o 'package="[^"]*"' | cut -d'"' -f2)")
done
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -I "$framework" \
  -F "$target/resources.ap_" -J "$target/generated-sources/r" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"
# The committed R classes of the app's packages stay the ones compiled.
rm -rf "$target/generated-sources/r/nl"
