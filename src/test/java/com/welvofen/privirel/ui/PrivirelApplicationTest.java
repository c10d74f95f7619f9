package com.welvofen.privirel.ui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.welvofen.privirel.ng.model.LiveEPGDataManager;

import stubserver.StubServers;

@RunWith(RobolectricTestRunner.class)
public class PrivirelApplicationTest {

    @BeforeClass
    public static void startServer() {
        StubServers.start();
    }

    @Test
    public void startsWithTheRealClasses() {
        PrivirelApplication app = (PrivirelApplication) RuntimeEnvironment.getApplication();
        assertSame(app, PrivirelApplication.getInstance());
        assertNotNull(app.getRestAPI());
        assertNotNull(LiveEPGDataManager.getInstance());
        assertNotNull(app.getFirebaseAnalytics());
        assertNotNull(app.getTracker());
    }
}
