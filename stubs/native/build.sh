#!/bin/bash
# Builds every native stand-in under native/<name>/build.sh with gcc.
# Usage: build.sh <classes output dir> <java home>
set -e
here=$(cd "$(dirname "$0")" && pwd)
for b in "$here"/*/build.sh; do
	[ -f "$b" ] || continue
	bash "$b" "$1" "$2"
done
