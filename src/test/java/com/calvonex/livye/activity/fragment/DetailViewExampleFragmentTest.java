/*
 * Hosts DetailViewExampleFragment, a platform Fragment, in a bare Activity with the leanback
 * theme. It checks that the details overview shows a single PLAY action and that clicking it shows
 * a toast.
 */
package com.calvonex.livye.activity.fragment;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.ViewGroup;

import androidx.leanback.widget.Action;
import androidx.leanback.widget.HorizontalGridView;
import androidx.leanback.widget.ItemBridgeAdapter;

import com.calvonex.livye.Host;
import com.calvonex.livye.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(qualifiers = "xlarge-land")
public class DetailViewExampleFragmentTest {
    @Test
    public void playActionShowsItsToast() {
        // Nothing in the app opens it: a plain leanback-themed Activity hosts it (a platform Fragment).
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class);
        // The theme is set before setup runs onCreate, so the leanback views inflate with their
        // attributes.
        controller.get().setTheme(R.style.LeanbackTheme);
        Activity activity = controller.setup().get();
        // commitNow adds the fragment at once, and Host.run(1000) lets its rows load before the
        // actions are read.
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, new DetailViewExampleFragment()).commitNow();
        Host.run(1000);

        HorizontalGridView actions = activity.findViewById(R.id.details_overview_actions);
        assertEquals(1, actions.getChildCount());
        // ItemBridgeAdapter wraps the presenter's holder. The Action is its item, and the click
        // goes to the presenter's view.
        ItemBridgeAdapter.ViewHolder play = (ItemBridgeAdapter.ViewHolder) actions.getChildViewHolder(actions.getChildAt(0));
        assertEquals("PLAY", ((Action) play.getItem()).getLabel1());
        play.getViewHolder().view.performClick();
        assertEquals("Open Video Activity", ShadowToast.getTextOfLatestToast());
    }
}
