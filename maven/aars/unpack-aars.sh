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
    [ -f "$jar" ] && unzip -qq -o "$jar" -d "$dest" -x 'META-INF/*' 2>/dev/null || true
  done
done
# flexible-adapter 5.1.0 as served carries class files of version 65 (Java 21), which javac 17 and a
# Java 17 runtime refuse; its code uses nothing past Java 17, so mark its classes as version 61.
find "$target/classes/eu/davidea" -name '*.class' -print0 2>/dev/null | xargs -0 -r python3 -c '
import sys
for p in sys.argv[1:]:
    b = bytearray(open(p, "rb").read())
    if b[6:8] == bytes([0, 65]):
        b[6:8] = bytes([0, 61]); open(p, "wb").write(b)
'
exit 0
