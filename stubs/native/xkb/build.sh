#!/bin/bash
# Builds the native part of owg.util.xkb.XkbDetectableAutoRepeat with gcc (needs libx11-dev) into
# <classes dir>/owg/util/xkb/ under the name util.NativeLibraryUtil.loadLibraryFromJar looks for:
# libXkbDetectableAutoRepeat-linux64.so on 64 bits, -linux.so on 32 bits.
# Usage: build.sh <classes output dir> <java home>
set -e
here=$(cd "$(dirname "$0")" && pwd)
out="$1/owg/util/xkb"
suffix=-linux64
[ "$(getconf LONG_BIT)" = 32 ] && suffix=-linux
mkdir -p "$out"
gcc -shared -fPIC -O2 -Wall -I"$2/include" -I"$2/include/linux" \
	-o "$out/libXkbDetectableAutoRepeat$suffix.so" "$here/XkbDetectableAutoRepeat.c" -lX11
