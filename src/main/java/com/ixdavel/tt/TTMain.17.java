package com.ixdavel.tt;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import com.ixdavel.tt.trans.CTTime;
import com.ixdavel.tt.trans.Common;
import com.ixdavel.tt.trans.TTTradeInfo;
import com.ixdavel.tt.trans.TVersion;
import com.ixdavel.tt.ui.AccHistView;
import com.ixdavel.tt.ui.AccountConfirmationDlg;
import com.ixdavel.tt.ui.ChartView;
import com.ixdavel.tt.ui.ConnectDlg;
import com.ixdavel.tt.ui.InstrumentPropertyDlg;
import com.ixdavel.tt.ui.MarginView;
import com.ixdavel.tt.ui.OperResultDlg;
import com.ixdavel.tt.ui.OrdHistView;
import com.ixdavel.tt.ui.OrdersView;
import com.ixdavel.tt.ui.PasswordConfirmationDlg;
import com.ixdavel.tt.ui.PositionsView;
import com.ixdavel.tt.ui.QuotesView;
import com.ixdavel.tt.ui.SumPosView;
import java.util.Timer;

public class TTMain extends AppCompatActivity {
    public QuotesView quotesView = null;
    public ChartView chartView = null;
    public SumPosView sumposView = null;
    public PositionsView positionsView = null;
    public OrdersView ordersView = null;
    public MarginView marginView = null;
    public AccHistView acchistView = null;
    public OrdHistView ordhistView = null;
    ConnectDlg connectDlg = null;

    public Button crosshairButton;

    public boolean auto_update;

    OperResultDlg operSuccessDlg;
    public Connection connection = new Connection(this);
    public Storage storage = new Storage(this);
    int languageID;

    Timer timer;

    public int time_offset;
    boolean pDialogShown;
    ProgressDialog pDialog;
    AlertDialog alertDialog;
    public int view_page = -1;

    public boolean isTabled;
    public boolean login_changed = false;
    boolean is_new_account = false;
    int recv_state = 0;

    public boolean app_installed_manually;

    TVersion cancelled_ver;
    TVersion available_ver;

    String url_for_update;
    int crc_for_update;
    String notification_message;
    String CHANNEL_ID;
    NotificationManager notificationManager;
    Notification notification;
    CTTime curTime;
    CTTime cancelled_time;

    boolean quotesSubscribed;

