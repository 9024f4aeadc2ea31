/*
 * Offers two buttons that close the dialog and open a web page in an external viewer: one
 * registers a real or demo account, and the other opens the private-area login. The isReal flag
 * passed to the constructor chooses the registration link, the IB code that is appended and the
 * title label text. Before the link opens, both buttons call kernel.addExistentLogin with that
 * flag.
 */
package com.ixdavel.tt.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ixdavel.tt.R;
import com.ixdavel.tt.TTMain;

public class NewWebAccountDlg extends CustomDialog {
    
    TextView stcTitle;
    
    Button btnRegisterArea;
    Button btnLogArea;
    
    /**
     * Chooses between the real-account and demo-account link, IB code and label text.
     */
    boolean isReal;
    
    public boolean processing = false;

    public NewWebAccountDlg(TTMain k, boolean isReal) {
        super(k, k.isTabled ? 0 : k.getThemeId(true));
        this.isReal = isReal;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_web_account_dlg);
        stcTitle = (TextView)findViewById(R.id.stcTitle);
        setTitle(stcTitle.getText());
        stcTitle.setVisibility(kernel.isTabled&&Build.VERSION.SDK_INT<23?View.GONE:View.VISIBLE);
        btnRegisterArea = (Button)findViewById(R.id.btnRegisterArea);
        btnLogArea = (Button)findViewById(R.id.btnLogArea);

        setOnDismissListener( new android.content.DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                NewWebAccountDlg.this.onDismiss();
            }
        });
        
        btnRegisterArea.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NewWebAccountDlg.this.cancel();
                kernel.addExistentLogin(isReal);
                // When the matching IB code is non-empty, "/ib/<code>" is appended to the base
                // link; an empty code leaves the link unchanged.
                String scmd = kernel.loadString(isReal?R.string.open_new_acc_real_link:R.string.open_new_acc_demo_link);
                if (isReal) {
                    if (kernel.ibCodeReal.length() > 0)
                        scmd += "/ib/"+kernel.ibCodeReal;
                } else {
                    if (kernel.ibCodeDemo.length() > 0)
                        scmd += "/ib/"+kernel.ibCodeDemo;
                }
                Intent _intent = new Intent(Intent.ACTION_VIEW, Uri.parse(scmd));
                // FLAG_ACTIVITY_NO_HISTORY keeps the opened viewer activity out of the back stack
                // once the user leaves it.
                _intent.setFlags(_intent.getFlags()|Intent.FLAG_ACTIVITY_NO_HISTORY);
                kernel.startActivity(_intent);
            }
        });

        btnLogArea.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NewWebAccountDlg.this.cancel();
                kernel.addExistentLogin(isReal);
                // This link is the same for real and demo accounts; isReal only affects the
                // addExistentLogin call.
                String scmd = kernel.loadString(R.string.login_private_area_link);
                Intent _intent = new Intent(Intent.ACTION_VIEW, Uri.parse(scmd));
                _intent.setFlags(_intent.getFlags()|Intent.FLAG_ACTIVITY_NO_HISTORY);
                kernel.startActivity(_intent);
            }
        });

        onInitDialog();
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        stcTitle.setText(title);
    }

    /**
     * Only the label text changes here, so the window title keeps the layout's text set in
     * onCreate.
     */
    public void onInitDialog()
    {
        stcTitle.setText(kernel.loadString(isReal?R.string.IDS_OPEN_REAL_THROUGH_SITE:R.string.IDS_OPEN_DEMO_THROUGH_SITE));
    }    
    
}
