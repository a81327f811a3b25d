/*
 * Leanback row that passes its header and adapter straight to ListRow and adds no state or
 * behaviour.
 */
package com.calvonex.livye.models;

import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ObjectAdapter;

public class CardListRow extends ListRow {

    public CardListRow(HeaderItem header, ObjectAdapter adapter) {
        super(header, adapter);
    }
}
