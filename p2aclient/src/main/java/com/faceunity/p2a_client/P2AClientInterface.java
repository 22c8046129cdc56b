/*
 * Declares the native entry points that FUP2AClient wraps, along with two output holders and the
 * deform parameter layout. The native library is loaded when this class initializes, so its native
 * methods can link on first use. HeadData and PinchingFaceData are plain field holders that the
 * separate-bundle native calls write into. Each one loads the library itself and caches its JNI
 * field IDs in a static initializer. The index constants give each deform parameter's position in
 * the float array, and index_count is the required array length.
 */
package com.faceunity.p2a_client;

/**
 * FUP2AClient 的 native 接口
 */
public abstract class P2AClientInterface {

    /////////////////////////////// 相关功能函数接口 ///////////////////////////////

    /**
     * 获取当前 FUP2A SDK 的版本
     *
     * @return 版本号
     */
    static native String getVersion();

    /**
     * 加载核心 Bundle 或风格 Bundle 数据
     *
     * @return 是否成功
     */
    static native boolean fuP2ASetData(
            byte[] data
    );

    /**
     * 设置授权数据
     *
     * @param data 授权数据
     * @return 是否成功
     */
    static native boolean fuP2ASetAuth(
            byte[] data
    );

    /**
     * 根据二进制图片数据获取头部建模数据
     *
     * @param data 图片数据
     * @return 建模数据
     */
    static native byte[] fuP2AProcessHead(
            byte[] data
    );

    /**
     * 根据二进制图片数据获取头部建模数据，结果写入 head_data
     *
     * @param data      图片数据
     * @param head_data 用于接收结果
     * @return 结果码
     */
    static native int fuP2AProcessHeadSeperateBundle(
            byte[] data,
            HeadData head_data
    );

    /**
     * 根据图片数据和头部建模数据生成头发结果包
     *
     * @param image_data 图片数据
     * @param head_data  头部建模数据
     * @return 结果包
     */
    static native byte[] fuP2AProcessDeform(
            byte[] image_data,
            byte[] head_data
    );

    /**
     * 根据图片数据和服务端数据生成头发结果包
     *
     * @param image_data    图片数据
     * @param server_bundle 服务端数据
     * @return 结果包
     */
    static native byte[] fuP2AProcessDeformWithServerData(
            byte[] image_data,
            byte[] server_bundle
    );

    /**
     * 获取结果信息中的 int 类型数据，如头发检测和胡子检测等
     *
     * @param head_data 结果数据
     * @param typeStr   信息键
     * @return int 类型结果
     */
    static native int fuP2AGetInfo(
            byte[] head_data,
            String typeStr
    );

    /**
     * 获取结果信息中的 float 类型数据
     *
     * @param head_data 结果数据
     * @param typeStr   信息键
     * @return float 类型结果
     */
    static native float fuP2AGetInfoFloat(
            byte[] head_data,
            String typeStr
    );

    /**
     * 获取结果信息中的 float 数组数据，如嘴唇颜色和皮肤颜色等
     *
     * @param head_data 结果数据
     * @param typeStr   信息键
     * @return float 数组结果
     */
    static native float[] fuP2AGetInfoFloats(
            byte[] head_data,
            String typeStr
    );

    /**
     * 获取捏脸后的头部结果包
     *
     * @param head_data    头部建模数据
     * @param param_values 捏脸参数的值，长度需要为 69
     * @return 结果包
     */
    static native byte[] fuP2AProcessHeadFacePup(
            byte[] head_data,
            float[] param_values
    );

    /**
     * The native call writes expr_bundle and customize_bundle into bundle and returns a result
     * code. It is the separate-bundle counterpart of fuP2AProcessHeadFacePup.
     */
    static native int fuP2AProcessHeadFacePupSeperateBundle(
            byte[] head_data,
            float[] param_values,
            HeadData bundle
    );

    /**
     * An output holder whose two public arrays are filled by fuP2AProcessHeadSeperateBundle and
     * fuP2AProcessHeadFacePupSeperateBundle.
     */
    public static class HeadData {
        static {
            // A nested class initializes independently of the outer class, so the library is
            // loaded here as well in case HeadData is touched first.
            System.loadLibrary("FUP2AClient");
            // The native method needs an instance, so a throwaway one is created during class
            // initialization. It must come after loadLibrary, or the native call fails with
            // UnsatisfiedLinkError.
            new HeadData().initJniFiledIDs();
        }

        private native void initJniFiledIDs();

        /**
         * Both arrays stay null until a native call fills them. The deform report reads
         * expr_bundle for its task_id and match_label.
         */
        public byte[] expr_bundle;
        public byte[] customize_bundle;

        public HeadData() {
            expr_bundle = null;
            customize_bundle = null;
        }
    }

