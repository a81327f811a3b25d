/*
 * Shows each language as one centred TextView, built without a layout file and wrapped in an
 * anonymous ViewHolder because nothing else needs keeping per row. Binding shows the display name
 * returned by Config.getResourceByName and sets a click handler. The handler writes the trimmed
 * name, as it arrived, to Config.lastLanguage, and only then calls setSelectedItemId for the home
 * tab.
 */
package com.calvonex.livye.adapter;

import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.calvonex.livye.R;
import com.calvonex.livye.config.Config;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Phone language grid. Choosing a language filters the home rows by it and switches to the home
 * tab.
 */
public class LanguageAdaptor extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final FragmentActivity activity;
    private final ArrayList<String> languages;
    private final BottomNavigationView bottomNavigationView;

    public LanguageAdaptor(FragmentActivity activity, ArrayList<String> languages, BottomNavigationView bottomNavigationView) {
        this.activity = activity;
        this.languages = languages;
        this.bottomNavigationView = bottomNavigationView;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The top and bottom padding is 24 dp, and each side gets a quarter of it by integer
        // division: at density 2.0 that is 48 pixels vertically and 12 horizontally.
        int padding = (int) (24 * activity.getResources().getDisplayMetrics().density);
        TextView textView = new TextView(activity);
        textView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        textView.setPadding(padding / 4, padding, padding / 4, padding);
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(16);
        // The subclass is empty because RecyclerView.ViewHolder is abstract.
        return new RecyclerView.ViewHolder(textView) { };
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Names arrive lower-cased, while getResourceByName matches upper-case names.
        String language = languages.get(position).trim();
        ((TextView) holder.itemView).setText(Config.getResourceByName(activity, language.toUpperCase(Locale.ROOT)));
        holder.itemView.setOnClickListener(view -> {
            // The filter value is the trimmed name without the upper-casing used for the displayed
            // text.
            Config.lastLanguage = language;
            bottomNavigationView.setSelectedItemId(R.id.navigation_home);
        });
    }

    @Override
    public int getItemCount() {
        return languages.size();
    }
}
