/*
 * Signs in with Backend.CODE and runs the service's token-refresh task directly, passing once the
 * backend records an auth/token request from that device.
 */
package com.calvonex.livye.services;

import static org.junit.Assert.assertTrue;

import com.calvonex.livye.Backend;
import com.calvonex.livye.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AuthServiceTest {
    @Test
    public void tokenRefreshUsesTheStoredToken() throws Exception {
        Backend.signIn("auth-1", Backend.CODE);
        // The task the service's timer runs every hour.
        new AuthService.SendTokenGETRequest().execute();
        assertTrue(Host.runUntil(5000, () -> Backend.record("auth/token", "auth-1") != null));
    }
}
