package com.ixdavel.tt.ui;

/**
 * Receives the adapter position of the row the user removed.
 */
public interface RemoveListener {
    void onRemove(int which);
}
