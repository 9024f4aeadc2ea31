/*
 * Clears the context menu as it is being built, so the view this listener is attached to offers no
 * menu entries.
 */
package com.ixdavel.tt.ui;

import android.view.ContextMenu;
import android.view.View;

class ClearContextMenuListener implements View.OnCreateContextMenuListener {
    final EditTextEx editText;

    ClearContextMenuListener(final EditTextEx editText) {
        this.editText = editText;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        menu.clear();
    }
}
