#!/usr/bin/env bash
# Run by Maven in generate-sources, after the AARs are copied to target/aar. Maven puts no AAR on a
# class path, so each AAR is unzipped and its classes.jar unpacked into target/classes (the test
# libraries' into target/test-classes). One aapt run over the app's resources and every AAR's makes
# the libraries' R classes (target/generated-sources/r) and target/app.apk for Robolectric.
set -eu
cd "$(dirname "$0")/.."
t=target
rm -rf "$t/aar-x" "$t/generated-sources/r"
mkdir -p "$t/aapt" "$t/aar-x" "$t/classes" "$t/test-classes" "$t/generated-sources/r"
res=(-S src/main/res)
packages=()
for aar in "$t"/aar/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$t/aar-x/$name"
    unzip -q -o "$aar" -d "$dir"
    case "$name" in
        monitor|espresso-idling-resource) classes="$t/test-classes" ;;
        *) classes="$t/classes" ;;
    esac
    if [ -f "$dir/classes.jar" ]; then unzip -q -o "$dir/classes.jar" -d "$classes"; fi
    if [ -d "$dir/res" ]; then
        # aapt 10 (API 29) reads neither <id name="…"/> in values nor the API 34 attribute android:lStar.
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]*)"[[:space:]]*/>#<item name="\1" type="id"/>#g' \
            -e '/<attr name="android:lStar"/d' {} +
        res+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
# android:dataExtractionRules is an API 31 attribute that aapt 10 does not know.
sed '/android:dataExtractionRules/d' src/main/AndroidManifest.xml > "$t/aapt/AndroidManifest.xml"
# The checked-in ru.torveza.scanner.R stays: the app's R is written under a library package instead.
aapt package -f -m --auto-add-overlay -M "$t/aapt/AndroidManifest.xml" "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$t/generated-sources/r" -F "$t/app.apk" \
    --custom-package androidx.core --extra-packages "$(IFS=:; echo "${packages[*]}")"
