/*
 * Gson model for a language entry that exposes only its title and type. Because the class has a
 * no-argument constructor, Gson keeps the title's initial value when the JSON has no "title" key.
 */
package com.calvonex.livye.models;

import com.google.gson.annotations.SerializedName;

public class Language {

    @SerializedName("title")
    private String mTitle = "";

    @SerializedName("image_url")
    private String mImageUrl;

    @SerializedName("type")
    private String mType;


    @SerializedName("localImageResource")
    private String mLocalImageResource = null;

    @SerializedName("selected")
    private boolean mSelected;

    public String getTitle() {
        return mTitle;
    }

    public String getType() {
        return mType;
    }
}
