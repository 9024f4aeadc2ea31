/*
 * Shows an About box as a DialogFragment. onCreateDialog builds an AlertDialog from the about
 * layout, titled with the company and app names. onStart then fills the version text and three
 * clickable links into the dialog's views.
 */
package com.ixdavel.tt.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.ixdavel.tt.R;
import com.ixdavel.tt.TTMain;

import java.util.Locale;

public class AboutDlg extends DialogFragment
{
	TTMain kernel;

	TextView edtProduct;
	TextView edtVersion;
	TextView edtRights;
	TextView edtCompanyLink;
	TextView edtSupport;
	TextView edtIxdaVel;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// The host activity must be TTMain; with any other activity the cast throws.
		kernel = (TTMain)getActivity();

		String title = kernel.getString(R.string.company_name) + " " + kernel.getString(R.string.app_name);

		LayoutInflater inflater = getActivity().getLayoutInflater();

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(inflater.inflate(R.layout.about, null)).setTitle(title);

		return builder.create();
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		// Runs after super.onStart has shown the dialog, so its views can be found.
		initDialog();
	}

	void initDialog()
	{
		edtProduct = (TextView)getDialog().findViewById(R.id.edtPreview);
		edtVersion = (TextView)getDialog().findViewById(R.id.edtVersion);
		edtRights = (TextView)getDialog().findViewById(R.id.edtRights);
		edtCompanyLink = (TextView)getDialog().findViewById(R.id.edtCompanyLink);
		edtSupport = (TextView)getDialog().findViewById(R.id.edtSupport);
		edtIxdaVel = (TextView)getDialog().findViewById(R.id.edtIxdaVel);

		// Produces, for example, "2. 5. 1" for version parts 2, 5 and 1. Locale.ENGLISH fixes the
		// digit format.
		edtVersion.setText(kernel.getString(R.string.IDS_VERSION) + String.format(Locale.ENGLISH, "%1$d. %2$d. %3$d", 
				kernel.appVersion.nVer1, kernel.appVersion.nVer2, kernel.appVersion.nVer3));

		// LinkMovementMethod makes the anchor from Html.fromHtml clickable; without it the link
		// only displays.
		edtCompanyLink.setMovementMethod(LinkMovementMethod.getInstance());
		String source1 = "<a href=\"" + kernel.getString(R.string.company_site_link) + "\">" + kernel.getString(R.string.company_site_link) + "</a>";
		edtCompanyLink.setText(Html.fromHtml(source1));

		edtSupport.setMovementMethod(LinkMovementMethod.getInstance());
		// A mailto link with the fixed label "Support" around the support address.
		String source2 = "<a href=\"mailto:" + kernel.getString(R.string.company_support_mail) + "\">Support</a>";
		edtSupport.setText(Html.fromHtml(source2));

		edtIxdaVel.setMovementMethod(LinkMovementMethod.getInstance());
		// A fixed web link whose text repeats its target.
		String source3 = "<a href=\"http://www.vendor.example\">www.vendor.example</a>";
		edtIxdaVel.setText(Html.fromHtml(source3));
	}
}
