/*
 * A single-method callback that hands a media id string to its listener.
 */
package com.ixrofen.mystatus;

public interface OnCDTStateChangeListener {
    void onCDTStateChangeListener(String mediaId);
}
