package com.calvonex.livye.services;

import static org.junit.Assert.assertTrue;

import com.calvonex.livye.Backend;
import com.calvonex.livye.Host;

import org.json.JSONObject;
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
        assertTrue(Host.runUntil(5000, () -> {
            try {
                for (JSONObject body : Backend.records("auth/token")) {
                    if ("auth-1".equals(body.optString("unique_id"))) return true;
                }
                return false;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }));
    }
}
