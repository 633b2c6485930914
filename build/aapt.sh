#!/usr/bin/env bash
# Unpacks the AARs that dependency:copy-dependencies put in target/aars, puts their classes into
# target/classes, makes their resources acceptable to aapt 1 and generates R for the app and for
# each library package, as Gradle's resource merge would on a real build.
set -euo pipefail
base="$1"
target="$base/target"
framework=/usr/share/android-framework-res/framework-res.apk
res_args=()
packages=()
for aar in $(find "$target/aars" -name '*.aar' | sort); do
    dir="${aar%.aar}"
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        unzip -qo "$aar" -d "$dir"
        for jar in $(find "$dir" -name '*.jar'); do
            unzip -qo "$jar" -d "$target/classes" -x 'META-INF/*' || [ $? = 11 ]
        done
        if [ -d "$dir/res" ]; then
            # aapt 1 rejects a format on android: attributes in declare-styleable and <id name=>.
            find "$dir/res" -name '*.xml' -path '*values*' -print0 | xargs -0 -r perl -0pi -e \
                's/<attr format="[^"]*" (name="android:)/<attr $1/g; s/(<attr name="android:[^"]*") format="[^"]*"/$1/g;
                  s/<id name=/<item type="id" name=/g'
        fi
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
mkdir -p "$target/generated-sources/aapt"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-crunch -I "$framework" \
    -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" -A "$base/src/main/assets" \
    --extra-packages "$extra" -J "$target/generated-sources/aapt" -F "$target/resources.ap_"
# Robolectric's androidx.test:monitor is an AAR: its classes go on the test class path.
for aar in $(find "$target/test-aars" -name '*.aar' 2>/dev/null); do
    unzip -qo "$aar" classes.jar -d "${aar%.aar}" && { unzip -qo "${aar%.aar}/classes.jar" -d "$target/test-classes" -x 'META-INF/*' || [ $? = 11 ]; }
done
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_custom_package=it.melleren.loquis
PROPS
