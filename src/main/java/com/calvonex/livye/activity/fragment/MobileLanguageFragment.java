/*
 * Inflates the language screen and fills a three-column grid with the languages stored in the user
 * preference, one cell per comma-separated entry, and passes the activity's bottom navigation view
 * to the adapter.
 */
package com.calvonex.livye.activity.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calvonex.livye.R;
import com.calvonex.livye.adapter.LanguageAdaptor;
import com.calvonex.livye.preference.LivyePreference;

import java.util.ArrayList;
import java.util.Arrays;

public class MobileLanguageFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.activity_mobile_language, container, false);
        RecyclerView rv = v.findViewById(R.id.language_rc);
        FragmentActivity activity = getActivity();
        // Without an attached activity, no adapter or layout manager is set and the inflated view
        // is returned empty.
        if (activity != null) {
            // The preference string is trimmed and lowercased as a whole and then split, so spaces
            // after commas stay: "English, Hindi" gives "english" and " hindi", and an empty
            // string gives one empty entry.
            LanguageAdaptor adaptor = new LanguageAdaptor(activity,
                                        getLanguageInfo(LivyePreference.getUserLanguages()
                                             .trim().toLowerCase().split(",")),
                                        activity.findViewById(R.id.bottom_nav_view));
            rv.setLayoutManager(new GridLayoutManager(activity,3));      // set no. of columns
            rv.setPadding(5,0,0,0);
            rv.setAdapter(adaptor);
        }
        return v;
    }

    /**
     * Copies into an ArrayList because Arrays.asList returns a fixed-size list.
     */
    public ArrayList<String> getLanguageInfo(String[] languages) {
        return new ArrayList<>(Arrays.asList(languages));
    }
}
