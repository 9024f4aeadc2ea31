/*
 * Lets the user pick a chart colour scheme from a spinner and previews the highlighted one.
 * onCreateDialog builds the dialog frame and its buttons. onStart refills the spinner from a
 * resource string, and the item listener keeps OK enabled only while the highlighted name differs
 * from kernel.chart_scheme. OK calls commit, which asks for confirmation before storing the new
 * name and calling applyChartScheme.
 */
package com.ixdavel.tt.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;

import androidx.fragment.app.DialogFragment;

import com.ixdavel.tt.R;
import com.ixdavel.tt.TTMain;

import java.util.Comparator;

public class ChartColorSchemeDlg extends DialogFragment {
	
	/**
	 * The hosting activity, cast in onCreateDialog; the dialog only works when its activity is a
	 * TTMain.
	 */
	TTMain kernel;
	Spinner cmbScheme;
	ImageView imgPreview;
	ArrayAdapter<TComboItem> adpScheme;
	/**
	 * Pairs a display name with a drawable resource id. toString returns the name, so the adapter
	 * shows it and every comparison with chart_scheme uses it.
	 */
	public class TComboItem
	{
		String text;
		int value;
		
		public TComboItem(String text, int value) {
			this.text = text;
			this.value = value;
		}

	    @Override
	    public String toString() {
	        return text;
	    }

		public int toParam() {
			return value;
		}
	}
	/**
	 * Sorts by name with String.compareTo, which is case-sensitive, so "Zebra" sorts before
	 * "apple".
	 */
	public class TComboItemComparator implements Comparator<TComboItem> {
		@Override
		public int compare(TComboItem item1, TComboItem item2) {
			return item1.toString().compareTo(item2.toString());
		}
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		kernel = (TTMain)getActivity();
		LayoutInflater inflater = getActivity().getLayoutInflater();
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
		builder.setView(inflater.inflate(R.layout.chart_color_scheme_dlg, null))
		.setTitle(R.string.IDS_CHART_COLOR_SCHEME)
		.setPositiveButton(R.string.IDS_OK, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				commit();
			}
		})
		.setNegativeButton(R.string.IDS_CANCEL, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		});
		return builder.create();
	}
	
	@Override
	public void onStart() {
	    super.onStart();
	    // The views are found through getDialog().findViewById, so this runs after the dialog's
	    // content exists, and it runs again on each start.
	    initDialog();
	}
	
	void initDialog()
	{
        adpScheme = new ArrayAdapter<TComboItem>(kernel, R.layout.support_simple_spinner_dropdown_item);
        adpScheme.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);

	    AlertDialog dialog = (AlertDialog)getDialog();
        cmbScheme = (Spinner)dialog.findViewById(R.id.cmbScheme);
        imgPreview = (ImageView)dialog.findViewById(R.id.imgPreview);
		
        cmbScheme.setAdapter(adpScheme);
        cmbScheme.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view,
					int position, long id) {
            	TComboItem item = (TComboItem)cmbScheme.getSelectedItem();
            	imgPreview.setImageResource(item.toParam());
            	AlertDialog dialog = (AlertDialog)getDialog();
            	if (dialog != null) {
                    // OK stays disabled while the highlighted entry is already the active scheme,
                    // so confirming an unchanged choice is blocked.
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(!kernel.chart_scheme.equals(item.toString()));
            	}
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
        });

        adpScheme.clear();
        // Entries are "name:drawable" pairs separated by '|'
        String[] symbolList = kernel.loadString(R.string.IDS_CHART_COLOR_SCHEME_LIST).split("\\|");
        for (int i = 0; i < symbolList.length; i++) {
        	// An entry such as "Dark:scheme_dark" gives the name "Dark" and the drawable name
        	// "scheme_dark"; an entry without exactly one ':' is skipped, and getIdentifier yields
        	// 0 for a missing drawable.
        	String symbolParams[] = symbolList[i].split("\\:");
        	if (symbolParams.length == 2) {
                String symbolRes = symbolParams[1];
                int drawableResourceId = kernel.getResources().getIdentifier(symbolRes, "drawable", kernel.getPackageName());
                adpScheme.add(new TComboItem(symbolParams[0], drawableResourceId));
        	}
        }
        // Sorting happens before the search below, so the preselected index refers to the sorted
        // order.
        adpScheme.sort(new TComboItemComparator());
        
        cmbScheme.setAdapter(adpScheme);
        // If no entry matches the current scheme, the spinner keeps its default first position.
        for (int i = 0; i < adpScheme.getCount(); i++)
			if (adpScheme.getItem(i).toString().equals(kernel.chart_scheme)) {
				cmbScheme.setSelection(i, true);
				break;
			}

        // OK starts disabled because the preselected entry matches the current scheme.
        if (dialog != null)
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
	}	
	
	public void commit()
	{
       	// A negative position means nothing is selected, so there is nothing to apply.
       	final int index = cmbScheme.getSelectedItemPosition();
       	if (index < 0)
       		return;
		// Choosing the scheme that is already active does nothing; otherwise a Yes/No confirmation
		// is shown.
		if (!kernel.chart_scheme.equals(adpScheme.getItem(index).toString())) {

			AlertDialog.Builder builder = new AlertDialog.Builder(kernel);
    		builder.setMessage(kernel.loadString(R.string.IDS_CHART_COLOR_SCHEME_CONFIRM))
    	    .setCancelable(true)
    	    .setPositiveButton(kernel.loadString(R.string.IDS_YES), new DialogInterface.OnClickListener() {
    	        public void onClick(DialogInterface dialog, int id) {
   					// index is final so the inner listener can capture it; chart_scheme is updated
   					// before applyChartScheme, then both the confirmation and this fragment are
   					// dismissed.
   					kernel.chart_scheme = adpScheme.getItem(index).toString();
   					kernel.applyChartScheme(adpScheme.getItem(index).toString());
   					dialog.dismiss();
   					dismiss();
    	        }
    	    })
    	    .setNegativeButton(kernel.loadString(R.string.IDS_NO), new DialogInterface.OnClickListener() {
    	        public void onClick(DialogInterface dialog, int id) {
    	        	dialog.dismiss();
    	        }
    	    });
    		builder.create().show();
		}
	}
}
