/*
 * Shows a title and a message passed as Intent extras, with a button that closes the screen.
 * Before the layout is inflated, it applies a display locale chosen by a numeric language ID. Each
 * time it is created, it sets the startNotifications flag in the COMMON preferences.
 */
package com.ixdavel.tt;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ixdavel.tt.trans.Common;

import java.util.Locale;

public class SystemMessage extends Activity {

    public String title;
    public String message;
    public int languageID;

    public TextView stcTitle;
    public TextView stcMessage;
    public Button btnClose;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Used when the Intent has no extras. If extras exist but lack languageID, getInt returns
        // 0, which falls to the English default.
        languageID = 1033;

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            title = bundle.getString("title");
            message = bundle.getString("message");
            languageID = bundle.getInt("languageID");
        }

        // Runs before setContentView so the inflated layout resolves its strings in the chosen
        // locale.
        setLanguage();

        super.onCreate(savedInstanceState);
        setContentView(R.layout.system_message);

        setTitle(title);

        stcTitle = (TextView) findViewById(R.id.stcTitle);
        stcMessage = (TextView) findViewById(R.id.stcMessage);
        btnClose = (Button) findViewById(R.id.btnClose);

        stcTitle.setText(title);
        stcMessage.setText(message);

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();

            }
        });

        // commit writes synchronously, and the flag is set to true on every creation.
        SharedPreferences preferences = getSharedPreferences("COMMON", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("startNotifications", true);
        editor.commit();

    }

    /**
     * Maps the ID to a Locale, with unknown IDs giving English, and publishes it in Common.locale
     * for other code. On API 17 and later it also sets the layout direction from the locale.
     * updateConfiguration changes the app's Resources in place.
     */
    public void setLanguage() {

        Locale locale = null;

            Resources res = getResources();
            DisplayMetrics dm = res.getDisplayMetrics();
            Configuration conf = res.getConfiguration();

            switch (languageID) {
                case 1025: //ar
                    locale = new Locale("en");
                    break;
                case 1028://cn
                    locale = new Locale("zh", "TW");
                    break;
                case 2052://cn
                    locale = new Locale("zh", "CN");
                    break;
                case 1033://en
                    locale = new Locale("en");
                    break;
                case 1036://fr
                    locale = new Locale("fr");
                    break;
                case 1041://jp
                    locale = new Locale("ja");
                    break;
                case 1046://pt
                    locale = new Locale("pt");
                    break;
                case 1049://ru
                    locale = new Locale("ru");
                    break;
                case 3082://es
                    locale = new Locale("es");
                    break;
                case 1055://tu
                    locale = new Locale("tr");
                    break;
                case 1065://fa
                    // Persian is used only from API 17 on; older versions fall back to English.
                    if (Build.VERSION.SDK_INT >= 17) {
                        locale = new Locale("fa");
                    } else {
                        locale = new Locale("en");
                    }
                    break;
                case 1066://vn
                    locale = new Locale("vi");
                    break;
                default:
                    locale = new Locale("en");
            }
            Common.locale = locale;
            conf.locale = locale;
            if (Build.VERSION.SDK_INT >= 17) {
                conf.setLayoutDirection(Common.locale);
            }
            res.updateConfiguration(conf, dm);

    }

    public void cancel() {
        finish();
    }
}
