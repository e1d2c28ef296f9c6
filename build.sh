#!/bin/sh
# Unpacks the support AARs onto the class path, builds the native libraries and runs aapt (R and resources.ap_).
# $1: the JDK's home, for the JNI headers.
set -e
mkdir -p target/generated-sources/r target/classes target/jni
for f in target/aar/*.aar; do
  d=${f%.aar}
  [ -f $d/classes.jar ] || (mkdir -p $d && cd $d && jar xf ../$(basename $f))
  (cd target/classes && jar xf ../../$d/classes.jar)
done
for c in src/main/jni/*.c stubs/jni/*.c; do
  [ -f "$c" ] || continue
  n=$(basename "$c" .c)
  gcc -shared -fPIC -O2 -I"$1/include" -I"$1/include/linux" -o target/jni/lib$n.so "$c"
done
pkgs=$(for m in target/aar/*/AndroidManifest.xml; do [ -d "$(dirname $m)/res" ] && sed -n 's/.*package="\([^"]*\)".*/\1/p' $m; done | tr '\n' ':')
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res \
  $(for r in target/aar/*/res; do printf " -S %s" $r; done) $( [ -d src/main/assets ] && echo "-A src/main/assets") \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages ${pkgs}com.quadeno.inputmethod.labankey.base:com.quadeno.laban.sticker.base \
  -J target/generated-sources/r -F target/resources.ap_
