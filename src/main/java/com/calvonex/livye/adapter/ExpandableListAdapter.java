/*
 * Feeds an ExpandableListView from two structures: the ordered header list sets the group order,
 * and the map from each header to its JSON channel objects supplies the rows. One helper creates
 * or reuses a plain TextView for both groups and children, and the only differences are left
 * padding and text size. Group titles are looked up through Config.getResourceByName, while child
 * rows read their fields straight from the JSON. Ids are plain positions, so they change whenever
 * the data changes, and hasStableIds returns false to match.
 */
package com.calvonex.livye.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.calvonex.livye.config.Config;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Channel list of the TV player: one group per language header, one row per channel showing its
 * lcn_number and channel_name.
 */
public class ExpandableListAdapter extends BaseExpandableListAdapter {

    private final Context context;
    private final List<String> headers;
    private final HashMap<String, List<JSONObject>> children;

    public ExpandableListAdapter(Context context, List<String> headers, HashMap<String, List<JSONObject>> children) {
        this.context = context;
        this.headers = headers;
        this.children = children;
    }

    @Override
    public int getGroupCount() {
        return headers.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // A header with no entry in the map counts as an empty group. getChild has no such check,
        // so it depends on being asked only for positions below this count.
        List<JSONObject> channels = children.get(headers.get(groupPosition));
        return channels == null ? 0 : channels.size();
    }

    @Override
    public String getGroup(int groupPosition) {
        return headers.get(groupPosition);
    }

    @Override
    public JSONObject getChild(int groupPosition, int childPosition) {
        return children.get(headers.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Unique only within a group: the first channel of every group has id 0.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // The wide left padding keeps the text clear of the list's group indicator.
        TextView textView = textView(convertView, 40, 18);
        textView.setTypeface(Typeface.DEFAULT_BOLD);
        textView.setText(Config.getResourceByName(context, getGroup(groupPosition)));
        return textView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        JSONObject channel = getChild(groupPosition, childPosition);
        TextView textView = textView(convertView, 56, 16);
        // An object with lcn_number 101 and channel_name "Alpha" shows as "101   Alpha". optString
        // returns an empty string for a missing key, so a missing field leaves a blank instead of
        // throwing.
        textView.setText(channel.optString("lcn_number") + "   " + channel.optString("channel_name"));
        return textView;
    }

    /**
     * Must be true, or the list never reports child clicks.
     */
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    private TextView textView(View convertView, int leftPaddingDp, float textSizeSp) {
        // A recycled view is reused only when it is a TextView, as every view this adapter returns
        // is; anything else is replaced by a new one.
        TextView textView = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
        float density = context.getResources().getDisplayMetrics().density;
        int padding = (int) (10 * density);
        // The left padding is scaled like the other sides: at density 1.5 a group gets 60 pixels
        // on the left and 15 on the other sides, and a child gets 84 on the left.
        textView.setPadding((int) (leftPaddingDp * density), padding, padding, padding);
        textView.setTextColor(Color.WHITE);
        // The one-argument setTextSize takes sp, so the size follows the user's font scale.
        textView.setTextSize(textSizeSp);
        return textView;
    }
}