    /**
     * An output holder for fuPTAProcessHeadFacePupSeperateBundle. It uses the same
     * load-then-cache-field-IDs initialization as HeadData.
     */
    public static class PinchingFaceData {
        static {
            System.loadLibrary("FUP2AClient");
            new PinchingFaceData().initJniFiledIDs();
        }

        private native void initJniFiledIDs();

        /**
         * high_head_bundle supplies the reported task_id and low_head_bundle the reported
         * match_label.
         */
        public byte[] high_head_bundle;
        public byte[] low_head_bundle;

        public PinchingFaceData() {
            high_head_bundle = null;
            low_head_bundle = null;
        }
    }

    /**
     * The native call writes the high and low head bundles into bundle and returns a result code.
     */
    static native int fuPTAProcessHeadFacePupSeperateBundle(
            byte[] head_data,
            float[] param_values,
            PinchingFaceData bundle
    );

    /**
     * 捏脸参数在参数数组中的下标，index_count 为参数个数
     */
    public static final int index_HeadBone_stretch = 0;
    /**
     * Many parameters come in opposing pairs at adjacent indexes, such as HeadBone_stretch at 0
     * and HeadBone_shrink at 1.
     */
    public static final int index_HeadBone_shrink = 1;
    public static final int index_HeadBone_wide = 2;
    public static final int index_HeadBone_narrow = 3;
    public static final int index_Head_wide = 4;
    public static final int index_Head_narrow = 5;
    public static final int index_head_shrink = 6;
    public static final int index_head_stretch = 7;
    public static final int index_head_fat = 8;
    public static final int index_head_thin = 9;
    public static final int index_cheek_wide = 10;
    public static final int index_cheekbone_narrow = 11;
    public static final int index_jawbone_Wide = 12;
    public static final int index_jawbone_Narrow = 13;
    public static final int index_jaw_m_wide = 14;
    public static final int index_jaw_M_narrow = 15;
    public static final int index_jaw_wide = 16;
    public static final int index_jaw_narrow = 17;
    public static final int index_jaw_up = 18;
    public static final int index_jaw_lower = 19;
    public static final int index_upperLip_Thick = 20;
    public static final int index_upperLipSide_Thick = 21;
    public static final int index_lowerLip_Thick = 22;
    public static final int index_lowerLipSide_Thin = 23;
    public static final int index_lowerLipSide_Thick = 24;
    public static final int index_upperLip_Thin = 25;
    public static final int index_lowerLip_Thin = 26;
    public static final int index_mouth_magnify = 27;
    public static final int index_mouth_shrink = 28;
    public static final int index_lipCorner_Out = 29;
    public static final int index_lipCorner_In = 30;
    public static final int index_lipCorner_up = 31;
    public static final int index_lipCorner_down = 32;
    public static final int index_mouth_m_down = 33;
    public static final int index_mouth_m_up = 34;
    public static final int index_mouth_Up = 35;
    public static final int index_mouth_Down = 36;
    public static final int index_nostril_Out = 37;
    public static final int index_nostril_In = 38;
    public static final int index_noseTip_Up = 39;
    public static final int index_noseTip_Down = 40;
    public static final int index_nose_Up = 41;
    public static final int index_nose_tall = 42;
    public static final int index_nose_low = 43;
    public static final int index_nose_Down = 44;
    public static final int index_Eye_wide = 45;
    public static final int index_Eye_shrink = 46;
    public static final int index_Eye_up = 47;
    public static final int index_Eye_down = 48;
    public static final int index_Eye_in = 49;
    public static final int index_Eye_out = 50;
    public static final int index_Eye_close = 51;
    public static final int index_Eye_open = 52;
    public static final int index_Eye_upper_up = 53;
    public static final int index_Eye_upper_down = 54;
    public static final int index_Eye_upperBend_in = 55;
    public static final int index_Eye_upperBend_out = 56;
    public static final int index_Eye_downer_up = 57;
    public static final int index_Eye_downer_dn = 58;
    public static final int index_Eye_downerBend_in = 59;
    public static final int index_Eye_downerBend_out = 60;
    public static final int index_Eye_outter_in = 61;
    public static final int index_Eye_outter_out = 62;
    public static final int index_Eye_outter_up = 63;
    public static final int index_Eye_outter_down = 64;
    public static final int index_Eye_inner_in = 65;
    public static final int index_Eye_inner_out = 66;
    public static final int index_Eye_inner_up = 67;
    public static final int index_Eye_inner_down = 68;
    /**
     * This must be one more than the last index (68 + 1 = 69). Every deform length check in
     * FUP2AClient compares against it.
     */
    public static final int index_count = 69;

    static {
        // The runtime ignores a repeat load of the same library in one class loader, so the nested
        // holders loading it too does not load it twice.
        System.loadLibrary("FUP2AClient");
    }
}
