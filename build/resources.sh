#!/bin/bash
# Links the app's and the AARs' resources with Debian's aapt, writes R and the Robolectric config,
# and puts the AARs' classes on the class path. Run by Maven in generate-sources.
set -eo pipefail
T=target
S=""; P=""
for a in $T/aar/*.aar; do rm -rf ${a%.aar}; unzip -q -o $a -d ${a%.aar}; done
for d in $T/aar/material-*/ $(ls -d $T/aar/*/ | grep -v /material-); do
  [ -f $d/classes.jar ] && unzip -q -o $d/classes.jar -d $T/classes -x 'META-INF/*'
  [ -d $d/res ] || continue
  # aapt 1 reads neither <id>, format on android: attrs in styleables, nor @id/ used before @+id/
  find $d/res -name '*.xml' -path '*values*' -exec sed -i 's/<id name=/<item type="id" name=/g; s/<attr format="[^"]*" name="android:/<attr name="android:/g' {} +
  find $d/res -name '*.xml' ! -path '*values*' -exec sed -i 's/"@id\//"@+id\//g' {} +
  S="$S -S $d/res"; P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"
done
mkdir -p $T/generated-sources/r $T/classes/com/android/tools
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $S \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r \
  -F $T/resources.ap_ --extra-packages ${P#:} 2>&1 | { grep -v 'nothing matches overlay' || true; }
cat > $T/classes/com/android/tools/test_config.properties <<EOP
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.game.idlemurpg
EOP
