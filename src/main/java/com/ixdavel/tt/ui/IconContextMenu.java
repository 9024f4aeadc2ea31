/*
 * Builds an AlertDialog list menu whose rows show either an icon with text or a separator line,
 * and passes the tapped row's action tag to a listener. Items are collected in the inner adapter
 * through addItem and addSeparator. createMenu wraps that adapter in a new dialog, and initDialog
 * attaches it to an existing AlertDialog, for example after resetItems and new items. Cancelling
 * the dialog dismisses the activity-managed dialog registered under dialogId, unless that id is 0.
 */
package com.ixdavel.tt.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixdavel.tt.R;

import java.util.ArrayList;

public class IconContextMenu implements DialogInterface.OnCancelListener, DialogInterface.OnDismissListener {
    private static final int LIST_PREFERED_HEIGHT = 49;

    private IconMenuAdapter menuAdapter = null;
    private Activity parentActivity;
    private IconContextMenuOnClickListener clickHandler = null;
    /**
     * Activity dialog id handed to dismissDialog on cancel; 0 disables that call.
     */
    private int dialogId;

    public IconContextMenu(Activity parent, int dialogId) {
        this.parentActivity = parent;
        this.dialogId = dialogId;
        menuAdapter = new IconMenuAdapter(parentActivity);
    }
    
    /**
     * The title comes either as text or as a string resource. An imageID of -1 means no icon, and
     * getView draws the row as a regular entry only if actionTag is positive.
     */
    public void addItem(Resources res, CharSequence title, int imageID, int actionTag) {
        menuAdapter.addItem(new IconContextMenuItem(res, title, imageID, actionTag, false));
    }

    public void addItem(Resources res, int titleID, int imageID, int actionTag) {
        menuAdapter.addItem(new IconContextMenuItem(res, titleID, imageID, actionTag, false));
    }

    public void addItem(Resources res, CharSequence title, int imageID, int actionTag, boolean disabled) {
        menuAdapter.addItem(new IconContextMenuItem(res, title, imageID, actionTag, disabled));
    }

    public void addItem(Resources res, int titleID, int imageID, int actionTag, boolean disabled) {
        menuAdapter.addItem(new IconContextMenuItem(res, titleID, imageID, actionTag, disabled));
    }

    public void addSeparator() {
        // A null Resources value is safe here because imageID -1 skips getDrawable and the title
        // is passed as text. Tag 0 makes getView draw the row as a separator.
        menuAdapter.addItem(new IconContextMenuItem(null, "", -1, 0, true));
    }

    public void resetItems() {
    	// getView reads mItems directly, so rows shown after this come from whatever is added
    	// next.
    	menuAdapter.mItems.clear();
    }
    
    public boolean isEmpty() {
    	return menuAdapter.mItems.isEmpty();
    }
    
    /**
     * dialog must be an AlertDialog, as from createMenu. Divider height 0 removes list dividers,
     * so only separator items draw lines.
     */
    public void initDialog(Dialog dialog) {
    	AlertDialog alert = (AlertDialog)dialog;
    	alert.getListView().setDividerHeight(0);
        alert.getListView().setAdapter(menuAdapter);
    }
    
    public void setOnClickListener(IconContextMenuOnClickListener listener)  {
        clickHandler = listener;
    }
    
    public Dialog createMenu(String menuTitle) {
        AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity);

        // An empty title leaves the dialog untitled; menuTitle must not be null, because length()
        // is called on it.
        if (menuTitle.length() != 0)
        	builder.setTitle(menuTitle);
        
        builder.setAdapter(menuAdapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                // item is the row position, while the listener receives the stored actionTag.
                // Separator rows pass tag 0, and disabled rows still pass their tag, because
                // nothing here filters them. When no listener is set, a tap does nothing.
                IconContextMenuItem menuItem = (IconContextMenuItem) menuAdapter.getItem(item);
                if(clickHandler != null)
                    clickHandler.onClick(menuItem.actionTag);
            }
        });
        
        AlertDialog dialog = builder.create();
        dialog.getListView().setDividerHeight(0);
        // Only cancel, through the back key or an outside touch, runs cleanup; onDismiss is empty.
        dialog.setOnCancelListener(this);
        dialog.setOnDismissListener(this);
        
       return dialog;
    }

    public void onCancel(DialogInterface dialog) {
        cleanup();
    }
    
    private void cleanup() {
        if (dialogId != 0) {
            parentActivity.dismissDialog(dialogId);
        }
    }

    public void onDismiss(DialogInterface dialog) {
    }
    
    public interface IconContextMenuOnClickListener {
        public void onClick(int menuId);
    }
    
    protected class IconContextMenuItem {
        public final CharSequence text;
        public final Drawable image;
        public final int actionTag;
        public final boolean disabled;
        
        public IconContextMenuItem(Resources res, int titleID, int imageID, int actionTag, boolean disabled) {
            this.text = res.getString(titleID);
            if(imageID != -1) {
                this.image = res.getDrawable(imageID);
            } else {
                this.image = null;
            }	
            this.actionTag = actionTag;
            this.disabled = disabled;
        }

        public IconContextMenuItem(Resources res, CharSequence title, int imageID, int actionTag, boolean disabled) {
            this.text = title;
            if(imageID != -1) {
                this.image = res.getDrawable(imageID);
            } else {
                this.image = null;
            }	
            this.actionTag = actionTag;
            this.disabled = disabled;
        }
    }
	
    protected class IconMenuAdapter extends BaseAdapter {
        private Context context = null;
        private ArrayList<IconContextMenuItem> mItems = new ArrayList<IconContextMenuItem>();
		
        public IconMenuAdapter(Context context) {
            super();
            this.context = context;
        }
        
        public void addItem(IconContextMenuItem item) { 
            mItems.add(item); 
        }

        public int getCount() {
            return mItems.size(); 
        }
		
        public Object getItem(int position) {
            return mItems.get(position);
        }
		
        /**
         * The row id is the action tag, so rows can share ids when tags repeat.
         */
        public long getItemId(int position) {
            return ((IconContextMenuItem) getItem(position)).actionTag;
        }
		
        public View getView(int position, View convertView, ViewGroup parent) {
            IconContextMenuItem item = (IconContextMenuItem) getItem(position);
            View view;
            ImageView imageView;
            // Rows are recycled. Each branch therefore sets the visibility of all three views, so
            // a reused row never keeps the look of its previous item.
            if (convertView == null) {
                view = parentActivity.getLayoutInflater().inflate(R.layout.drawer_list_item, parent, false);
            } else {
                view = convertView;
            }
            imageView = (ImageView) view.findViewById(R.id.image1);
            TextView textView1 = (TextView) view.findViewById(android.R.id.text1);
            TextView textView2 = (TextView) view.findViewById(R.id.separator);
            // items with a positive action tag are regular entries, the rest are separators
            if (item.actionTag > 0) {
            	textView2.setVisibility(View.GONE);
            	imageView.setImageDrawable(item.image);
	            imageView.setVisibility(View.VISIBLE);
            	textView1.setVisibility(View.VISIBLE);
            	textView1.setText(item.text);
            	// Enabled state is set both ways because a recycled row may come from a disabled
            	// item.
            	if (item.disabled) {
            		textView1.setEnabled(false);
            	} else {
            		textView1.setEnabled(true);
            	}
            } else {
            	textView2.setVisibility(View.VISIBLE);
            	imageView.setVisibility(View.GONE);
            	textView1.setVisibility(View.GONE);
            }
            
            return view;
        }
        
        private float toPixel(Resources res, int dipValue) {
      	  return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, res.getDisplayMetrics());
      	}
    }
}
