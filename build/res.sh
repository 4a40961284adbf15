#!/bin/bash
# Run by Maven at generate-sources: unpacks the AARs copied to target/aar/{main,test}, puts their
# classes into target/classes (test ones into target/test-classes) and links src/main/res with the
# main AARs' res through Debian's aapt into target/gen (R files) and target/resources.ap_.
set -e
T=target
res=(); pkgs=()
for scope in main test; do
  out=$T/classes; [ $scope = test ] && out=$T/test-classes
  mkdir -p $out
  for aar in $T/aar/$scope/*/*.aar; do
    d=${aar%.aar}
    rm -rf $d; unzip -qo $aar -d $d
    for j in $d/classes.jar $d/libs/*.jar; do [ -f $j ] && unzip -qo $j -d $out; done
    [ $scope = main ] || continue
    pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1))
    [ -d $d/res ] || continue
    # aapt v1 rejects the <id name="x"/> shorthand
    grep -rl '<id name=' $d/res | xargs -r sed -i 's/<id name="\([^"]*\)" *\/>/<item type="id" name="\1"\/>/g'
    res+=(-S $d/res)
  done
done
mkdir -p $T/gen
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" -J $T/gen \
  -F $T/resources.ap_ --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
# the committed R.java holds the app's ids
rm $T/gen/com/prilaro/app/R.java
