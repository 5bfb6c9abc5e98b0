#!/bin/sh
# Run by Maven with the AARs: unpacks them, makes R and target/res.apk with aapt, adds stubs/android.
set -e
rm -rf target/aar
mkdir -p target/classes target/generated-sources/r
cp -r stubs/android/. target/generated-sources/r/
res="-S src/main/res"; assets=""; pkgs=""; n=0
for aar in "$@"; do
    n=$((n + 1)); dir=target/aar/$n
    mkdir -p $dir && unzip -qo "$aar" -d $dir
    [ -f $dir/classes.jar ] && unzip -qo $dir/classes.jar -d target/classes -x 'META-INF/*'
    [ -d $dir/res ] && res="$res -S $dir/res"
    [ -d $dir/assets ] && assets="$assets -A $dir/assets"
    pkgs="$pkgs${pkgs:+:}$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $dir/AndroidManifest.xml | head -n 1)"
done
aapt p -f -m --auto-add-overlay -M src/main/AndroidManifest.xml $res $assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J target/generated-sources/r --extra-packages $pkgs -F target/res.apk
