package com.calvonex.livye;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.FragmentActivity;
import androidx.leanback.app.RowsSupportFragment;
import androidx.leanback.widget.HorizontalGridView;
import androidx.leanback.widget.ItemBridgeAdapter;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;

import com.calvonex.livye.activity.MainActivity;
import com.calvonex.livye.components.LivePlayerView;
import com.calvonex.livye.models.Channel;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;

import java.util.ArrayList;
import java.util.List;


/** What the TV screens' tests share: the main screen for a fresh device, keys, rows, the player. */
public final class Tv {
    /** Opens the main screen for a device id of its own (the stand-in's records outlive a run). */
    public static String open(String name) throws Exception {
        return open(name, 4070908800000L);
    }

    /** The same, with a package that expires this many ms from now. */
    public static String openExpiringIn(String name, long millis) throws Exception {
        return open(name, System.currentTimeMillis() + millis);
    }

    private static String open(String name, long packageExpires) throws Exception {
        String device = name + "-" + Long.toHexString(System.nanoTime());
        Backend.openMainScreen(device, Backend.CODE, packageExpires);
        return device;
    }

    public static MainActivity main() {
        return Host.activity();
    }

    public static LivePlayerView player() {
        return Host.activity().findViewById(R.id.playerView);
    }

    /** The fragment in a screen's content frame (main_FL, searchFrame). */
    public static <T> T content(int frame) {
        return (T) ((FragmentActivity) Host.activity()).getSupportFragmentManager().findFragmentById(frame);
    }

    /** Each row as "header: lcn lcn ...". */
    public static List<String> rows(RowsSupportFragment fragment) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < fragment.getAdapter().size(); i++) {
            ListRow row = (ListRow) fragment.getAdapter().get(i);
            StringBuilder text = new StringBuilder(row.getHeaderItem().getName() + ":");
            for (int j = 0; j < row.getAdapter().size(); j++) text.append(" ").append(((Channel) row.getAdapter().get(j)).getLcnId());
            rows.add(text.toString());
        }
        return rows;
    }

    /** The card view showing this item in the given row. */
    public static View card(RowsSupportFragment fragment, int row, Object item) {
        HorizontalGridView grid = ((ListRowPresenter.ViewHolder) fragment.getRowViewHolder(row)).getGridView();
        for (int i = 0; i < grid.getChildCount(); i++) {
            ItemBridgeAdapter.ViewHolder holder = (ItemBridgeAdapter.ViewHolder) grid.getChildViewHolder(grid.getChildAt(i));
            Object shown = holder.getItem() instanceof Channel ? ((Channel) holder.getItem()).getLcnId() : holder.getItem();
            if (shown.equals(item)) return holder.getViewHolder().view;
        }
        throw new AssertionError("no card " + item + " in row " + row);
    }

    /** True once this LCN's stream has reached STATE_READY. */
    public static boolean ready(String lcn) {
        PlayerView view = player().findViewById(R.id.livye_player_view);
        return lcn.equals(player().getLcnNumber()) && view.getPlayer() != null && view.getPlayer().getPlaybackState() == Player.STATE_READY;
    }

    public static void press(int... keyCodes) {
        Activity activity = Host.activity();
        for (int keyCode : keyCodes) {
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        }
    }

    /** Presses the on-screen keys with these labels (SearchActivity's keyboard). */
    public static void type(String... labels) {
        for (String label : labels) key(Host.activity().getWindow().getDecorView(), label).performClick();
    }

    /** In SearchActivity: types "MA" (rows News 102, Entertainment 203, Movies 301), focuses this card and clicks it. */
    public static void searchAndClick(int row, int lcn) {
        type("M", "A");
        Host.run(300);
        View card = card(content(R.id.searchFrame), row, lcn);
        card.requestFocus();
        card.performClick();
    }

    private static View key(View view, String label) {
        if (view instanceof Button && ((Button) view).getText().toString().equals(label)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = key(((ViewGroup) view).getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Opens the navigation menu with back, focuses one of its entries and selects it. */
    public static void menu(int entry) {
        if (!Host.visible(R.id.top_view)) press(KeyEvent.KEYCODE_BACK);
        press(KeyEvent.KEYCODE_BACK);
        Host.run(200);
        assertTrue(Host.visible(R.id.channels_TV));
        Host.activity().findViewById(entry).requestFocus();
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        Host.run(300);
    }

    /** Runs the app until the condition holds (a check that throws, e.g. on a half-written record, doesn't yet); fails when the time is up. */
    public static void await(long millis, Check check) {
        assertTrue(Host.runUntil(millis, () -> {
            try {
                return check.holds();
            } catch (Exception e) {
                return false;
            }
        }));
    }

    public interface Check {
        boolean holds() throws Exception;
    }
}
