#!/bin/bash
# Builds the engine's native libraries: each folder src/main/c/<name> becomes lib<name>.so in $1.
set -e
out=${1:?output folder}
here=$(cd "$(dirname "$0")" && pwd)
jdk=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
mkdir -p "$out"
for dir in "$here"/*/; do
	[ -d "$dir" ] || continue
	name=$(basename "$dir")
	sources=("$dir"*.c)
	[ -e "${sources[0]}" ] || continue
	gcc -shared -fPIC -O2 -Wall -I"$jdk/include" -I"$jdk/include/linux" -I"$here" \
		-o "$out/lib$name.so" "${sources[@]}" -lGLESv1_CM -lm
done
