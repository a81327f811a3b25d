/*
 * Tests the phone main screen in a normal portrait configuration. Each test opens it with
 * Backend.openMainScreen under a device id made unique by System.nanoTime. It then reads and taps
 * the views directly. Home's recycler alternates a title TextView and a horizontal RecyclerView of
 * tiles, and the helpers turn that into a title-to-names map whose text form is compared. Search
 * text, bottom-navigation clicks, a simulated pull gesture and Back presses drive the screen.
 */
package com.calvonex.livye.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.calvonex.livye.Backend;
import com.calvonex.livye.Host;
import com.calvonex.livye.R;
import com.calvonex.livye.client.LivyeClient;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.lang.reflect.Method;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "normal-port")
public class MobileMainActivityTest {
    @After
    public void close() {
        Host.close();
    }

    /** Home's rows as shown: title -> channel names. */
    static Map<String, List<String>> rows() {
        // Runs the host 200 ms so the latest filtering or refresh is laid out before the children
        // are read.
        Host.run(200);
        Map<String, List<String>> rows = new LinkedHashMap<>();
        ViewGroup list = Host.activity().findViewById(R.id.recycler);
        // Children come in pairs, title then row; the "i + 1 <" bound skips a trailing title whose
        // row is not there.
        for (int i = 0; i + 1 < list.getChildCount(); i += 2) {
            rows.put(((TextView) list.getChildAt(i)).getText().toString(), names((RecyclerView) list.getChildAt(i + 1)));
        }
        return rows;
    }

    static List<String> names(RecyclerView row) {
        List<String> names = new ArrayList<>();
        // Reads only the row's attached children, that is, the tiles currently laid out.
        for (int i = 0; i < row.getChildCount(); i++) names.add(name(row.getChildAt(i)));
        return names;
    }

    static String name(View tile) {
        // A tile's second child holds the channel name.
        return ((TextView) ((ViewGroup) tile).getChildAt(1)).getText().toString();
    }

