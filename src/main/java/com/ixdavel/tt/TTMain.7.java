package com.ixdavel.tt;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import com.ixdavel.tt.trans.CTTime;
import com.ixdavel.tt.trans.Common;
import com.ixdavel.tt.trans.TTResults;
import com.ixdavel.tt.trans.TVersion;
import com.ixdavel.tt.trans.TranTTConnectNew4;
import com.ixdavel.tt.ui.ChartView;
import com.ixdavel.tt.ui.LoginDlg;
import com.ixdavel.tt.ui.LoginEditDlg;

import java.io.File;
import java.util.Locale;
import java.util.Timer;
import java.util.TreeSet;
import java.util.Vector;

/**
 * Main activity. It holds the connection, the storage, and all settings. Dictionary files and
 * per-login preferences are kept separately for each login user.
 */
public class TTMain extends AppCompatActivity {
    public ChartView chartView = null;
    // Connection
    public Connection connection = new Connection(this);
    // Storage
    public Storage storage = new Storage(this);
    // Common
    public Vector<Integer> curr_ids;

    // TTResult
    TTResults ttResults = new TTResults();

    boolean is_new_account = false;
    int recv_state = 0;
    // Settings
    boolean quotes_expanded = true;
    TreeSet<Integer> subscribeList = new TreeSet<>();
    public int view_page = -1;
    public boolean lock;
    public boolean use_lock;
    public double volume_start;
    public byte duration;
    public int deviation;

    public int chart_currency;
    public int chart_interval;
    public Boolean chart_interval_per_cur;
    public int chart_depths;
    public String chart_scheme;
    byte current_day;
    double balOperSum;
    int sent_timeout;
    public boolean auto_update;
    TVersion cancelled_ver;
    CTTime cancelled_time;
    public boolean show_order_res;
    public boolean show_deal_res;
    public boolean show_balance_res;
    public boolean show_gobjects;
    String TT_COMPANY_TYPE;
    public String ibCodeReal;
    public String ibCodeDemo;
    public boolean volumeStandartKB;
    public boolean priceStandartKB;

    public int tsd_start;
    Timer timer;

    boolean quotesSubscribed;

    NotificationManager notificationManager;
    Notification notification;

    public Vector<String> historyKB;

    TranTTConnectNew4 newAccountTrans;

    /**
     * Builds a one-line text for two linked orders. Each leg reads as side, limit/stop, volume,
     * "at", price, then lock state, and the text ends with GTC or daily. The second leg puts
     * U+202F (narrow no-break space) before its price, and the result ends with ". " including a
     * trailing space.
     */
    public String getOcoOrderDescription(String symbol, int precision, boolean is_buy_1, boolean is_limit_1, boolean is_lock_1, double volume_1, float price_1,
                                         boolean is_buy_2, boolean is_limit_2, boolean is_lock_2, double volume_2, float price_2, boolean is_gtc) {
        String str = Common.toStringEx(symbol) + ", " + loadStringEx(is_buy_1 ? R.string.IDS_BUY_ : R.string.IDS_SELL_) + " " + loadStringEx(is_limit_1 ? R.string.IDS_LIMIT_ : R.string.IDS_STOP_) + " " +
                Common.toStringEx(volume_1) + " " + loadStringEx(R.string.IDS_AT) + " " + Common.toStringEx(price_1, precision);
        str += " (" + loadStringEx(is_lock_1 ? R.string.IDS_LOCK_ : R.string.IDS_NO_LOCK_) + ")";
        str += ", " + loadStringEx(is_buy_2 ? R.string.IDS_BUY_ : R.string.IDS_SELL_) + " " + loadStringEx(is_limit_2 ? R.string.IDS_LIMIT_ : R.string.IDS_STOP_) + " " +
                Common.toStringEx(volume_2) + " " + loadStringEx(R.string.IDS_AT) + "\u202f" + Common.toStringEx(price_2, precision);
        str += " (" + loadStringEx(is_lock_2 ? R.string.IDS_LOCK_ : R.string.IDS_NO_LOCK_) + ")";
        str += ", " + loadStringEx(is_gtc ? R.string.IDS_GTC : R.string.IDS_DAILY) + ". ";
        return str;
    }

