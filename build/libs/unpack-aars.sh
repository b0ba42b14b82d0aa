#!/usr/bin/env bash
# Unpacks each AAR of target/aar-files into target/aars/<name>/ and its jars into target/classes.
set -euo pipefail
target=$1
rm -rf "$target/aars"; mkdir -p "$target/aars" "$target/classes"
for aar in "$target"/aar-files/*.aar; do
  dir="$target/aars/$(basename "$aar" .aar)"
  mkdir -p "$dir" && (cd "$dir" && jar xf "$aar")
  for j in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$j" ] && (cd "$target/classes" && jar xf "$j")
  done
done
rm -rf "$target/classes/META-INF"
# aapt1 refuses an @id/ that a layout names before the view that declares it (stripe's card widget does)
find "$target/aars" -path '*/res/layout*' -name '*.xml' -exec sed -i 's/="@id\//="@+id\//g' {} +
