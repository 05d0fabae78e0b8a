# Run from an Android module's folder: unpacks each AAR (classes into target/aar/classes, resources
# stay in target/aar/NAME/res), then aapt makes R and target/resources.ap_ from the module's manifest and res,
# plus the resource folders in $AAPT_RES and the R classes of the packages in $AAPT_EXTRA (a host app's
# libraries). R ids are not constants, so a library's classes read the ids of the app they run in.
set -e
mkdir -p target/aar/classes
cd target/aar
for a in *.aar; do [ -f "$a" ] || continue; n=${a%.aar}; mkdir -p $n; (cd $n && jar xf ../$a); if [ -f $n/classes.jar ]; then (cd classes && jar xf ../$n/classes.jar); fi; done
cd ../..
mkdir -p target/generated-sources/r
S=""; [ -d src/main/res ] && S="-S src/main/res"
for d in $AAPT_RES; do S="$S -S $d"; done
for d in target/aar/*/res; do if [ -d "$d" ] && [ -n "$(ls $d)" ]; then S="$S -S $d"; fi; done
X=android.support.v7.recyclerview:android.support.v7.cardview:android.support.v7.appcompat
[ -n "$AAPT_EXTRA" ] && X="$X:$AAPT_EXTRA"
aapt package -f -m --auto-add-overlay --non-constant-id --extra-packages $X \
  -J target/generated-sources/r -M src/main/AndroidManifest.xml $S \
  -I /usr/share/android-framework-res/framework-res.apk -F target/resources.ap_