    /**
     * The activation format receives the symbol and the activation price. The get leg is appended
     * only when get_price is set, and the put leg only when put_price is set. The put leg's
     * ternaries are written negated but pick the same strings as the get leg. The text ends with
     * "." and has no trailing space.
     */
    public String getActivationOrderDescription(String symbol, int precision, float price_activ, boolean get_price, boolean act_buy, boolean act_limit, boolean act_lock, double volume_get, float price_get,
                                                boolean put_price, boolean put_buy, boolean put_limit, boolean put_lock, double volume_put, float price_put, boolean is_gtc, boolean is_oco) {
        String str = String.format(Common.locale, loadStringEx(R.string.IDS_ACTIVATION_FORMAT), Common.toStringEx(symbol), Common.toString(price_activ, precision));
        if (get_price) {
            str += ", " + loadStringEx(act_buy ? R.string.IDS_BUY_ : R.string.IDS_SELL_);
            str += " " + loadStringEx(act_limit ? R.string.IDS_LIMIT_ : R.string.IDS_STOP_);
            str += " " + Common.toStringEx(volume_get) + " " + loadStringEx(R.string.IDS_AT) + " " + Common.toStringEx(price_get, precision);
            str += " (" + loadStringEx(act_lock ? R.string.IDS_LOCK_ : R.string.IDS_NO_LOCK_) + ")";
        }
        if (put_price) {
            str += ", " + loadStringEx(!put_buy ? R.string.IDS_SELL_ : R.string.IDS_BUY_);
            str += " " + loadStringEx(!put_limit ? R.string.IDS_STOP_ : R.string.IDS_LIMIT_);
            str += " " + Common.toStringEx(volume_put) + " " + loadStringEx(R.string.IDS_AT) + " " + Common.toStringEx(price_put, precision);
            str += " (" + loadStringEx(!put_lock ? R.string.IDS_NO_LOCK_ : R.string.IDS_LOCK_) + ")";
        }
        str += ", " + loadStringEx(is_gtc ? R.string.IDS_GTC : R.string.IDS_DAILY);
        if (is_oco) str += ", " + loadStringEx(R.string.IDS_OCO);
        str += ".";
        return str;
    }

    /**
     * SL, TP and TSD are each left out when Common.Is_NL reports them unset, while the position
     * number is always appended. Each label is joined directly to its value, with no separator
     * added here.
     */
    public String getPositionOrderDescription(String symbol, int precision, long number, float sl, float tp, int tsd) {
        String str = Common.toStringEx(symbol);
        if (!Common.Is_NL(sl)) {
            str += ", " + loadStringEx(R.string.IDS_SL) + Common.toString(sl, precision);
        }
        if (!Common.Is_NL(tp)) {
            str += ", " + loadStringEx(R.string.IDS_TP) + Common.toString(tp, precision);
        }
        if (!Common.Is_NL(tsd)) {
            str += ", " + loadStringEx(R.string.IDS_TSD) + Common.toString(tsd);
        }
        str += ", " + loadStringEx(R.string.IDS_POS_NUMBER) + Common.toNumberEx(number);
        str += ".";
        return str;
    }

    /**
     * method is a bit field. Bits 0-3 give the order kind: 0 none, 1 pending, 2 OCO, 3 activation,
     * 4 position. Bits 4-7 give the action: 0x00 set, 0x10 change, 0x20 delete. For example, 0x12
     * gives the change-order error for an OCO order. Any other action value leaves the result
     * empty.
     */
    public String getOrderErrorDescription(long method, String order, String msg) {
        String desc = "";
        // low nibble: order kind
        switch ((int) (method & 0xF)) {
            case 0:
                break;
            case 2:
                desc = loadStringEx(R.string.IDS_OCO);
                break;
            case 4:
                desc = loadStringEx(R.string.IDS_POSITION);
                break;
            case 3:
                desc = loadStringEx(R.string.IDS_ACTIVATION);
                break;
            case 1:
                desc = loadStringEx(R.string.IDS_PENDING);
                break;
        }
        String operation = "";
        // high nibble: action performed on the order
        switch ((int) (method & 0xF0)) {
            case 0:
                operation = String.format(Common.locale, loadStringEx(R.string.IDS_SET_ORDER_ERROR), desc);
                break;
            case 16:
                operation = String.format(Common.locale, loadStringEx(R.string.IDS_CHANGE_ORDER_ERROR), desc);
                break;
            case 32:
                // The delete message does not use the order kind text.
                operation = loadStringEx(R.string.IDS_DELETE_ORDER_ERROR);
                break;
        }
        // The reason is added only together with a non-empty order text. A msg given with an empty
        // order is dropped.
        if (order.length() > 0) {
            operation += " " + order;
            if (msg.length() > 0)
                operation += "\n" + loadStringEx(R.string.IDS_REASON_IS) + "\n" + msg;
        }
        return operation;
    }

