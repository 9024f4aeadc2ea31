/*
 * A Dialog base class that registers itself with the kernel as a receiver window and unregisters
 * itself on dismissal. showDialog registers non-child dialogs before showing them. onCreate
 * installs a dismiss listener that unregisters the window and then chains any listener the caller
 * set earlier. Incoming requests are matched against one requestID, and a total disconnect closes
 * the dialog.
 */
package com.ixdavel.tt.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.ixdavel.tt.IReceiverWnd;
import com.ixdavel.tt.TTMain;
import com.ixdavel.tt.trans.Common;

import java.util.Comparator;

public class CustomDialog extends Dialog implements IReceiverWnd {
    protected TTMain kernel;
    /**
     * Stays 0 until a subclass stores a request id; isMineRequest compares only against this
     * value.
     */
    protected int requestID;
    /**
     * A child is neither registered by showDialog nor unregistered on dismissal.
     */
    public boolean isChild;
    public boolean dontProcessOnDismiss;

    public CustomDialog(TTMain ctx) {
        super(ctx);
        kernel = ctx;
        isChild = false;
        requestID = 0;
        dontProcessOnDismiss = false;
    }

    public CustomDialog(TTMain ctx, int theme) {
        super(ctx, theme);
        kernel = ctx;
        isChild = false;
        requestID = 0;
        dontProcessOnDismiss = false;
    }

    public CustomDialog(TTMain ctx, boolean child) {
        // Takes its theme from the kernel rather than from a parameter.
        super(ctx, ctx.getThemeId(false));
        isChild = child;
        kernel = ctx;
        requestID = 0;
        dontProcessOnDismiss = false;
    }

    /**
     * Remembered so that onCreate can chain it after the unregistering listener.
     */
    private OnDismissListener dismissListener;

    @Override
    public void setOnDismissListener(OnDismissListener listener) {
        dismissListener = listener;
        // onCreate calls this again with its own wrapper, which updates both fields.
        super.setOnDismissListener(listener);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The flags are read only here. Changing isChild or dontProcessOnDismiss after onCreate
        // has no effect. A listener the caller set before show runs after this one; a later
        // setOnDismissListener replaces both.
        if (!isChild&&!dontProcessOnDismiss) {
            final OnDismissListener callerListener = dismissListener;
            setOnDismissListener(new OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    CustomDialog.this.onDismiss();
                    if (callerListener != null)
                        callerListener.onDismiss(dialog);
                }
            });
        }
    }

    /**
     * A plain show() skips the registration, and the unregistering listener is still installed.
     */
    public void showDialog() {
        if (!isChild)
            this.kernel.appendWindow(this);
        super.show();
    }

    public void onDismiss() {
        this.kernel.replaceWindow(this);
    }

    @Override
    public void cancel() {
        this.dismiss();
    }

    @Override
    public void onConfigurationChanged() {
        initKeyboard();
    }

    public void initKeyboard() {
    }

    @Override
    public boolean isMineRequest(int reqID) {
        return reqID == requestID;
    }

    @Override
    public boolean onReceiveData(Common.ClOperType clOper, int reqID, int paramID, long nValue, long nTime, String group,
                                 String name, String descr, String subID) {
        switch(clOper) {
            case eTotalDisconnected:
                cancel();
                break;
        }
        // Returns false for every operation type, including eTotalDisconnected.
        return false;
    }

    public class ListItem {
        String name;
        int id;

        public ListItem(String name, int id) {
            this.name = name;
            this.id = id;
        }

        @Override
        public String toString() {
            return name;
        }

        public int toID() {
            return id;
        }
    }

    /**
     * Compares names case-sensitively, so "EUR" sorts before "eur".
     */
    public class ListItemComparator  implements Comparator<ListItem> {
        @Override
        public int compare(ListItem o1, ListItem o2) {
            return o1.toString().compareTo(o2.toString());
        }
    }
}
