#!/usr/bin/env bash
# Maven does not open AARs: this puts their classes on the class path and links their resources,
# Capacitor's and the app's with aapt into target/app.ap_, writing R for each library package.
set -e
cd "$(dirname "$0")"
t=target
cap=node_modules/@capacitor/android/capacitor/src/main
for a in $t/aar/*.aar; do
  rm -rf "${a%.aar}"
  unzip -qo "$a" -d "${a%.aar}"
  if [ -f "${a%.aar}/classes.jar" ]; then unzip -qo "${a%.aar}/classes.jar" -d $t/classes; fi
done
# aapt takes an id resource only in its long form.
sed -i 's/<id name=/<item type="id" name=/' $t/aar/*/res/values/values.xml
mkdir -p $t/gen
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res -S $cap/res $(printf -- '-S %s ' $t/aar/*/res) \
  --extra-packages "com.getcapacitor.android$(sed -n 's/.*package="\([^"]*\)".*/:\1/p' $t/aar/*/AndroidManifest.xml | tr -d '\n')" \
  -A src/main/assets -A $cap/assets -F $t/app.ap_ -J $t/gen
# The committed R.java stands as the app's R.
rm $t/gen/com/bribeno/app/R.java
