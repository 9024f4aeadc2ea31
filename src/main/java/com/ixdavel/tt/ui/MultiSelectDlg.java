/*
 * A dialog fragment that lets the user check or uncheck a list of named, numbered entries. Callers
 * add entries with addItem before showing it. onStart copies them into an adapter sorted by name,
 * ignoring case. Taps and the select and unselect buttons change the checked flags on the same
 * ListItem objects that items holds. OK then passes that vector to the listener.
 */
package com.ixdavel.tt.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.ixdavel.tt.R;
import com.ixdavel.tt.TTMain;

import java.util.Comparator;
import java.util.Locale;
import java.util.Vector;

public class MultiSelectDlg extends DialogFragment {
    /**
     * Set in onCreateDialog by casting the hosting activity, so the dialog must be shown from a
     * TTMain; it also serves as the adapter's context.
     */
    TTMain kernel;

    /**
     * Stays in addItem order: sorting reorders only the adapter's own list of references to these
     * same objects.
     */
    Vector<ListItem> items = new Vector<>();

    String title;
    EmpComparator comparator;
    ListAdapter listAdapter;
    ListView listView;
    Button btnSelect;
    Button btnUnselect;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Use the Builder class for convenient dialog construction
        kernel = (TTMain) getActivity();

        // getArguments() must be set before showing; without a "title" key the title is empty.
        title = getArguments().containsKey("title") ? getArguments().getString("title") : "";

        LayoutInflater inflater = getActivity().getLayoutInflater();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(inflater.inflate(R.layout.multiselect_dlg, null))
                .setTitle(title)
                .setPositiveButton(R.string.IDS_OK, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Passes every entry, checked or not, so the listener must filter by
                        // isChecked; Cancel closes without calling it.
                        if (mListener != null)
                            mListener.onValueChanged(items);
                    }
                })
                .setNegativeButton(R.string.IDS_CANCEL, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        // Create the AlertDialog object and return it
        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs after super.onStart has shown the dialog, so its content views can be found; it
        // runs again on every restart and rebuilds the list from items, whose flags persist.
        initDialog();
    }

    void initDialog() {
        comparator = new EmpComparator();

        listAdapter = new ListAdapter(kernel, android.R.layout.simple_list_item_checked);
        listView = (ListView) getDialog().findViewById(R.id.listView);
        btnSelect = (Button) getDialog().findViewById(R.id.btnSelect);
        btnUnselect = (Button) getDialog().findViewById(R.id.btnUnselect);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows use simple_list_item_checked, whose root is the CheckedTextView, so the
                // clicked view itself can be cast.
                CheckedTextView checkedView = (CheckedTextView)view;

                checkedView.setChecked(!checkedView.isChecked());
                // The flag is copied back to the model so that a row scrolled away and rebuilt by
                // getView shows the same state.
                listAdapter.getItem(position).setChecked(checkedView.isChecked());
            }
        });

        btnSelect.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                for (int i = 0; i < listAdapter.getCount(); i++) {
                    listAdapter.getItem(i).setChecked(true);
                }
                // Names are unchanged, so the order stays the same; setting the adapter again
                // makes every visible row redraw with the new flags.
                listAdapter.sort(comparator);
                listView.setAdapter(listAdapter);
            }
        });

        btnUnselect.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                for (int i = 0; i < listAdapter.getCount(); i++) {
                    listAdapter.getItem(i).setChecked(false);
                }
                listAdapter.sort(comparator);
                listView.setAdapter(listAdapter);
            }
        });

        // Clearing first keeps a repeated onStart from adding each entry twice.
        listAdapter.clear();
        for (ListItem empItem: items) {
            listAdapter.add(empItem);
        }

        // Example: "beta", "Alpha", "gamma" sort as "Alpha", "beta", "gamma", since names are
        // compared upper-cased.
        listAdapter.sort(comparator);
        listView.setAdapter(listAdapter);
    }

    public void addItem(String name, int id, boolean checked) {
        items.add(new ListItem(name, id, checked));
    }

    /**
     * Valid only after onStart has built listAdapter; before that the field is null.
     */
    public int getCount() {
        return listAdapter.getCount();
    }

    /**
     * Indexes follow the sorted adapter order, not the order of addItem calls.
     */
    public ListItem getItem(final int _indx) {
        return listAdapter.getItem(_indx);
    }

    /**
     * Compares names upper-cased in the default locale, so names differing only in case compare
     * equal; a null name would throw.
     */
    public class EmpComparator implements Comparator<ListItem> {
        public int compare(ListItem obj1, ListItem obj2) {
            return obj1.toString().toUpperCase(Locale.getDefault()).compareTo(obj2.toString().toUpperCase(Locale.getDefault()));
        }
    }

    class ListAdapter extends ArrayAdapter<ListItem> {

        public ListAdapter(Context context, int resource) {
            super(context, resource);
        }

        /**
         * Applies to every position at once; while true, rows accept clicks.
         */
        boolean enabled = true;

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            // A recycled row is reused; otherwise a new one is inflated against the parent but not
            // attached, as the ListView attaches it itself.
            if (convertView == null) {
                LayoutInflater inflater = MultiSelectDlg.this.getLayoutInflater();
                view = inflater.inflate(android.R.layout.simple_list_item_checked, parent, false);
            } else {
                view = convertView;
            }

            CheckedTextView text = (CheckedTextView) view.findViewById(android.R.id.text1);
            ListItem item = this.getItem(position);
            text.setText(item.toString());
            // The state is always taken from the model, so a recycled view never keeps the
            // previous row's check mark.
            text.setChecked(item.isChecked());

            return view;
        }

        public boolean isEnabled(int position) {
            return enabled;
        } // end isEnabled

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        } // end setEnabled
    }

    /**
     * An entry shown by name; toID returns the caller's number, and checked is the only field that
     * changes after construction.
     */
    public class ListItem implements Comparable<ListItem> {
        String name;
        int id;
        boolean checked;

        public ListItem(String _name, int _id, boolean _checked) {
            name = _name;
            id = _id;
            checked = _checked;
        }

        public ListItem(String _name, int _id) {
            name = _name;
            id = _id;
            checked = false;
        }

        public String toString() {
            return name;
        }

        public int toID() {
            return id;
        }

        public boolean isChecked() {
            return checked;
        }

        public void setChecked(boolean _checked) {
            checked = _checked;
        }

        @Override
        public int compareTo(ListItem o) {
            return this.toString().toUpperCase(Locale.getDefault()).compareTo(o.toString().toUpperCase(Locale.getDefault()));
        }
    }

    public interface OnValueChangedListener {
        /**
         * Receives the dialog's whole items vector, in addItem order.
         */
        void onValueChanged(Vector<ListItem> items);
    }

    OnValueChangedListener mListener;

    public void setOnValueChangedListener(OnValueChangedListener _listener) {
        mListener = _listener;
    }
}
