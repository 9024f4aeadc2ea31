/*
 * Edits a list of numeric levels, each with a check box, in a dialog fragment and hands the result
 * to an OnValueChangedListener. Callers fill the list field through addItem before the view
 * exists, and onCreateView copies those items into ListAdapter sorted by value. Row views write
 * typed text, check state and removals straight into the items. OK validates every value, sorts,
 * copies the items into a new Vector and passes it, with the compose string, to the listener.
 * clear, getCount and getItem work on the adapter, so they need onCreateView to have run.
 */
package com.ixdavel.tt.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.ixdavel.tt.R;
import com.ixdavel.tt.TTMain;
import com.ixdavel.tt.trans.Common;

import java.util.Comparator;
import java.util.Vector;

public class ListEditDlg extends DialogFragment {

    /**
     * Receives the sorted items, checked or not, and the text that compose builds from the checked
     * ones.
     */
    public interface OnValueChangedListener {
        public void onValueChanged(Vector<ListItem> list, String exp);
    }

    TTMain kernel;
    Button btnAdd;
    ListView listView;
    Button btnOK;
    Button btnCancel;
    TextView stcTitle;
    ListAdapter listAdapter;
    Vector<ListItem> list;
    OnValueChangedListener mListener;
    EmpComparator comparator;

    /**
     * Orders items by their numeric value through Common.valcmp, not by their text.
     */
    public class EmpComparator implements Comparator<ListItem> {

        @Override
        public int compare(ListItem p1, ListItem p2) {
            return Common.valcmp(p1.toFloat(), p2.toFloat());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.list_edit_dlg, container, false);
        kernel = (TTMain) getActivity();

        String title = kernel.loadString(R.string.IDS_CHECK_LIST_TITLE);
        getDialog().setTitle(title);
        // From SDK M on, the title is also shown in the layout's own title view.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            stcTitle = (TextView) v.findViewById(R.id.stcTitle);
            stcTitle.setVisibility(View.VISIBLE);
            stcTitle.setText(title);
        }

        // The comparator must exist before the adapter is sorted further down.
        comparator = new EmpComparator();
        listAdapter = new ListAdapter(kernel, android.R.layout.simple_list_item_checked);
        listView = (ListView) v.findViewById(R.id.listView);
        btnAdd = (Button) v.findViewById(R.id.btnAdd);
        btnOK = (Button) v.findViewById(R.id.btnOK);
        btnCancel = (Button) v.findViewById(R.id.btnCancel);

