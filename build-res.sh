#!/usr/bin/env bash
# Unpacks the support AARs onto the class path and makes R and the resource apk with aapt.
set -e
cd "$(dirname "$0")"
mkdir -p target/generated-sources/r target/classes target/test-classes
for a in support-v4 recyclerview-v7 appcompat-v7; do unzip -qo target/aars/$a.aar -d target/aars/$a; done
for j in target/aars/*/classes.jar target/aars/*/libs/*.jar; do unzip -qo "$j" -d target/classes; done
rm -rf target/classes/android/support/v7/appcompat
unzip -p target/aars/monitor.aar classes.jar > target/aars/monitor.jar
unzip -qo target/aars/monitor.jar -d target/test-classes
aapt package -f -m -J target/generated-sources/r -M src/main/AndroidManifest.xml -S src/main/res -S stubs/res \
  -S target/aars/recyclerview-v7/res --auto-add-overlay --extra-packages android.support.v7.recyclerview \
  -I /usr/share/android-framework-res/framework-res.apk -F target/resources.ap_
