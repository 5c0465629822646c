#!/bin/bash
# Builds the stand-in for the native H264 decoder library (H264.c, over Debian's libavcodec)
# into OUTDIR/libH264.so: bash stubs/h264/build.sh OUTDIR
set -e
src="$(dirname "$0")/H264.c"
out="${1:?usage: build.sh OUTDIR}"
[ "$out/libH264.so" -nt "$src" ] && exit 0
JAVA_HOME="${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(which javac)")")")}"
mkdir -p "$out"
gcc -shared -fPIC -O2 -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" "$src" -o "$out/libH264.so" \
	$(pkg-config --cflags --libs libavcodec libavutil libswscale)
