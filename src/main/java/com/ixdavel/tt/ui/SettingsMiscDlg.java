package com.ixdavel.tt.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.ixdavel.tt.IReceiverWnd;
import com.ixdavel.tt.R;
import com.ixdavel.tt.TTMain;
import com.ixdavel.tt.trans.Common;

/**
 * Edits the common settings no other settings dialog covers: whether deal, order and balance
 * results are shown (OperResultDlg can only switch them off) and how many bars a chart loads.
 */
public class SettingsMiscDlg extends DialogFragment implements IReceiverWnd {
    /**
     * DrawFrame reaches back chart_depths weeks; 2000 weeks stays after 1970, where CTTime starts.
     */
    private static final int MAX_CHART_DEPTHS = 2000;

    TTMain kernel;

    // Setup
    private CheckBox chkShowDealRes;
    private CheckBox chkShowOrderRes;
    private CheckBox chkShowBalanceRes;

    private EditText edtChartMaximum;

    public SettingsMiscDlg() {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        this.kernel = (TTMain) this.getActivity();
        // Get the layout inflater
        LayoutInflater inflater = this.getActivity().getLayoutInflater();

        AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
        // The OK handler is left empty on purpose; the real handling is attached in onResume.
        builder.setView(inflater.inflate(R.layout.settings_misc_dlg, null)).setTitle(R.string.IDS_MISC_SETTINGS)
                .setPositiveButton(R.string.IDS_OK, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                }).setNegativeButton(R.string.IDS_CANCEL, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        return builder.create();
    }

    public void onResume() {
        super.onResume();

        AlertDialog dialog = (AlertDialog) getDialog();
        if (dialog == null) {
            return;
        }

        Button positiveButton = dialog.getButton(Dialog.BUTTON_POSITIVE);
        if (positiveButton != null) {
            // The dialog closes only when onOK returns true, so it stays open after a failed
            // validation.
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onOK())
                        dismiss();
                }
            });
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        onDismiss();
    }

    public void onStart() {
        super.onStart();

        this.initDialog();
    }

    public void onDismiss() {
        kernel.replaceWindow(this);
    }

    protected boolean onOK() {
        return this.commit();
    }

    /**
     * Runs from onStart on every start and reloads every control from kernel, so unsaved edits
     * are replaced.
     */
    void initDialog() {
        // This call is paired with replaceWindow in onDismiss.
        kernel.appendWindow(this);

        chkShowDealRes = (CheckBox) getDialog().findViewById(R.id.chkShowDealRes);
        chkShowOrderRes = (CheckBox) getDialog().findViewById(R.id.chkShowOrderRes);
        chkShowBalanceRes = (CheckBox) getDialog().findViewById(R.id.chkShowBalanceRes);
        edtChartMaximum = (EditText) getDialog().findViewById(R.id.edtChartMaximum);

        chkShowDealRes.setChecked(kernel.show_deal_res);
        chkShowOrderRes.setChecked(kernel.show_order_res);
        chkShowBalanceRes.setChecked(kernel.show_balance_res);

        edtChartMaximum.setText(Common.toString(kernel.chart_depths));
    }

    /**
     * Nothing is written to kernel until every field is valid. A new bar count takes effect with
     * the next chart load.
     */
    public boolean commit() {
        if (!Common.DDV_IsLongValid(kernel, edtChartMaximum.getText().toString(), R.string.IDS_MISC_CHART_MAXIMUM))
            return false;
        if (Common.toInt(edtChartMaximum.getText().toString()) > MAX_CHART_DEPTHS) {
            Common.MessageBox(kernel, R.string.IDS_FIELD_HAS_BAD_FORMAT, R.string.IDS_MISC_CHART_MAXIMUM);
            return false;
        }

        kernel.show_deal_res = chkShowDealRes.isChecked();
        kernel.show_order_res = chkShowOrderRes.isChecked();
        kernel.show_balance_res = chkShowBalanceRes.isChecked();
        kernel.chart_depths = Common.toInt(edtChartMaximum.getText().toString());

        kernel.saveCommonSettings();

        return true;
    }

    public void cancel() {
        this.dismiss();
    }

    public void initKeyboard() {
    }

    public void onConfigurationChanged() {
        initKeyboard();
    }

    /**
     * This dialog never claims any request ID.
     */
    public boolean isMineRequest(int ID) {
        return false;
    }

    public boolean onReceiveData(Common.ClOperType eClOper, int eDataFeedOper, int eRequestOper, long instrumentID, long otherID, String v0,
                                 String v1, String v2, String v3) {
        // A total disconnect closes the dialog. Disconnected and authorized events are marked as
        // handled with no action, and all other events return false.
        switch (eClOper) {
            case eTotalDisconnected:
                this.dismiss();
                return true;
            case eDisconnected:
            case eAuthorized:
                return true;
            default:
                return false;
        }
    }
}
