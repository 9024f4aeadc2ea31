/*
 * Receives the adapter positions where a list drag started and ended.
 */
package com.ixdavel.tt.ui;

public interface DropListener {
    void onDrop(int from, int to);
}
