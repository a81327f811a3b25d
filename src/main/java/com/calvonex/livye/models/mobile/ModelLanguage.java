/*
 * Mutable holder pairing a language name with a selection flag. selected is a boxed Boolean that
 * stays null until it is set, so unboxing it earlier throws.
 */
package com.calvonex.livye.models.mobile;

public class ModelLanguage {

    private String language_name;

    private Boolean selected;


    public String getlanguage_name() {
        return language_name;
    }

    public void setlanguage_name(String language_name) {
        this.language_name = language_name;
    }

    public Boolean getSelected() {
        return selected;
    }

    public void setSelected(Boolean selected) {
        this.selected = selected;
    }
}
