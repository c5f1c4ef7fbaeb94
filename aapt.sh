#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into target/aar, puts their classes into target/classes,
# makes R and the resource apk with Debian's aapt, and writes Robolectric's test config.
set -e
top=$(pwd)
cd target/aar
mkdir -p ../classes ../test-classes/com/android/tools
res="" packages=""
for aar in *.aar; do
    dir=${aar%.aar}
    mkdir -p "$dir"
    (cd "$dir" && jar xf "../$aar")
    for classes in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$classes" ] && (cd ../classes && jar xf "../aar/$classes")
    done
    if [ -d "$dir/res" ]; then
        # aapt1 reads <id name=.../> only as an item
        grep -rl '<id name=' "$dir/res" | xargs -r sed -i 's/<id name=/<item type="id" name=/g'
        res="$res -S $dir/res"
        packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")"
    fi
done
aapt package -f -m --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk \
    -M "$top/src/main/AndroidManifest.xml" -S "$top/src/main/res" $res -J . -F app.apk \
    --extra-packages "${packages#:}"
javac -nowarn -d ../classes $(find . -name R.java)
cat > ../test-classes/com/android/tools/test_config.properties <<CONFIG
android_resource_apk=$top/target/aar/app.apk
android_merged_manifest=$top/src/main/AndroidManifest.xml
CONFIG
