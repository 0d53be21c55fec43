/*
 * Stream quality choices, each carrying the string resource id of its display name.
 */
package com.velvilor.player.model;

import com.velvilor.player.R;

public enum QualityOptions {
    Low(R.string.qty_low),
    Hi(R.string.qty_hi),
    Auto(R.string.qty_auto);

    public int nameId;

    QualityOptions(int nameId) {
        this.nameId = nameId;
    }
}
