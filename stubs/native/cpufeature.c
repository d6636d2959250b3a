/*
 * Stand-in for libcpuFeatureDetect.so (com.dallatia.rxcam.CpuFeatureDetect): tells the truth
 * about this CPU, as the compiler targeting it knows it: >= 0 where NEON (Advanced SIMD) is
 * there, < 0 elsewhere.
 */
#include <jni.h>

JNIEXPORT jint JNICALL Java_com_dallatia_rxcam_CpuFeatureDetect_cpuSupportNeon(JNIEnv *env, jobject thiz)
{
#if defined(__aarch64__) || defined(__ARM_NEON) || defined(__ARM_NEON__)
	return 1;
#else
	return -1;
#endif
}
