package com.calvonex.livye.adapter;

import com.calvonex.livye.activity.MobilePlayerActivity;
import com.calvonex.livye.config.Config;
import com.calvonex.livye.models.mobile.ModelChannel;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;

/**
 * The phone player's channel row: the same tiles as a home row, but a tap switches the channel in
 * the running player instead of opening a new one.
 */
public class AdapterChannels extends AdapterCategoryChannels {

    private final MobilePlayerActivity activity;

    public AdapterChannels(MobilePlayerActivity activity, ArrayList<ModelChannel> channels) {
        super(activity, channels);
        this.activity = activity;
    }

    @Override
    protected void onChannelClick(ModelChannel channel) {
        // The outgoing channel is logged STOPPED, so the player logs STARTED for the new one.
        activity.logPost("STOPPED", new Timestamp(new Date().getTime()), Config.currentChannel.getChannelName(), Config.currentChannel.getId());
        Config.currentChannel = channel;
        activity.playChannel();
    }
}
