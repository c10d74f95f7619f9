/*
 * Checks that the integrity checker reports ERROR in the Robolectric environment, which has no
 * Play Store, by subscribing to checkIntegrity and waiting for its first value.
 */
package com.welvofen.privirel.player.drm;

import static org.junit.Assert.assertEquals;

import com.welvofen.privirel.TestApp;
import com.welvofen.privirel.player.IntegrityResult;
import com.welvofen.privirel.ui.PrivirelApplication;

import io.reactivex.rxjava3.observers.TestObserver;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServers;

@RunWith(RobolectricTestRunner.class)
public class IntegrityCheckerTest {

    @BeforeClass
    public static void startServer() {
        StubServers.start();
    }

    @Test
    public void withoutThePlayStoreTheDeviceFailsTheCheck() {
        TestApp.online();
        TestObserver<IntegrityResult> result = PrivirelApplication.getInstance().getIntegrityChecker().checkIntegrity().test();
        // Only the first emitted result is checked; the wait ends as soon as one arrives.
        TestApp.until(() -> !result.values().isEmpty());
        assertEquals(IntegrityResult.ERROR, result.values().get(0));
    }
}
