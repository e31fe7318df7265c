/*
 * Static Java front for the native library people_det: each public method hands its arguments
 * unchanged to a matching private native method and returns its result. The library is loaded
 * once, when the class is first initialised, and sInitialized records whether that load worked.
 */
package com.elvalia.faceswap;

import android.graphics.Bitmap;
import android.util.Log;

public class FaceSwapJNI {
    protected static boolean sInitialized = false;

    static {
        try {
            System.loadLibrary("people_det");
            sInitialized = true;
            Log.d("PeopleDet", "jniNativeClassInit success");
        } catch (UnsatisfiedLinkError e) {
            Log.d("PeopleDet", "library not found!");
        }
    }

    public static void initNativeClass(String jsonFilePath) {
        jniNativeClassInit(jsonFilePath);
    }

    public static int initFaceDetection(Bitmap bitmap, String jsonFilePath) {
        return jniFaceDetectInit(bitmap, jsonFilePath);
    }

    public static int[] getFaceLandmarks(int index) {
        return jniGetFaceLandmarks(index);
    }

    public static int[] getFaceRect() {
        return jniGetFaceRect();
    }

    /**
     * The eight int ranges go through in left, top, right, bottom order, the blend four first and
     * the eye four second; they all share the type int, so a swap still compiles and passes a
     * wrong value.
     */
    public static void faceSwap(Bitmap srcBitmap, Bitmap dstBitmap, Bitmap outBitmap,
                                int[] srcAlignPoints, int[] dstAlignPoints, int[] srcRegionPoints,
                                int[] dstRegionPoints, int[] halfFaceSrcRegionPoints,
                                int[] halfFaceDstRegionPoints,
                                int[] blendLeftEyeRegionPoints,
                                int[] blendRightEyeRegionPoints,
                                int blendLeftRange, int blendTopRange, int blendRightRange, int blendBottomRange,
                                int eyeLeftRange, int eyeTopRange, int eyeRightRange, int eyeBottomRange) {

        jniFaceSwap(srcBitmap, dstBitmap, outBitmap, srcAlignPoints, dstAlignPoints, srcRegionPoints,
                dstRegionPoints, halfFaceSrcRegionPoints, halfFaceDstRegionPoints,
                blendLeftEyeRegionPoints, blendRightEyeRegionPoints,
                blendLeftRange, blendTopRange, blendRightRange, blendBottomRange,
                eyeLeftRange, eyeTopRange, eyeRightRange, eyeBottomRange);
    }

    /**
     * Takes and returns nothing, so any effect stays inside the library.
     */
    public static void step() {
        jniStep();
    }

    /**
     * JNI passes arguments by position, so the w and h values must keep left, top, right, bottom
     * order, the four plain ones first and the four eye ones second.
     */
    public static void init(int width, int height, Bitmap srcBitmap, Bitmap dstBitmap, Bitmap blendMaskBitmap,
                            int[] blendRegionPoints, int[] halfFaceDstRegionPoints, String jsonFilePath, int wLeft, int hTop, int wRight, int hBottom,
                            int wEyeLeft, int hEyeTop, int wEyeRight, int hEyeBottom) {

        jniInit(width, height, srcBitmap, dstBitmap, blendMaskBitmap, blendRegionPoints, halfFaceDstRegionPoints, jsonFilePath,
                wLeft, hTop, wRight, hBottom, wEyeLeft, hEyeTop, wEyeRight, hEyeBottom);
    }

    /**
     * halfFacePoseIndices and the four bounds go to jniSeamlessClone in the same order as
     * received.
     */
    public static void seamlessClone(Bitmap blendBitmap, Bitmap dstBitmap, int[] halfFacePoseIndices, int wLeft, int hTop, int wRight, int hBottom) {
        jniSeamlessClone(blendBitmap, dstBitmap, halfFacePoseIndices, wLeft, hTop, wRight, hBottom);
    }

    /**
     * Each native declaration must match the function the library exports for it; renaming a
     * method or changing a parameter type leaves it unresolved, and calling it throws
     * UnsatisfiedLinkError.
     */
    private static native void jniNativeClassInit(String protoFileName);

    private static native int jniFaceDetectInit(Bitmap bitmap, String jsonFilePath);

    private static native int[] jniGetFaceLandmarks(int face_index);

    private static native int[] jniGetFaceRect();

    private static native void jniFaceSwap(Bitmap srcBitmap, Bitmap dstBitmap, Bitmap outBitmap,
                                           int[] srcAlignPoints, int[] dstAlignPoints, int[] srcRegionPoints,
                                           int[] dstRegionPoints, int[] halfFaceSrcRegionPoints,
                                           int[] halfFaceDstRegionPoints,
                                           int[] blendLeftEyeRegionPoints,
                                           int[] blendRightEyeRegionPoints,
                                           int blendLeftRange, int blendTopRange, int blendRightRange, int blendBottomRange,
                                           int eyeLeftRange, int eyeTopRange, int eyeRightRange, int eyeBottomRange);

    private static native void jniStep();

    private static native void jniInit(int width, int height, Bitmap srcBitmap, Bitmap dstBitmap, Bitmap blendMaskBitmap,
                                       int[] blendRegionPoints, int[] halfFaceDstRegionPoints, String jsonFilePath, int wLeft, int hTop, int wRight, int hBottom,
                                       int wEyeLeft, int hEyeTop, int wEyeRight, int hEyeBottom);

    private static native void jniSeamlessClone(Bitmap blendBitmap, Bitmap dstBitmap, int[] halfFacePoseIndices, int wLeft, int hTop,
                                                int wRight, int hBottom);
}
