/*
 * libcsutil: the engine's shared native library, which Director loads before libcsui. What the
 * libraries share lives inline in csutil.h; this file only declares the JNI version they use.
 */
#include "csutil/csutil.h"

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
	return JNI_VERSION_1_6;
}