    /**
     * Handles incoming server notifications and routes each one to the dialogs,
     * views and notifications that need it.
     */
    public void onReceiveNotify(Common.ClOperType type, int status, int value, long code, long id, String text, String reason, String text2, String text3) {
	String title, message;

	// Most data cases end early with isConnected() false, so messages that arrive after a
	// disconnect never reach the views.
	switch (type) {
	    case eConnecting:
		connectDlg.onReceiveData(type, status, value, text);
		break;
	    case eWaitingConnect:
		connectDlg.onReceiveData(type, status, value, text);
		break;
	    case eDisconnected:
		// The timer is nulled as well as cancelled, so every path that stops it can test for null
		// and repeat the stop without harm.
		if (timer != null) {
		    timer.cancel();
		    timer = null;
		}
		trace(R.string.IDS_CONNECTION_CLOSED);
		playEventSound(Common.EVENT_TYPE.etDISCONNECT);
		connectDlg.onReceiveData(type, status, value, text);
		notifyWindows(type, status, value, code, id, text, reason);
		operSuccessDlg.cancel();
		// value 1 on a disconnect is the only case that shows the "Server not found" toast.
		if (value == 1) {
		    Toast.makeText(this, "Server not found", Toast.LENGTH_LONG).show();
		}
		// The session state is reset before the views are told, so a reconnect starts from a zero
		// time offset and an empty currency list.
		time_offset = 0;
		recv_state = 0;
		storage.clearCurrencies();
		prepareMainMenu();
		quotesView.onReceiveData(type, 0);
		chartView.onReceiveData(type, 0);
		sumposView.onReceiveData(type, 0);
		positionsView.onReceiveData(type, 0);
		ordersView.onReceiveData(type, 0);
		marginView.onReceiveData(type, 0);
		acchistView.onReceiveData(type, 0);
		ordhistView.onReceiveData(type, 0);

		// The short-circuit means nextAddress(true) runs only when nextAddress(false) returns
		// false. A reconnect starts only if one of them returns true.
		if (connection.nextAddress(false) || connection.nextAddress(true))
		    startConnecting();
		break;
	    // Unlike eDisconnected, this path never starts a reconnect. It also cancels any open alert
	    // dialog.
	    case eTotalDisconnected:
		if (timer != null) {
		    timer.cancel();
		    timer = null;
		}
		time_offset = 0;
		notifyWindows(type, status, value, code, id, text, reason);
		operSuccessDlg.cancel();
		if (alertDialog != null)
		    alertDialog.cancel();
		prepareMainMenu();
		quotesView.onReceiveData(type, 0);
		chartView.onReceiveData(type, 0);
		sumposView.onReceiveData(type, 0);
		positionsView.onReceiveData(type, 0);
		ordersView.onReceiveData(type, 0);
		marginView.onReceiveData(type, 0);
		acchistView.onReceiveData(type, 0);
		ordhistView.onReceiveData(type, 0);

		// status 1 suppresses the disconnect trace.
		if (status != 1)
		    trace(R.string.IDS_TERMINAL_IS_DISCONNECTED_FORMAT, getCurrentLogin().user);
		setAppTitle();
		crosshairButton.setBackgroundDrawable(null);
		break;
	    case eConnected:
		connectDlg.onReceiveData(type, status, value, text);
		break;
	    case eAuthorized:
		connectDlg.onReceiveData(type, status, value, text);
		notifyWindows(type, status, value, code, id, text, reason);
		trace(R.string.IDS_TERMINAL_IS_CONNECTED_FORMAT, getCurrentLogin().user);
		playEventSound(Common.EVENT_TYPE.etCONNECT);
		setAppTitle();
		// Settings load once per login change, because login_changed is cleared at the end of this
		// case. view_page -1 means no page is chosen and becomes 0. When isTabled is set, page 0
		// becomes 1.
		if (login_changed) {
		    loadCommonSettings();
		    if (view_page == -1)
			view_page = 0;

		    if (isTabled && view_page == 0)
			view_page = 1;
		    setCurrentTab(view_page);
		    chartView.updateAutoscrollButton();
		}

		chartView.updateCrosshairButton();
		prepareMainMenu();
		// Only quotesView gets value here; the other views get 0.
		quotesView.onReceiveData(type, value);
		chartView.onReceiveData(type, 0);
		sumposView.onReceiveData(type, 0);
		positionsView.onReceiveData(type, 0);
		ordersView.onReceiveData(type, 0);
		marginView.onReceiveData(type, 0);
		acchistView.onReceiveData(type, 0);
		ordhistView.onReceiveData(type, 0);
		chartView.updateAutoscrollButton();
		chartView.updateCrosshairButton();
		login_changed = false;
		break;
	    case eAuthorizationFailed:
		// is_new_account is cleared on the first failure, so only that failure is traced as "New
		// Account". Later ones use the current login's user.
		if (is_new_account) {
		    is_new_account = false;
		    trace(R.string.IDS_AUTHORIZE_ERROR_FORMAT, "New Account");
		} else
		    trace(R.string.IDS_AUTHORIZE_ERROR_FORMAT, getCurrentLogin().user);
		playEventSound(Common.EVENT_TYPE.etDISCONNECT);
		if (timer != null) {
		    timer.cancel();
		    timer = null;
		}
		connectDlg.onReceiveData(type, status, value, text);
		notifyWindows(type, status, value, code, id, text, reason);
		break;
	    case eAuthorizationFailedEx:
		if (is_new_account) {
		    is_new_account = false;
		    trace(R.string.IDS_AUTHORIZE_TEXT_ERROR_FORMAT, "New Account", text);
		} else {
		    trace(R.string.IDS_AUTHORIZE_TEXT_ERROR_FORMAT, getCurrentLogin().user, text);
		}
		playEventSound(Common.EVENT_TYPE.etDISCONNECT);
		if (timer != null) {
		    timer.cancel();
		    timer = null;
		}
		connectDlg.onReceiveData(type, status, value, text);
		notifyWindows(type, status, value, code, id, text, reason);
		break;
	    case eAccountInfo:
		if (!isConnected())
		    break;
		notifyWindows(type, status, value, code, id, text, reason);
		break;
	    case eQuoteSubscribe:
		if (!isConnected())
		    break;
		// quotesSubscribed is set whatever the code is. The views are updated only when code is 0.
		quotesSubscribed = true;
		notifyWindows(type, status, value, code, id, text, reason);
		if (code == 0) {
		    quotesView.onReceiveData(type, value, code, id);
		    sumposView.onReceiveData(type, value, code, id);
		    positionsView.onReceiveData(type, value, code, id);
		}
		break;
	    case eQuoteUnSubscribe:
		if (!isConnected())
		    break;
		notifyWindows(type, status, value, code, id, text, reason);
		if (code == 0) {
		    quotesView.onReceiveData(type, value);
		    sumposView.onReceiveData(type, value);
		}
		break;
	    case eInstrumentInfo:
		if (!isConnected())
		    break;
		// reason must be non-null here because its length is read. A non-empty reason adds a
		// second line to the alert.
		if (code != 0) {
		    title = loadString(R.string.IDS_INSTRUMENT_PROPERTY_E);
		    if (reason.length() > 0)
			title += "\n" + loadString(R.string.IDS_REASON_IS) + reason;
		    new AlertDialog.Builder(this).setMessage(title).setPositiveButton(loadString(R.string.IDS_OK),
			    new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				    dialog.dismiss();
				}
			    }).create().show();
		    break;
		}
		InstrumentPropertyDlg dlg = new InstrumentPropertyDlg();
		dlg.show(getSupportFragmentManager(), "InstrumentPropertyDlg");
		break;
	    case eExecuteOrder:
		if (!isConnected())
		    break;
		trace(text);
		break;
	    case eAccountHistory:
		if (!isConnected())
		    break;
		acchistView.onReceiveData(type, status, value, code, id, text, reason);
		break;
	    case eOrderHistory:
		if (!isConnected())
		    break;
		ordhistView.onReceiveData(type, value, code, id, text, reason);
		break;
	    case eChartViewInit:
		chartView.loadStates(true);
		break;
	    case eBar:
	    case eGraphHistory:
	    case eGraphHistoryInit:
		if (!isConnected())
		    break;
		notifyWindows(type, status, value, code, id, text, reason);
		chartView.onReceiveData(type, value, code, id, text, reason);
		break;
	    case eQuote:
		if (!isConnected())
		    break;
		notifyWindows(type, status, value, code, id, text, reason);
		quotesView.onReceiveData(type, value);
		chartView.onReceiveData(type, value);
		sumposView.onReceiveData(type, value);
		positionsView.onReceiveData(type, value);
		marginView.onReceiveData(type, value);
		break;
	    case eQuoteVal1:
		if (!isConnected())
		    break;
		notifyWindows(type, status, value, code, id, text, reason);
		sumposView.onReceiveData(type, value);
		break;
	    case eNewBrokerPrice:
		if (!isConnected())
		    break;
		notifyWindows(type, status, value, code, id, text, reason);
		break;
	    case eCurrencies:
		if (!isConnected())
		    break;
		notifyWindows(type, status, value, code, id, text, reason);
		break;
	    case eMakeOrder:
		if (!isConnected())
		    break;
		// A successful order with id 0 is neither traced nor shown in a result dialog. When
		// notifyWindows returns true, the result dialog is skipped.
		if (code == 0) {
		    if (id != 0)
			trace(text);
		} else
		    trace(getOrderErrorDescription(id, text, reason));
		if (notifyWindows(type, status, value, code, id, text, reason))
		    break;
		if (id != 0)
		    showOrderResult(code != 0, id, value, text, reason);
		break;
	    case eSetOrder:
		if (!isConnected())
		    break;
		if (code != 0) {
		    trace_error(String.format(Common.locale, loadString(R.string.IDS_SET_ORDER_ERROR)), text,
			    reason);
		}
		chartView.onReceiveData(type, value, code, id, text, reason);
		ordersView.onReceiveData(type, value, code, id, text, reason);
		break;
	    case eMakeDeal:
		if (!isConnected())
		    break;
		if (code == 0) {
		    if (status != 0)
			trace(text);
		} else
		    trace_error(R.string.IDS_DEAL_ERROR, text, reason);
		sumposView.onReceiveData(type, value, code, id, text, reason);
		positionsView.onReceiveData(type, value, code, id, text, reason);
		// This notifyWindows form also passes text2 and text3.
		if (notifyWindows(type, status, value, code, id, text, reason, text2, text3))
		    break;
		showDealResult(code != 0, value, text, reason);
		break;
	    case eClosePosition:
		if (!isConnected())
		    break;
		if (code == 0) {
		    if (status != 0)
			trace(text);
		} else
		    trace_error(R.string.IDS_CLOSE_POSITION_ERROR, text, reason);
		sumposView.onReceiveData(type, value, code, id, text, reason);
		positionsView.onReceiveData(type, value, code, id, text, reason);
		if (notifyWindows(type, status, value, code, id, text, reason, text2, text3))
		    break;
		showDealResult(code != 0, value, text, reason);
		break;
	    case eChangePassword:
		if (!isConnected())
		    break;
		if (code == 0)
		    trace(loadStringEx(R.string.IDS_PASSWORD_IS_CHANGED));
		else
		    trace_error(R.string.IDS_CHANGE_PASSWORD_ERROR, reason);
	    {
		String newpass = text;
		if (code != 0) {
		    title = loadString(R.string.IDS_CHANGE_PASSWORD_ERROR);
		    if (reason.length() > 0)
			title += "\n" + loadString(R.string.IDS_REASON_IS) + reason;
		    new AlertDialog.Builder(this).setMessage(title)
			    .setPositiveButton(loadString(R.string.IDS_OK), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				    dialog.dismiss();
				}
			    }).create().show();
		    break;
		}
		PasswordConfirmationDlg confirm_pass_dlog = new PasswordConfirmationDlg();
		Bundle main_bundle = new Bundle();
		main_bundle.putBoolean("isPhone", false);
		main_bundle.putString("password", newpass);
		confirm_pass_dlog.setArguments(main_bundle);
		confirm_pass_dlog.show(getSupportFragmentManager(), "PasswordConfirmationDlg");
	    }
	    break;
	    case eChangePhonePassword:
		if (!isConnected())
		    break;
		if (code == 0)
		    trace(loadString(R.string.IDS_PHONE_PASSWORD_IS_CHANGED));
		else
		    trace_error(R.string.IDS_CHANGE_PHONE_PASSWORD_ERROR, reason);
	    {
		String newpass = text;
		if (code != 0) {
		    title = loadString(R.string.IDS_CHANGE_PHONE_PASSWORD_ERROR);
		    if (reason.length() > 0)
			title += "\n" + loadString(R.string.IDS_REASON_IS) + reason;
		    new AlertDialog.Builder(this).setMessage(title)
			    .setPositiveButton(loadString(R.string.IDS_OK), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				    dialog.dismiss();
				}
			    }).create().show();
		    break;
		}
		PasswordConfirmationDlg confirm_pass_dlog = new PasswordConfirmationDlg();
		Bundle main_bundle = new Bundle();
		main_bundle.putBoolean("isPhone", true);
		main_bundle.putString("password", newpass);
		confirm_pass_dlog.setArguments(main_bundle);
		confirm_pass_dlog.show(getSupportFragmentManager(), "PasswordConfirmationDlg");
	    }
	    break;
	    case eTimer:
		onTimer();
		break;
	    case eCreateWithdrawal:
	    case eCancelWithdrawal:
		if (!isConnected())
		    break;
		if (notifyWindows(type, status, value, code, id, text, reason))
		    break;
		showBalanceResult(code != 0, value, text, reason);
		break;
	    case eWithdrawals:
		isConnected();
		break;
	    case eChangeBalance:
		if (!isConnected())
		    break;
		notifyWindows(type, status, value, code, id, text, reason);
		marginView.onReceiveData(type, value);
		showBalanceResult(code != 0, value, text, reason);
		break;
	    case eChangeMarginData:
		if (!isConnected())
		    break;
		sumposView.onReceiveData(type, value);
		marginView.onReceiveData(type, value);
		break;
	    case eDeleteOrder:
		if (!isConnected())
		    break;
		if (code != 0) {
		    trace_error(loadStringEx(R.string.IDS_DELETE_ORDER_ERROR), text, reason);
		}
		chartView.onReceiveData(type, value, code, text, reason);
		positionsView.onReceiveData(type, value, code, id, text, reason);
		ordersView.onReceiveData(type, value, code, id, text, reason);
		if (notifyWindows(type, status, value, code, id, text, reason))
		    break;
		// A delete shows a result dialog only on error.
		if (code != 0)
		    showOrderResult(code != 0, id, value, text, reason);
		break;
	    case eChangeOrder:
		if (!isConnected())
		    break;
		if (code != 0 && status != 0) {
		    trace_error(String.format(Common.locale, loadStringEx(R.string.IDS_CHANGE_ORDER_ERROR)), text,
			    reason);
		}
		if (chartView != null)
		    chartView.onReceiveData(type, value, code, id, text, reason);
		positionsView.onReceiveData(type, value, code, id, text, reason);
		ordersView.onReceiveData(type, value, code, id, text, reason);
		break;
	    case eChangeTSOrder:
		if (!isConnected())
		    break;
		chartView.onReceiveData(type, value, code, id, text, reason);
		positionsView.onReceiveData(type, value, code, id, text, reason);
		ordersView.onReceiveData(type, value, code, id, text, reason);
		break;
	    case eDeletePosition:
		if (!isConnected())
		    break;
		if (chartView != null)
		    chartView.onReceiveData(type, value, code, id, text, reason);
		sumposView.onReceiveData(type, value, code, id, text, reason);
		positionsView.onReceiveData(type, value, code, id, text, reason);
		break;
	    case eOpenPositions:
		if (!isConnected())
		    break;
		chartView.onReceiveData(type, value, code, id, text, reason);
		sumposView.onReceiveData(type, value, code, id, text, reason);
		positionsView.onReceiveData(type, value, code, id, text, reason);
		break;
	    case eSumOpenPositions:
		if (!isConnected())
		    break;
		marginView.onReceiveData(type, value);
		break;
	    case eUnlockPositions:
		if (!isConnected())
		    break;
		if (code == 0) {
		    if (status != 0)
			trace(text);
		} else
		    trace_error(R.string.IDS_UNLOCK_POSITIONS_ERROR, text, reason);
		sumposView.onReceiveData(type, value, code, id, text, reason);
		positionsView.onReceiveData(type, value, code, id, text, reason);
		if (notifyWindows(type, status, value, code, id, text, reason))
		    break;
		showDealResult(code != 0, value, text, reason);
		break;
	    case eOrders:
		if (!isConnected())
		    break;
		positionsView.onReceiveData(type, value, code, id, text, reason);
		ordersView.onReceiveData(type, value, code, id, text, reason);
		break;
	    case eOpenNewAccount:
		// A non-zero id restores settings before the dialog appears.
		if (id != 0)
		    restoreSettings(false);
		notifyWindows(type, status, value, code, id, text, reason);
		String title_msg, description_msg;
		// A non-empty text3 selects the real-account texts, which also format text3. Otherwise the
		// demo texts are used. The first lookup argument is 1 for real and 0 for demo, and code is
		// cast to int as the account type id. A returned id of 0 leaves only the base account
		// name.
		if (text3.length() > 0) {
		    title_msg = loadString(R.string.IDS_NEW_REAL_ACCOUNT);
		    String couragen_name = loadString(R.string.IDS_REAL_ACCOUNT);

		    TTTradeInfo.TAccountTypeInfo typeAccount = new TTTradeInfo(this)
			    .AccountTypeInfoFindByID(1, (int) code, getLanguageID());
		    if (typeAccount.id != 0)
			    couragen_name += " / " + typeAccount.name;

		    description_msg = String.format(Common.locale, loadString(R.string.IDS_NEW_ACCOUNT_DESC_REAL), Common.toString(value), couragen_name, text, reason, text2, text3);
		} else {
		    title_msg = loadString(R.string.IDS_NEW_DEMO_ACCOUNT);
		    String couragen_name = loadString(R.string.IDS_DEMO_ACCOUNT);

		    TTTradeInfo.TAccountTypeInfo typeAccount = new TTTradeInfo(this)
			    .AccountTypeInfoFindByID(0, (int) code, getLanguageID());
		    if (typeAccount.id != 0)
			    couragen_name += " / " + typeAccount.name;

		    description_msg = String.format(Common.locale, loadString(R.string.IDS_NEW_ACCOUNT_DESC_DEMO), Common.toString(value), couragen_name, text, reason, text2);
		}
		AccountConfirmationDlg account_confirm_dlg = new AccountConfirmationDlg();
		Bundle bundle = new Bundle();
		bundle.putString("title", title_msg);
		bundle.putString("description", description_msg);
		account_confirm_dlg.setArguments(bundle);
		account_confirm_dlg.show(getSupportFragmentManager(), "AccountConfirmationDlg");
		break;
	    // A new version is offered only when the app was installed manually, the session is
	    // connected, the announced version is newer than the running one, and auto_update is on.
	    // available_ver is updated from value before any of the later checks, so it holds the last
	    // announced version even when no notification follows.
	    case eNewTTVersion:
		if (!app_installed_manually)
		    break;
		if (!isConnected())
		    break;
		notifyWindows(type, status, value, code, id, text, reason);
		available_ver.put(value);
		if (!getAppVersion().less(available_ver))
		    break;
		if (!auto_update)
		    break;
		curTime.GetCurTTime(time_offset);
		int elapsed = 0;
		if (!cancelled_ver.isNone())
		    elapsed = CTTime.GetDiff_Slow(curTime, cancelled_time);
		// a cancelled version is not offered again within a day
		if (!cancelled_ver.isNone() && !cancelled_ver.less(available_ver)
				&& elapsed <= (3600 * 24))
		    break;
		message = String.format(Common.locale, loadString(R.string.IDS_NEWTTVER_TEXT_FORMAT),
				available_ver.toString(), null);
		title = loadString(R.string.company_name) + " " + loadString(R.string.IDS_MESSAGE_FIELD);

		Intent ntnIntent = new Intent(this, Downloader.class);
		ntnIntent.removeExtra("crc");
		ntnIntent.putExtra("url", url_for_update);
		ntnIntent.putExtra("crc", crc_for_update);
		ntnIntent.putExtra("user", connection.http_proxy.user);
		ntnIntent.putExtra("pass", connection.http_proxy.pass);
		ntnIntent.putExtra("filename", loadString(R.string.files_folder) + ".apk");
		ntnIntent.putExtra("languageID", languageID);

		// FLAG_UPDATE_CURRENT makes a matching pending intent carry these new extras.
		// FLAG_IMMUTABLE is required for pending intents on recent Android releases.
		int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, ntnIntent, flags);
		// Update offers post under notification id 2 and system messages under id 1. Any earlier
		// notification is cancelled before a new one is posted.
		if (notification != null) {
		    notificationManager.cancel(2);
		    notification = null;
		}
		notification = WrapNew.showNotification(this, CHANNEL_ID, pendingIntent, title, message,
			R.drawable.icon_318_s);
		notificationManager.notify(2, notification);
		break;
	    case eSystemMessage:
		if (!isConnected())
		    break;
		trace(text);
		title = loadString(R.string.company_name) + " " + loadString(R.string.IDS_MESSAGE_FIELD);
		// Server CRLF line breaks are turned into LF for display.
		message = text.replaceAll("\r\n", "\n");
		// The startNotifications preference defaults to true. The first system message that sees
		// it empties notification_message and clears the flag, and commit() writes the change
		// before the method goes on. Later messages are appended with a blank line between them,
		// so one notification shows them all. notification_message must therefore already be
		// non-null whenever the flag is false.
		SharedPreferences prefs = getSharedPreferences("COMMON", MODE_PRIVATE);
		if (prefs != null) {
		    boolean startNotifications = prefs.getBoolean("startNotifications", true);
		    if (startNotifications) {
			notification_message = "";
			SharedPreferences.Editor ed = prefs.edit();
			ed.putBoolean("startNotifications", false);
			ed.commit();
		    }
		}
		if (!notification_message.isEmpty()) {
		    notification_message += "\n\n";
		}
		notification_message += message;
		Intent usrIntent = new Intent(this, SystemMessage.class);
		usrIntent.putExtra("title", title);
		usrIntent.putExtra("message", notification_message);
		usrIntent.putExtra("languageID", languageID);

		// flags and pendingIntent were declared in the eNewTTVersion case. Java case labels share
		// one scope, so here they are only assigned, never read before assignment.
		flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
		pendingIntent = PendingIntent.getActivity(this, 0, usrIntent, flags);
		if (notification != null) {
		    notificationManager.cancel(1);
		    notification = null;
		}
		notification = WrapNew.showNotification(this, CHANNEL_ID, pendingIntent, title, notification_message,
			R.drawable.icon_317_s);
		notificationManager.notify(1, notification);
		break;
	    // UDP replies are ignored while connected and until isAddressesProcessed(3) is true.
	    // pDialogShown is cleared before logon(), so only the first qualifying reply dismisses the
	    // progress dialog and logs on.
	    case eUDPRecv:
		if (isConnected())
		    break;
		if (!connection.isAddressesProcessed(3))
		    break;
		if (pDialogShown) {
		    pDialogShown = false;
		    pDialog.dismiss();
		    logon();
		}
		break;
	    case eStartConnect:
		startConnecting();
		break;
	    default:
		break;
	}
    }

}
