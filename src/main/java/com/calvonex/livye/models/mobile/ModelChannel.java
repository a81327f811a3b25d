/*
 * Holds one channel's fields, filled through setters and read through getters. Type, description,
 * background colour and category have setters but no getters here, so nothing in this class reads
 * them back. Each channel can also carry the raw JSON array of its home row.
 */
package com.calvonex.livye.models.mobile;

import org.json.JSONArray;

public class ModelChannel {

    /**
     * An Integer, so it stays null until setId is called, and unboxing that null into an int would
     * throw.
     */
    private Integer id;
    private String channelName;
    private String channelType;
    private String channelDesc;
    private String imgURL;
    private String bgColor;
    private String category;
    private String channel_url;
    private String content_id;

    /**
     * Raw JSON of every channel in the same home row; set through setSelectedCategory.
     */
    private JSONArray channelArray;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getChannelName() {
        return channelName;
    }

    public void setChannelName(String channelName) {
        this.channelName = channelName;
    }

    public void setChannelType(String channelType) {
        this.channelType = channelType;
    }

    public void setChannelDesc(String channelDesc) {
        this.channelDesc = channelDesc;
    }

    public String getImgURL() {
        return imgURL;
    }

    public void setImgURL(String imgURL) {
        this.imgURL = imgURL;
    }

    public void setBgColor(String bgColor) {
        this.bgColor = bgColor;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getChannel_url() {
        return channel_url;
    }

    public void setChannel_url(String channel_url) {
        this.channel_url = channel_url;
    }

    public String getContent_id() {
        return content_id;
    }

    public void setContent_id(String content_id) {
        this.content_id = content_id;
    }

    public JSONArray getChannelArray() {
        return channelArray;
    }

    /**
     * The name differs from the field's name. The array is stored by reference, so later changes
     * to that JSONArray also show through getChannelArray.
     */
    public void setSelectedCategory(JSONArray channelArray) {
        this.channelArray = channelArray;
    }
}
