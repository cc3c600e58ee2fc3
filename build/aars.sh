#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied into target/aars/{main,test}: their classes go
# to target/classes (main) or target/test-classes (test only), and aapt makes R over src/main/res and
# every main AAR's res, plus the resource apk (with target/assets) that Robolectric loads (target/test_config.properties).
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
mkdir -p $t/classes $t/test-classes/com/android/tools $t/generated-sources/aapt $t/unpacked
unpack() { # aar, classes dir
    local name; name=$(basename "$1" .aar)
    local dir=$t/unpacked/$name
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir" && unzip -qo "$1" -d "$dir"
    fi
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$2"
    done
    return 0
}
res=() pkgs=()
for aar in $t/aars/main/*.aar; do
    unpack "$aar" $t/classes
    dir=$t/unpacked/$(basename "$aar" .aar)
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res+=(-S "$dir/res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
for aar in $t/aars/test/*.aar; do
    [ -f "$t/aars/main/$(basename "$aar")" ] || unpack "$aar" $t/test-classes
done
# The assets, with the published script libraries that the pom unpacked from their webjars.
rm -rf $t/assets && cp -r src/main/assets $t/assets && mkdir -p $t/assets/java
w=$t/webjars/META-INF/resources/webjars
cp $w/jquery/1.11.1/jquery.min.js $t/assets/java/jquery-1.11.1.min.js
cp $w/jquery-migrate/1.2.1/jquery-migrate.min.js $t/assets/java/jquery-migrate-1.2.1.min.js
cp $w/jqplot/1.0.8r1250/jquery.jqplot.min.js $t/assets/java/jqplot.js
cp $w/jqplot/1.0.8r1250/plugins/jqplot.{barRenderer,categoryAxisRenderer,pointLabels}.js $t/assets/java/
cp $w/html5shiv/3.7.2/html5shiv.js $t/assets/java/html5.js
cp $w/jquery-ui/1.11.1/jquery-ui.min.js $t/assets/java/lastest_jquery_ui.js
# jQuery Unveil is served by the npm registry only.
if [ ! -f $t/npm/package/jquery.unveil.js ]; then
    mkdir -p $t/npm && (cd $t/npm && npm pack jquery-unveil@1.3.2 --silent >/dev/null && tar xzf jquery-unveil-1.3.2.tgz 2>/dev/null)
fi
# The app's own unveil2 goes after it, in the same file that the message page loads.
cat $t/npm/package/jquery.unveil.js src/main/js/jquery.unveil2.js > $t/assets/java/jquery.unveil.js
assets=(-A $t/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res "${res[@]}" "${assets[@]}" \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -J $t/generated-sources/aapt -F $t/resources.ap_
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.pelvalix.pantipconnector
PROPS
