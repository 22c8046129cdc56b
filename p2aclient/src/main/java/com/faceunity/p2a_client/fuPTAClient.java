/*
 * Exposes the functions of the native library p2a_client to Java as static methods, and loading
 * this class loads that library. HeadData is the object passed to the two head-processing calls,
 * and the native side reaches its three byte-array fields through field IDs cached when HeadData
 * is loaded.
 */
package com.faceunity.p2a_client;

public class fuPTAClient {
    static {
        System.loadLibrary("p2a_client");
    }
     public static class HeadData {
         public byte[] bundle = null;
         public byte[] bundle_expr_only = null;
         public byte[] bundle_lowp = null;

		private native void initJniFiledIDs();

		// Lets the native side resolve the field IDs of this class once it is loaded
		static {
			System.loadLibrary("p2a_client");
			// The library is loaded here as well because a nested class is initialized on its own,
			// so this may run before fuPTAClient's initializer. A throwaway instance exists only
			// to call the instance native method.
			new HeadData().initJniFiledIDs();
		}
	}

	public static native String getVersion();

    public static native boolean fuPTASetData(byte [] data);
    public static native void fuPTAReleaseData();
    public static native boolean fuPTASetAuth(byte [] auth);
    public static native boolean fuPTAProcessHead(HeadData head, byte [] head_data, boolean bGenerateExprOnly, boolean bLowp);
    public static native boolean fuPTAProcessHeadFacePup(HeadData head, byte [] head_data, float[]feature_score, boolean bGenerateExprOnly, boolean bLowp);
    public static native byte [] fuPTAProcessDeform(byte [] head_data, byte [] head_adjust_data);

    public static native byte [] fuPTADeformBrow(byte [] head_data, byte [] head_adjust_data);

    public static native boolean fuPTAInfoInit(byte [] data);
    public static native void fuPTAInfoRelease();
    public static native int fuPTAInfoGetInt(String key);
    public static native float fuPTAInfoGetFloat(String key);
    public static native float[] fuPTAInfoGetFloatVec(String key);
    public static native String fuPTAInfoGetString(String key);
}
