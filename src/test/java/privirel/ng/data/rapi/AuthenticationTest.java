/*
 * Checks when an Authentication counts as expiring, built with a creation time some seconds in the
 * past and a 3600 s lifetime. It also checks that a token fetched by smart login through a
 * FakeServer is stamped on arrival and is not yet expiring.
 */
package privirel.ng.data.rapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

import privirel.ng.mediamorph.UserAccountAPI;
import privirel.ng.restapi.FakeServer;
import privirel.ng.restapi.PrivirelEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AuthenticationTest {

    private static Authentication createdSecondsAgo(long seconds) {
        // The creation date is moved back by the given seconds; the token string and refresh value
        // play no part in the checks.
        return new Authentication("token", new Date(System.currentTimeMillis() - seconds * 1000), 3600, "refresh");
    }

    @Test
    public void tokenExpiresAfterNinetyTwoPercentOfItsLifetime() {
        // 92% of 3600 s is 3312 s.
        assertFalse(createdSecondsAgo(3200).isExpiring());
        assertTrue(createdSecondsAgo(3400).isExpiring());
        // A creation time 60 s in the future still counts as expiring.
        assertTrue(createdSecondsAgo(-60).isExpiring());
        // 3200 s elapsed plus 500 s ahead is 3700 s, past 3312 s, so it is expiring within that
        // window.
        assertTrue(createdSecondsAgo(3200).isExpiringInSeconds(500));

        Authentication fresh = createdSecondsAgo(0);
        // expire() forces the state regardless of age: a token created just now reports expiring
        // afterwards.
        fresh.expire();
        assertTrue(fresh.isExpiring());
    }

    @Test
    public void smartLoginTokenIsStampedWhenItArrives() throws Exception {
        FakeServer server = new FakeServer().answer("v1/deviceauth/token",
                "{\"access_token\":\"abc\",\"refresh_token\":\"r\",\"expires_in\":3600}");
        UserAccountAPI api = new UserAccountAPI(PrivirelEnvironment.Production, null, server.client());

        Authentication authentication = FakeServer.await(api.getSmartLoginToken("device-code"));

        assertEquals("abc", authentication.getAccessToken());
        // The response carries no creation time, so a non-null created date and a fresh state show
        // it was stamped when it arrived.
        assertNotNull(authentication.getCreated());
        assertFalse(authentication.isExpiring());
    }
}
