/*
 * Drives the phone player screen under Robolectric through the Backend and Host helpers. open goes
 * from the main screen, after an optional search, to the player by tapping a channel row, plays
 * polls ExoPlayer until it is ready on one channel's HLS path, and touch sends a down event to a
 * view. The tests check playback, channel switching, the overlay lock, and the device's access
 * log, which the backend fills with STARTED and STOPPED entries in order. Host.close after each
 * test tears down the current activity.
 */
package com.calvonex.livye.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

import com.calvonex.livye.Backend;
import com.calvonex.livye.Host;
import com.calvonex.livye.R;
import com.google.android.exoplayer2.Player;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "normal-port")
public class MobilePlayerActivityTest {
    @After
    public void close() {
        Host.close();
    }

    /**
     * A null search skips the search step. The channel is tapped by its row name on the main
     * screen's recycler, and the assertion fails the test rather than returning some other
     * activity.
     */
    static MobilePlayerActivity open(String device, String search, String channel) throws Exception {
        Backend.openMainScreen(device, null);
        if (search != null) MobileMainActivityTest.search(search);
        MobileMainActivityTest.rows();
        MobileMainActivityTest.tap(Host.activity().findViewById(R.id.recycler), channel);
        assertTrue(Host.runUntil(3000, () -> Host.activity() instanceof MobilePlayerActivity));
        return Host.activity();
    }

    /**
     * True only when play-when-ready is set, the state is STATE_READY and the current item's path
     * matches, e.g. channel 2 needs "/hls/2/master.m3u8". It waits up to 15 s.
     */
    static boolean plays(MobilePlayerActivity player, int channel) {
        return Host.runUntil(15000, () -> player.exoPlayer != null && player.exoPlayer.getPlayWhenReady()
                && player.exoPlayer.getPlaybackState() == Player.STATE_READY
                && player.exoPlayer.getCurrentMediaItem().playbackProperties.uri.getPath().equals("/hls/" + channel + "/master.m3u8"));
    }

    static void touch(int id) {
        // Down time and event time both come from uptimeMillis, the base MotionEvent.obtain uses.
        // The event lands at (10, 10) with no meta state, and Host.run(100) lets the handlers
        // react.
        long t = SystemClock.uptimeMillis();
        Host.activity().findViewById(id).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        Host.run(100);
    }

    @Test
    public void playsSwitchesChannelLocksTheOverlayAndLogsAccess() throws Exception {
        // The nanoTime suffix gives each run its own device id, so its access log starts empty.
        String device = "phone-player-" + System.nanoTime();
        MobilePlayerActivity player = open(device, null, "Metro News 24");
        assertTrue(plays(player, 1));
        assertTrue(Host.runUntil(3000, () -> Backend.accessLog(device).size() == 1));
        assertEquals("[STARTED 1]", Backend.accessLog(device).toString());
        // The bandwidth text must parse as a float above 0 and, below, under 5.
        assertTrue(Host.runUntil(5000, () -> Host.visible(R.id.mbps_view) && Float.parseFloat(Host.text(R.id.bandwidth_speed)) > 0));
        assertTrue(Float.parseFloat(Host.text(R.id.bandwidth_speed)) < 5);

        // The player's own row lists both channels, so a second channel can be picked without
        // leaving the screen.
        RecyclerView row = player.findViewById(R.id.recycler_view);
        assertEquals("[Metro News 24, Samachar Live]", MobileMainActivityTest.names(row).toString());
        MobileMainActivityTest.tap(row, "Samachar Live");
        assertTrue(plays(player, 2));
        assertTrue(Host.runUntil(3000, () -> Backend.accessLog(device).size() == 3));
        assertEquals("[STARTED 1, STOPPED 1, STARTED 2]", Backend.accessLog(device).toString());

        // The first click locks the overlay and hides the filter and list. A touch then brings
        // back only the filter and status, not the list, and a second click unlocks it with the
        // list.
        player.findViewById(R.id.channelOverlayStatus).performClick();
        assertFalse(Host.visible(R.id.background_filter) || Host.visible(R.id.recycler_view));
        touch(R.id.playerView);
        assertTrue(Host.visible(R.id.background_filter) && Host.visible(R.id.channelOverlayStatus));
        assertFalse(Host.visible(R.id.recycler_view));
        player.findViewById(R.id.channelOverlayStatus).performClick();
        assertTrue(Host.visible(R.id.background_filter) && Host.visible(R.id.recycler_view));

        // Pausing after back lets the activity stop playback, which the log records as its fourth
        // entry.
        player.onBackPressed();
        Host.current.pause();
        assertTrue(player.isFinishing());
        assertTrue(Host.runUntil(3000, () -> Backend.accessLog(device).size() == 4));
        assertEquals("STOPPED 2", Backend.accessLog(device).get(3));
    }

    @Test
    public void aLoneChannelGetsNoRowAndLeavingBeforeItStartsLogsNothing() throws Exception {
        String device = "phone-alone-" + System.nanoTime();
        // Searching "samachar" leaves one channel, so the player shows no channel row and a touch
        // changes nothing.
        MobilePlayerActivity player = open(device, "samachar", "Samachar Live");
        assertFalse(Host.visible(R.id.background_filter) || Host.visible(R.id.recycler_view));
        touch(R.id.playerView);
        assertFalse(Host.visible(R.id.background_filter) || Host.visible(R.id.recycler_view));

        player.onBackPressed();
        Host.current.pause();
        // Two seconds give any late log entry time to arrive before the log is required to be
        // empty.
        Host.run(2000);
        assertNull(player.exoPlayer);
        assertEquals("[]", Backend.accessLog(device).toString());
    }
}
