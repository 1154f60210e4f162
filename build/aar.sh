#!/usr/bin/env bash
# Build step, run by pom.xml before compiling: puts the classes of each Android library (AAR) that
# maven-dependency-plugin copied on the class path, compiles the resources with Debian's aapt for
# Robolectric, and makes the key pair of the bridge stand-in (stubs/).
set -euo pipefail
t=target gen=target/generated-sources/r res=() pkgs=()
for scope in main test; do
  out=$t/classes; [ $scope = main ] || out=$t/test-classes
  mkdir -p $out
  for aar in $t/aar/$scope/*.aar; do
    d=$t/aar/x/$(basename "$aar" .aar)
    rm -rf "$d"; mkdir -p "$d"; unzip -qo "$aar" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ ! -f "$j" ] || unzip -qo "$j" -d $out; done
    if [ -d "$d/res" ]; then
      # aapt 1 (Android 10) knows neither <id name="x"/> in values nor android:lStar (Android 12).
      find "$d/res" -name '*.xml' -exec sed -i -E 's/<id name="([^"]*)" *\/>/<item type="id" name="\1"\/>/g;
        s/<attr name="android:lStar" *\/>//g; s/ android:lStar="[^"]*"//g' {} +
      res+=(-S "$d/res")
    fi
    [ ! -s "$d/R.txt" ] || pkgs+=($(sed -nE 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml"))
  done
done
rm -rf $gen; mkdir -p $gen
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $gen --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F $t/resources.ap_
# The app's own R.java stays: the compiled resources must carry its ids.
grep -oE '[a-z_]+ = [0-9]+' src/main/java/ru/raltezo/app/R.java | while read -r name _ id; do
  grep -q "int $name=$(printf '0x%x' "$id");" $gen/ru/raltezo/app/R.java || { echo "aapt gave R.$name another id" >&2; exit 1; }
done
rm $gen/ru/raltezo/app/R.java
javac -nowarn -d $t/classes $(find $gen -name R.java)
mkdir -p $t/test-classes/com/android/tools
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=ru.raltezo.app\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$t/resources.ap_" > $t/test-classes/com/android/tools/test_config.properties
[ -f $t/bridge.p12 ] || keytool -genkeypair -keystore $t/bridge.p12 -storetype PKCS12 -storepass bridge -alias bridge \
  -keyalg RSA -validity 3650 -dname CN=app.chat.example -ext SAN=dns:app.chat.example
