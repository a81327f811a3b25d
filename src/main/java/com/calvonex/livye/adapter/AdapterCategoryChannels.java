/*
 * Builds each channel tile in code, without a layout file: a vertical LinearLayout holding a
 * fixed-size logo ImageView above a single-line name. onBindViewHolder fills a tile from the list
 * entry at its position, loads the logo through Glide and sends taps to onChannelClick, which
 * subclasses can override. The default tap writes the tapped channel and the whole list into
 * Config's static fields before it starts the player, so those writes have to come before
 * startActivity.
 */
package com.calvonex.livye.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.calvonex.livye.activity.MobilePlayerActivity;
import com.calvonex.livye.config.Config;
import com.calvonex.livye.models.mobile.ModelChannel;

import java.util.ArrayList;

/**
 * One horizontal row of channel tiles (logo and name) on the phone home screen. Tapping a tile
 * opens it in MobilePlayerActivity, with this row as the player's channel row.
 */
public class AdapterCategoryChannels extends RecyclerView.Adapter<AdapterCategoryChannels.ViewHolder> {

    private final Activity activity;
    /**
     * Kept by reference, not copied, and handed to Config.channelArrayList on a tap, so the player
     * works on this same list object.
     */
    private final ArrayList<ModelChannel> channels;

    public AdapterCategoryChannels(Activity activity, ArrayList<ModelChannel> channels) {
        this.activity = activity;
        this.channels = channels;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Sizes are in dp and scaled by the screen density, with the cast dropping any fraction:
        // at density 2.0 the logo is 240 by 136 pixels and the padding is 10 pixels on each side.
        float density = activity.getResources().getDisplayMetrics().density;
        int width = (int) (120 * density);
        int padding = (int) (5 * density);

        LinearLayout item = new LinearLayout(activity);
        item.setOrientation(LinearLayout.VERTICAL);
        item.setPadding(padding, padding, padding, padding);

        ImageView image = new ImageView(activity);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        item.addView(image, new LinearLayout.LayoutParams(width, (int) (68 * density)));

        TextView name = new TextView(activity);
        name.setTextColor(Color.WHITE);
        name.setGravity(Gravity.CENTER);
        // A long name stays on one line and ends in an ellipsis, so every tile in the row keeps
        // the same height.
        name.setSingleLine(true);
        name.setEllipsize(TextUtils.TruncateAt.END);
        item.addView(name, new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new ViewHolder(item, image, name);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        ModelChannel channel = channels.get(position);
        holder.name.setText(channel.getChannelName());
        // Glide cancels any earlier load into the same ImageView, so a recycled tile ends up with
        // this channel's logo.
        Glide.with(holder.itemView).load(channel.getImgURL()).into(holder.image);
        // The listener is set again on every bind because a holder can be reused for another
        // position, and the lambda captures this position's channel.
        holder.itemView.setOnClickListener(view -> onChannelClick(channel));
    }

    @Override
    public int getItemCount() {
        return channels.size();
    }

    /**
     * The player reads both Config fields when it starts.
     */
    protected void onChannelClick(ModelChannel channel) {
        Config.currentChannel = channel;
        Config.channelArrayList = channels;
        activity.startActivity(new Intent(activity, MobilePlayerActivity.class));
    }

    /**
     * Keeps direct references to the two child views, which have no ids, so binding needs no view
     * lookups.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView name;

        ViewHolder(LinearLayout item, ImageView image, TextView name) {
            super(item);
            this.image = image;
            this.name = name;
        }
    }
}
