#!/usr/bin/env bash
# Unpacks every AAR copied to $1/aars: each to $1/aar/NAME, its classes.jar (and libs/*.jar)
# into $1/classes; androidx.test:monitor (tests only) into $1/test-only-classes.
set -euo pipefail
target=$1
mkdir -p "$target/aar" "$target/classes" "$target/test-only-classes"
for aar in "$target"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$target/aar/$name"
  if [ ! -f "$dir/.done" ] || [ "$aar" -nt "$dir/.done" ]; then
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -qq -o "$aar" -d "$dir"
    touch "$dir/.done"
  fi
  dest="$target/classes"
  case "$name" in monitor-*) dest="$target/test-only-classes";; esac
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qq -o "$jar" -d "$dest" -x 'META-INF/*'
  done
done
exit 0
