/*
 * Robolectric tests of FUP2AClient, whose bundles here are key=value text, so every result can be
 * read back through getInfoWithServerData. The @Before method loads style and core once per JVM.
 * It also starts a local HttpServer whose /api/android handler queues each request body into
 * REPORTS, and points p2a.report.url at it so deform calls report there. Each deform test then
 * takes the next queued body and checks its form-encoded content. Because FUP2AClient's state is
 * static, later tests rely on the core staying loaded and on any test that changes the style
 * restoring it.
 */
package com.faceunity.p2a_client;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FUP2AClientTest {
    private static final byte[] CORE = "core=1".getBytes(UTF_8);
    private static final byte[] STYLE = "style=1".getBytes(UTF_8);
    /**
     * Carries the values the tests read back: hair 2, beard 1, id_match_facewarehouse 7,
     * mouth_color as three floats read through FACE_INFO_LIP_COLOR, and run_time_total 1.5.
     */
    private static final byte[] IMAGE = ("hair_label=2\nbeard_label=1\nid_match_facewarehouse=7\n"
            + "mouth_color=0.8,0.2,0.2\nrun_time_total=1.5\n").getBytes(UTF_8);
    /**
     * Shared by every test, so a report that one test leaves unpolled stays queued and would be
     * taken by the next assertReported.
     */
    private static final BlockingQueue<String> REPORTS = new LinkedBlockingQueue<>();
    /**
     * It is static so it outlives the fresh instance JUnit creates for each test.
     */
    private static boolean loaded;

    @Before
    public void loadBundles() throws Exception {
        // FUP2AClient's state lasts across the tests of this JVM; the core is loaded once
        if (!loaded) {
            assertTrue(FUP2AClient.setupData(STYLE, CORE));
            // Port 0 lets the system pick a free port, which is read back from getAddress when the
            // URL is built.
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/api/android", exchange -> {
                REPORTS.add(new String(exchange.getRequestBody().readAllBytes(), UTF_8));
                // A length of -1 sends no response body, and closing the exchange completes the
                // reply to the client.
                exchange.sendResponseHeaders(200, -1);
                exchange.close();
            });
            server.start();
            System.setProperty("p2a.report.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/api/android");
            loaded = true;
        }
    }

    /** The deform report that arrives next holds the ids of these bundles and the params. */
    private static void assertReported(byte[] taskBundle, byte[] labelBundle, float[] params) throws Exception {
        // The report arrives asynchronously, so this waits up to 10 seconds; a null body means
        // nothing came.
        String body = REPORTS.poll(10, TimeUnit.SECONDS);
        assertNotNull("no report arrived", body);
        assertTrue(body.startsWith("content="));
        // The body is form encoded as content=<encoded JSON>, so the prefix is cut off and the
        // rest decoded before the substring checks.
        String content = URLDecoder.decode(body.substring("content=".length()), "UTF-8");
        // The trailing comma stops a prefix from matching. Task id 12 would otherwise match a
        // reported 123.
        assertTrue(content, content.contains("\"task_id\":" + info(taskBundle, "task_id") + ","));
        assertTrue(content, content.contains("\"match_label\":" + info(labelBundle, "id_match_facewarehouse") + ","));
        for (int i = 0; i < params.length; i++) {
            // Each param appears keyed by its index. For example, params()[3] is 0.75 and must
            // show as "3":0.75, using Float's string form.
            assertTrue(content, content.contains("\"" + i + "\":" + params[i]));
        }
    }

    private static float[] params() {
        float[] params = new float[P2AClientInterface.index_count];
        for (int i = 0; i < params.length; i++) {
            // i/4f gives 0, 0.25, 0.5 and so on. These are exact in binary, so the zero-delta
            // array checks and the string matches both hold.
            params[i] = i / 4f;
        }
        return params;
    }

    private static int info(byte[] bundle, String key) {
        return FUP2AClient.getInfoWithServerData(bundle, key);
    }

    @Test
    public void setupDataLoadsTheCoreOnce() {
        // @Before has already loaded the core, so a second setupData throws instead of loading
        // again.
        RuntimeException e = assertThrows(RuntimeException.class, () -> FUP2AClient.setupData(CORE));
        assertEquals("FUP2AClientCore has been initialized.", e.getMessage());
    }

    @Test
    public void setupStyleDataLoadsTheStyle() {
        // The finally block restores the style even if an assertion fails, so the tests that run
        // afterwards in this JVM still have a style.
        try {
            // An empty style is refused and leaves the style unloaded, so the head creation that
            // follows throws.
            assertFalse(FUP2AClient.setupStyleData(new byte[0]));
            RuntimeException e = assertThrows(RuntimeException.class, () -> FUP2AClient.createAvatarHeadWithData(IMAGE));
            assertEquals("FUP2AClientStyle has not been initialized yet.", e.getMessage());
        } finally {
            assertTrue(FUP2AClient.setupStyleData(STYLE));
        }
        assertEquals(2, info(FUP2AClient.createAvatarHeadWithData(IMAGE), FUP2AClient.FACE_INFO_KEY_HAIR));
    }

    @Test
    public void setupAuthReturnsTheNativeVerdict() {
        assertFalse(FUP2AClient.setupAuth("any key".getBytes(UTF_8)));
    }

    @Test
    public void createAvatarHeadWithDataCarriesTheFace() {
        byte[] head = FUP2AClient.createAvatarHeadWithData(IMAGE);
        assertEquals(2, info(head, FUP2AClient.FACE_INFO_KEY_HAIR));
        // A non-zero task_id lets later tests check that derived bundles and reports carry the
        // same id.
        assertNotEquals(0, info(head, "task_id"));
    }

    @Test
    public void createAvatarHeadWithData2FillsBothBundles() {
        P2AClientInterface.HeadData headData = new P2AClientInterface.HeadData();
        assertEquals(0, FUP2AClient.createAvatarHeadWithData2(IMAGE, headData));
        assertEquals(1, info(headData.expr_bundle, FUP2AClient.FACE_INFO_KEY_BEARD));
        assertEquals(1, info(headData.customize_bundle, FUP2AClient.FACE_INFO_KEY_BEARD));
        // Both bundles carry the beard value, yet their bytes differ.
        assertFalse(new String(headData.expr_bundle, UTF_8).equals(new String(headData.customize_bundle, UTF_8)));
    }

    @Test
    public void createAvatarHairWithHeadDataJoinsImageAndHead() {
        byte[] head = FUP2AClient.createAvatarHeadWithData(IMAGE);
        byte[] hair = FUP2AClient.createAvatarHairWithHeadData("has_glasses=1".getBytes(UTF_8), head);
        assertEquals(1, info(hair, FUP2AClient.FACE_INFO_KEY_HAS_GLASSES));
        // The hair bundle inherits the head's task_id.
        assertEquals(info(head, "task_id"), info(hair, "task_id"));
    }

    @Test
    public void createAvatarHairWithServerDataJoinsImageAndServerData() {
        byte[] hair = FUP2AClient.createAvatarHairWithServerData(IMAGE, "rim_glasses=3".getBytes(UTF_8));
        assertEquals(3, info(hair, FUP2AClient.FACE_INFO_KEY_RIM_GLASSES));
        assertEquals(2, info(hair, FUP2AClient.FACE_INFO_KEY_HAIR));
    }

    @Test
    public void deformAvatarHeadWithHeadDataAppliesTheParamsAndReports() throws Exception {
        float[] params = params();
        byte[] result = FUP2AClient.deformAvatarHeadWithHeadData(FUP2AClient.createAvatarHeadWithData(IMAGE), params);
        // Deform stores the params under face_pup. With a delta of 0, every value must come back
        // exactly.
        assertArrayEquals(params, FUP2AClient.getInfoWithServerDataFloats(result, "face_pup"), 0f);
        // With a single result bundle, both the task id and the match label come from it.
        assertReported(result, result, params);
    }

    @Test
    public void deformIntoHeadDataFillsItsBundlesAndReports() throws Exception {
        float[] params = params();
        P2AClientInterface.HeadData headData = new P2AClientInterface.HeadData();
        assertEquals(0, FUP2AClient.deformAvatarHeadWithHeadData(FUP2AClient.createAvatarHeadWithData(IMAGE), params, headData));
        assertArrayEquals(params, FUP2AClient.getInfoWithServerDataFloats(headData.expr_bundle, "face_pup"), 0f);
        assertEquals(2, info(headData.customize_bundle, FUP2AClient.FACE_INFO_KEY_HAIR));
        assertReported(headData.expr_bundle, headData.expr_bundle, params);
    }

    @Test
    public void deformIntoPinchingFaceDataFillsHighAndLowAndReports() throws Exception {
        float[] params = params();
        P2AClientInterface.PinchingFaceData faceData = new P2AClientInterface.PinchingFaceData();
        assertEquals(0, FUP2AClient.deformAvatarHeadWithHeadData(FUP2AClient.createAvatarHeadWithData(IMAGE), params, faceData));
        assertArrayEquals(params, FUP2AClient.getInfoWithServerDataFloats(faceData.high_head_bundle, "face_pup"), 0f);
        // The low bundle carries lowp 1, which the high bundle is not asked for.
        assertEquals(1, info(faceData.low_head_bundle, "lowp"));
        // For PinchingFaceData, the report's task id comes from the high bundle and the match
        // label from the low one.
        assertReported(faceData.high_head_bundle, faceData.low_head_bundle, params);
    }

    @Test
    public void deformReportsNothingWithoutAReportUrl() throws Exception {
        // a report to any other host would come through this proxy, the report listener
        String url = System.clearProperty("p2a.report.url");
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", url.split("[:/]+")[2]);
        try {
            FUP2AClient.deformAvatarHeadWithHeadData(FUP2AClient.createAvatarHeadWithData(IMAGE), params());
            // Waits three seconds and expects no report at all.
            assertNull(REPORTS.poll(3, TimeUnit.SECONDS));
        } finally {
            // Restoring the URL in finally keeps reports flowing for the deform tests that run
            // afterwards.
            System.setProperty("p2a.report.url", url);
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }

    @Test
    public void deformRejectsParamsNotOf69() {
        byte[] head = FUP2AClient.createAvatarHeadWithData(IMAGE);
        // 68 entries fail with the length message, and 70 fail for both overloads that fill an
        // output object.
        RuntimeException e = assertThrows(RuntimeException.class, () -> FUP2AClient.deformAvatarHeadWithHeadData(head, new float[68]));
        assertEquals("The length of the deformParam is 69.", e.getMessage());
        assertThrows(RuntimeException.class, () -> FUP2AClient.deformAvatarHeadWithHeadData(head, new float[70], new P2AClientInterface.HeadData()));
        assertThrows(RuntimeException.class, () -> FUP2AClient.deformAvatarHeadWithHeadData(head, new float[70], new P2AClientInterface.PinchingFaceData()));
    }

    @Test
    public void infoCallsReadIntFloatAndFloats() {
        byte[] head = FUP2AClient.createAvatarHeadWithData(IMAGE);
        assertEquals(7, info(head, "id_match_facewarehouse"));
        assertEquals(1.5f, FUP2AClient.getInfoWithServerDataFloat(head, FUP2AClient.FACE_INFO_RUN_TIME_TOTAL), 0f);
        assertArrayEquals(new float[]{0.8f, 0.2f, 0.2f}, FUP2AClient.getInfoWithServerDataFloats(head, FUP2AClient.FACE_INFO_LIP_COLOR), 0f);
        // A missing int key reads as 0, while a missing float-array key reads as null.
        assertEquals(0, info(head, FUP2AClient.FACE_INFO_KEY_SHAPE_GLASSES));
        assertNull(FUP2AClient.getInfoWithServerDataFloats(head, FUP2AClient.FACE_INFO_SKIN_COLOR));
    }

    @Test
    public void getVersionNamesTheLibrary() {
        assertTrue(FUP2AClient.getVersion().contains("stand-in"));
    }
}
