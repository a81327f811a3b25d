/*
 * Builds the mobile home screen as a vertical stack of category rows, each a title over a
 * horizontal RecyclerView of channel cards. onCreateView takes the channel list and category names
 * from Config. createRows then rebuilds every row, filtered either by Config.lastLanguage or, when
 * a search string is given, by channel name. The activity's SearchView calls createRows on each
 * text change, and newShowList turns each category's matches into ModelChannel items through
 * getChannelInfo.
 */
package com.calvonex.livye.activity.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calvonex.livye.R;
import com.calvonex.livye.adapter.AdapterCategoryChannels;
import com.calvonex.livye.config.Config;
import com.calvonex.livye.models.mobile.ModelChannel;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MobileMainFragment extends Fragment {

    /**
     * Container that createRows empties and newShowList appends title and list views to.
     */
    private LinearLayout recyclerLayout ;
    private JSONArray allChannelsCopy;
    private String[] categories;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view =  inflater.inflate(R.layout.activity_mobile_home, container, false);
        recyclerLayout = view.findViewById(R.id.recycler);
        // Read once per view creation; every later search filters this same array.
        allChannelsCopy = Config.getChannelsCopy();
        categories = Config.getAllCategory();
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getActivity() != null) {
            SearchView searchView = getActivity().findViewById(R.id.search_view);
            searchView.setQueryHint("Type to search channels");
            // The SearchView's inner text field, looked up by the appcompat id so its text and
            // hint colours can be set directly.
            final SearchView.SearchAutoComplete searchAutoComplete = searchView.findViewById(androidx.appcompat.R.id.search_src_text);
            searchAutoComplete.setTextColor(Color.WHITE);
            searchAutoComplete.setHintTextColor(Color.GRAY);

            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Returning false leaves submit handling to the SearchView default.
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Every text change rebuilds all rows. An empty query rebuilds them once more
                    // with no search, so the language filter applies again.
                    createRows(newText);
                    if (newText.equals(""))
                        createRows(null);
                    return false;
                }
            });
        }
        createRows(null);
    }

    private void createRows(String string) {
        // Clears the previous rows so each call rebuilds the screen from scratch.
        recyclerLayout.removeAllViews();
        JSONArray filteredArray = new JSONArray();
        int arrayLength = allChannelsCopy.length();
        // Any JSONException stops both loops; rows already added stay on screen.
        try {
            // Categories drive the outer loop, so rows appear in Config.getAllCategory order and
            // the full channel array is scanned once per category.
            for (String category : categories) {
                for(int i = 0; i< arrayLength; i++){
                    JSONObject temp_object = allChannelsCopy.getJSONObject(i);
                    // Channels missing any of these keys, or whose channel_url has no master
                    // entry, are skipped; a channel_url that is not a JSON object throws and ends
                    // the loop.
                    if (temp_object.has("channel_type") && temp_object.has("channel_name") && temp_object.has("short_description") && temp_object.has("image_url") && temp_object.has("color_code")
                            && temp_object.has("category") && temp_object.has("channel_id") && temp_object.has("lcn_number") && temp_object.has("channel_url")
                            && temp_object.getJSONObject("channel_url").has("master") && temp_object.has("license_url") && temp_object.has("language")
                            && temp_object.has("encrypted_content_id")){
                        // Both sides go through capitalize, so only the case of the first letter
                        // is ignored: "news" and "News" match, but "NEWS" and "News" do not.
                        if(capitalize(temp_object.getString("category")).equals(capitalize(category))) {
                            String language = temp_object.getString("language").toLowerCase();
                            // Without a search string the language filter applies: "all" keeps
                            // every language, and otherwise the trimmed, lowercased lastLanguage
                            // must equal the channel's lowercased language. With a search string
                            // the language is ignored, and the name must contain the string,
                            // case-insensitively.
                            if(string == null) {
                                if (Config.lastLanguage.equals("all") || Config.lastLanguage.trim().toLowerCase().equals(language))
                                    filteredArray.put(temp_object);
                            }else if (temp_object.getString("channel_name").toUpperCase().contains(string.toUpperCase())){
                                filteredArray.put(temp_object);
                            }
                        }
                    }
                }
                if (filteredArray.length() != 0) {
                    newShowList(filteredArray, capitalize(category));
                }
                // A fresh array per category keeps one category's matches out of the next row.
                filteredArray = new JSONArray();
            }
        } catch (JSONException ignored) { }
    }

    /**
     * Lowercases the input only to pick its first character, then uppercases that character and
     * appends the rest of the input unchanged: "tV shows" gives "TV shows". Null is returned as it
     * is, and an empty string throws from substring.
     */
    public String capitalize(String string){
        if(string == null)
            return string;
        return  string.toLowerCase().substring(0,1).toUpperCase() + string.substring(1);
    }

    /**
     * Adds a title TextView and a horizontal RecyclerView for one category; nothing is added when
     * the fragment has no activity or the array is empty.
     */
    private void newShowList(JSONArray responseArray, String cat) {
        if (getActivity() != null) {
            TextView showListTitle = new TextView(getActivity());
            RecyclerView showListRecyclerView = new RecyclerView(getActivity());
            RecyclerView.LayoutManager showImagesLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
            if (responseArray.length()!=0) {
                showListTitle.setPadding(5, 0, 0, 0);
                showListTitle.setText(cat);
                showListTitle.setTextColor(Color.WHITE);
                ArrayList<ModelChannel> showListData = getChannelInfo(responseArray);
                AdapterCategoryChannels showListImagesRecyclerViewAdapter = new AdapterCategoryChannels(getActivity(), showListData);
                showListRecyclerView.setPadding(5,10,0,0);
                showListRecyclerView.setAdapter(showListImagesRecyclerViewAdapter);
                showListRecyclerView.setLayoutManager(showImagesLayoutManager);

                recyclerLayout.addView(showListTitle);
                recyclerLayout.addView(showListRecyclerView);
            }
        }
    }

    /**
     * Maps each channel object to a ModelChannel and gives every model the whole category array as
     * its selected category. A JSONException returns the models built before it. The language,
     * lcn_number and license_url keys are checked by createRows but not copied here.
     */
    public ArrayList<ModelChannel> getChannelInfo(JSONArray responseArray) {
        ArrayList<ModelChannel> showList = new ArrayList<>();
        try {
            for (int i = 0; i < responseArray.length(); i++) {
                JSONObject channelObject = responseArray.getJSONObject(i);
                ModelChannel channelModel = new ModelChannel();
                channelModel.setSelectedCategory(responseArray);
                channelModel.setChannelName(channelObject.getString("channel_name"));
                channelModel.setChannelType(channelObject.getString("channel_type"));
                channelModel.setChannelDesc(channelObject.getString("short_description"));
                channelModel.setImgURL(channelObject.getString("image_url"));
                channelModel.setBgColor(channelObject.getString("color_code"));
                channelModel.setCategory(channelObject.getString("category"));
                channelModel.setId(channelObject.getInt("channel_id"));
                channelModel.setChannel_url(channelObject.getJSONObject("channel_url").getString("master"));
                channelModel.setContent_id(channelObject.getString("encrypted_content_id"));
                showList.add(channelModel);
            }
        } catch (JSONException e) {
        }
        return showList;
    }

}
