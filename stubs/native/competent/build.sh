#!/bin/bash
# Builds the Competent Audio device stand-in (no sound: see competent_audio.c) with gcc for this
# machine's arch into <classes dir>/owg/competent/linux_<arch>_2/, where owg.competent.CALoader
# finds its libraries (resources relative to its package), beside Debian's libsoundio.so.2
# (package libsoundio2), which CALoader loads first.
# Usage: build.sh <classes output dir> <java home>
set -e
here=$(cd "$(dirname "$0")" && pwd)
classes=$1
javahome=$2
case "$(uname -m)" in
	x86_64) arch=amd64 ;;
	aarch64) arch=aarch64 ;;
	*) echo "competent: no stand-in build for $(uname -m)" >&2; exit 1 ;;
esac
out="$classes/owg/competent/linux_${arch}_2"
mkdir -p "$out"
tmp=$(mktemp -d)
trap 'rm -rf "$tmp"' EXIT

# The JNI header from CANatives, so gcc checks each function's name and signature against it.
"$javahome/bin/javac" -h "$tmp" -d "$tmp" "$here/../../../003_competent/src/main/java/owg/competent/CANatives.java"

gcc -O2 -Wall -fPIC -shared -o "$out/libcompetent_audio.so" -Wl,-soname,libcompetent_audio.so \
	"$here/competent_audio.c" -lpthread -lm
gcc -O2 -Wall -fPIC -shared -o "$out/libjcompetent_audio.so" -Wl,-soname,libjcompetent_audio.so \
	-I"$javahome/include" -I"$javahome/include/linux" -I"$tmp" \
	"$here/jcompetent_audio.c" -L"$out" -lcompetent_audio -Wl,-rpath,'$ORIGIN'

soundio=/usr/lib/$(gcc -dumpmachine)/libsoundio.so.2
if [ ! -e "$soundio" ]; then
	echo "competent: $soundio is missing: apt-get install libsoundio2" >&2
	exit 1
fi
cp -L "$soundio" "$out/libsoundio.so.2"
