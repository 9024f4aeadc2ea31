/*
 * A dialog that shows a reorderable list of host:port server entries, each with an active
 * checkbox, titled for real or demo servers. Callers fill list with addItem before showing it.
 * onStart copies list into a DragNDropAdapter and, when the layout's list is a DragNDropListView,
 * wires its drop, remove and drag listeners. The Add button opens NetworkAddrDlg to append an
 * entry, and tapping an entry's text offers Edit, which opens a preloaded NetworkAddrDlg, or
 * Delete. Edits go to the adapter, which callers read through getCount and getItem after the
 * dismiss listener fires.
 */
package com.ixdavel.tt.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.ixdavel.tt.R;
import com.ixdavel.tt.TTMain;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Vector;

public class NetworkAddrListDlg extends DialogFragment {
    TTMain kernel;

    /**
     * Only selects the title; defaults to true when the "real" argument is absent.
     */
    boolean real = true;

    // UI elements
    DragNDropAdapter adapter;

    // Input parameters
    Vector<ListItem> list;                   // ListItem items
    /**
     * 1 after OK and 0 otherwise; reset in initDialog on each start.
     */
    public int result;

    /**
     * Moves the entry in the adapter, then invalidateViews redraws the rows in place; before
     * initDialog the adapter is null and instanceof skips the move.
     */
    private DropListener mDropListener = new DropListener() {
        public void onDrop(int from, int to) {
            ListAdapter adapter = getListAdapter();
            if (adapter instanceof DragNDropAdapter) {
                ((DragNDropAdapter)adapter).onDrop(from, to);
                getListView().invalidateViews();
            }
        }
    };

    private RemoveListener mRemoveListener = new RemoveListener() {
        public void onRemove(int which) {
            ListAdapter adapter = getListAdapter();
            if (adapter instanceof DragNDropAdapter) {
                ((DragNDropAdapter)adapter).onRemove(which);
                getListView().invalidateViews();
            }
        }
    };

    /**
     * Hides the dragged row and tints it, restoring both when the drag ends.
     */
    private DragListener mDragListener = new DragListener() {
        int backgroundColor = 0xe0103010;
        int defaultBackgroundColor;

        public void onStartDrag(View itemView) {
            itemView.setVisibility(View.INVISIBLE);
            // The previous colour is saved before it is overwritten so that onStopDrag can put it
            // back.
            defaultBackgroundColor = itemView.getDrawingCacheBackgroundColor();
            itemView.setBackgroundColor(backgroundColor);
            ImageView iv = (ImageView)itemView.findViewById(R.id.image1);
            if (iv != null) iv.setVisibility(View.INVISIBLE);
        }

        public void onStopDrag(View itemView) {
            itemView.setVisibility(View.VISIBLE);
            itemView.setBackgroundColor(defaultBackgroundColor);
            ImageView iv = (ImageView)itemView.findViewById(R.id.image1);
            // The icon is shown again unless text1's size, in pixels, is exactly 24.0f.
            if (iv != null) iv.setVisibility( (((TextView)itemView.findViewById(R.id.text1)).getTextSize() == 24.0f) ? View.INVISIBLE : View.VISIBLE );
        }

        public void onDrag(int x, int y, ListView listView) {
        }
    };

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Use the Builder class for convenient dialog construction
        kernel = (TTMain) getActivity();

        real = getArguments().getBoolean("real", real);