    // Login Files

    public String getDictionaryPath(final String name) {
        String s = connection.getCurrentLogin().user;
        return (s.length() > 0) ? s + File.separator + name : name;
    }

    /**
     * Each save calls this first so that the user subfolder from getDictionaryPath exists under
     * getFilesDir(). The mkdirs result is ignored, so an existing folder is fine.
     */
    public void createDictionaryFolder() {
        String s = connection.getCurrentLogin().user;
        if (s.length() > 0) {
            File file = new File(getFilesDir(), s);
            file.mkdirs();
        }
    }

    public TVersion getAccountSettingsVersion() {
        return new TVersion(0L);
    }

    public TVersion loadValutaDictionary() {
        return storage.loadValutaDictionary(getDictionaryPath("ValutaDict.dat"));
    }

    public void saveValutaDictionary() {
        createDictionaryFolder();
        storage.saveValutaDictionary(getDictionaryPath("ValutaDict.dat"));
    }

    public TVersion loadCurrencyDictionary() {
        TVersion res = storage.loadCurrencyDictionary(getDictionaryPath("CurrenciesDict3.dat"));
        // If the per-user file yields no version, the copy under getLoginPath() is read with the
        // Ex loader instead.
        if (!res.isNone()) {
            return res;
        } else {
            String path = getLoginPath();
            path += File.separator + "CurrenciesDict3.dat";
            return storage.loadCurrencyDictionaryEx(path);
        }
    }

    public void saveCurrencyDictionary() {
        createDictionaryFolder();
        storage.saveCurrencyDictionary(getDictionaryPath("CurrenciesDict3.dat"));
    }

    public TVersion loadTTResults() {
        ttResults.load(this, getDictionaryPath("res.txt"));
        return ttResults.getVer(getLanguageID());
    }

    public void saveTTResults() {
        createDictionaryFolder();
        ttResults.save(this, getDictionaryPath("res.txt"));
        ttResults.getVer(getLanguageID());
    }

    public TVersion loadAccountHistoryTypes() {
        // The returned version depends on both the LCID kept by storage and the current
        // getLanguageID().
        return storage.loadAccountHistoryTypes(getDictionaryPath("AHTypesDict.dat")).getVerForLCID(storage.ah_types_LCID, getLanguageID());
    }

    public void saveAccountHistoryTypes() {
        createDictionaryFolder();
        storage.saveAccountHistoryTypes(getDictionaryPath("AHTypesDict.dat"));
    }

    public TVersion loadOrdersHistoryTypes() {
        return storage.loadOrdersHistoryTypes(getDictionaryPath("OHTypesDict.dat")).getVerForLCID(storage.oh_types_LCID, getLanguageID());
    }

    public void saveOrdersHistoryTypes() {
        createDictionaryFolder();
        storage.saveOrdersHistoryTypes(getDictionaryPath("OHTypesDict.dat"));
    }

    public TVersion loadCatInstrDictionary() {
        return storage.loadCatInstrDictionary(getDictionaryPath("CatInstrDict.dat"));
    }

    public void saveCatInstrDictionary() {
        createDictionaryFolder();
        storage.saveCatInstrDictionary(getDictionaryPath("CatInstrDict.dat"));
    }

    public TVersion loadCatInstrLinks() {
        return storage.loadCatInstrLinks(getDictionaryPath("CatInstrLinks.dat"));
    }

