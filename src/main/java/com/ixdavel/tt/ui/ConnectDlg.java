/*
 * Shows the server address and connection progress while kernel.connection connects and
 * authorizes, and reacts to the connection events passed to onReceiveData. onCreate wires the
 * buttons, fills the fields and starts a connect at once. While the connection waits to reconnect,
 * a Timer fires every 500 ms on its own thread and posts a message to OnTimerHandler, which
 * updates the countdown and reconnects when it runs out. A disconnect or an authorization result
 * dismisses the dialog, and a failure is followed by an error box.
 */
package com.ixdavel.tt.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ixdavel.tt.Connection;
import com.ixdavel.tt.R;
import com.ixdavel.tt.TTMain;
import com.ixdavel.tt.trans.Common;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class ConnectDlg extends Dialog {

    TTMain kernel;
    /**
     * Set true by onInitDialog and false whenever the dialog is dismissed or cancelled.
     */
    boolean isWindow;
    TextView stcTitle;
    TextView edtServer;
    TextView edtStatus;
    Button btnConnect;
    Button btnCancel;
    /**
     * Null until the first wait; each eWaitingConnect creates a new Timer because a cancelled
     * Timer cannot schedule again.
     */
    Timer timer;

    /**
     * Built with the no-argument Handler constructor, so messages run on the looper of the thread
     * that constructs the dialog; the timer thread only posts messages and never touches the
     * views.
     */
    Handler OnTimerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // With 3 remaining, the status shows the reconnect format filled with "3". At 0 or
            // below, the timer stops and onConnect reconnects at once.
            int remain = kernel.getRemainToReconnect();
            if (remain > 0) {
                String s = String.format(Common.locale, kernel.getString(R.string.IDS_LOGIN_RECONNECT_FORMAT), Common.toString(remain));
                edtStatus.setText(s);
            } else {
                timer.cancel();
                onConnect();
            }
        };
    };

    public class OnTimerTask extends TimerTask {
        @Override
        public void run() {
            Message message = new Message();
            OnTimerHandler.sendMessage(message);
        }
    }

    public ConnectDlg(TTMain _kernel) {
        super(_kernel, _kernel.getThemeId(false));
        kernel = _kernel;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.connect_dlg);

        String title = kernel.loadString(R.string.IDS_CONNECT);
        setTitle(title);
        // On API 23 and later the title is also shown in the layout's stcTitle view.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            stcTitle = findViewById(R.id.stcTitle);
            stcTitle.setVisibility(View.VISIBLE);
            stcTitle.setText(title);
        }

        isWindow = false;

        edtServer = findViewById(R.id.stcServer);
        edtStatus = findViewById(R.id.stcStatus);

        btnConnect = findViewById(R.id.btnOK);
        btnCancel = findViewById(R.id.btnCancel);

        isWindow = false;
        timer = null;

        btnConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onConnect();
            }
        });

        // Stops the countdown, dismisses, then tells the kernel to abandon the attempt.
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (timer != null) {
                    timer.cancel();
                }
                isWindow = false;
                dismiss();
                kernel.cancelConnecting();
            }
        });

        // onInitDialog makes the dialog non-cancelable, so the back key and outside touches do not
        // close it.
        onInitDialog();
        onConnect();
    }

    public void onInitDialog () {
        String s = String.format(Locale.ENGLISH, "%s : %d", kernel.connection.host, kernel.connection.port);
        edtServer.setText(s);
        edtStatus.setText(R.string.IDS_LOGIN_CONNECTING);
        isWindow = true;
        setCancelable(false);
    }

    /**
     * Shared by the Connect button, by the countdown reaching zero and by onCreate; it disables
     * Connect until eWaitingConnect enables it again.
     */
    public void onConnect() {
        if (timer != null) {
            timer.cancel();
        }
        btnConnect.setEnabled(false);

        String s = String.format(Locale.ENGLISH, "%s : %d", kernel.connection.host, kernel.connection.port);
        edtServer.setText(s);
        edtStatus.setText(R.string.IDS_LOGIN_CONNECTING);

        kernel.connection.connect();
    }

    /**
     * _reason is read only for eAuthorizationFailed, and str only for eAuthorizationFailedEx;
     * v_int is not read.
     */
    public void onReceiveData(Common.ClOperType operType, int v_int, int _reason, String str) {
        switch (operType) {
            case eDisconnected:
                if (timer != null) {
                    timer.cancel();
                }
                // Also drops queued timer messages, so a tick that was already posted cannot call
                // onConnect after the dialog is gone.
                OnTimerHandler.removeCallbacksAndMessages(null);
                isWindow = false;
                dismiss();
                break;
            case eConnecting:
                if (timer != null) {
                    timer.cancel();
                }
                // Shows the address currently being tried, taken from getCurrentAddress.
                Connection.ConnAddr addr = kernel.connection.getCurrentAddress();
                String s1 = String.format(Locale.ENGLISH, "%s : %d", addr.host, addr.port);
                edtServer.setText(s1);
                edtStatus.setText(R.string.IDS_LOGIN_CONNECTING);
                btnConnect.setEnabled(false);
                break;
            case eWaitingConnect: {
                Connection.ConnAddr addr1 = kernel.connection.getCurrentAddress();
                String s2 = String.format(Locale.ENGLISH, "%s : %d", addr1.host, addr1.port);
                edtServer.setText(s2);
                String s3 = String.format(Common.locale, kernel.getString(R.string.IDS_LOGIN_RECONNECT_FORMAT), Common.toString(kernel.getRemainToReconnect()));
                edtStatus.setText(s3);
                btnConnect.setEnabled(true);

                // The first tick comes after 500 ms, then one every 500 ms until cancelled.
                timer = new Timer();
                timer.schedule(new OnTimerTask(), 500, 500);
                break;
            }
            case eAuthoriting:
                edtStatus.setText(R.string.IDS_LOGIN_AUTHORIZATION);
                break;
            case eAuthorized:
                edtStatus.setText(R.string.IDS_LOGIN_AUTHORIZED);
                dismiss();
                isWindow = false;
                break;
            case eAuthorizationFailedEx: {
                if (timer != null) {
                    timer.cancel();
                }
                dismiss();
                isWindow = false;

                // The message text str is shown as it is.
                AlertDialog.Builder builder = new AlertDialog.Builder(kernel);
                builder.setCancelable(false).setTitle(R.string.IDS_ERROR)
                        .setMessage(str)
                        .setPositiveButton(kernel.loadString(R.string.IDS_OK),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });
                AlertDialog alert = builder.create();
                alert.show();
                break;
            }
            case eAuthorizationFailed: {
                if (timer != null) {
                    timer.cancel();
                }
                dismiss();
                isWindow = false;

                AlertDialog.Builder builder = new AlertDialog.Builder(kernel);
                builder.setCancelable(false).setTitle(R.string.IDS_ERROR)
                        .setPositiveButton(kernel.loadString(R.string.IDS_OK),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });

                // Reason codes 0 to 3 each select a message, and any other value falls back to the
                // same message as 0.
                switch (_reason) {
                    case 0:
                        builder.setMessage(R.string.IDS_LOGIN_FAIL_AUTH);
                        break;
                    case 1:
                        builder.setMessage(R.string.IDS_LOGIN_FAIL_VERSION);
                        break;
                    case 2:
                        builder.setMessage(R.string.IDS_LOGIN_FAIL_DISABLED);
                        break;
                    case 3:
                        builder.setMessage(R.string.IDS_LOGIN_FAIL_EXISTS);
                        break;
                    default:
                        builder.setMessage(R.string.IDS_LOGIN_FAIL_AUTH);
                        break;
                }
                AlertDialog alert = builder.create();
                alert.show();
                break;
            }
            default:
                break;
        }
    }
}
