package com.welvofen.privirel.ng.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.welvofen.privirel.TestApp;
import com.welvofen.privirel.ng.model.LoginManager.LoginListener.LoginResult;
import com.welvofen.privirel.ui.PrivirelApplication;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import privirel.model.CredentialManager;
import privirel.ng.data.Folder;
import privirel.ng.restapi.PrivirelEnvironment;

import stubserver.StubServers;

/**
 * Logs in through TestApp.login against the stub servers. A good login stores the credentials,
 * sets the Production environment, authenticates, and lets the recorder folders load through the
 * new clients. A wrong password is refused with nothing stored, and a basic account logs in as a
 * basic user.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginManagerTest {

    @BeforeClass
    public static void startServer() {
        StubServers.start();
    }

    @Test
    public void loginStoresTheCredentialsAndBuildsTheEnvironment() throws Exception {
        PrivirelApplication app = (PrivirelApplication) RuntimeEnvironment.getApplication();

        // TestApp.login waits on the main looper until the listener reports a result.
        assertEquals(LoginResult.LoginOk, TestApp.login("user1", "pass1"));

        CredentialManager credentials = CredentialManager.getInstance(app);
        assertEquals("user1", credentials.getCredentials().getUsername());
        assertTrue(credentials.getAuthentication() != null);
        assertFalse(credentials.isBasicUser());
        assertEquals(PrivirelEnvironment.Production, app.getSettingsManager().getSettings().getServerEnvironment());
        assertTrue(app.getAuthenticator().isAuthenticated());
        // The environment's clients carry the login: the account's recorder folders load.
        AtomicReference<Folder> home = new AtomicReference<>();
        app.getRecordingsManager().updateFolderHierarchy(home::set);
        TestApp.until(() -> home.get() != null);
        // The root folder the account loads has at least one subfolder.
        assertTrue(home.get().getSubFolderCount() > 0);
    }

    @Test
    public void wrongPasswordIsRefusedAndNothingIsStored() {
        PrivirelApplication app = (PrivirelApplication) RuntimeEnvironment.getApplication();
        // With the account cleared first, the nulls checked below show the refused login stored
        // nothing.
        CredentialManager.getInstance(app).clearAccountData();

        assertEquals(LoginResult.IncorrectCredentials, TestApp.login("user1", "wrong"));

        assertNull(CredentialManager.getInstance(app).getCredentials());
        assertNull(CredentialManager.getInstance(app).getAuthentication());
    }

    @Test
    public void basicUserLogsInWithoutARecorder() {
        PrivirelApplication app = (PrivirelApplication) RuntimeEnvironment.getApplication();

        assertEquals(LoginResult.LoginOk, TestApp.login("basic1", "pass2"));

        // A basic account still gets LoginOk, and is marked as a basic user.
        assertTrue(CredentialManager.getInstance(app).isBasicUser());
    }
}
