#!/bin/bash
# Run by the build: fetches the AARs of aars.txt (a line: group version artifacts; "+" marks test ones), which
# Maven puts on no class path, unpacks their classes and makes the app's and the libraries' R classes and the
# resource APK with Debian's aapt.
set -e
d=$PWD/target/aars
mkdir -p $d
{ echo '<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>x</artifactId><version>1</version><dependencies>'
  while read g v as; do for a in $as; do
    echo "<dependency><groupId>${g#+}</groupId><artifactId>$a</artifactId><version>$v</version><type>aar</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
  done; done < aars.txt
  echo '</dependencies></project>'; } > $d/pom.xml
mvn -B -q -f $d/pom.xml dependency:copy-dependencies -DoutputDirectory=$d
res=() pkgs=()
while read g v as; do t=${g%%[^+]*}; for a in $as; do x=$d/$a-$v
  rm -rf $x; unzip -qo $x.aar -d $x
  [ -f $x/classes.jar ] && unzip -qo $x/classes.jar -d target/${t:+test-}classes
  pkgs+=($(grep -o 'package="[^"]*"' $x/AndroidManifest.xml | cut -d'"' -f2))
  [ -d $x/res ] || continue
  # Debian's aapt reads neither the <id name=".."/> shorthand nor android:lStar (API 31)
  grep -rl -e '<id name=' -e 'android:lStar' $x/res | xargs -r sed -i -E \
    -e 's#<id name="([^"]*)"\s*/>#<item name="\1" type="id"/>#g' -e 's#android:lStar"/>#android_lStar" format="float"/>#; s#android:lStar#android_lStar#g'
  res+=(-S $x/res)
done; done < aars.txt
IFS=:; aapt package -f -m --auto-add-overlay -J target/generated-sources/protobuf -M src/main/AndroidManifest.xml -S src/main/res \
  "${res[@]}" -I /usr/share/android-framework-res/framework-res.apk --extra-packages "${pkgs[*]}" -F target/app.ap_
