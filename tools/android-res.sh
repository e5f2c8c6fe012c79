#!/bin/bash
# Run by Maven (antrun, generate-sources) from the project root. Unpacks the AARs that
# maven-dependency-plugin copied to target/aar/{main,test}, compiles all Android resources
# with aapt into target/resources.ap_ plus library R classes, and writes Robolectric's config.
set -euo pipefail
T=$PWD/target U=target/aar/unpacked
mkdir -p $U target/classes target/test-classes
for aar in target/aar/main/*.aar target/aar/test/*.aar; do
  d=$U/$(basename $aar .aar)
  [ -d $d ] && continue   # already unpacked (main and test lists overlap)
  out=target/classes; [[ $aar == */test/* ]] && out=target/test-classes
  unzip -qo $aar -d $d
  for j in $d/classes.jar $d/libs/*.jar; do [ -f $j ] && unzip -qo $j -d $out; done
  if [ -d $d/res ]; then  # aapt 1 fixes: <id> tags, android:lStar (unknown to the API 29 framework)
    find $d/res -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
      -e 's#<attr name="android:lStar"/>##g' -e 's/ android:lStar="[^"]*"//g' {} +
  fi
done
res=() pkgs=()
for d in $U/*; do
  [ -d $d/res ] && res+=(-S $d/res)
  [ -s $d/R.txt ] && pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1))
done
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
# Tests' manifest: the app's plus ComponentActivity (for createComposeRule).
mkdir -p target/test-manifest
sed 's#</application>#    <activity android:name="androidx.activity.ComponentActivity" android:exported="true" />\n    </application>#' \
  src/main/AndroidManifest.xml > target/test-manifest/AndroidManifest.xml
G=target/generated-sources/r; rm -rf $G; mkdir -p $G
aapt package -f -m --auto-add-overlay --no-version-vectors -M target/test-manifest/AndroidManifest.xml \
  -S src/main/res "${res[@]}" "${assets[@]}" -I /usr/share/android-framework-res/framework-res.apk \
  -J $G -F target/resources.ap_ --extra-packages $(IFS=:; echo "${pkgs[*]}")
# The app's R is the committed one: check that aapt gave its resources the same ids, then drop aapt's copy.
sed -n 's/.* int \([a-zA-Z_]*\) = \(0x[0-9a-f]*\);/\1=\2;/p' src/main/java/com/talverix/app/R.java | while read -r f; do
  grep -q "int $f" $G/com/talverix/app/R.java || { echo "R id mismatch: $f" >&2; exit 1; }
done
rm $G/com/talverix/app/R.java
find $G -name R.java -exec sed -i 's/^\(.*int ColorStateListItem_\)lStar\( *=.*\)$/&\n\1android_lStar\2/' {} +
C=target/test-classes/com/android/tools; mkdir -p $C
cat > $C/test_config.properties <<P
android_merged_manifest=$T/test-manifest/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.talverix.app
P
