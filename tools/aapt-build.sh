#!/usr/bin/env bash
# Resource step of the build (run by Maven in generate-sources): puts the classes of every AAR on the class
# paths, patches the libraries' res for Debian's aapt v1 and links the app's resources into R and app.ap_.
set -euo pipefail
base=$1; target=$2
cd "$base"
aars="$target/aars.txt"
stamp="$target/aapt.fingerprint"
print=$( { cat "$aars" tools/aapt-build.sh src/main/AndroidManifest.xml; find src/main/res src/main/assets -type f 2>/dev/null | sort | xargs -r cat || true; } | md5sum | cut -d' ' -f1)
if [ -f "$stamp" ] && [ "$(cat "$stamp")" = "$print" ] && [ -f "$target/app.ap_" ]; then exit 0; fi

ex="$target/aars"; rm -rf "$ex" "$target/generated-sources/aapt"
mkdir -p "$ex" "$target/classes" "$target/test-classes" "$target/generated-sources/aapt"
resdirs=(); pkgs=()
while read -r line; do
  line=$(echo "$line" | sed 's/ -- .*//')
  [[ "$line" == *:aar:* ]] || continue
  IFS=: read -r g a _ v scope path <<< "$line"
  d="$ex/$g.$a"; mkdir -p "$d"; unzip -qo "$path" -d "$d"
  out="$target/classes"; [ "$scope" = test ] && out="$target/test-classes"
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" '*.class' -d "$out" 2>/dev/null || true
  done
  pkg=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  if [ -d "$d/res" ]; then
    r="$d/res"
    # API-30+ folders use framework resources the API-29 framework-res lacks
    find "$r" -maxdepth 1 -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\)' -exec rm -rf {} +
    for f in "$r"/values*/*.xml; do
      [ -f "$f" ] || continue
      sed -i -E \
        -e 's|<id name="([^"]*)"\s*/>|<item type="id" name="\1"/>|g' \
        -e 's|<attr format="[^"]*" name="(android:[^"]*)"|<attr name="\1"|g' \
        -e 's|<dimen name="([^"]*)">([0-9.]+%)</dimen>|<item name="\1" type="dimen" format="fraction">\2</item>|g' "$f"
    done
    find "$r" -type f -name '*.xml' ! -path '*/values*' -exec sed -i 's|="@id/|="@+id/|g' {} +
    resdirs+=(-S "$r"); [ -n "$pkg" ] && pkgs+=("$pkg")
  fi
done < "$aars"

# R classes only for the library packages whose R some library class uses (aapt v1 writes each in full);
# androidx.cardview's R ships with the sources.
extra=()
used=$(grep -rhoa 'androidx/[a-z0-9/]*/R\$\|com/google/[a-z0-9/]*/R\$\|io/sentry/[a-z0-9/]*/R\$' "$target/classes" "$target/test-classes" 2>/dev/null | sort -u | sed 's|/R\$$||; s|/|.|g' || true)
for p in "${pkgs[@]}"; do
  [ "$p" = androidx.cardview ] && continue
  if grep -qx "$p" <<< "$used"; then extra+=("$p"); fi
done
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res "${resdirs[@]}" "${assets[@]}" \
  --extra-packages "$(IFS=:; echo "${extra[*]}")" \
  -J "$target/generated-sources/aapt" -F "$target/app.ap_"
echo "$print" > "$stamp"
