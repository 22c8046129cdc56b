package com.faceunity.p2a_client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs in a JVM of its own (reuseForks=false), before any bundle is loaded.
 */
@RunWith(RobolectricTestRunner.class)
public class FUP2AClientUninitializedTest {

    @Test
    public void processingBeforeBundlesAreLoadedThrows() {
        RuntimeException e = assertThrows(RuntimeException.class, () -> FUP2AClient.createAvatarHeadWithData(new byte[]{1}));
        assertEquals("FUP2AClientCore has not been initialized yet.", e.getMessage());
    }
}
