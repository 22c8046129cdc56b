/*
 * Plain JUnit tests of fuPTAClient's static data, processing and info-reader calls. Data is set
 * before every test because processingNeedsData releases it. infoInt wraps the init, get and
 * release cycle the info reader needs. It releases in finally, so a failed read never leaves a
 * bundle initialised for the next test. HEAD supplies an int, a two-float vector and a string to
 * read back.
 */
package com.faceunity.p2a_client;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class fuPTAClientTest {
    /**
     * Read as a single float, skin gives its first element, 0.5; read as a vector, it gives both
     * elements.
     */
    private static final byte[] HEAD = "hair_label=4\nskin=0.5,0.25\nstyle=male\n".getBytes(UTF_8);

    @Before
    public void setData() {
        // Runs before each test, so the data released in processingNeedsData does not stay missing
        // for later tests.
        assertTrue(fuPTAClient.fuPTASetData("data=1".getBytes(UTF_8)));
    }

    private static int infoInt(byte[] bundle, String key) {
        assertTrue(fuPTAClient.fuPTAInfoInit(bundle));
        try {
            return fuPTAClient.fuPTAInfoGetInt(key);
        } finally {
            fuPTAClient.fuPTAInfoRelease();
        }
    }

    @Test
    public void getVersionNamesTheLibrary() {
        assertTrue(fuPTAClient.getVersion().contains("stand-in"));
    }

    @Test
    public void processingNeedsData() {
        fuPTAClient.fuPTAReleaseData();
        // Without data, head processing returns false and deform returns null instead of throwing.
        assertFalse(fuPTAClient.fuPTAProcessHead(new fuPTAClient.HeadData(), HEAD, false, false));
        assertNull(fuPTAClient.fuPTAProcessDeform(HEAD, HEAD));
        // Empty data is refused and leaves the client without data, so it is set again before
        // processing succeeds.
        assertFalse(fuPTAClient.fuPTASetData(new byte[0]));
        assertTrue(fuPTAClient.fuPTASetData("data=1".getBytes(UTF_8)));
        assertTrue(fuPTAClient.fuPTAProcessHead(new fuPTAClient.HeadData(), HEAD, false, false));
    }

    @Test
    public void setAuthRefusesTheKey() {
        assertFalse(fuPTAClient.fuPTASetAuth("any key".getBytes(UTF_8)));
    }

    @Test
    public void processHeadFillsTheBundlesTheFlagsAskFor() {
        fuPTAClient.HeadData exprOnly = new fuPTAClient.HeadData();
        // Flags (true, false) fill bundle_expr_only and leave bundle_lowp null; (false, true) does
        // the reverse.
        assertTrue(fuPTAClient.fuPTAProcessHead(exprOnly, HEAD, true, false));
        assertEquals(4, infoInt(exprOnly.bundle, "hair_label"));
        assertEquals(1, infoInt(exprOnly.bundle_expr_only, "expr_only"));
        assertNull(exprOnly.bundle_lowp);

        fuPTAClient.HeadData lowp = new fuPTAClient.HeadData();
        assertTrue(fuPTAClient.fuPTAProcessHead(lowp, HEAD, false, true));
        assertNull(lowp.bundle_expr_only);
        assertEquals(4, infoInt(lowp.bundle_lowp, "hair_label"));
    }

    @Test
    public void processHeadFacePupAppliesTheScore() {
        fuPTAClient.HeadData head = new fuPTAClient.HeadData();
        float[] score = {0.5f, 1f, 0.25f};
        // The score array is stored as face_pup in the bundle the flags ask for, here bundle_lowp.
        assertTrue(fuPTAClient.fuPTAProcessHeadFacePup(head, HEAD, score, false, true));
        assertTrue(fuPTAClient.fuPTAInfoInit(head.bundle_lowp));
        assertArrayEquals(score, fuPTAClient.fuPTAInfoGetFloatVec("face_pup"), 0f);
        fuPTAClient.fuPTAInfoRelease();
    }

    @Test
    public void deformAndDeformBrowJoinHeadAndAdjust() {
        fuPTAClient.HeadData head = new fuPTAClient.HeadData();
        assertTrue(fuPTAClient.fuPTAProcessHead(head, HEAD, false, false));
        byte[] adjust = "brow_height=3".getBytes(UTF_8);
        byte[] deformed = fuPTAClient.fuPTAProcessDeform(head.bundle, adjust);
        assertEquals(3, infoInt(deformed, "brow_height"));
        // The deformed bundle keeps the head's task_id.
        assertEquals(infoInt(head.bundle, "task_id"), infoInt(deformed, "task_id"));
        assertEquals(3, infoInt(fuPTAClient.fuPTADeformBrow(head.bundle, adjust), "brow_height"));
        // A null adjust gives a null result.
        assertNull(fuPTAClient.fuPTADeformBrow(head.bundle, null));
    }

    @Test
    public void infoReadsTheInitialisedBundleUntilReleased() {
        assertTrue(fuPTAClient.fuPTAInfoInit(HEAD));
        assertEquals(4, fuPTAClient.fuPTAInfoGetInt("hair_label"));
        assertEquals(0.5f, fuPTAClient.fuPTAInfoGetFloat("skin"), 0f);
        assertArrayEquals(new float[]{0.5f, 0.25f}, fuPTAClient.fuPTAInfoGetFloatVec("skin"), 0f);
        assertEquals("male", fuPTAClient.fuPTAInfoGetString("style"));
        // A missing key reads as 0 for ints and null for strings.
        assertEquals(0, fuPTAClient.fuPTAInfoGetInt("beard"));
        assertNull(fuPTAClient.fuPTAInfoGetString("beard"));
        fuPTAClient.fuPTAInfoRelease();
        // After release, even a key that exists reads as null.
        assertNull(fuPTAClient.fuPTAInfoGetString("style"));
    }
}
