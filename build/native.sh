#!/usr/bin/env bash
# The build's native step (pom.xml runs it in generate-sources): compiles the JNI glue in
# stubs/native (stand-ins for the app's missing native libraries, handing on to Debian's packages)
# into TARGET/native/lib<name>.so, the folder on the JVM's library path for the tests and the start.
#   lapack_double.c -> liblapack_double.so (Debian's LAPACK, liblapack-dev)
#   kiss_fft130.c   -> libkiss_fft130.so   (Debian's FFTW, libfftw3-dev)
#   ngspice-33.c    -> libngspice-33.so    (Debian's ngspice, run as a process)
#   spice3f5.c      -> libspice3f5.so      (the same glue, ngspice in its spice3 compatibility)
# Usage: native.sh TARGET
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
jdk=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
out=$target/native
mkdir -p "$out"
declare -A libs=([lapack_double]="-llapack" [kiss_fft130]="-lfftw3 -lm -lpthread"
                 [ngspice-33]="-lpthread" [spice3f5]="-lpthread")
for name in "${!libs[@]}"; do
  src=$base/stubs/native/$name.c so=$out/lib$name.so
  # built again when any glue file (spice3f5.c includes ngspice-33.c) or this script is newer
  [ -f "$so" ] && [ -z "$(find "$base/stubs/native" "$0" -newer "$so" -print -quit)" ] && continue
  # shellcheck disable=SC2086
  gcc -shared -fPIC -O2 -Wall -o "$so" "$src" -I"$jdk/include" -I"$jdk/include/linux" ${libs[$name]}
done
