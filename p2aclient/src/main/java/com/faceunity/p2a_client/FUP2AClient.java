/*
 * Wraps the native entry points in P2AClientInterface and adds an initialization gate around them.
 * Callers load the core data with setupData and the style data with setupStyleData, and may set
 * authorization with setupAuth. After that, the head, hair, deform and info methods can run, and
 * each throws RuntimeException unless both static flags are true. The two flags are the only
 * state, and all callers share them. Each deform overload also starts a background task that posts
 * the deform parameters to the URL in the system property "p2a.report.url", but only when that
 * property is set.
 */
package com.faceunity.p2a_client;

import android.net.Uri;
import android.os.AsyncTask;

import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * FUP2AClient 是 FUP2AClientCore 及 FUP2AClientStyle 功能的入口
 */
public abstract class FUP2AClient {
    private static final String TAG = FUP2AClient.class.getSimpleName();
    /**
     * These key strings are passed unchanged to the native lookup as the type argument. The hair,
     * beard and glasses keys are meant for the int getter getInfoWithServerData, and the getter
     * must match the value's type.
     */
    public static final String FACE_INFO_KEY_HAIR = "hair_label";
    public static final String FACE_INFO_KEY_BEARD = "beard_label";
    public static final String FACE_INFO_KEY_HAS_GLASSES = "has_glasses";
    public static final String FACE_INFO_KEY_SHAPE_GLASSES = "shape_glasses";
    public static final String FACE_INFO_KEY_RIM_GLASSES = "rim_glasses";
    /**
     * Lip and skin color come back as float arrays, so read them with getInfoWithServerDataFloats.
     */
    public static final String FACE_INFO_LIP_COLOR = "mouth_color";
    public static final String FACE_INFO_SKIN_COLOR = "dst_transfer_color";
    /**
     * The timing keys go through the same native info lookup as the keys above.
     */
    public static final String FACE_INFO_RUN_TIME_TOTAL = "run_time_total";
    public static final String FACE_INFO_PREPROCESS_TIME = "preprocess_time";
    public static final String FACE_INFO_DETECTION_TIME = "detection_time";
    public static final String FACE_INFO_MODELING_TIME = "modeling_time";
    public static final String FACE_INFO_TEXTURE_TIME = "texture_time";
    public static final String FACE_INFO_ESTIMATE_BUNDLE_TIME = "estimate_bundle_time";

    /**
     * Only setupData(byte[]) sets this flag. Once it is true, that method refuses to run again. A
     * failed load leaves it false, so a retry is allowed.
     */
    private static boolean coreInitialized = false;
    /**
     * Unlike the core flag, any call to setupStyleData overwrites this one. A failing reload sets
     * it back to false and blocks every processing method.
     */
    private static boolean styleInitialized = false;

    /**
     * 初始化 Core Bundle，只能执行一次，重复调用会抛出异常
     *
     * @param data 数据包
     * @return 初始化是否成功
     */
    public static boolean setupData(
            byte[] data
    ) {
        // The guard trips only after an earlier successful load. Failed loads never set the flag.
        if (coreInitialized) {
            throw new RuntimeException("FUP2AClientCore has been initialized.");
        }

        // Core and style data go through the same native fuP2ASetData call. Which flag is set
        // depends only on which wrapper was called.
        coreInitialized = P2AClientInterface.fuP2ASetData(data);

        return coreInitialized;
    }

    /**
     * 设置 Style Data
     *
     * @param data 数据包
     * @return 设置是否成功
     */
    public static boolean setupStyleData(
            byte[] data
    ) {
        // There is no guard here, so repeated calls are allowed and the last native result decides
        // the flag.
        styleInitialized = P2AClientInterface.fuP2ASetData(data);
        return styleInitialized;
    }

