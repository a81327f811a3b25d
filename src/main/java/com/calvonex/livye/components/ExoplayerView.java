/*
 * Subclasses PlayerView only to pass its three constructors through, so it can be named in XML
 * layouts, which inflate through the two-argument constructor.
 */
package com.calvonex.livye.components;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.exoplayer2.ui.PlayerView;

public class ExoplayerView extends PlayerView {

    public ExoplayerView(Context context) {
        super(context);
    }

    public ExoplayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExoplayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
