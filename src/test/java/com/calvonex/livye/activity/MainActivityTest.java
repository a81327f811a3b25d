/*
 * Exercises the TV main screen in a large landscape configuration. Each test opens it through
 * Tv.open with its own device id, waits for the first channel to play, and then drives it with key
 * presses, menu clicks and direct calls into the activity and player. Tv's helpers read the
 * leanback rows as "Title: numbers" strings and find cards by row and number. Backend records each
 * request, so tests can count recent-channel posts and read the access log. Host runs a virtual
 * clock, so timers such as digit entry and the buffering error are crossed with Host.advance
 * rather than real waiting.
 */
package com.calvonex.livye.activity;

import static com.calvonex.livye.Tv.await;
import static com.calvonex.livye.Tv.card;
import static com.calvonex.livye.Tv.content;
import static com.calvonex.livye.Tv.main;
import static com.calvonex.livye.Tv.menu;
import static com.calvonex.livye.Tv.player;
import static com.calvonex.livye.Tv.press;
import static com.calvonex.livye.Tv.ready;
import static com.calvonex.livye.Tv.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Process;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.leanback.app.RowsSupportFragment;
import androidx.leanback.app.VerticalGridSupportFragment;
import androidx.leanback.widget.ImageCardView;
import androidx.leanback.widget.ItemBridgeAdapter;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.VerticalGridView;
import androidx.recyclerview.widget.RecyclerView;

import com.calvonex.livye.Backend;
import com.calvonex.livye.Host;
import com.calvonex.livye.R;
import com.calvonex.livye.Tv;
import com.calvonex.livye.activity.fragment.ChannelsFragment;
import com.calvonex.livye.activity.fragment.LanguageFragment;
import com.calvonex.livye.activity.fragment.SettingsFragment;
import com.calvonex.livye.client.LivyeClient;
import com.calvonex.livye.models.Channel;
import com.calvonex.livye.models.Language;
import com.calvonex.livye.preference.LivyePreference;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(qualifiers = "xlarge-land")
public class MainActivityTest {
    @After
    public void close() {
        Host.close();
    }

    /**
     * Counts recorded posts whose recent_channel text equals list exactly; for example, "[101,
     * 203]" matches only a post of that list in that order.
     */
    static int recentPosts(String list) throws Exception {
        int n = 0;
        for (JSONObject body : Backend.records("customer/recent_channel")) n += body.getString("recent_channel").equals(list) ? 1 : 0;
        return n;
    }

    static RowsSupportFragment channels() {
        return content(R.id.main_FL);
    }

    @Test
    public void channelRowsPlayTheFocusedCardAndKeepRecents() throws Exception {
        Tv.open("tv-rows");
        // Baseline count, so the later wait proves a new post was made rather than finding an
        // earlier one.
        int posted = recentPosts("[101, 203]");
        assertEquals(List.of("News: 101 102", "Entertainment: 201 202 203", "Movies: 301 302"), rows(channels()));
        // The first card is focused at start and plays; the overlay hides once it plays.
        await(15000, () -> ready("101") && !Host.visible(R.id.top_view));

        // Back while playing brings the overlay back.
        press(KeyEvent.KEYCODE_BACK);
        assertTrue(Host.visible(R.id.top_view));
        // Focus alone tunes the player; the click afterwards only hides the overlay.
        card(channels(), 1, 203).requestFocus();
        await(10000, () -> "203".equals(player().getLcnNumber()));
        card(channels(), 1, 203).performClick();
        assertFalse(Host.visible(R.id.top_view));
        // After 1.5 s the recents are stored in play order as "101,203" and posted in the
        // bracketed list form.
        Host.run(1500);
        assertEquals("101,203", LivyePreference.getRecentChannels());
        await(5000, () -> recentPosts("[101, 203]") > posted);
        // Leaving the screen stops the channel; coming back plays it again.
        Host.current.pause();
        Host.advance(600);
        assertFalse(player().isPlaying());
        Host.current.resume();
        await(15000, () -> ready("203"));
        // A new channel list starts with the recents.
        menu(R.id.channels_IB);
        await(10000, () -> channels() != null && rows(channels()).get(0).equals("Recents: 101 203"));

        // A recycled card keeps no image of the channel it showed before.
        Channel noNumber = new Gson().fromJson("{\"channel_name\": \"No number\"}", Channel.class);
        ImageCardView card = (ImageCardView) card(channels(), 0, 101);
        await(10000, () -> card.getMainImage() != null);
        // The card is unbound and rebound with the nameless channel, as a recycled view would be,
        // so any image left from 101 must be cleared.
        RecyclerView grid = ((ListRowPresenter.ViewHolder) channels().getRowViewHolder(0)).getGridView();
        ItemBridgeAdapter.ViewHolder holder = (ItemBridgeAdapter.ViewHolder) grid.findContainingViewHolder(card);
        holder.getPresenter().onUnbindViewHolder(holder.getViewHolder());
        holder.getPresenter().onBindViewHolder(holder.getViewHolder(), noNumber);
        Host.run(500);
        assertNull(card.getMainImage());
        // A channel without a number is kept but not played; the menu key then opens the list.
        main().startChannel$livye(noNumber);
        press(KeyEvent.KEYCODE_MENU);
        assertFalse(Host.visible(R.id.top_view));
        assertTrue(player().isListShowing());
    }

