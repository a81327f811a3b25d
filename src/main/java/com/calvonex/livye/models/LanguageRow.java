package com.calvonex.livye.models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class LanguageRow {

    /**
     * Stays empty when the JSON has no "cards" key.
     */
    @SerializedName("cards")
    private List<Language> mCards = new ArrayList<>();

    public List<Language> getCards() {
        return mCards;
    }
}
