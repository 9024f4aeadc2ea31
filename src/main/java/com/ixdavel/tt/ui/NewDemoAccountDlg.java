/*
 * Collects a new demo account's details and sends them as a single request through the TTMain
 * kernel. onCreate binds the views, attaches input filters and listeners, then calls onInitDialog,
 * which fills the account-type, country and currency spinners from string resources, the kernel's
 * country map and TTTradeInfo. Choosing an account type rebuilds the leverage spinner within that
 * type's limits. Choosing a currency resets the deposit field. The OK button runs onFinish, which
 * validates the fields in order, locks the form with block and sends the request. onReceiveData
 * later closes the dialog or calls unblock, depending on the event.
 */
package com.ixdavel.tt.ui;

import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixdavel.tt.R;
import com.ixdavel.tt.TTMain;
import com.ixdavel.tt.trans.Common;
import com.ixdavel.tt.trans.TTTradeInfo;

import java.util.Comparator;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class NewDemoAccountDlg extends CustomDialog {
    
    private TextView stcTitle;
    
    private EditText edtFirstname;
    private EditText edtLastname;
    private Spinner cmbCountry;
    private EditText edtEMail;
    private EditText edtPhone;
    private Spinner cmbAccType;
    private Spinner cmbLeverage;
    private Spinner cmbValuta;
    private EditText edtDeposit;
    Button btnOK;
    Button btnCancel;
    
    /**
     * The country adapter holds string codes and the other three hold numeric ids, so they use the
     * two different item classes declared below.
     */
    private ArrayAdapter<TComboSItem> adpCountry;
    private ArrayAdapter<TComboItem> adpAccType;
    private ArrayAdapter<TComboItem> adpLeverage;
    private ArrayAdapter<TComboItem> adpValuta;
    
    /**
     * Hold the current choice, where 0 means none. The account-type listener, onInitDialog and
     * onFinish all write them, and onFinish passes them to the request.
     */
    public byte accountType = 0;
    public int leverage = 0;
    /**
     * Set to true by block before the request is sent and back to false by unblock when a failure
     * or disconnect event arrives.
     */
    public boolean processing = false;
    /**
     * Used by the account-type listener to look up leverage limits each time the type changes.
     */
    TTTradeInfo tradeinfo;

    public NewDemoAccountDlg(TTMain k) {
        // On tablets theme id 0 is passed; on other devices the kernel's theme id is used.
        super(k, k.isTabled ? 0 : k.getThemeId(true));
        tradeinfo = new TTTradeInfo(this.kernel);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_demo_account_dlg);
        stcTitle = (TextView)findViewById(R.id.stcTitle);
        // The window title is copied from the layout's title label, which must be found before
        // this call because setTitle writes to stcTitle.
        setTitle(stcTitle.getText());
        // The label is hidden only on tablets below API 23; in every other case it stays visible.
        stcTitle.setVisibility(kernel.isTabled&&Build.VERSION.SDK_INT<23?View.GONE:View.VISIBLE);
        edtFirstname = (EditText)findViewById(R.id.edtFirstname);
        edtLastname = (EditText)findViewById(R.id.edtLastname);
        cmbCountry = (Spinner)findViewById(R.id.cmbCountry);
        edtEMail = (EditText)findViewById(R.id.edtEMail);
        edtPhone = (EditText)findViewById(R.id.edtPhone);
        cmbAccType = (Spinner)findViewById(R.id.cmbAccType);
        cmbLeverage = (Spinner)findViewById(R.id.cmbLeverage);
        cmbValuta = (Spinner)findViewById(R.id.cmbValuta);
        edtDeposit = (EditText)findViewById(R.id.edtDeposit);
        btnOK = (Button)findViewById(R.id.btnOK);
        btnCancel = (Button)findViewById(R.id.btnCancel);
        
        // Each text field gets Common.EnglishFilter plus a length cap: 20 characters for names, 40
        // for email and 60 for phone.
        edtFirstname.setFilters( new InputFilter[]{ new Common.EnglishFilter(), new InputFilter.LengthFilter(20) } );
        edtLastname.setFilters( new InputFilter[]{ new Common.EnglishFilter(), new InputFilter.LengthFilter(20) } );
        edtEMail.setFilters( new InputFilter[]{ new Common.EnglishFilter(), new InputFilter.LengthFilter(40) } );
        edtPhone.setFilters( new InputFilter[]{ new Common.EnglishFilter(), new InputFilter.LengthFilter(60) } );
        // Starting value only; onInitDialog and the currency listener replace it with the selected
        // currency's deposit.
        edtDeposit.setText( "10000" );
        adpAccType    = new ArrayAdapter<TComboItem>(kernel,R.layout.support_simple_spinner_dropdown_item);
        adpAccType.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
        adpLeverage   = new ArrayAdapter<TComboItem>(kernel,R.layout.support_simple_spinner_dropdown_item);
        adpLeverage.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
        adpCountry    = new ArrayAdapter<TComboSItem>(kernel,R.layout.support_simple_spinner_dropdown_item);
        adpCountry.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
        adpValuta     = new ArrayAdapter<TComboItem>(kernel,R.layout.support_simple_spinner_dropdown_item);
        adpValuta.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
        
        // Each account-type change rebuilds the leverage list from that type's min and max, and
        // keeps the prior leverage selected when it still fits.
        cmbAccType.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                int pos_accType = cmbAccType.getSelectedItemPosition();
                TComboItem ext = (TComboItem)cmbAccType.getSelectedItem();
                accountType = (byte)ext.toParam();
                
                // The leverage is read before the list is rebuilt so the user's choice can carry
                // over. On the first call the spinner has no adapter, so its position is -1 and
                // leverage falls back to the type's default.
                int pos_leverage = cmbLeverage.getSelectedItemPosition();
                leverage = 0;
                if (pos_leverage > 0)
                {
                    ext = (TComboItem)cmbLeverage.getSelectedItem();
                    leverage = (int)ext.toParam();
                }

                int lev = 0;
                int old_levpos = 0;
                // Account types are looked up in group 0 by id; the same group is used in
                // onInitDialog and onFinish.
                TTTradeInfo.TAccountTypeInfo acctypeinfo = tradeinfo.AccountTypeInfoFindByID( 0, accountType, kernel.getLanguageID() );
                int min_leverage = acctypeinfo.leverage_min;
                int max_leverage = acctypeinfo.leverage_max;
                // A leverage of 0 takes the type's default, and a leverage outside [min, max] is
                // reset to 0, which selects the placeholder.
                if (leverage == 0)
                    leverage = acctypeinfo.leverage_def;
                else if ((leverage < acctypeinfo.leverage_min) ||
                         (leverage > acctypeinfo.leverage_max))
                         leverage = 0;
                adpLeverage.clear();
                // The placeholder sits at position 0, so onFinish treats position 0 as no leverage
                // chosen.
                adpLeverage.add(new TComboItem( kernel.loadString( R.string.IDS_UNSELECTED ), 0 ));
                // Each ladder value within range is appended and lev counts the entries. For
                // example, with min 10 and max 100 the list becomes 1:10, 1:20, 1:25, 1:33, 1:50
                // and 1:100 at positions 1 to 6, so a leverage of 50 gives old_levpos 5. A default
                // value that isn't on the ladder leaves the placeholder selected.
                if (addLeverage( 1, min_leverage, max_leverage ))
                {
                    lev++;
                    if (leverage == 1)
                        old_levpos = lev;
                }
                if (addLeverage( 2, min_leverage, max_leverage ))
                {
                    lev++;
                    if (leverage == 2)
                        old_levpos = lev;
                }
                if (addLeverage( 10, min_leverage, max_leverage ))
                {
                    lev++;
                    if (leverage == 10)
                        old_levpos = lev;
                }
                if (addLeverage( 20, min_leverage, max_leverage ))
                {
                    lev++;
                    if (leverage == 20)
                        old_levpos = lev;
                }
                if (addLeverage( 25, min_leverage, max_leverage ))
                {
                    lev++;
                    if (leverage == 25)
                        old_levpos = lev;
                }
                if (addLeverage( 33, min_leverage, max_leverage ))
                {
                    lev++;
                    if (leverage == 33)
                        old_levpos = lev;
                }
                if (addLeverage( 50, min_leverage, max_leverage ))
                {
                    lev++;
                    if (leverage == 50)
                        old_levpos = lev;
                }
                if (addLeverage( 100, min_leverage, max_leverage ))
                {
                    lev++;
                    if (leverage == 100)
                        old_levpos = lev;
                }
                if (addLeverage( 200, min_leverage, max_leverage ))
                {
                    lev++;
                    if (leverage == 200)
                        old_levpos = lev;
                }
                if (addLeverage( 300, min_leverage, max_leverage ))
                {
                    lev++;
                    if (leverage == 300)
                        old_levpos = lev;
                }
                if (addLeverage( 400, min_leverage, max_leverage ))
                {
                    lev++;
                    if (leverage == 400)
                        old_levpos = lev;
                }
                cmbLeverage.setAdapter( adpLeverage );
                // The adapter is reattached after the rebuild and the remembered position is
                // applied, or 0 if no match was found.
                cmbLeverage.setSelection( old_levpos, true );
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        cmbValuta.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                // Every currency change overwrites the deposit field with that currency's stored
                // amount (ext), which discards any value the user typed.
                TComboItem tmp = (TComboItem)cmbValuta.getSelectedItem();
                edtDeposit.setText( Common.toString( tmp.ext, 0 ) );
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        setOnDismissListener( new android.content.DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Dismissal is routed to CustomDialog's onDismiss.
                NewDemoAccountDlg.this.onDismiss();
            }
        });
        
        btnOK.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NewDemoAccountDlg.this.onFinish();
            }
        });

        btnCancel.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NewDemoAccountDlg.this.cancel();
            }
        });

        // The listeners are attached before the spinners are filled, so the initial selections
        // reach them. In particular, the account-type listener builds the first leverage list.
        onInitDialog();
    }

    /**
     * Keeps the window title and the in-layout label in step. It may only be called after onCreate
     * has bound stcTitle.
     */
    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        stcTitle.setText(title);
    }
    
    /**
     * Appends "1:N" with value N only when min <= N <= max, and returns whether it was added so
     * the caller can track positions. Locale.ENGLISH keeps the digits ASCII.
     */
    private boolean addLeverage( int leverage, int min_leverage, int max_leverage )
    {
        if ((leverage >= min_leverage) && (leverage <= max_leverage))
        {
        String text = String.format(Locale.ENGLISH, "1:%d", leverage);
        adpLeverage.add( new TComboItem( text, leverage ));
        return true;
        }
        return false;
    }


    public void onInitDialog()
    {
        
        edtDeposit.setText( "10000" );
        Set<Integer> demo_set = new HashSet<Integer>();
        // The resource is a comma-separated list of account-type ids allowed for demo accounts.
        // Each entry must parse as an int, or parseInt throws.
        String[] demo_ids = kernel.getString(R.string.new_acc_types_demo).split("\\,");
        for(int i=0;i<demo_ids.length;i++) {
            int id = Integer.parseInt(demo_ids[i]);
            demo_set.add(id);
        }
        {
            int old_pos = 0;
            TTTradeInfo info = new TTTradeInfo(kernel);

            // Only types whose id is in the demo set are listed, in TTTradeInfo's index order. If
            // accountType is still 0, the first listed type becomes the default along with its
            // default leverage. old_pos tracks the adapter position of whichever type matches
            // accountType.
            for (int i=0;i<TTTradeInfo.AccountTypeGetCount(0);i++)
            {
                TTTradeInfo.TAccountTypeInfo acctypeinfo = info.AccountTypeInfoGetByIdx( 0, i, kernel.getLanguageID() );
                if (demo_set.contains(acctypeinfo.id)) {
                    adpAccType.add(new TComboItem( acctypeinfo.name, acctypeinfo.id ));
                    if (accountType == 0)
                    {
                        accountType = (byte)acctypeinfo.id;
                        leverage = acctypeinfo.leverage_def;
                    }
                    if (accountType == acctypeinfo.id)
                        old_pos = adpAccType.getCount() - 1;
                }
            }
            cmbAccType.setAdapter( adpAccType );
            cmbAccType.setSelection( old_pos, true );
        }

        // Map keys become the submitted code and values the shown name. The list is sorted by name
        // before the placeholder with code " " is inserted at 0, so the placeholder stays first.
        for (Map.Entry<String, String> entry : kernel.country_list.entrySet())
            adpCountry.add(new TComboSItem( entry.getValue(), entry.getKey() ));
        adpCountry.sort(new CountryComparator());
        adpCountry.insert(new TComboSItem( kernel.loadString( R.string.IDS_UNSELECTED ), " " ), 0);
        cmbCountry.setAdapter( adpCountry );
        cmbCountry.setSelection( 0, true );

        {
            int old_id = 0;
            String tmpList = kernel.loadString( R.string.bal_currency_list_demo );
            // Entries are separated by "|", and each has the form id;name;deposit. Entries without
            // exactly three parts are skipped. The id of the first valid entry becomes the default
            // currency.
            String[] entries = tmpList.split("\\|");
            for(int i=0;i<entries.length;i++)
            {
                String entry = entries[i];
                String[] tmpStr = entry.split("\\;");
                if (tmpStr.length == 3)
                {
                    int id = Common.toInt(tmpStr[0]);
                    adpValuta.add(new TComboItem( tmpStr[1], id, Common.toDouble( tmpStr[2] ) ));
                    if (adpValuta.getCount() == 1)
                        old_id = id;
                }
            }
            // Sorting by name moves the default away from its parsed position, so it is found
            // again by id. For example, "2;USD;10000|1;EUR;5000" sorts to EUR, USD, and the
            // default id 2 is selected at index 1 with deposit 10000.
            adpValuta.sort(new ValutaComparator());
            cmbValuta.setAdapter( adpValuta );
            for (int i=0;i<adpValuta.getCount();i++)
                if (adpValuta.getItem(i).value == old_id)
                {
                    cmbValuta.setSelection(i);
                    edtDeposit.setText( Common.toString( adpValuta.getItem(i).ext, 0 ) );
                    break;
                }
        }
    }
    
    /**
     * Disables the inputs and OK while a request is pending, so the form can't be submitted twice.
     */
    private void block()
    {
        edtFirstname.setEnabled(false);
        edtLastname.setEnabled(false);
        cmbCountry.setEnabled(false);
        edtEMail.setEnabled(false);
        edtPhone.setEnabled(false);
        cmbAccType.setEnabled(false);
        cmbLeverage.setEnabled(false);
        edtDeposit.setEnabled(false);
        btnOK.setEnabled(false);
        processing = true;
    }
    
    private void unblock()
    {
        processing = false;
        edtFirstname.setEnabled(true);
        edtLastname.setEnabled(true);
        cmbCountry.setEnabled(true);
        edtEMail.setEnabled(true);
        edtPhone.setEnabled(true);
        cmbAccType.setEnabled(true);
        cmbLeverage.setEnabled(true);
        edtDeposit.setEnabled(true);
        btnOK.setEnabled(true);
    }

    /**
     * Checks run in field order and the first failure returns without sending anything. Each
     * Common.DDV_* check returning false stops the submit.
     */
    private void onFinish()
    {
        String firstname = edtFirstname.getText().toString();
        if (!Common.DDV_StringEditNotEmpty( kernel, firstname, R.string.IDS_FIRST_NAME))
            return;
        
        String lastname = edtLastname.getText().toString();
        if (!Common.DDV_StringEditNotEmpty( kernel, lastname, R.string.IDS_LAST_NAME))
            return;
        
        int pos_country = cmbCountry.getSelectedItemPosition();
        // Position 0 is the placeholder inserted in onInitDialog, and -1 means nothing is
        // selected.
        if (pos_country <= 0)
        {
            Common.MessageBox( kernel, R.string.IDS_FIELD_IS_EMPTY, kernel.loadString( R.string.IDS_COUNTRY ) );
            return;
        }
        TComboSItem ext = (TComboSItem)cmbCountry.getSelectedItem();
        String country = ext.toParam();
        if (!Common.DDV_StringEditNotEmpty( kernel, country, R.string.IDS_COUNTRY))
            return;
        
        String email = edtEMail.getText().toString();
        if (!Common.DDV_StringEditNotEmpty( kernel, email, R.string.IDS_EMAIL_ADDRESS))
            return;
        if (!Common.DDV_EMail( kernel, email, R.string.IDS_EMAIL_ADDRESS))
            return;

        // Phone is sent as typed and may be empty.
        String phone = edtPhone.getText().toString();

        String sdeposit = edtDeposit.getText().toString();
        // The deposit text must pass the long check before it is converted to int.
        if (!Common.DDV_IsLongValid(kernel, sdeposit, R.string.IDS_DEPOSIT))
            return;
        int deposit = Common.toInt(sdeposit);

        int pos_accType = cmbAccType.getSelectedItemPosition();
        if (pos_accType >= 0)
        {
            TComboItem exta = (TComboItem)cmbAccType.getSelectedItem();
            accountType = (byte)exta.toParam();
        }
        else
            accountType = 0;
        
        // A missing account type blocks the submit only when group 0 defines at least one type.
        if ((accountType == 0) && (TTTradeInfo.AccountTypeGetCount(0) > 0))
        {
            Common.MessageBox( kernel, R.string.IDS_FIELD_IS_EMPTY, kernel.loadString( R.string.IDS_ACCOUNT_TYPE ) );
            return;
        }

        int pos_leverage = cmbLeverage.getSelectedItemPosition();
        // Position 0 is the leverage placeholder, so a real choice must be at position 1 or later.
        if (pos_leverage > 0)
        {
            TComboItem ext_l = (TComboItem)cmbLeverage.getSelectedItem();
            leverage = (int)ext_l.toParam();
        }
        else
        {
            Common.MessageBox( kernel, R.string.IDS_FIELD_IS_EMPTY, kernel.loadString( R.string.IDS_LEVERAGE ) );
            return;
        }
        
        int pos_valuta = cmbValuta.getSelectedItemPosition();
        int valuta = 0;
        if (pos_valuta >= 0)
        {
            TComboItem ext_c = (TComboItem)cmbValuta.getSelectedItem();
            // The currency id is sent, not its deposit amount.
            valuta = (int)ext_c.value;
        }
        else
        {
            Common.MessageBox( kernel, R.string.IDS_FIELD_IS_EMPTY, kernel.loadString( R.string.IDS_VALUTA ) );
            return;
        }
        
        // The form is locked before the request, and onReceiveData unlocks it on failure. The
        // empty strings and the zero byte fill request parameters this dialog does not collect.
        block();
        kernel.newDemoAccountRequest(firstname, lastname, country, "", "", "", email, "", phone, (byte)0, leverage, accountType, deposit, valuta );
    }

    /**
     * Spinner item with a numeric id (value) and an optional number (ext) that holds the currency
     * deposit. toString supplies the text shown by ArrayAdapter.
     */
    public class TComboItem
    {
        String text;
        long value;
        double ext;

        public TComboItem( String text, long value )
        {
            this.text = text;
            this.value = value;
            this.ext = 0;
        }

        public TComboItem( String text, long value, double ext )
        {
            this.text = text;
            this.value = value;
            this.ext = ext;
        }

        @Override
        public String toString()
        {
            return text;
        }

        public long toParam()
        {
            return value;
        }
    }

    /**
     * Spinner item whose value is a country code string and whose text is the shown name.
     */
    public class TComboSItem
    {
        String text;
        String value;

        public TComboSItem( String text, String value )
        {
            this.text = text;
            this.value = value;
        }

        @Override
        public String toString()
        {
            return text;
        }

        public String toParam()
        {
            return value;
        }
    }

     /**
      * Orders items by shown text using String.compareTo, which is case-sensitive and
      * lexicographic.
      */
     public class CountryComparator implements Comparator<TComboSItem> {

        @Override
        public int compare(TComboSItem lhs, TComboSItem rhs) {
            return lhs.toString().compareTo(rhs.toString());
        }
    }
     
     public class ValutaComparator implements Comparator<TComboItem> {

        @Override
        public int compare(TComboItem lhs, TComboItem rhs) {
            return lhs.toString().compareTo(rhs.toString());
        }
    }    

    /**
     * Success events close the dialog, while disconnect and authorization-failure events re-enable
     * the form so the user can retry. Every case returns false.
     */
    @Override
    public boolean onReceiveData(Common.ClOperType operType, int error_code, int error_flags, long error_arg1, long error_arg2, String error_str0, String error_str1, String error_str2, String error_str3)
    {
        switch (operType)
        {
            case eOpenNewAccount:
                this.cancel();
                break;
            case eAuthorized:
                this.cancel();
                break;
            case eDisconnected:
                // В любом случае разблокируемся
                unblock();
                break;
            case eTotalDisconnected:
                // A total disconnect unlocks the form only when error_code is 1.
                if (error_code == 1)
                    unblock();
                break;
            case eAuthorizationFailed:
                unblock();
                break;
            case eAuthorizationFailedEx:
                unblock();
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Claims every request regardless of error_arg1.
     */
    @Override
    public boolean isMineRequest(int error_arg1){
        return true;
    }


}