    @Test
    public void livePlaybackZapsTunesByNumberAndLogsAccess() throws Exception {
        // The returned device id selects this test's access log.
        String device = Tv.open("tv-live");
        // (Each zap waits for the STARTED log: a new status interrupts the last one's request.)
        await(15000, () -> ready("101") && !Host.visible(R.id.top_view) && Backend.accessLog(device).size() == 1);
        // Down from the first channel wraps to the last; right from the last wraps to the first.
        press(KeyEvent.KEYCODE_CHANNEL_DOWN);
        await(15000, () -> ready("302") && Backend.accessLog(device).size() == 3);
        press(KeyEvent.KEYCODE_DPAD_RIGHT);
        await(15000, () -> ready("101") && Backend.accessLog(device).size() == 5);
        assertEquals(List.of("STARTED 1", "STOPPED 1", "STARTED 7", "STOPPED 7", "STARTED 1"), Backend.accessLog(device));

        // Digits accumulate in channelIdView, and the player tunes once 5 s pass without another
        // digit.
        press(KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_1);
        assertEquals("201", Host.text(R.id.channelIdView));
        Host.advance(5000);
        await(15000, () -> ready("201"));
        // "9" matches no channel, so the message shows and the player stays on 201.
        press(KeyEvent.KEYCODE_9);
        Host.advance(5000);
        assertEquals("Channel Not Found", Host.text(R.id.channelIdView));
        assertEquals("201", player().getLcnNumber());

        // Select opens the channel list, one group per user language; a click tunes.
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(player().isListShowing());
        ExpandableListView list = player().findViewById(R.id.expandableListView);
        // One group for each of the three user languages.
        assertEquals(3, list.getExpandableListAdapter().getGroupCount());
        list.expandGroup(2);
        Host.run(100);
        // ExpandableListView clicks are addressed by flat position, headers included, so child 1
        // of group 2 is converted from its packed position; that entry is channel 302.
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(2, 1)), 0);
        await(15000, () -> ready("302"));
    }

    @Test
    public void navigationMenuOpensClosesHighlightsAndSwitches() throws Exception {
        Tv.open("tv-menu");
        await(15000, () -> ready("101") && !Host.visible(R.id.top_view));
        // The first Back shows the overlay without the menu labels; the second opens the menu with
        // the labels.
        press(KeyEvent.KEYCODE_BACK);
        assertFalse(Host.visible(R.id.channels_TV));
        press(KeyEvent.KEYCODE_BACK);
        Host.run(200);
        assertTrue(Host.visible(R.id.channels_TV));
        // Focus moves the highlight to the focused entry.
        main().findViewById(R.id.languages_IB).requestFocus();
        // The focused entry's label takes the brand color while the others stay white.
        assertEquals(main().getColor(R.color.colorBrand), ((TextView) main().findViewById(R.id.languages_TV)).getCurrentTextColor());
        assertEquals(main().getColor(R.color.white), ((TextView) main().findViewById(R.id.channels_TV)).getCurrentTextColor());
        press(KeyEvent.KEYCODE_BACK);
        assertFalse(Host.visible(R.id.channels_TV));

        menu(R.id.languages_IB);
        assertTrue(content(R.id.main_FL) instanceof LanguageFragment);
        assertFalse(Host.visible(R.id.channels_TV));
        menu(R.id.settings_IB);
        assertTrue(content(R.id.main_FL) instanceof SettingsFragment);
        menu(R.id.channels_IB);
        await(10000, () -> content(R.id.main_FL) instanceof ChannelsFragment);
        // Exit finishes the activity, and the process is killed within 1.2 s.
        menu(R.id.exit_IB);
        assertTrue(main().isFinishing());
        Host.run(1200);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void choosingALanguageRebuildsTheRowsForIt() throws Exception {
        Tv.open("tv-lang");
        await(15000, () -> ready("101"));
        menu(R.id.languages_IB);
        Host.run(500);
        // Walks the language grid's children to collect their titles and keep the holder for
        // TAMIL.
        VerticalGridView grid = ((VerticalGridSupportFragment) content(R.id.main_FL)).getView().findViewById(androidx.leanback.R.id.browse_grid);
        List<String> titles = new ArrayList<>();
        ItemBridgeAdapter.ViewHolder tamil = null;
        for (int i = 0; i < grid.getChildCount(); i++) {
            ItemBridgeAdapter.ViewHolder holder = (ItemBridgeAdapter.ViewHolder) grid.getChildViewHolder(grid.getChildAt(i));
            titles.add(((Language) holder.getItem()).getTitle());
            if (titles.get(i).equals("TAMIL")) tamil = holder;
        }
        assertEquals(List.of("All", "ENGLISH", "HINDI", "TAMIL"), titles);
        tamil.getViewHolder().view.performClick();
        Host.run(500);
        // With TAMIL chosen, only channels 201 and 302 remain, in their own rows.
        assertEquals(List.of("Entertainment: 201", "Movies: 302"), rows(channels()));
    }

    @Test
    public void settingsTilesOpenTheSystemScreens() throws Exception {
        Tv.open("tv-settings");
        await(15000, () -> ready("101"));
        menu(R.id.settings_IB);
        Host.run(500);
        RowsSupportFragment settings = content(R.id.main_FL);
        // Cleared so that the last intent after each tile click is the one that tile started.
        Host.intents.clear();
        List<String> actions = new ArrayList<>();
        for (String tile : List.of("Settings", "Time", "Network")) {
            card(settings, 0, tile).performClick();
            Host.run(100);
            actions.add(Host.intents.get(Host.intents.size() - 1).getAction());
        }
        assertEquals(List.of(Settings.ACTION_SETTINGS, Settings.ACTION_DATE_SETTINGS, Settings.ACTION_WIFI_SETTINGS), actions);
    }

    @Test
    public void failedChannelLoadShowsTheNotificationWhoseButtonReloads() throws Exception {
        Tv.open("tv-failed");
        await(15000, () -> ready("101"));
        // What LivyeClient answers when /content can't be reached, as SalesService hands it on.
        main().onChannelResponse("{\"status\": \"failed\"}");
        await(5000, () -> Host.visible(R.id.layout_notification));
        assertEquals(main().getString(R.string.channel_failed), Host.text(R.id.notification_message));
        // The failed load leaves no rows and stops playback.
        assertEquals(List.of(), rows(channels()));
        assertFalse(player().isPlaying());
        // Zapping has no channel to go to.
        player().onCustomKeyDown(KeyEvent.KEYCODE_CHANNEL_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CHANNEL_UP));
        assertFalse(player().isPlaying());
        // Select on the notification hides it and reloads, bringing back four rows.
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        assertFalse(Host.visible(R.id.layout_notification));
        await(10000, () -> rows(channels()).size() == 4);

        // An empty answer to /content is a failed load too.
        OkHttpClient client = Backend.answer("/content", "");
        try {
            menu(R.id.channels_IB);
            await(5000, () -> Host.visible(R.id.layout_notification));
        } finally {
            LivyeClient.client = client;
        }
    }

    @Test
    public void longBufferingShowsTheErrorLayoutAndAPlayerErrorRestarts() throws Exception {
        Tv.open("tv-buffer");
        await(15000, () -> ready("101"));
        PlayerView view = player().findViewById(R.id.livye_player_view);
        Player first = view.getPlayer();
        // A buffering state is forced; the error layout must still be hidden at 4.9 s and shown by
        // 5.1 s.
        player().onPlayerStateChanged(true, Player.STATE_BUFFERING);
        Host.advance(4900);
        assertFalse(Host.visible(R.id.livye_channel_error));
        Host.advance(200);
        assertTrue(Host.visible(R.id.livye_channel_error));
        // A player error builds a new Player instance, which plays 101 again and hides the error
        // layout.
        player().onPlayerError(ExoPlaybackException.createForSource(new IOException("stalled")));
        await(15000, () -> view.getPlayer() != first && ready("101"));
        assertFalse(Host.visible(R.id.livye_channel_error));
    }
}