        LayoutInflater inflater = getActivity().getLayoutInflater();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(inflater.inflate(R.layout.network_addrlist_dlg, null))
                .setTitle(real ? R.string.IDS_REAL_SERVERS : R.string.IDS_DEMO_SERVERS)
                .setPositiveButton(R.string.IDS_OK, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // AlertDialog dismisses after this handler runs, so the dismiss listener
                        // sees result 1.
                        result = 1;
                    }
                })
                .setNeutralButton(R.string.IDS_ADD, new DialogInterface.OnClickListener() {
                    // Empty because onResume takes over this button, which keeps Add from closing
                    // the list.
                    public void onClick(DialogInterface dialog, int id) {
                    }
                })
                .setNegativeButton(R.string.IDS_CANCEL, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        result = 0;
                    }
                });
        // Create the AlertDialog object and return it
        return builder.create();
    }

    ListView listView;

    @Override
    public void onStart() {
        super.onStart();

        initDialog();
    }

    @Override
    public void onResume() {
        super.onResume();

        AlertDialog dialog = (AlertDialog) getDialog();
        if (dialog == null)
            return;

        //Override onclick for button
        Button neutralButton = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
        // A listener set directly on the button bypasses automatic dismissal, so the list stays
        // open while the address dialog is showing.
        neutralButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final NetworkAddrDlg d = new NetworkAddrDlg();
                Bundle args = new Bundle();
                // No address, port or active argument is passed, so the new dialog starts with an
                // empty address, port 0 and unchecked.
                args.putBoolean("real", true);
                d.setArguments(args);
                d.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (d.result == 1) {
                            // A new entry is neither system nor slow and takes a fresh id; setting
                            // the adapter again shows the added row.
                            adapter.addItem(new ListItem(d.address, d.port, false, d.active, false, getNextId()));
                            listView.setAdapter(adapter);
                        }
                    }
                });
                d.show(getFragmentManager(), "NetworkAddrDlg");
            }
        });
    }

    void initDialog() {
        result = 0;

        // Rebuilt from list on every start; rows added, moved or deleted afterwards exist only in
        // the adapter, not in list.
        adapter = new DragNDropAdapter();
        listView = (ListView) getDialog().findViewById(R.id.listView);
        // With no addItem calls the list is simply empty.
        if (list == null) list = new Vector<>();

        for (ListItem lvi: list)
            adapter.addItem(lvi);
        listView.setAdapter(adapter);

        // Drag, drop and remove work only when the layout supplies a DragNDropListView; otherwise
        // the list is plain.
        if (listView instanceof DragNDropListView) {
            ((DragNDropListView)listView).setDropListener(mDropListener);
            ((DragNDropListView)listView).setRemoveListener(mRemoveListener);
            ((DragNDropListView)listView).setDragListener(mDragListener);
            ((DragNDropListView)listView).setIsRTL(kernel.isRTL());
        }
    }

    /**
     * One server entry: name is the displayed "host:port", system marks entries supplied as such
     * and is cleared when host or port is edited, and id is unique within this dialog.
     */
    public class ListItem {
        String name;
        String host;
        int port;
        boolean system;
        boolean active;
        boolean slow;
        int id;

        public ListItem(String _line, boolean _system, boolean _active, boolean _slow, int _id) {
            // Example: "example.org:8080" gives host "example.org" and port 8080, and parts after
            // the second are ignored; a line without ':' leaves host null and port 0, and a port
            // that isn't a number throws NumberFormatException.
            String[] items = _line.split("\\:");
            if (items.length >= 2) {
                host = items[0];
                port = Integer.parseInt(items[1]);
            }
            system = _system;
            active = _active;
            slow = _slow;
            id = _id;

            // Locale.ENGLISH keeps the port in ASCII digits whatever the device locale.
            name = String.format(Locale.ENGLISH, "%1$s:%2$d", host, port);
        }

        public ListItem(String _host, int _port, boolean _system, boolean _active, boolean _slow, int _id) {
            name = String.format(Locale.ENGLISH, "%1$s:%2$d", _host, _port);

            host = _host;
            port = _port;
            system = _system;
            active = _active;
            slow = _slow;
            id = _id;
        }

        public String toString() {
            return name;
        }

        public int toId() {
            return id;
        }

        public boolean isSystem() {
            return system;
        }

        public boolean isActive() {
            return active;
        }

        public void setActive(boolean _active){
            active = _active;
        }

        /**
         * Must follow any change to host or port, since toString returns the cached name.
         */
        public void updateName() {
            name = String.format(Locale.ENGLISH, "%1$s:%2$d", host, port);
        }
    }

    /**
     * Caches the row's text view so a recycled row needs no lookup for it.
     */
    static class ViewHolder {
        TextView text;
    }

    public class DragNDropAdapter extends BaseAdapter implements RemoveListener, DropListener {

        private ArrayList<ListItem> items;

        public DragNDropAdapter() {
            items = new ArrayList<>();
        }

        public void clearItems() {
            items.clear();
        }

        public void addItem(final ListItem item) {
            items.add(item);
        }

        public int getCount() {
            return items.size();
        }

        public Object getItem(int position) {
            return items.get(position);
        }

        /**
         * Row ids are positions, which change after drops, so listeners look entries up by
         * ListItem id instead.
         */
        public long getItemId(int position) {
            return position;
        }

        /**
         * Linear search by id; an unknown id yields a new placeholder that is not in the list, so
         * changes to it are lost.
         */
        public ListItem getItemById(int id) {
            for (ListItem temp: items) {
                int id2 = (temp).toId();
                if (id2 == id) return temp;
            }
            return new ListItem("", false, false, false, 0);
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            final ListItem item = (ListItem)getItem(position);
            ViewHolder holder;

            if (convertView == null) {
                LayoutInflater vi = getLayoutInflater();
                holder = new ViewHolder();
                convertView = vi.inflate(R.layout.drag_item_check, parent, false);
                holder.text = (TextView) convertView.findViewById(R.id.text1);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final CheckBox cbActive = (CheckBox)convertView.findViewById(R.id.check);

            final Integer id = item.toId();

            holder.text.setText(item.toString());
            // Id tags let the click and check listeners find their entry even after rows are
            // reordered or views recycled.
            holder.text.setTag(id);
            // The tag is updated before setChecked, so on a recycled view the old listener, if it
            // fires, writes the new entry its own current value.
            cbActive.setTag(id);
            cbActive.setChecked(item.isActive());
            cbActive.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                    Integer temp = (Integer)button.getTag();
                    getItemById(temp).setActive(isChecked);
                }
            });

            holder.text.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final int id = (int)v.getTag();
                    final CharSequence[] items = {kernel.loadString(R.string.IDS_EDIT), kernel.loadString(R.string.IDS_DELETE)};

                    AlertDialog.Builder builder = new AlertDialog.Builder(kernel);
                    builder.setTitle(kernel.loadString(R.string.IDS_MENU));
                    builder.setItems(items, new DialogInterface.OnClickListener() {
                        // The entry is resolved once, when the menu is built.
                        final ListItem lvi = getItemById(id);

                        @Override
                        public void onClick(DialogInterface dialog, int what) {
                            dialog.dismiss();

                            // 0 is Edit and 1 is Delete, matching the order of the menu items.
                            switch (what){
                                case 0: {
                                    final NetworkAddrDlg d = new NetworkAddrDlg();
                                    Bundle args = new Bundle();
                                    args.putString("address", lvi.host);
                                    args.putInt("port", lvi.port);
                                    args.putBoolean("active", lvi.active);
                                    d.setArguments(args);
                                    d.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                        @Override
                                        public void onDismiss(DialogInterface dialog) {
                                            if (d.result == 1) {
                                                ListItem temp =  getItemById(id);
                                                // Changing host or port clears the system mark;
                                                // changing only the active flag keeps it, while slow
                                                // is always cleared.
                                                if (!temp.host.equals(d.address) || (temp.port != d.port)) temp.system = false;
                                                temp.host = d.address;
                                                temp.port = d.port;
                                                temp.active = d.active;
                                                temp.slow = false;
                                                temp.updateName();

                                                // Setting the adapter again redraws the row with its
                                                // updated name.
                                                listView.setAdapter(adapter);
                                            }
                                        }
                                    });
                                    d.show(getFragmentManager(), "NetworkAddrDlg");
                                    break;
                                }
                                case 1: {
                                    // Removes by id and redraws, so the entry goes even if rows
                                    // have moved since the menu opened.
                                    adapter.remove(lvi);
                                    break;
                                }
                            }
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            });

            return convertView;
        }

        public void onRemove(int which) {
            // Positions outside the list are ignored.
            if (which < 0 || which >= items.size()) return;
            items.remove(which);
        }

        /**
         * Example: [A, B, C] with from 0 and to 2 becomes [B, C] and then [B, C, A]; from must be
         * a valid index.
         */
        public void onDrop(int from, int to) {
            ListItem temp = items.get(from);
            items.remove(from);
            items.add(to, temp);
        }

        void remove(ListItem item) {
            int id = item.toId();

            for (int i = 0; i < items.size(); i++) {
                int id2 = (items.get(i)).toId();
                if (id2 == id) {
                    items.remove(i);
                    getListView().invalidateViews();
                    break;
                }
            }
        }

    }

    /**
     * The address must be in "host:port" form, as parsed by ListItem; each call takes a fresh id.
     */
    public void addItem(String address, boolean system, boolean active, boolean slow) {
        if (list == null) list = new Vector<>();
        list.add(new ListItem(address, system, active, slow, getNextId()));
    }

    /**
     * Valid only after onStart has created the adapter; results reflect the current order and any
     * edits.
     */
    public int getCount() {
        return adapter.getCount();
    }

    public ListItem getItem(final int _indx) {
        return (ListItem)adapter.getItem(_indx);
    }

    DialogInterface.OnDismissListener onDismissListener;

    @Override
    public void onDismiss(DialogInterface dialog){
        super.onDismiss(dialog);
        // The listener gets null rather than the dialog; callers check result and read entries
        // through getItem.
        if (onDismissListener != null) onDismissListener.onDismiss(null);
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        onDismissListener = listener;
    }

    /**
     * Returns null until initDialog has run.
     */
    protected ListAdapter getListAdapter() {
        return adapter;
    }

    protected ListView getListView() {
        return listView;
    }

    /**
     * Shared by addItem before showing and by the Add button afterwards, so both draw from the
     * same sequence.
     */
    private int currentId;
    /**
     * Pre-increment, so the first id is 1. Ids are never reused while the dialog lives, so rows
     * added after it opened never share an id with the rows it was given.
     */
    int getNextId() {
        return ++currentId;
    }

}
