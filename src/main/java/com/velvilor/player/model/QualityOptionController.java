/*
 * Contract for a component that reports the chosen quality and updates the visibility of its
 * selections.
 */
package com.velvilor.player.model;

public interface QualityOptionController {
    QualityOptions getSelectedQuality();

    void updateVisibility(boolean disableSelections);
}
