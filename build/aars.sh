# Puts the AARs that copy-dependencies left in target/dependency on the class path (target/classes)
# and makes R.java for the app and each library with Debian's aapt, then compiles them.
set -e
t=target; rm -rf $t/aar $t/gen; mkdir -p $t/aar $t/gen $t/classes
res=; pkgs=
for a in $t/dependency/*.aar; do
    d=$t/aar/$(basename "$a" .aar)
    unzip -qo "$a" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$j" ] && unzip -qo "$j" -d $t/classes
    done
    [ -d "$d/res" ] || continue
    # Debian's aapt rejects a few forms that newer tools accept
    find "$d/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
        -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' \
        -e 's/\(<attr name="android:[^"]*"\) format="[^"]*"/\1/g' {} +
    find "$d/res" -path '*/layout*' -name '*.xml' -exec sed -i 's/"@id\//"@+id\//g' {} +
    res="$res -S $d/res"
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "${pkgs#:}" -J $t/gen -F $t/res.apk
javac -nowarn -d $t/classes $(find $t/gen -name '*.java')
