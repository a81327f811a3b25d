/*
 * Exercises the TV full-screen player through the Tv helpers. playFromSearch opens the main
 * screen, waits until channel 101 is ready, goes through the search screen to LCN 301 and returns
 * the device id. One test checks remote keys, the order of the access log, and the channel list
 * with back handling. The other opens a package that expires in 20 s and expects the player to
 * finish once the channels fetched at expiry report an expired package.
 */
package com.calvonex.livye.activity;

import static com.calvonex.livye.Tv.await;
import static com.calvonex.livye.Tv.menu;
import static com.calvonex.livye.Tv.player;
import static com.calvonex.livye.Tv.press;
import static com.calvonex.livye.Tv.ready;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.widget.ExpandableListView;

import com.calvonex.livye.Backend;
import com.calvonex.livye.Host;
import com.calvonex.livye.R;
import com.calvonex.livye.Tv;
import com.calvonex.livye.preference.LivyePreference;

import java.text.SimpleDateFormat;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(qualifiers = "xlarge-land")
public class PlayerActivityTest {
    @After
    public void close() {
        Host.close();
    }

    /** Opens the full-screen player from search, as the user does, on 301 (Cinema Max). */
    static String playFromSearch(String name, long expiresIn) throws Exception {
        // A positive expiresIn opens a session that expires after that many milliseconds; zero
        // opens a plain one.
        String device = expiresIn > 0 ? Tv.openExpiringIn(name, expiresIn) : Tv.open(name);
        await(15000, () -> ready("101"));
        menu(R.id.search_IB);
        await(5000, () -> Host.activity() instanceof SearchActivity);
        Tv.searchAndClick(2, 301);
        await(5000, () -> Host.activity() instanceof PlayerActivity);
        return device;
    }

    @Test
    public void playsTheGivenChannelAndTakesRemoteKeys() throws Exception {
        String device = playFromSearch("tv-player", 0);
        // The log names channels by their own ids, not LCNs: 301 logs as 6 and 302 as 7, after the
        // 1 that played on the main screen.
        await(15000, () -> ready("301") && Backend.accessLog(device).contains("STARTED 6"));
        press(KeyEvent.KEYCODE_CHANNEL_UP);
        await(15000, () -> ready("302") && Backend.accessLog(device).contains("STARTED 7"));
        assertEquals(List.of("STARTED 1", "STOPPED 1", "STARTED 6", "STOPPED 6", "STARTED 7"), Backend.accessLog(device));

        // Center shows the channel list. getFlatListPosition turns group 1, child 0 into the flat
        // position performItemClick needs, and that entry plays 102.
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(player().isListShowing());
        ExpandableListView list = player().findViewById(R.id.expandableListView);
        list.expandGroup(1);
        Host.run(100);
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 0)), 0);
        await(15000, () -> ready("102"));
        // The first back only closes the list; the second finishes the activity.
        Host.activity().onBackPressed();
        assertFalse(player().isListShowing());
        assertFalse(Host.activity().isFinishing());
        Host.activity().onBackPressed();
        assertTrue(Host.activity().isFinishing());
    }

    @Test
    public void leavesWhenTheChannelsFetchedAtExpiryCarryAnExpiredPackage() throws Exception {
        // at is the expiry instant. The expiry time stored afterwards must lie before it, so the
        // answer received at expiry carried a time already past.
        long at = System.currentTimeMillis() + 20000;
        playFromSearch("tv-player-expiry", 20000);
        await(15000, () -> ready("301"));
        // 25 s covers the 20 s expiry plus the fetch.
        await(25000, () -> Host.activity().isFinishing());
        // It stored the package time the stand-in answered, which has passed.
        assertTrue(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").parse(LivyePreference.getExpiredTime()).getTime() < at);
    }
}
