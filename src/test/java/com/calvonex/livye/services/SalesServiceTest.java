/*
 * Opens the TV main screen with a package that expires after a set delay and checks what happens
 * at expiry. In one test the channels are fetched again and playback goes on. In the other,
 * playback stops, a notification shows, and neither a card nor a search result starts playback.
 */
package com.calvonex.livye.services;

import static com.calvonex.livye.Tv.await;
import static com.calvonex.livye.Tv.card;
import static com.calvonex.livye.Tv.content;
import static com.calvonex.livye.Tv.main;
import static com.calvonex.livye.Tv.player;
import static com.calvonex.livye.Tv.press;
import static com.calvonex.livye.Tv.ready;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import androidx.fragment.app.Fragment;
import androidx.leanback.app.RowsSupportFragment;

import com.calvonex.livye.Host;
import com.calvonex.livye.R;
import com.calvonex.livye.Tv;
import com.calvonex.livye.activity.SearchActivity;
import com.calvonex.livye.config.Config;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(qualifiers = "xlarge-land")
public class SalesServiceTest {
    @After
    public void close() {
        Host.close();
    }

    @Test
    public void channelsAreFetchedAgainAtTheExpiryTime() throws Exception {
        // at is the expiry instant. A refetch replaces the rows fragment in main_FL, so the
        // fragment is compared by identity.
        long at = System.currentTimeMillis() + 10000;
        Tv.openExpiringIn("tv-expiry-later", 10000);
        // The test also waits for top_view to hide before the current fragment is captured.
        await(15000, () -> ready("101") && !Host.visible(R.id.top_view));
        Fragment rows = content(R.id.main_FL);
        await(20000, () -> content(R.id.main_FL) != rows);
        assertTrue(System.currentTimeMillis() >= at);
        assertTrue(player().isPlaying());
    }

    @Test
    public void expiredPackageStopsPlaybackAndBlocksIt() throws Exception {
        // Three seconds is short enough for the package to lapse during the wait.
        Tv.openExpiringIn("tv-expired", 3000);
        await(15000, () -> Host.visible(R.id.layout_notification));
        assertEquals(main().getString(R.string.subscription_status), Host.text(R.id.notification_message));
        assertFalse(player().isPlaying());
        assertTrue(Config.SALES_EXPIRED);
        RowsSupportFragment rows = content(R.id.main_FL);
        // Focusing 203's card in the Entertainment row shows the expiry toast instead of playing
        // it.
        card(rows, Tv.rows(rows).indexOf("Entertainment: 201 202 203"), 203).requestFocus();
        Host.run(1000);
        assertEquals("Subscription Expired!!!", ShadowToast.getTextOfLatestToast());
        assertFalse(player().isPlaying());

        // Search still opens and shows the subscription status, but choosing 301 leaves the app on
        // SearchActivity.
        main().findViewById(R.id.search_IB).requestFocus();
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        await(5000, () -> Host.activity() instanceof SearchActivity);
        assertTrue(Host.visible(R.id.subscription_status));
        Tv.searchAndClick(2, 301);
        Host.run(500);
        assertTrue(Host.activity() instanceof SearchActivity);
    }
}
