#!/usr/bin/env bash
# Build step run by Maven (exec-maven-plugin) in generate-sources, from the project's root.
# Maven puts no AAR on a class path: this unpacks the AARs that maven-dependency-plugin copied into
# target/aar/main and target/aar/test, puts their classes into target/classes (test-only ones into
# target/test-classes), and has Debian's aapt make R and the packaged resources that Robolectric reads.
# Argument: the framework-res.apk that aapt links against.
set -euo pipefail
framework=$1
res=() packages=()
for aar in target/aar/main/*.aar target/aar/test/*.aar; do
  name=$(basename "$aar" .aar)
  classes=target/classes
  case "$aar" in
    */test/*) [ -e "target/aar/main/$name.aar" ] && continue; classes=target/test-classes ;;
  esac
  dir=target/aar/unpacked/$name
  rm -rf "$dir" && mkdir -p "$dir" "$classes"
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qq -o "$jar" -d "$classes"
  done
  if [ "$classes" = target/classes ] && [ -d "$dir/res" ]; then
    # aapt 1 can't read the <id name="x"/> shorthand
    find "$dir/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.* package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" \
  -S src/main/res "${res[@]}" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J target/generated-sources/r -F target/resources.ap_
