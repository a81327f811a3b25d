package com.calvonex.livye.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calvonex.livye.Backend;
import com.calvonex.livye.Host;
import com.calvonex.livye.R;
import com.calvonex.livye.preference.LivyePreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(qualifiers = "xlarge-land")
public class SplashActivityTest {
    @Test
    public void signedInChainStopsAtTheExpiredSubscription() throws Exception {
        Backend.signIn("splash-1", null);
        assertEquals(3, com.calvonex.livye.config.Config.getAllCategory().length);
        assertTrue(Host.visible(R.id.trybtn));
        assertTrue(com.calvonex.livye.config.Config.SALES_EXPIRED);
    }
}