    /**
     * Searches rows recursively and clicks every tile with that name, so a channel shown in two
     * rows is clicked twice.
     */
    static void tap(ViewGroup parent, String channel) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (child instanceof RecyclerView) tap((ViewGroup) child, channel);
            else if (child instanceof ViewGroup && name(child).equals(channel)) child.performClick();
        }
    }

    /**
     * Typing into the SearchView's text field filters Home; empty text clears the search.
     */
    static void search(String text) {
        ((TextView) Host.activity().findViewById(androidx.appcompat.R.id.search_src_text)).setText(text);
    }

    static void nav(int item) {
        Host.activity().findViewById(item).performClick();
        Host.run(200);
    }

    /** Pulls Home down as a finger would, then ends the spinner's animation as a drawn frame would (this host draws none). */
    static void pullToRefresh() throws Exception {
        SwipeRefreshLayout layout = Host.activity().findViewById(R.id.swipeRefresh);
        // All events share one timestamp. The finger moves from y=10 to y=800 in 50-pixel steps,
        // so the pull goes well past any refresh trigger.
        long t = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 50; y <= 800; y += 50) layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 800, 0));
        assertTrue(layout.isRefreshing());
        Host.run(300);
        // onAnimationEnd is a protected View method, so it is made accessible and called on each
        // child except the content view, that is, on the spinner.
        Method end = View.class.getDeclaredMethod("onAnimationEnd");
        end.setAccessible(true);
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (layout.getChildAt(i).getId() != R.id.fragment_content) end.invoke(layout.getChildAt(i));
        }
        // The result is ignored; callers check the rows and toasts themselves.
        Host.runUntil(10000, () -> !layout.isRefreshing());
    }

    @Test
    public void homeShowsRowsSearchesRefreshesAndOpensThePlayer() throws Exception {
        Backend.openMainScreen("phone-home-" + System.nanoTime(), null);
        // LinkedHashMap keeps on-screen order, so the text form lists rows top to bottom.
        assertEquals("{News=[Metro News 24, Samachar Live], Entertainment=[Kalai Vision, Kerala Rangam, Rang Manch], "
                + "Movies=[Cinema Max, Thirai Padam]}", rows().toString());
        // "max" finds "Cinema Max", so matching ignores case.
        search("max");
        assertEquals("{Movies=[Cinema Max]}", rows().toString());
        search("");
        assertEquals(3, rows().size());

        // The copy's identity is kept so assertNotSame proves the refresh replaced the channel
        // list.
        Object channels = com.calvonex.livye.config.Config.getChannelsCopy();
        pullToRefresh();
        assertNotSame(channels, com.calvonex.livye.config.Config.getChannelsCopy());
        assertEquals(3, rows().size());

        tap(Host.activity().findViewById(R.id.recycler), "Kerala Rangam");
        assertTrue(Host.runUntil(3000, () -> Host.activity() instanceof MobilePlayerActivity));
        // Tapping "Kerala Rangam" opens the player with that channel, id 4, as current.
        assertEquals(4, (int) com.calvonex.livye.config.Config.currentChannel.getId());
    }

    @Test
    public void refreshThatCannotReachTheServerToastsAndKeepsTheRows() throws Exception {
        Backend.openMainScreen("phone-refresh-" + System.nanoTime(), null);
        OkHttpClient client = LivyeClient.client;
        // DNS always fails, so the refresh request cannot connect; the working client is restored
        // before any assertion.
        LivyeClient.client = client.newBuilder().dns(host -> { throw new UnknownHostException(host); }).build();
        try {
            pullToRefresh();
        } finally {
            LivyeClient.client = client;
        }
        // The failed refresh toasts channel_failed and leaves all three rows.
        assertEquals(Host.activity().getString(R.string.channel_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(3, rows().size());
    }

    @Test
    public void choosingALanguageFiltersHomeAndBackLeavesTheTab() throws Exception {
        Backend.openMainScreen("phone-lang-" + System.nanoTime(), null);
        BottomNavigationView bar = Host.activity().findViewById(R.id.bottom_nav_view);
        nav(R.id.navigation_language);
        RecyclerView grid = Host.activity().findViewById(R.id.language_rc);
        List<String> languages = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) languages.add(((TextView) grid.getChildAt(i)).getText().toString());
        // The language tab lists the choices and hides the search view.
        assertEquals("[ALL, English, Hindi, Tamil]", languages.toString());
        assertFalse(Host.visible(R.id.search_view));

        // Child 3 is Tamil; choosing it switches back to the Home tab, filtered to that language.
        grid.getChildAt(3).performClick();
        assertEquals(R.id.navigation_home, bar.getSelectedItemId());
        assertEquals("{Entertainment=[Kalai Vision], Movies=[Thirai Padam]}", rows().toString());

        nav(R.id.navigation_language);
        // Back from the language tab returns to Home with search shown and the filter kept.
        Host.activity().onBackPressed();
        assertEquals(R.id.navigation_home, bar.getSelectedItemId());
        assertTrue(Host.visible(R.id.search_view));
        assertEquals("{Entertainment=[Kalai Vision], Movies=[Thirai Padam]}", rows().toString());
        // Clearing a search brings the language's rows back.
        search("max");
        search("");
        assertEquals("{Entertainment=[Kalai Vision], Movies=[Thirai Padam]}", rows().toString());
    }

    @Test
    public void moreTabShowsPanelsAndOpensLinks() throws Exception {
        Backend.openMainScreen("phone-more-" + System.nanoTime(), null);
        BottomNavigationView bar = Host.activity().findViewById(R.id.bottom_nav_view);
        nav(R.id.navigation_more);
        // Each panel replaces content_more, and Back brings that list back.
        Host.activity().findViewById(R.id.more_profile).performClick();
        assertTrue(Host.visible(R.id.profile_content));
        assertFalse(Host.visible(R.id.content_more));
        // The profile's name, mobile number and city are joined with spaces for one comparison.
        assertEquals("Asha Menon " + Backend.PHONE + " Chennai", Host.text(R.id.subscriber_name) + " "
                + Host.text(R.id.subscriber_mobile) + " " + Host.text(R.id.subscriber_email));
        Host.activity().onBackPressed();
        assertTrue(Host.visible(R.id.content_more));

        Host.activity().findViewById(R.id.more_support).performClick();
        assertEquals("9000000100 support@sunrisecable.example", Host.text(R.id.support_mobile) + " " + Host.text(R.id.support_email));
        Host.activity().onBackPressed();

        Host.activity().findViewById(R.id.more_about).performClick();
        assertEquals("Sunrise Cable Network", Host.text(R.id.company_name));
        // Each logo starts an ACTION_VIEW intent; the URLs are sorted, so the check does not
        // depend on the order the intents were recorded.
        for (int logo : new int[] {R.id.fbLogo, R.id.ybLogo, R.id.webLogo}) Host.activity().findViewById(logo).performClick();
        Host.run(200);
        List<String> opened = new ArrayList<>();
        for (Intent intent : Host.intents) if (Intent.ACTION_VIEW.equals(intent.getAction())) opened.add(intent.getDataString());
        opened.sort(null);
        assertEquals("[http://www.sunrisecable.example, https://facebook.example/sunrisecable, https://youtube.example/sunrisecable]", opened.toString());

        Host.activity().onBackPressed();
        assertTrue(Host.visible(R.id.content_more));
        Host.activity().onBackPressed();
        assertEquals(R.id.navigation_home, bar.getSelectedItemId());
    }

    @Test
    public void moreTabHidesTheLogosOfInvalidLinks() throws Exception {
        Backend.openMainScreen("phone-links-" + System.nanoTime(), null);
        JSONObject more = com.calvonex.livye.config.Config.getMoreContents();
        // The first link has no scheme, the second contains a space, and the third is not a URL.
        // All three logos and their labels must be hidden.
        more.put("fb_link", "facebook.example/sunrise").put("youtube_link", "https://you tube.example").put("website_link", "sunrise cable");
        nav(R.id.navigation_more);
        Host.activity().findViewById(R.id.more_about).performClick();
        assertTrue(Host.visible(R.id.company_name));
        for (int view : new int[] {R.id.fbLogo, R.id.ybLogo, R.id.lasUs, R.id.webLogo, R.id.visitUs}) assertFalse(Host.visible(view));
    }
}
