#!/bin/sh
# Builds the app's JNI libraries (pitch detection on aubio, the MIDI synth on FluidSynth) for this
# machine into $2 (java.library.path of tests and the
# start runner). $1 is the JDK (for jni.h). The system's libaubio is linked there too, so that
# RecordUtil's System.loadLibrary("aubio") finds it.
set -e
jdk="$1"
out="$2"
here="$(dirname "$0")"
mkdir -p "$out"
cc="gcc -shared -fPIC -O2 -I$jdk/include -I$jdk/include/linux"
$cc -o "$out/libfmspitch.so" "$here/fmspitch.c" -laubio
$cc -o "$out/libnative-lib.so" "$here/native-lib.c" -lfluidsynth
ln -sf "$(gcc -print-file-name=libaubio.so)" "$out/libaubio.so"
