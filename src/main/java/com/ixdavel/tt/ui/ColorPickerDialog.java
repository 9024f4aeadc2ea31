/*
 * Builds the picker as an AlertDialog around an inflated layout whose grid is fed by an anonymous
 * adapter over COLORS, with one plain View per cell. The adapter and the click handler index
 * COLORS by the same grid position, so the swatch shown is the colour reported. The caller sets
 * the "color" argument and the listener before the dialog is shown. Only the grid tap and the
 * Cancel button close it.
 */
package com.ixdavel.tt.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;

import androidx.fragment.app.DialogFragment;

import com.ixdavel.tt.R;

/**
 * Picks a colour from a grid of preset swatches. The "color" argument is shown above the grid; a
 * tap on a swatch reports that colour to the listener and closes the dialog.
 */
public class ColorPickerDialog extends DialogFragment
    {
    /**
     * All sixteen values carry a full alpha byte, so every swatch is opaque. Changing the length
     * of this array changes the grid's item count.
     */
    static final int[] COLORS = {
        0xFF000000, 0xFF808080, 0xFFC0C0C0, 0xFFFFFFFF,
        0xFF800000, 0xFFFF0000, 0xFFFF8000, 0xFFFFFF00,
        0xFF008000, 0xFF00FF00, 0xFF008080, 0xFF00FFFF,
        0xFF000080, 0xFF0000FF, 0xFF800080, 0xFFFF00FF};

    public interface OnValueChangedListener
        {
        void onValueChanged(int color);
        }

    /**
     * Null until setOnValueChangedListener is called; a tap then only dismisses. The field is not
     * kept in the arguments, so a dialog recreated by the system has no listener.
     */
    OnValueChangedListener mListener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
        {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.color_picker_dlg, null);
        // The value defaults to 0 when the key is absent.
        view.findViewById(R.id.vwCurrent).setBackgroundColor(getArguments().getInt("color", 0));

        // Swatch height in pixels for 40dp.
        final int size = (int)(40 * getResources().getDisplayMetrics().density);
        GridView grdColors = (GridView)view.findViewById(R.id.grdColors);
        grdColors.setAdapter(new BaseAdapter()
            {
            @Override
            public int getCount() {return COLORS.length;}

            @Override
            public Object getItem(int position) {return COLORS[position];}

            @Override
            public long getItemId(int position) {return position;}

            @Override
            public View getView(int position, View convertView, ViewGroup parent)
                {
                // A recycled cell may have shown another position, so its size and colour are set
                // again each time.
                View swatch = (convertView != null) ? convertView : new View(getActivity());
                // At density 1.5, for example, the swatch is 60 px tall.
                swatch.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size));
                swatch.setBackgroundColor(COLORS[position]);
                return swatch;
                }
            });
        grdColors.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id)
                {
                if (mListener != null)
                    mListener.onValueChanged(COLORS[position]);
                dismiss();
                }
            });

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The Cancel handler does nothing itself; the AlertDialog closes on any of its buttons.
        builder.setView(view)
            .setNegativeButton(R.string.IDS_CANCEL, new DialogInterface.OnClickListener()
                {
                @Override
                public void onClick(DialogInterface dialog, int id)
                    {
                    }
                });
        return builder.create();
        }

    public void setOnValueChangedListener(OnValueChangedListener listener) {mListener = listener;}
    }
