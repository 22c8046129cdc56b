/*
 * Checks that every processing and info call of FUP2AClient throws a RuntimeException whose
 * message names the first bundle still missing, core before style. It depends on a fresh JVM where
 * nothing is loaded yet. The one test loads the core partway through, so its steps must stay in
 * this order. The helper checks each call's exact message, so any exception raised for another
 * reason fails the test.
 */
package com.faceunity.p2a_client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs in a JVM of its own (reuseForks=false), before any bundle is loaded.
 */
@RunWith(RobolectricTestRunner.class)
public class FUP2AClientUninitializedTest {

    private static void assertEveryCallThrows(String message) {
        byte[] b = {1};
        // The params have index_count entries, so the length check is not what fails. The null
        // output objects likewise show that the setup check is reached first.
        float[] p = new float[P2AClientInterface.index_count];
        ThrowingRunnable[] calls = {
                () -> FUP2AClient.createAvatarHeadWithData(b),
                () -> FUP2AClient.createAvatarHeadWithData2(b, null),
                () -> FUP2AClient.createAvatarHairWithHeadData(b, b),
                () -> FUP2AClient.createAvatarHairWithServerData(b, b),
                () -> FUP2AClient.deformAvatarHeadWithHeadData(b, p),
                () -> FUP2AClient.deformAvatarHeadWithHeadData(b, p, (P2AClientInterface.HeadData) null),
                () -> FUP2AClient.deformAvatarHeadWithHeadData(b, p, (P2AClientInterface.PinchingFaceData) null),
                () -> FUP2AClient.getInfoWithServerData(b, FUP2AClient.FACE_INFO_KEY_HAIR),
                () -> FUP2AClient.getInfoWithServerDataFloat(b, FUP2AClient.FACE_INFO_RUN_TIME_TOTAL),
                () -> FUP2AClient.getInfoWithServerDataFloats(b, FUP2AClient.FACE_INFO_LIP_COLOR),
        };
        for (ThrowingRunnable call : calls) {
            // The message is compared exactly, so an exception from argument handling instead of
            // the setup check would fail here.
            assertEquals(message, assertThrows(RuntimeException.class, call).getMessage());
        }
    }

    @Test
    public void processingBeforeBothBundlesAreLoadedThrows() {
        assertEveryCallThrows("FUP2AClientCore has not been initialized yet.");

        // a refused core leaves it unloaded, so it may be set again
        assertFalse(FUP2AClient.setupData(new byte[0]));
        assertEveryCallThrows("FUP2AClientCore has not been initialized yet.");

        // With only the core loaded, every call now names the missing style, which shows the core
        // is checked before the style.
        assertTrue(FUP2AClient.setupData("core=1".getBytes()));
        assertEveryCallThrows("FUP2AClientStyle has not been initialized yet.");
    }
}
