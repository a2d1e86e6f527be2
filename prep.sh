#!/bin/sh
# Run by Maven (exec-maven-plugin, generate-sources) after maven-dependency-plugin copied the AARs
# to target/aar/main (compile scope) and target/aar/test (test scope, e.g. androidx.test:monitor).
set -e
cd "$(dirname "$0")"
RES="-S src/main/res"; PKGS=""
for scope in main test; do
  if [ $scope = main ]; then dest=target/classes; else dest=target/test-classes; fi
  mkdir -p $dest
  for aar in target/aar/$scope/*.aar; do
    d=${aar%.aar}
    rm -rf $d; unzip -q $aar -d $d
    # an AAR's classes.jar (and any libs/*.jar) go straight into the class output directory
    for jar in $d/classes.jar $d/libs/*.jar; do
      if [ -f $jar ]; then unzip -q -o $jar -d $dest; fi
    done
    if [ $scope = main ] && [ -d $d/res ]; then RES="$RES -S $d/res"; fi
    if [ $scope = main ] && [ -s $d/R.txt ]; then
      PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"
    fi
  done
done
# one aapt run: resource apk for Robolectric + R.java for the app and each library package (same ids)
rm -rf target/r; mkdir -p target/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml $RES -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J target/r --extra-packages "${PKGS#:}" -F target/resources.ap_