    public void saveCatInstrLinks() {
        createDictionaryFolder();
        storage.saveCatInstrLinks(getDictionaryPath("CatInstrLinks.dat"));
    }

    // Settings

    public void loadCommonSettings() {
        curr_ids.clear();
        lock = true;
        use_lock = true;
        view_page = -1;
        volume_start = 100000;
        duration = 2;
        tsd_start = 100;
        deviation = 5;
        sent_timeout = 1800;
        auto_update = true;
        cancelled_ver.put(0L);
        show_order_res = false;
        show_deal_res = true;
        show_balance_res = true;
        show_gobjects = true;
        quotes_expanded = true;
        // Chart fields and the margin are reset only while disconnected, so a reload during a
        // session keeps the live chart state.
        if (!isConnected()) {
            chart_depths = 200;
            chart_scheme = "White";
            chart_interval = 1;
            chart_currency = Common.Set_NL(chart_currency);
            chart_interval_per_cur = false;
            storage.margin.empty();
        }
        balOperSum = Common.Set_NL(balOperSum);
        cancelled_time.Set_NL();
        // These empty values are overwritten from resources just below. They only matter if
        // loadString throws.
        ibCodeReal = "";
        ibCodeDemo = "";
        // current_day is a byte, so -1 is stored directly.
        current_day = -1;
        volumeStandartKB = false;
        priceStandartKB = false;
        historyKB.clear();

        TT_COMPANY_TYPE = loadString(R.string.COMPANY_TYPE);
        ibCodeReal = loadString(R.string.IDS_IBCODE_REAL);
        ibCodeDemo = loadString(R.string.IDS_IBCODE_DEMO);

        SharedPreferences prefs = getSharedPreferences("COMMON", Context.MODE_PRIVATE);
        if (prefs != null) {
            chart_scheme = prefs.getString("chart_scheme", chart_scheme);
            auto_update = prefs.getBoolean("auto_update", auto_update);
            SharedPreferences.Editor editor = prefs.edit();
            // startNotifications is written as true on every load, whatever it held before.
            editor.putBoolean("startNotifications", true);
            editor.commit();
        }
        // Per-login preferences are read only when a user is set. With an empty user the defaults
        // and COMMON values stay in place.
        if (connection.getCurrentLogin().user.length() > 0) {
            prefs = getLoginPreferences();
            if (prefs != null) {
                view_page = prefs.getInt("view_page", view_page);
                lock = prefs.getBoolean("lock", lock);
                use_lock = prefs.getBoolean("use_lock", use_lock);
                // Stored as a float. Whole values up to 2^24 (16777216) round-trip exactly, and
                // larger or fractional volumes may lose precision.
                volume_start = prefs.getFloat("volume_start", (float) volume_start);
                // Stored as an int and cast back to byte, so values outside -128..127 wrap.
                duration = (byte) prefs.getInt("duration", duration);
                chart_depths = prefs.getInt("chart_maximum", chart_depths);
                chart_currency = prefs.getInt("chart_currency", chart_currency);
                chart_interval = prefs.getInt("chart_interval", chart_interval);
                chart_interval_per_cur = prefs.getBoolean("chart_interval_per_cur", chart_interval_per_cur);
                tsd_start = prefs.getInt("tsd_start", tsd_start);
                deviation = prefs.getInt("deviation", deviation);
                show_order_res = prefs.getBoolean("show_order_res", show_order_res);
                show_deal_res = prefs.getBoolean("show_deal_res", show_deal_res);
                show_balance_res = prefs.getBoolean("show_balance_res", show_balance_res);
                show_gobjects = prefs.getBoolean("show_gobjects", show_gobjects);
                volumeStandartKB = prefs.getBoolean("volumeStandartKB", volumeStandartKB);
                priceStandartKB = prefs.getBoolean("priceStandartKB", priceStandartKB);
                quotes_expanded = prefs.getBoolean("quotes_expanded", quotes_expanded);
                // historyKB is saved joined by ';', so entries must not contain ';'. Empty pieces
                // are skipped, which means an empty string yields no entries.
                String[] historyStr = prefs.getString("historyKB", "").split("\\;");
                for (String h : historyStr) {
                    if (!h.isEmpty())
                        historyKB.add(h);
                }
            }
        }
    }

