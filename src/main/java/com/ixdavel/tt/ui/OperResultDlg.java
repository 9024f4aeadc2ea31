/*
 * Gathers the results of trading operations into one read-only message and shows it, with a
 * per-type "don't show" checkbox. addError and the three add…Success methods set the error flag
 * and the type bit, then call appendMessage, which adds the text and puts a timestamp before each
 * success entry. onCreate binds the views and calls onInitDialog, which fills in the text and sets
 * the checkbox from the kernel's show_deal_res, show_order_res or show_balance_res flag. Closing
 * through the button writes the checkbox back to the matching flag, and any dismissal clears the
 * message and the type bits so the next batch starts fresh.
 */
package com.ixdavel.tt.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.ixdavel.tt.R;
import com.ixdavel.tt.TTMain;
import com.ixdavel.tt.trans.CTTime;

import java.util.Locale;

public class OperResultDlg extends Dialog {
    String message;
    EditText edtMessage;
    CheckBox chkDontShow;
    Button btnCancel;

    boolean isError;
    /**
     * This is a bit mask: 1 for deal, 2 for order, 4 for balance, combined by the add…Success
     * methods. The switches act only on a single bit, so a mixed batch such as 1|2 = 3 hides the
     * checkbox and saves nothing.
     */
    byte showMessageType;
    TTMain kernel;

    public OperResultDlg(TTMain kernel) {
        super(kernel, kernel.getThemeId(true));
        message = new String("");
        showMessageType = 0;
        this.kernel = kernel;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.oper_result_dlg);
        if (kernel.isTabled) {
            // Tablets get a semi-transparent window background.
            getWindow().setBackgroundDrawable(new ColorDrawable(kernel.getResources().getColor(R.color.COLOR_SEMITRANSPARENT)));
        }

        edtMessage = (EditText) findViewById(R.id.edtMessage);
        // A null key listener stops the text from being changed by typing.
        edtMessage.setKeyListener(null);

        chkDontShow = (CheckBox) findViewById(R.id.chkDontShow);

        btnCancel = (Button) findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // save show parameter for this type operation
                if (!isError) {
                    // A checked box means "don't show", so each flag is stored as the box's
                    // negation.
                    switch (showMessageType) {
                        case 1:
                            kernel.show_deal_res = !chkDontShow.isChecked();
                            break;
                        case 2:
                            kernel.show_order_res = !chkDontShow.isChecked();
                            break;
                        case 4:
                            kernel.show_balance_res = !chkDontShow.isChecked();
                            break;
                    }
                }

                cancel();
            }
        });

        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // isError is not cleared here; it keeps its last value until the next add method
                // sets it.
                message = new String("");
                showMessageType = 0;
            }
        });

        onInitDialog();
    }

    public void onInitDialog() {
        edtMessage.setText(message);

        // Error messages never offer the checkbox.
        if (isError) {
            chkDontShow.setVisibility(View.GONE);
        } else {
            switch (showMessageType) {
                case 1:
                    chkDontShow.setVisibility(View.VISIBLE);
                    // The box is shown checked when the kernel flag says deal results are not
                    // shown.
                    chkDontShow.setChecked(!kernel.show_deal_res);
                    break;
                case 2:
                    chkDontShow.setVisibility(View.VISIBLE);
                    chkDontShow.setChecked(!kernel.show_order_res);
                    break;
                case 4:
                    chkDontShow.setVisibility(View.VISIBLE);
                    chkDontShow.setChecked(!kernel.show_balance_res);
                    break;
                default:
                    chkDontShow.setVisibility(View.GONE);
                    chkDontShow.setChecked(false);
            }
        }
    }

    public void appendMessage(String msg) {
        // Every entry after the first is separated by a blank line.
        if (message.length() != 0) {
            message += "\n\n";
        }
        if (!isError) {
            // Success entries begin with the current time, shifted by kernel.time_offset and
            // passed to the format as day, month, year, hour, minute and second. The English
            // locale keeps the digits in ASCII.
            CTTime time = new CTTime();
            time.GetCurTTime(kernel.time_offset);
            String time_dlg_format = kernel.getString(R.string.IDS_TRADE_TIME_DLG_FORMAT);
            message += String.format(Locale.ENGLISH, time_dlg_format, time.GetMDay(), time.GetMonth(),
                    time.GetYear(), time.GetHour(), time.GetMinute(), time.GetSecond());
            message += "\n";
            // chkDontShow is null until onCreate runs; until then, onInitDialog applies the same
            // checkbox setup when the dialog is created.
            if (chkDontShow != null) {
                switch (showMessageType) {
                    case 1:
                        chkDontShow.setVisibility(View.VISIBLE);
                        chkDontShow.setChecked(!kernel.show_deal_res);
                        break;
                    case 2:
                        chkDontShow.setVisibility(View.VISIBLE);
                        chkDontShow.setChecked(!kernel.show_order_res);
                        break;
                    case 4:
                        chkDontShow.setVisibility(View.VISIBLE);
                        chkDontShow.setChecked(!kernel.show_balance_res);
                        break;
                    default:
                        chkDontShow.setVisibility(View.GONE);
                        chkDontShow.setChecked(false);
                }
            }
        }
        // Error entries get neither a timestamp nor a checkbox update.
        message += msg;
    }

    public void addError(String msg) {
        isError = true;
        appendMessage(msg);
    }

    public void addDealSuccess(String msg) {
        isError = false;
        // The bit is set before appendMessage is called, so that method's checkbox switch already
        // sees the new type.
        showMessageType |= 1;
        appendMessage(msg);
    }

    public void addOrderSuccess(String msg) {
        isError = false;
        showMessageType |= 2;
        appendMessage(msg);
    }

    public void addBalanceSuccess(String msg) {
        isError = false;
        showMessageType |= 4;
        appendMessage(msg);
    }
}
