#!/usr/bin/env bash
# Called by pom.xml in generate-sources: unpacks the AARs that Maven copied to target/aar, runs aapt 1
# over the app's and their resources (R.java for every package, target/resources.ap_) and writes
# Robolectric's test_config.properties.
set -euo pipefail
t=$PWD/target
rm -rf "$t/aar-x" "$t/res" "$t/generated-sources/r"
mkdir -p "$t/aar-x" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r" "$t/assets"

# aapt 1 knows no res/navigation: each graph becomes xml/navigation_X with a navigation alias.
cp -r src/main/res "$t/res"
items=""
for f in "$t"/res/navigation/*.xml; do
    n=$(basename "$f" .xml)
    mkdir -p "$t/res/xml" && mv "$f" "$t/res/xml/navigation_$n.xml"
    items+="<item type=\"navigation\" name=\"$n\">@xml/navigation_$n</item>"
done
rm -rf "$t/res/navigation"
echo "<resources>$items</resources>" > "$t/res/values/navigation.xml"

unpack() { # aar, class folder
    local d="$t/aar-x/$(basename "$1" .aar)"
    unzip -qo "$1" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$2"; done
    return 0
}

res=() pkgs=()
for a in "$t"/aar/main/*.aar; do
    unpack "$a" "$t/classes"
    d="$t/aar-x/$(basename "$a" .aar)"
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    [ -d "$d/res" ] || continue
    # Written for aapt 2: <id name=".."/> and android: attrs redeclared with a format.
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"[^>]*/>#<item type="id" name="\1"/>#g' \
        -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' \
        -e 's#<attr format="[^"]*" (name="android:)#<attr \1#g' {} +
    res+=(-S "$d/res")
done
for a in "$t"/aar/test/*.aar; do
    [ -f "$t/aar/main/$(basename "$a")" ] || unpack "$a" "$t/test-classes"
done

aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S "$t/res" "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -J "$t/generated-sources/r" -F "$t/resources.ap_"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$t/assets
android_resource_apk=$t/resources.ap_
android_custom_package=obdeno.videocompressor
EOF
