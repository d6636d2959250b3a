/*
 * Loads the cpuFeatureDetect native library on class initialization and declares one native query.
 */
package com.dallatia.rxcam;

public class CpuFeatureDetect {
    static {System.loadLibrary("cpuFeatureDetect");}
    
    public native int cpuSupportNeon();
}
