/*
 * Gson model for one channel entry; fields are filled from the snake_case JSON keys and are only
 * read through getters.
 */
package com.calvonex.livye.models;

import com.google.gson.annotations.SerializedName;

public class Channel {

    @SerializedName("image_url") private String imageUrl;
    @SerializedName("channel_name") private String channelName;
    @SerializedName("lcn_number") private Integer lcnId;
    @SerializedName("language") private String channelLanguage;

    public String getChannelLanguage() {
        return channelLanguage;
    }

    public String getChannelName() {
        // Prefixes the LCN number, e.g. 101 and "News" give "101 - News"; a missing number prints
        // as "null".
        return getLcnId() + " - " + this.channelName;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public Integer getLcnId() {
        return lcnId;
    }
}
