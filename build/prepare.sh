#!/usr/bin/env bash
# Build step run by the pom (generate-sources): readies the unpacked Android archives and makes R and the
# resource package with Debian's aapt, for the app's packages and every archive's package.
set -euo pipefail
target=$1
aars=$target/aars
mkdir -p "$target/classes" "$target/generated-sources/r"
res_args=() packages=(com.transsion.soundrecorder)
for aar in "$target"/aar-files/*.aar; do
  dir=$aars/$(basename "$aar" .aar)
  [ -d "$dir" ] || { mkdir -p "$dir" && (cd "$dir" && jar xf "$aar"); }
  # classes.jar of each archive goes onto the class path (javac and kotlinc cannot read an .aar)
  if [ -f "$dir/classes.jar" ] && [ ! -f "$dir/.classes-done" ]; then
    (cd "$target/classes" && jar xf "$dir/classes.jar") && touch "$dir/.classes-done"
  fi
  if [ -d "$dir/res" ]; then
    if [ ! -f "$dir/.res-done" ]; then
      # three rewrites that make this aapt accept the archives' resources
      find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
        -e 's#(<attr) format="[^"]*" (name="android:[^"]*")#\1 \2#g' \
        -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' {} +
      find "$dir/res" -path '*/layout*/*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
      touch "$dir/.res-done"
    fi
    res_args+=(-S "$dir/res")
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && packages+=("$pkg")
done
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -J "$target/generated-sources/r" -M src/main/AndroidManifest.xml \
  -S src/main/res "${res_args[@]}" "${assets[@]}" -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$target/resources.ap_"
