/*
 * Shows channel search results as leanback rows, one for each category that has at least one
 * channel whose name contains the query. createRows rebuilds the rows from
 * Config.channelMapByCategory and records in hasResult whether anything matched. The selection
 * listener remembers the LCN id of the focused channel, and a click opens PlayerActivity for that
 * id unless Config.SALES_EXPIRED is set.
 */
package com.calvonex.livye.activity.fragment;

import android.content.Intent;
import android.os.Bundle;

import androidx.leanback.app.BackgroundManager;
import androidx.leanback.app.RowsSupportFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.OnItemViewSelectedListener;

import com.google.gson.Gson;
import com.calvonex.livye.activity.PlayerActivity;
import com.calvonex.livye.config.Config;
import com.calvonex.livye.models.CardListRow;
import com.calvonex.livye.models.Channel;
import com.calvonex.livye.presenter.LivyePresenter;

import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchFragment extends RowsSupportFragment {

    /**
     * LCN id of the last selected card; the click handler reads this rather than the clicked item.
     */
    private Integer channelID;
    private JSONArray allChannels;
    private final JSONArray channelTemplate = new JSONArray();
    private ArrayObjectAdapter mRowsAdapter;
    private boolean hasResult;

    /**
     * Result of the latest createRows call; false before any call.
     */
    public boolean isHasResult() {
        return hasResult;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requireNonNull makes onCreate fail at once if the fragment has no activity.
        BackgroundManager backgroundManager = BackgroundManager.getInstance(Objects.requireNonNull(getActivity()));
        backgroundManager.attach(getActivity().getWindow());

        allChannels = Config.getChannelsCopy();


        for (String str : Config.getAllCategory()){
            try {
                channelTemplate.put(new JSONObject().put("title",str).put("cards",new JSONArray()));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        mRowsAdapter = new ArrayObjectAdapter(new ListRowPresenter());

        setAdapter(mRowsAdapter);

        setOnItemViewSelectedListener((OnItemViewSelectedListener) (itemViewHolder, item, rowViewHolder, row) -> {
            // The cast assumes every row item is a Channel, which holds for the rows built by
            // createRows.
            Channel channel = (Channel) item;
                if (channel != null)
                    channelID = channel.getLcnId();


        });

        setOnItemViewClickedListener((OnItemViewClickedListener) (itemViewHolder, item, rowViewHolder, row) -> {
                // Nothing happens when no card has been selected yet or when sales have expired.
                if (channelID != null && !Config.SALES_EXPIRED) {
                    Intent intent = new Intent(getActivity(), PlayerActivity.class);
                    intent.putExtra("LCN_NUMBER", channelID.toString());
                    startActivity(intent);
                }
        });
    }

    /**
     * An empty query clears all rows and leaves hasResult false.
     */
    public void createRows(String string) {

        mRowsAdapter.clear();
        if(!string.isEmpty()) {
            Gson gson = new Gson();
            for(String s : Config.getAllCategory()) {
                if (Config.channelMapByCategory.get(s) != null) {
                    // Each category's JSON is parsed again into Channel objects on every call; the
                    // name match is a case-insensitive substring test.
                    Channel[] channelObject = gson.fromJson(Objects.requireNonNull(Config.channelMapByCategory.get(s)).toString(), Channel[].class);
                    if (channelObject != null) {
                        ArrayObjectAdapter listRowAdapter = new ArrayObjectAdapter(new LivyePresenter.ChannelCardPresenter());
                        for (Channel channel : channelObject) {
                            if(channel.getChannelName().toLowerCase().contains(string.toLowerCase())){
                                listRowAdapter.add(channel);
                            }
                        }
                        // Categories with no match get no row.
                        if(listRowAdapter.size() > 0)
                            mRowsAdapter.add(new CardListRow(new HeaderItem(s), listRowAdapter));
                    }
                }
            }

            // Moves the selection to the first item of the first row after rebuilding.
            setSelectedPosition(0, true,new ListRowPresenter.SelectItemViewHolderTask(0));
        }
        hasResult = mRowsAdapter.size() > 0;
    }

}