    /**
     * Writes the shared values to COMMON and the per-user values to the login preferences.
     * chart_scheme is written to both.
     */
    public void saveCommonSettings() {
        SharedPreferences prefs = getSharedPreferences("COMMON", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor = editor
                    .putInt("sent_timeout", sent_timeout)
                    .putBoolean("auto_update", auto_update)
                    .putString("chart_scheme", chart_scheme)
                    .putInt("cancelled_ver", cancelled_ver.getInt())
                    .putInt("cancelled_time", cancelled_time.get());
            // curr_ids is joined with ';'. For example, [3, 17, 42] becomes "3;17;42", and an
            // empty list becomes "".
            StringBuilder str = new StringBuilder();
            for (int id = 0; id < curr_ids.size(); id++) {
                Integer i = curr_ids.elementAt(id);
                if (str.length() > 0) str.append(";");
                str.append(i);
            }
            editor.putString("curr_ids", str.toString());
            editor.commit();
        }
        // With an empty user nothing per-login is written.
        if (connection.getCurrentLogin().user.length() > 0) {
            prefs = getLoginPreferences();
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                editor
                        .putBoolean("lock", lock)
                        .putInt("view_page", view_page)
                        .putBoolean("use_lock", use_lock)
                        .putFloat("volume_start", (float) volume_start)
                        .putInt("duration", duration)
                        .putInt("chart_maximum", chart_depths)
                        .putInt("chart_currency", chart_currency)
                        .putInt("chart_interval", chart_interval)
                        .putBoolean("chart_interval_per_cur", chart_interval_per_cur)
                        .putInt("tsd_start", tsd_start)
                        .putInt("deviation", deviation)
                        .putBoolean("show_order_res", show_order_res)
                        .putBoolean("show_deal_res", show_deal_res)
                        .putBoolean("show_balance_res", show_balance_res)
                        .putBoolean("show_gobjects", show_gobjects)
                        .putBoolean("volumeStandartKB", volumeStandartKB)
                        .putBoolean("priceStandartKB", priceStandartKB)
                        .putBoolean("quotes_expanded", quotes_expanded)
                        .putString("chart_scheme", chart_scheme);

                StringBuilder historyStr = new StringBuilder();
                for (int id = 0; id < historyKB.size(); id++) {
                    if (historyStr.length() > 0) historyStr.append(";");
                    historyStr.append(historyKB.elementAt(id));
                }
                editor.putString("historyKB", historyStr.toString());
                editor.commit();
            }
        }
    }

    public int getDefaultColor(int color) {
        return IChart.get_default_color(chart_scheme, color);
    }

    /**
     * The scheme is persisted before colors are reset. chartView must be non-null at this point.
     */
    public void applyChartScheme(String scheme) {
        chart_scheme = scheme;
        saveCommonSettings();
        chartView.resetColors();
    }

    /**
     * Preference file names follow the pattern "LOGIN_<login>", "LOGIN_<login>_CHART<id>_COMMON"
     * and "LOGIN_<login>_CHART<id>_FRAME_<n>", with the id zero-padded to 6 digits. For example,
     * login "abc", id 42 and frame 0 give "LOGIN_abc_CHART000042_FRAME_0". Only charts whose ids
     * are currently in curr_ids are cleared.
     */
    public void deleteLoginSettings(String login) {
        int id;
        SharedPreferences prefs = getSharedPreferences(
                String.format(Common.locale, "%1$s_%2$s", "LOGIN", login), Context.MODE_PRIVATE);
        for (id = 0; id < curr_ids.size(); id++) {
            Integer curr_id = curr_ids.elementAt(id);

            // Locale.ENGLISH keeps the padded id in ASCII digits, so names match regardless of the
            // device locale.
            SharedPreferences curr_prefs = getSharedPreferences(String.format(Locale.ENGLISH,
                    "%1$s_%2$s_%3$s%4$06d_%5$s", "LOGIN", login, "CHART", curr_id, "COMMON"), Context.MODE_PRIVATE);
            // frame_count is read before this file is cleared below. Clearing first would leave
            // the frame files untouched.
            int cnt = curr_prefs.getInt("frame_count", 0);
            for (int fid = 0; fid < cnt; fid++) {
                SharedPreferences frame_prefs = getSharedPreferences(String.format(Locale.ENGLISH,
                        "%1$s_%2$s_%3$s%4$06d_%5$s", "LOGIN", login, "CHART", curr_id,
                        String.format(Common.locale, "FRAME_%d", fid)), Context.MODE_PRIVATE);
                SharedPreferences.Editor frame_editor = frame_prefs.edit();
                frame_editor.clear();
                frame_editor.commit();
            }
            SharedPreferences.Editor curr_editor = curr_prefs.edit();
            curr_editor.clear();
            curr_editor.commit();
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        editor.commit();

        // Only files directly inside the login folder are deleted. If the folder holds subfolders,
        // the folder delete fails.
        File current_folder = new File(getFilesDir(), login);
        if (current_folder.exists()) {
            String[] items = current_folder.list();
            for (String item : items)
                new File(current_folder, item).delete();
            current_folder.delete();
        }
    }

    /**
     * Resets the receive state, quote subscriptions and storage, so the next connection starts
     * from an empty cache.
     */
    public void clearCasheDatas() {
        recv_state = 0;
        quotesSubscribed = false;
        subscribeList.clear();
        storage.clear();
    }

    /**
     * Requires newAccountTrans, and returns otherwise. An existing connection is closed first. The
     * real/demo choice comes from real == 1 on the transaction.
     */
    public void connectNew() {
        if (newAccountTrans == null) return;
        if (isConnected()) disconnect();
        connection.setIsReal(newAccountTrans.real == 1);

        // When no active address is found, a non-cancelable dialog is shown and no connection is
        // started.
        if (connection.nextAddress(true)) {
            is_new_account = true;
            sendNotify(Common.ClOperType.eStartConnect);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(TTMain.this);
            builder.setMessage(loadString(R.string.IDS_NO_ACTIVE_ADDRESS))
                    .setCancelable(false)
                    .setPositiveButton(loadString(R.string.IDS_OK), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    boolean reconnectOnAppearing;

    /**
     * With no saved logins, the new-account flow runs instead of the login dialog.
     */
    public void login() {
        if (isConnected()) return;
        if (connection.logins.size() == 0) {
            createNewAccount();
        } else {
            if (isLoginChanged())
                connection.loadCurrentLogin();
            connection.nextAddress(true);
            // Stays true only if showing the dialog throws. In that case the connection is also
            // torn down.
            reconnectOnAppearing = true;
            try {
                LoginDlg d = new LoginDlg();
                d.show(getSupportFragmentManager(), "LoginDlg");
                reconnectOnAppearing = false;
            } catch (Exception e) {
                disconnect();
            }
        }
    }

    /**
     * The timer is cancelled first so it stops firing against a closing connection. The cache is
     * cleared after the connection is closed. Notification 2 is cancelled explicitly, then all
     * notifications are. notificationManager must be non-null here.
     */
    public void disconnect() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        connection.disconnect();
        clearCasheDatas();
        if (notification != null) {
            notificationManager.cancel(2);
            notification = null;
        }
        notificationManager.cancelAll();
        playEventSound(Common.EVENT_TYPE.etDISCONNECT);
        sendNotify(Common.ClOperType.eTotalDisconnected);
    }

    public void addExistentLogin(boolean isReal) {
        LoginEditDlg d = new LoginEditDlg();
        Bundle b = new Bundle();
        b.putBoolean("save", true);
        d.setArguments(b);
        d.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // A login is added and saved only when the dialog ends with result 1.
                if (d.result == 1) {
                    Connection.ConnLogin login = connection.new ConnLogin(d.user, d.pass, d.real, d.save);
                    connection.logins.add(login);
                    connection.saveLogins();
                }
            }
        });
        d.show(getSupportFragmentManager(), "LoginEditDlg");
    }

    /**
     * Addresses are sorted before login, so nextAddress(true) starts from the sorted order.
     */
    public void logon() {
        connection.sortAddresses();
        if (connection.logins.size() > 0) {
            login();
        } else
            createNewAccount();
    }
}
