# Build step run by Maven (generate-sources): unpacks the AARs' classes onto the class path,
# makes R with Debian's aapt from src/main/res plus the AARs' res, points Robolectric at the
# resource package.
set -e
t=${1:-target}
rm -rf $t/aarx; mkdir -p $t/aarx $t/classes $t/generated-sources/r
res=(); pk=()
for a in $t/aar/*.aar; do
  n=$(basename $a .aar); mkdir -p $t/aarx/$n; (cd $t/aarx/$n && unzip -qo ../../aar/$n.aar)
  [ -f $t/aarx/$n/classes.jar ] && (cd $t/classes && unzip -qo ../aarx/$n/classes.jar -x 'META-INF/*')
  [ -d $t/aarx/$n/res ] && [ -n "$(ls $t/aarx/$n/res)" ] && res+=(-S $t/aarx/$n/res) && pk+=($(grep -o 'package="[^"]*"' $t/aarx/$n/AndroidManifest.xml | cut -d'"' -f2))
done
aapt package -f -m --auto-add-overlay -J $t/generated-sources/r -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  --extra-packages $(IFS=:; echo "${pk[*]}") -I /usr/share/android-framework-res/framework-res.apk -F $t/resources.ap_
mkdir -p $t/test-classes/com/android/tools
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$(cd $t && pwd)/resources.ap_" "$PWD/src/main/AndroidManifest.xml" \
  > $t/test-classes/com/android/tools/test_config.properties
