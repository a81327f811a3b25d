/*
 * Drives the TV search screen with its on-screen keyboard through Tv.type. It checks the typed
 * text, the result rows (each "Category: LCN"), the headline above them and the empty state, and
 * that choosing a result launches PlayerActivity with the LCN extra.
 */
package com.calvonex.livye.activity;

import static com.calvonex.livye.Tv.await;
import static com.calvonex.livye.Tv.content;
import static com.calvonex.livye.Tv.menu;
import static com.calvonex.livye.Tv.ready;
import static com.calvonex.livye.Tv.rows;
import static com.calvonex.livye.Tv.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.leanback.app.RowsSupportFragment;

import com.calvonex.livye.Host;
import com.calvonex.livye.R;
import com.calvonex.livye.Tv;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(qualifiers = "xlarge-land")
public class SearchActivityTest {
    @After
    public void close() {
        Host.close();
    }

    /**
     * The results are the rows fragment held in searchFrame.
     */
    static RowsSupportFragment results() {
        return content(R.id.searchFrame);
    }

    @Test
    public void keyboardFindsChannelsByCategoryAndOpensThePlayer() throws Exception {
        Tv.open("tv-search");
        await(15000, () -> ready("101"));
        menu(R.id.search_IB);
        await(5000, () -> Host.activity() instanceof SearchActivity);
        assertTrue(Host.visible(R.id.search_tv_shows));

        // "MAX" matches only 301. Del leaves "MA", which matches three channels across three
        // categories.
        type("M", "A", "X");
        assertEquals("MAX", Host.text(R.id.searchText));
        assertEquals(List.of("Movies: 301"), rows(results()));
        assertEquals("Results for \"MAX\"", Host.text(R.id.search_results));
        type("Del");
        assertEquals(List.of("News: 102", "Entertainment: 203", "Movies: 301"), rows(results()));
        // Clear empties the results and brings back the placeholder in place of the headline.
        type("Clear");
        assertEquals(List.of(), rows(results()));
        assertTrue(Host.visible(R.id.search_tv_shows));
        assertFalse(Host.visible(R.id.search_results));
        type("Z", "Z");
        assertEquals("No results for \"ZZ\"", Host.text(R.id.search_results));

        // The query is cleared so that searchAndClick starts from an empty field.
        type("Clear");
        Tv.searchAndClick(2, 301);
        await(5000, () -> Host.activity() instanceof PlayerActivity);
        // The player receives the chosen LCN as the string extra LCN_NUMBER.
        assertEquals("301", Host.activity().getIntent().getStringExtra("LCN_NUMBER"));
    }
}