        btnAdd.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A new row starts at 100 and checked; the adapter is reassigned and the new last
                // row is selected.
                String val = Common.toString(100.0F, 2);
                listAdapter.add(new ListItem(val, true));
                if (listView != null) {
                    listView.setAdapter(listAdapter);
                    int index = listAdapter.getCount() - 1;
                    listView.setSelection(index);
                    View child = listView.getAdapter().getView(index, null, listView);
                    EditText edit = (EditText) child.findViewById(R.id.text1);
                    if (edit != null)
                        edit.requestFocus();
                }
            }
        });

        // Nothing is saved until every row passes the checks; the first failing row shows its
        // message and leaves the dialog open.
        btnOK.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                for (int i = 0; i < listAdapter.getCount(); i++) {
                    float f = 0;
                    try {
                        // Text that does not parse after Common.trimAll shows the bad-format
                        // message.
                        f = Float.parseFloat(Common.trimAll(listAdapter.getItem(i).toString()));
                    } catch (NumberFormatException e) {
                        Common.MessageBox(kernel, R.string.IDS_FIELD_HAS_BAD_FORMAT, R.string.IDS_LEVELS);
                        return;
                    }
                    // Values above 999999 get the same message.
                    if (f > 999999) {
                        Common.MessageBox(kernel, R.string.IDS_FIELD_HAS_BAD_FORMAT, R.string.IDS_LEVELS);
                        return;
                    }
                    float fVal = Common.toFloat(listAdapter.getItem(i).toString());
                    // Each value is compared with every later one. Example: values 10, 20, 10 stop
                    // at i 0 with j 2, show the confirmation whose Yes only closes it, and return
                    // without saving.
                    for (int j = i + 1; j < listAdapter.getCount(); j++) {
                        if (fVal == Common.toFloat(listAdapter.getItem(j).toString())) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(kernel);
                            builder.setMessage(kernel.loadString(R.string.IDS_EDIT_LEVELS_CONFIRT))
                                    .setCancelable(true)
                                    .setPositiveButton(kernel.getResources().getString(R.string.IDS_YES),
                                            new DialogInterface.OnClickListener() {

                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {

                                                    dialog.dismiss();
                                                }
                                            });
                            AlertDialog alert = builder.create();
                            alert.show();
                            return;
                        }
                    }
                }
                // The listener gets the items in ascending order even if rows were typed out of
                // order.
                listAdapter.sort(comparator);
                Vector<ListItem> list = new Vector<ListItem>();
                for (int t = 0; t < listAdapter.getCount(); t++)
                    list.add(listAdapter.getItem(t));

                if (mListener != null)
                    mListener.onValueChanged(list, compose(list));
                dismiss();
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Cancel does not call the listener.
                getDialog().cancel();
            }
        });

        // If addItem was never called, the dialog starts empty.
        if (list == null)
            list = new Vector<ListItem>();
        for (ListItem item : list)
            listAdapter.add(item);

        listAdapter.sort(comparator);
        listView.setAdapter(listAdapter);

        return v;
    }

    public void clear() {
        listAdapter.clear();
    }

    /**
     * Adds to the list field only; the adapter takes these items in onCreateView, so calls must
     * come before the view is created to show up.
     */
    public void addItem(float val, boolean checked) {
        if (list == null)
            list = new Vector<ListItem>();
        list.add(new ListItem(Common.toString(val, 2), checked));
    }

    public int getCount() {
        return listAdapter.getCount();
    }

    public ListItem getItem(int index) {
        return listAdapter.getItem(index);
    }

    /**
     * Does nothing while no dialog is attached.
     */
    public void cancel() {
        if (getDialog() != null)
            getDialog().cancel();
    }

    /**
     * Joins the values of checked items, in list order, with "; ", each parsed by toFloat and
     * formatted by Common.toString. Returns "-" when no item is checked. Example: checked 10,
     * unchecked 20 and checked 30 give the texts for 10 and 30 separated by "; ".
     */
    public static String compose(Vector<ListItem> list) {
        String result = "-";
        boolean first = true;
        for (ListItem item : list) {
            if (!item.isChecked())
                continue;
            float f = item.toFloat();
            if (first) {
                first = false;
                result = "";
            } else
                result = result + "; ";
            result = result + Common.toString(f, 2);
        }
        return result;
    }

    public void setOnValueChangedListener(OnValueChangedListener l) {
        mListener = l;
    }

    /**
     * Keeps the value as the typed text, so toFloat parses it on every call.
     */
    public class ListItem implements Comparable<ListItem> {
        String value;
        boolean checked;

        public ListItem(String value, boolean checked) {
            this.value = value;
            this.checked = checked;
        }

        public String toString() {
            return value;
        }

        public float toFloat() {
            return Common.toFloat(value);
        }

        public boolean isChecked() {
            return checked;
        }

        public void setChecked(boolean val) {
            this.checked = val;
        }

        @Override
        public int compareTo(ListItem other) {
            return Common.valcmp(this.toFloat(), other.toFloat());
        }
    }

    class ListAdapter extends ArrayAdapter<ListItem> {
        boolean enabled;

        public ListAdapter(Context context, int resource) {
            super(context, resource);
            enabled = true;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row view is inflated on each call and convertView is never reused, so the
            // listeners created in one call stay tied to that call's position.
            View v = getActivity().getLayoutInflater().inflate(R.layout.list_edit_item, parent, false);
            ListItem item = getItem(position);
            CheckBox checkbox = (CheckBox) v.findViewById(R.id.check1);
            checkbox.setChecked(item.isChecked());
            // A check change is stored in the item right away.
            checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    ListItem item = getItem(position);
                    item.setChecked(isChecked);
                }
            });

            EditText edit = (EditText) v.findViewById(R.id.text1);
            edit.setText(item.toString());
            // Only the number keyboard, with its decimal point, is requested. The text itself is
            // checked only on OK.
            edit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            // Every edit replaces the item's text, which OK reads back.
            edit.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    ListItem item = getItem(position);
                    item.value = s.toString();
                }
            });

            // The text2 image removes the row; ArrayAdapter.remove refreshes the list, which binds
            // the new positions.
            ImageView imageView = (ImageView) v.findViewById(R.id.text2);
            imageView.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    ListItem item = getItem(position);
                    listAdapter.remove(item);
                }
            });
            return v;
        }

        @Override
        public boolean isEnabled(int position) {
            return enabled;
        }

        public void setEnabled(boolean val) {
            enabled = val;
        }
    }
}
