/*
 * Walks the user through three acceptance steps in one dialog: the customer agreement, then the
 * terms of business, then the risk warning. onInitDialog moves agreementType forward one step and
 * reloads the caption, window title, link and radio labels for that step. onCreate calls it once,
 * and OK calls it again each time Accept is checked on the first two steps. Accepting the risk
 * warning sets result to 1, closes this dialog and opens a NewRealAccountDlg. Cancel closes the
 * dialog and leaves result at 0.
 */
package com.ixdavel.tt.ui;

import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.ixdavel.tt.R;
import com.ixdavel.tt.TTMain;

public class CustomerAgreementDlg extends CustomDialog
    {
    /**
     * Steps in the order they are shown; eUnknown is only the state before onCreate's first
     * advance.
     */
    enum EAgreementType { eUnknown, eCustomerAgreement, eTermsOfBusiness, eRiskWarning };

    EAgreementType agreementType = EAgreementType.eUnknown;

    TextView stcTitle;
    TextView stcDescr;
    TextView stcLink;
    RadioGroup grpAccept;
    RadioButton chkAccept;
    RadioButton chkDontAccept;
    Button btnOK;
    Button btnCancel;

    /**
     * Set to 1 only when the risk warning is accepted; cancelling at any step leaves 0.
     */
    public int result = 0;

    public CustomerAgreementDlg(TTMain kernel)
        {
        super(kernel);
        }

    @Override
    public void onCreate(Bundle savedInstanceState)
        {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.confirmation_dlg);

        Window wnd = getWindow();
        wnd.setGravity(Gravity.FILL);
        wnd.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        stcTitle = ((TextView)findViewById(R.id.stcTitle));
        // The in-layout title is shown only on API 23 and later; on older versions it is removed
        // from layout with GONE.
        stcTitle.setVisibility(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? View.VISIBLE : View.GONE);
        stcDescr = ((TextView)findViewById(R.id.stcDescr));
        stcLink = ((TextView)findViewById(R.id.stcLink));
        grpAccept = ((RadioGroup)findViewById(R.id.radioGroup));
        chkAccept = ((RadioButton)findViewById(R.id.chkAccept));
        chkDontAccept = ((RadioButton)findViewById(R.id.chkDontAccept));
        btnOK = ((Button)findViewById(R.id.btnOK));
        btnCancel = ((Button)findViewById(R.id.btnCancel));

        grpAccept.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
            {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId)
                {
                // OK is enabled only while Accept is the checked button; clearCheck reports -1
                // here, which disables OK again.
                btnOK.setEnabled(checkedId == R.id.chkAccept);
                }
            });

        btnOK.setOnClickListener(new View.OnClickListener()
            {
            @Override
            public void onClick(View view)
                {
                // OK does nothing unless Accept is checked, even if the button was enabled some
                // other way.
                if(!chkAccept.isChecked()) return;
                // Only the last step closes the dialog; on the first two steps onInitDialog
                // advances in place and the same dialog stays open.
                if(agreementType == EAgreementType.eRiskWarning)
                    {result = 1; dismiss(); new NewRealAccountDlg(kernel).showDialog();}
                else onInitDialog();
                }
            });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {cancel();}
            });

        // The first call moves eUnknown to eCustomerAgreement, so the dialog always opens on the
        // customer agreement.
        onInitDialog();
        }

    public void onInitDialog()
        {
        // Advances exactly one step; eRiskWarning has no successor, so another call just shows the
        // risk warning again.
        switch(agreementType)
            {
            case eUnknown:
                agreementType = EAgreementType.eCustomerAgreement;
                break;
            case eCustomerAgreement:
                agreementType = EAgreementType.eTermsOfBusiness;
                break;
            case eTermsOfBusiness:
                agreementType = EAgreementType.eRiskWarning;
                break;
            case eRiskWarning:
                break;
            }

        // Looks up the title view again and re-applies the same API-level visibility as onCreate,
        // because setTitle below writes into it.
        stcTitle = ((TextView)findViewById(R.id.stcTitle));
        stcTitle.setVisibility(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? View.VISIBLE : View.GONE);

        switch(agreementType)
            {
            case eCustomerAgreement:
                stcDescr.setText(R.string.IDS_READ_CUSTOMER_AGREEMENT_CAPTION);
                setTitle(kernel.loadString(R.string.IDS_CUSTOMER_AGREEMENT));
                stcLink.setMovementMethod(LinkMovementMethod.getInstance());
                // Builds an HTML anchor whose target and visible text are the same link string;
                // the LinkMovementMethod set just before makes it tappable.
                stcLink.setText(Html.fromHtml("<a href='" + kernel.getString(R.string.customer_agreement_link) + "'>" +
                    kernel.getString(R.string.customer_agreement_link) + "</a>"));
                chkAccept.setText(kernel.getString(R.string.IDS_CUST_ACCEPT));
                chkDontAccept.setText(kernel.getString(R.string.IDS_CUST_DECLINE));
                break;
            case eTermsOfBusiness:
                stcDescr.setText(R.string.IDS_READ_TERMS_OF_BUSINESS_CAPTION);
                setTitle(kernel.loadString(R.string.IDS_TERMS_OF_BUSINESS));
                stcLink.setMovementMethod(LinkMovementMethod.getInstance());
                stcLink.setText(Html.fromHtml("<a href='" + kernel.getString(R.string.terms_of_business_link) + "'>" +
                    kernel.getString(R.string.terms_of_business_link) + "</a>"));
                chkAccept.setText(kernel.getString(R.string.IDS_TERMS_ACCEPT));
                chkDontAccept.setText(kernel.getString(R.string.IDS_TERMS_DECLINE));
                break;
            case eRiskWarning:
                stcDescr.setText(R.string.IDS_READ_RISK_WARNING_CAPTION);
                setTitle(kernel.loadString(R.string.IDS_RISK_WARNING));
                stcLink.setMovementMethod(LinkMovementMethod.getInstance());
                stcLink.setText(Html.fromHtml("<a href='" + kernel.getString(R.string.risk_warning_link) + "'>" +
                    kernel.getString(R.string.risk_warning_link) + "</a>"));
                chkAccept.setText(kernel.loadString(R.string.IDS_RISK_ACCEPT));
                chkDontAccept.setText(kernel.loadString(R.string.IDS_RISK_DECLINE));
                break;
            }

        // Clears the previous step's choice so each document needs its own explicit acceptance;
        // the group listener then disables OK.
        grpAccept.clearCheck();
        }

    /**
     * Mirrors the window title into stcTitle, so stcTitle must already be found; onCreate and
     * onInitDialog both look it up before this runs.
     */
    @Override
    public void setTitle(CharSequence title)
        {
        super.setTitle(title);
        stcTitle.setText(title);
        }
    }