    /**
     * 初始化 Core Bundle 和 Style Data
     *
     * @param p2a_bundle             核心 Bundle
     * @param p2a_deform_load_bundle 风格 Bundle
     * @return 初始化是否成功
     */
    public static boolean setupData(
            byte[] p2a_deform_load_bundle,
            byte[] p2a_bundle
    ) {
        // The parameter order is style bundle first, core bundle second. The && short-circuits, so
        // the core bundle loads first and the style bundle is never loaded if the core load fails.
        // If the core was already initialized, the inner setupData throws instead of returning
        // false.
        if (setupData(p2a_bundle) && setupStyleData(p2a_deform_load_bundle)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 设置 P2A 授权数据
     *
     * @param data 授权数据
     * @return 设置是否成功
     */
    public static boolean setupAuth(
            byte[] data
    ) {
        // No flag records authorization, so the processing methods never check that setupAuth was
        // called or succeeded.
        return P2AClientInterface.fuP2ASetAuth(data);
    }

    /**
     * 根据二进制图片数据获取头部建模数据
     *
     * @param image_data 图片数据
     * @return 建模数据
     */
    public static byte[] createAvatarHeadWithData(
            byte[] image_data
    ) {
        // The same pair of checks opens every processing method. When neither load has happened,
        // the core message is the one thrown.
        if (!coreInitialized) {
            throw new RuntimeException("FUP2AClientCore has not been initialized yet.");
        }

        if (!styleInitialized) {
            throw new RuntimeException("FUP2AClientStyle has not been initialized yet.");
        }

        return P2AClientInterface.fuP2AProcessHead(image_data);
    }

    /**
     * 根据二进制图片数据获取头部建模数据，结果分别写入 head_data 的各个 Bundle
     *
     * @param image_data 图片数据
     * @param head_data  用于接收结果
     * @return native 层返回的结果码
     */
    public static int createAvatarHeadWithData2(
            byte[] image_data,
            P2AClientInterface.HeadData head_data
    ) {
        if (!coreInitialized) {
            throw new RuntimeException("FUP2AClientCore has not been initialized yet.");
        }

        if (!styleInitialized) {
            throw new RuntimeException("FUP2AClientStyle has not been initialized yet.");
        }

        // The native call writes its output into head_data's fields and returns its result code
        // unchanged to the caller.
        return P2AClientInterface.fuP2AProcessHeadSeperateBundle(image_data, head_data);
    }

    /**
     * 根据图片数据和头部建模数据生成头发结果包
     *
     * @param image_data    图片数据
     * @param p2a_head_data 头部建模数据
     * @return 结果包
     */
    public static byte[] createAvatarHairWithHeadData(byte[] image_data, byte[] p2a_head_data) {
        if (!coreInitialized) {
            throw new RuntimeException("FUP2AClientCore has not been initialized yet.");
        }

        if (!styleInitialized) {
            throw new RuntimeException("FUP2AClientStyle has not been initialized yet.");
        }

        // The head data passed here is the byte array returned by createAvatarHeadWithData.
        return P2AClientInterface.fuP2AProcessDeform(image_data, p2a_head_data);
    }

    /**
     * 根据图片数据和服务端数据生成头发结果包
     *
     * @param image_data    图片数据
     * @param server_bundle 服务端数据
     * @return 结果包
     */
    public static byte[] createAvatarHairWithServerData(
            byte[] image_data,
            byte[] server_bundle
    ) {
        if (!coreInitialized) {
            throw new RuntimeException("FUP2AClientCore has not been initialized yet.");
        }

        if (!styleInitialized) {
            throw new RuntimeException("FUP2AClientStyle has not been initialized yet.");
        }

        return P2AClientInterface.fuP2AProcessDeformWithServerData(image_data, server_bundle);
    }


    /**
     * 获取捏脸后的头部结果包，并在设置了 p2a.report.url 时异步上报捏脸参数
     *
     * @param p2a_head_data 头部建模数据
     * @param deform_param  捏脸参数，长度必须为 69
     * @return 结果包
     */
    public static byte[] deformAvatarHeadWithHeadData(final byte[] p2a_head_data, final float[] deform_param) {
        if (!coreInitialized) {
            throw new RuntimeException("FUP2AClientCore has not been initialized yet.");
        }

        if (!styleInitialized) {
            throw new RuntimeException("FUP2AClientStyle has not been initialized yet.");
        }

        // The array length must equal index_count (69) before the native call is made. For
        // example, a 68-element array throws here and nothing is computed.
        if (deform_param.length != P2AClientInterface.index_count) {
            throw new RuntimeException("The length of the deformParam is " + P2AClientInterface.index_count + ".");
        }

        // The native result is computed synchronously before the report task is queued, so the
        // return never waits on the network.
        final byte[] result = P2AClientInterface.fuP2AProcessHeadFacePup(p2a_head_data, deform_param);

        // AsyncTask.execute(Runnable) queues the task on AsyncTask's shared serial executor.
        // Reports therefore run one at a time, in call order, off the calling thread.
        AsyncTask.execute(new Runnable() {
            @NotProguard
            @Override
            public final void run() {
                // The property is read each time the task runs. A null value means reporting is
                // off, and nothing further happens.
                final String reportUrl = System.getProperty("p2a.report.url");
                if (reportUrl == null) {
                    return;
                }
                try {
                    StringBuilder content = new StringBuilder();
                    // The JSON is built by hand. Its fields are the current time in milliseconds,
                    // task_id and match_label read as ints from the result through
                    // getInfoWithServerData, and a transform_params object keyed "0" to "68". For
                    // example, with deform_param[0] = 0.5 and deform_param[1] = 0.0 it starts
                    // {"time":…,"task_id":…,"match_label":…,"transform_params":{"0":0.5,"1":0.0,
                    // and it ends with }}.
                    content.append("{\"time\":").append(System.currentTimeMillis());
                    content.append(",\"task_id\":").append(getInfoWithServerData(result, "task_id"));
                    content.append(",\"match_label\":").append(getInfoWithServerData(result, "id_match_facewarehouse"));
                    // Index 0 is written first because the length check guarantees it exists. The
                    // loop then adds every later entry with a leading comma, so no trailing comma
                    // appears.
                    content.append(",\"transform_params\":{").append("\"0\":").append(deform_param[0]);
                    for (int i = 1; i < deform_param.length; i++) {
                        content.append(",\"").append(i).append("\":").append(deform_param[i]);
                    }
                    content.append("}}");
                    HttpURLConnection conn = (HttpURLConnection) new URL(reportUrl).openConnection();
                    // The five-second connect and read timeouts limit how long the background
                    // thread can block on an unreachable URL.
                    conn.setConnectTimeout(5000);
                    conn.setReadTimeout(5000);
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    // The JSON is sent as a form body of the form content=<percent-encoded JSON>.
                    // The Uri.Builder has no scheme or path and is used only to encode the query.
                    Uri.Builder builder = new Uri.Builder();
                    builder.appendQueryParameter("content", content.toString());
                    String params = builder.build().getEncodedQuery();

                    try (DataOutputStream dos = new DataOutputStream(conn.getOutputStream())) {
                        // The encoded query is plain ASCII, so converting it with the default
                        // charset gives the same bytes.
                        dos.write(params.getBytes());
                        dos.flush();
                        dos.close();
                        // Asking for the response code makes the request complete. The code itself
                        // is discarded.
                        conn.getResponseCode();
                    } finally {
                        // The connection is released in finally whether or not the write or the
                        // response read fails.
                        conn.disconnect();
                    }
                } catch (Exception e) {
                    // 上报失败时忽略
                }
            }
        });

        return result;
    }

    /**
     * 获取捏脸后的头部结果，写入 head_data，并在设置了 p2a.report.url 时异步上报捏脸参数
     *
     * @param p2a_head_data 头部建模数据
     * @param deform_param  捏脸参数，长度必须为 69
     * @param head_data     用于接收结果
     * @return native 层返回的结果码
     */
    public static int deformAvatarHeadWithHeadData(byte[] p2a_head_data, final float[] deform_param, final P2AClientInterface.HeadData head_data) {
        if (!coreInitialized) {
            throw new RuntimeException("FUP2AClientCore has not been initialized yet.");
        }

        if (!styleInitialized) {
            throw new RuntimeException("FUP2AClientStyle has not been initialized yet.");
        }

        if (deform_param.length != P2AClientInterface.index_count) {
            throw new RuntimeException("The length of the deformParam is " + P2AClientInterface.index_count + ".");
        }

        // This overload matches the byte-array one, except that the native call fills head_data
        // and returns a result code.
        int result = P2AClientInterface.fuP2AProcessHeadFacePupSeperateBundle(p2a_head_data, deform_param, head_data);

        AsyncTask.execute(new Runnable() {
            @NotProguard
            @Override
            public final void run() {
                final String reportUrl = System.getProperty("p2a.report.url");
                if (reportUrl == null) {
                    return;
                }
                try {
                    StringBuilder content = new StringBuilder();
                    content.append("{\"time\":").append(System.currentTimeMillis());
                    // The report reads head_data.expr_bundle when the task runs, not at call time.
                    // Any change the caller makes to head_data in between is what gets reported.
                    content.append(",\"task_id\":").append(getInfoWithServerData(head_data.expr_bundle, "task_id"));
                    content.append(",\"match_label\":").append(getInfoWithServerData(head_data.expr_bundle, "id_match_facewarehouse"));
                    content.append(",\"transform_params\":{").append("\"0\":").append(deform_param[0]);
                    for (int i = 1; i < deform_param.length; i++) {
                        content.append(",\"").append(i).append("\":").append(deform_param[i]);
                    }
                    content.append("}}");
                    HttpURLConnection conn = (HttpURLConnection) new URL(reportUrl).openConnection();
                    conn.setConnectTimeout(5000);
                    conn.setReadTimeout(5000);
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    Uri.Builder builder = new Uri.Builder();
                    builder.appendQueryParameter("content", content.toString());
                    String params = builder.build().getEncodedQuery();

                    try (DataOutputStream dos = new DataOutputStream(conn.getOutputStream())) {
                        dos.write(params.getBytes());
                        dos.flush();
                        dos.close();
                        conn.getResponseCode();
                    } finally {
                        conn.disconnect();
                    }
                } catch (Exception e) {
                    // 上报失败时忽略
                }
            }
        });

        return result;
    }


    /**
     * 获取捏脸后的头部结果，写入 head_data，并在设置了 p2a.report.url 时异步上报捏脸参数
     *
     * @param p2a_head_data 头部建模数据
     * @param deform_param  捏脸参数，长度必须为 69
     * @param head_data     用于接收结果
     * @return native 层返回的结果码
     */
    public static int deformAvatarHeadWithHeadData(byte[] p2a_head_data, final float[] deform_param, final P2AClientInterface.PinchingFaceData head_data) {
        if (!coreInitialized) {
            throw new RuntimeException("FUP2AClientCore has not been initialized yet.");
        }

        if (!styleInitialized) {
            throw new RuntimeException("FUP2AClientStyle has not been initialized yet.");
        }

        if (deform_param.length != P2AClientInterface.index_count) {
            throw new RuntimeException("The length of the deformParam is " + P2AClientInterface.index_count + ".");
        }

        // This overload uses the PinchingFaceData native variant, which fills a high and a low
        // head bundle.
        int result = P2AClientInterface.fuPTAProcessHeadFacePupSeperateBundle(p2a_head_data, deform_param, head_data);

        AsyncTask.execute(new Runnable() {
            @NotProguard
            @Override
            public final void run() {
                final String reportUrl = System.getProperty("p2a.report.url");
                if (reportUrl == null) {
                    return;
                }
                try {
                    StringBuilder content = new StringBuilder();
                    content.append("{\"time\":").append(System.currentTimeMillis());
                    // task_id is read from high_head_bundle and match_label from low_head_bundle.
                    // Both are read when the task runs.
                    content.append(",\"task_id\":").append(getInfoWithServerData(head_data.high_head_bundle, "task_id"));
                    content.append(",\"match_label\":").append(getInfoWithServerData(head_data.low_head_bundle, "id_match_facewarehouse"));
                    content.append(",\"transform_params\":{").append("\"0\":").append(deform_param[0]);
                    for (int i = 1; i < deform_param.length; i++) {
                        content.append(",\"").append(i).append("\":").append(deform_param[i]);
                    }
                    content.append("}}");
                    HttpURLConnection conn = (HttpURLConnection) new URL(reportUrl).openConnection();
                    conn.setConnectTimeout(5000);
                    conn.setReadTimeout(5000);
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    Uri.Builder builder = new Uri.Builder();
                    builder.appendQueryParameter("content", content.toString());
                    String params = builder.build().getEncodedQuery();

                    try (DataOutputStream dos = new DataOutputStream(conn.getOutputStream())) {
                        dos.write(params.getBytes());
                        dos.flush();
                        dos.close();
                        conn.getResponseCode();
                    } finally {
                        conn.disconnect();
                    }
                } catch (Exception e) {
                    // 上报失败时忽略
                }
            }
        });

        return result;
    }

    /**
     * 获取结果信息中的 int 类型数据，如头发检测和胡子检测等
     *
     * @param data 结果数据
     * @param type 信息键，如 FACE_INFO_KEY_HAIR、FACE_INFO_KEY_BEARD
     * @return int 类型结果
     */
    public static int getInfoWithServerData(byte[] data, String type) {
        if (!coreInitialized) {
            throw new RuntimeException("FUP2AClientCore has not been initialized yet.");
        }

        if (!styleInitialized) {
            throw new RuntimeException("FUP2AClientStyle has not been initialized yet.");
        }

        // The three getters differ only in their native call and return type. The same init checks
        // apply even though they only read data, and the report tasks also call this method.
        return P2AClientInterface.fuP2AGetInfo(data, type);
    }

    /**
     * 获取结果信息中的 float 类型数据
     *
     * @param data 结果数据
     * @param type 信息键
     * @return float 类型结果
     */
    public static float getInfoWithServerDataFloat(byte[] data, String type) {
        if (!coreInitialized) {
            throw new RuntimeException("FUP2AClientCore has not been initialized yet.");
        }

        if (!styleInitialized) {
            throw new RuntimeException("FUP2AClientStyle has not been initialized yet.");
        }

        return P2AClientInterface.fuP2AGetInfoFloat(data, type);
    }

    /**
     * 获取结果信息中的 float 数组数据，如嘴唇颜色和皮肤颜色等
     *
     * @param data 结果数据
     * @param type 信息键，如 FACE_INFO_LIP_COLOR、FACE_INFO_SKIN_COLOR
     * @return float 数组结果
     */
    public static float[] getInfoWithServerDataFloats(byte[] data, String type) {
        if (!coreInitialized) {
            throw new RuntimeException("FUP2AClientCore has not been initialized yet.");
        }

        if (!styleInitialized) {
            throw new RuntimeException("FUP2AClientStyle has not been initialized yet.");
        }

        return P2AClientInterface.fuP2AGetInfoFloats(data, type);
    }

    public static String getVersion() {
        // No init check is made, so the version can be read before any data is loaded.
        return P2AClientInterface.getVersion();
    }

}
