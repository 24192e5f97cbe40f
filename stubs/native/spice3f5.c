/*
 * Stand-in for the missing native library libspice3f5.so: JNI glue for
 * com.taldavan.circuitsafari.partModel.Spice3f5, handing on to Debian's ngspice (package ngspice)
 * in its spice3 compatibility: ngspice started with -n reads no user or local .spiceinit, so no
 * compatibility mode (ngbehavior) is set and it parses and runs the netlist as Spice3 does.
 * The glue itself is that of ngspice-33.c (see there for what each native method does), built
 * here for the class Spice3f5; build/native.sh compiles it into target/native.
 */
#define ENGINE_CLASS Spice3f5
#define ENGINE_ARGS "-n"
#include "ngspice-33.c"
