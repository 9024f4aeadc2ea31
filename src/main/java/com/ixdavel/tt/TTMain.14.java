package com.ixdavel.tt;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import com.ixdavel.tt.trans.CTTime;
import com.ixdavel.tt.trans.Common;
import com.ixdavel.tt.trans.TRAN_HDR;
import com.ixdavel.tt.trans.TTResults;
import com.ixdavel.tt.trans.TVersion;
import com.ixdavel.tt.trans.TrRec_PMSValue;
import com.ixdavel.tt.trans.TranAddrList;
import com.ixdavel.tt.trans.TranConnectErr;
import com.ixdavel.tt.trans.TranPingEx;
import com.ixdavel.tt.trans.TranTTAnswer5;
import com.ixdavel.tt.trans.TranTTConnectNew4;
import com.ixdavel.tt.trans.TranTTNewAccount;
import com.ixdavel.tt.ui.ChartView;
import com.ixdavel.tt.ui.MarginView;
import com.ixdavel.tt.ui.PositionsView;
import com.ixdavel.tt.ui.QuotesView;
import com.ixdavel.tt.ui.SumPosView;
import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.Timer;
import java.util.TreeMap;

/**
 * Main activity that owns the connection, storage and views. It dispatches server transactions and
 * drives logon, ping and initial-load timeouts from onTimer.
 */
public class TTMain extends AppCompatActivity {
    int crc_for_update;
    int languageID;
    long lastTransactionTime;
    TranTTConnectNew4 newAccountTrans;
    NotificationManager notificationManager;
    ProgressDialog pDialog;
    boolean pDialogShown;
    long ping_time;
    long ping_time_recv;
    public int time_offset;
    String url_for_update;
    public QuotesView quotesView = null;
    public ChartView chartView = null;
    public SumPosView sumposView = null;
    public PositionsView positionsView = null;
    public MarginView marginView = null;
    public Connection connection = new Connection(this);

    public Storage storage = new Storage(this);
    TTResults ttResults = new TTResults();

    TVersion prtVersion = new TVersion(1, 2, 4, 17);
    boolean is_new_account = false;
    boolean isTradeSessionOpened = false;
    int recv_state = 0;
    CTTime trade_time = new CTTime();
    Timer timer;

    Notification notification;

    void onTimer() {
        // Elapsed times use Math.abs, so a clock moved backwards still yields a positive interval.
        long now = System.currentTimeMillis();
        if (!isConnected()) {
            if (connection.auto_sort_started) {
                // The progress dialog is held for at least 2000 ms of address sorting before logon
                // is retried. Clearing pDialogShown makes this fire only once per dialog.
                if (Math.abs(now - connection.auto_sort_start) >= 2000 && pDialogShown) {
                    pDialogShown = false;
                    pDialog.dismiss();
                    logon();
                }
            }
        }
        // A nonzero lastTransactionTime means logon is in progress. onConnect sets it, and
        // authorization errors and full receipt clear it.
        if (lastTransactionTime != 0) {
            // all initial data received (valutas, currencies, positions, sum positions, categories, links)
            if (recv_state == 63) {
                lastTransactionTime = 0;
                connection.resetAddressSlow();
                connection.saveSettings();
            } else {
                // Initial data must be complete within 10000 ms of the last transaction time.
                // Otherwise the session is torn down and the connection is switched to its
                // slow-address mode before closing.
                if (Math.abs(now - lastTransactionTime) > 10000) {
                    if (timer != null) {
                        timer.cancel();
                        timer = null;
                    }
                    clearCasheDatas();
                    // Notification 2 is cancelled and the reference cleared before all remaining
                    // notifications are removed.
                    if (notification != null) {
                        notificationManager.cancel(2);
                        notification = null;
                    }
                    notificationManager.cancelAll();
                    connection.setAddressSlow();
                    connection.onClose(0);
                    return;
                }
            }
        }
        if (!isConnected()) {
            return;
        }
        // A ping goes out at most every 10 s. ping_time advances only when send returns a positive
        // value, so a failed send is retried on the next tick.
        if (Math.abs(now - ping_time) / 1000 >= 10) {
            TranPingEx trans = new TranPingEx(getNextOperId());
            if (connection.send(trans, Common.ClOperType.ePing, 0, 0, "", 0) > 0) {
                ping_time = now;
            }
        }
        // No ping reply for 20 s closes the connection. onTr_PingEx refreshes ping_time_recv
        // before parsing, so even an unparsable reply resets this timeout.
        if (Math.abs(now - ping_time_recv) / 1000 >= 20) {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
            clearCasheDatas();
            if (notification != null) {
                notificationManager.cancel(2);
                notification = null;
            }
            notificationManager.cancelAll();

            connection.onClose(0);
            return;
        }
        connection.startSortAddresses(now);
        synchronized (storage.currencies) {
            Collection<Storage.TCurrency> coll = storage.currencies.values();
            for (Storage.TCurrency curr : coll) {
                // Integer division makes this skip any currency updated under 3000 ms ago. For
                // example, 2999 / 1000 = 2, which still counts as fresh.
                if (Math.abs(now - curr.BidAskTime) / 1000 <= 2) {
                    continue;
                }
                if (isPriceChanged(curr.quoteState)) {
                    curr.quoteState = 0;
                    onReceiveNotify(Common.ClOperType.eQuote, 0, curr.id, 0, 0, "", "", "", "");
                }
            }
        }

        // The five views are called without null checks, so all of them must be assigned before a
        // connected timer tick.
        quotesView.onTimer();
        chartView.onTimer();
        positionsView.onTimer();
        sumposView.onTimer();
        marginView.onTimer();
    }

    public void newDemoAccountRequest(String first_name, String last_name, String country, String city, String state, String post_index, String email, String address, String phones, byte digest, int leverage, byte acc_type, double balance, int operID) {
        clearCasheDatas();
        if (is_new_account)
            is_new_account = false;
        newAccountTrans = new TranTTConnectNew4(prtVersion, getAppVersion(), getLanguageID(), loadTTResults().getVerForLCID(getLanguageID()), 1536, operID);
        newAccountTrans.real = 0;
        newAccountTrans.Leverage = leverage;
        newAccountTrans.Balance = balance;
        newAccountTrans.EMailType = digest;
        newAccountTrans.FirstName = first_name;
        newAccountTrans.LastName = last_name;
        newAccountTrans.Country = country;
        newAccountTrans.State = state;
        newAccountTrans.City = city;
        newAccountTrans.PostIndex = post_index;
        newAccountTrans.PostAddress = address;
        newAccountTrans.Phones = phones;
        newAccountTrans.Email = email;
        // IdIB keeps the Set_NL value unless the configured IB code parses as an integer. A
        // non-numeric code is ignored.
        newAccountTrans.IdIB = Common.Set_NL(newAccountTrans.IdIB);
        if (getDemoIBCode().length() > 0)
            try {
                newAccountTrans.IdIB = Integer.parseInt(getDemoIBCode());
            } catch (NumberFormatException ex) {
            }
        newAccountTrans.setAccTypeID(acc_type);
        connectNew();
    }

    public void newRealAccountRequest(String title, String first_name, String middle_name, String last_name, String citiz, String pass, String country, String city, String state, String post_index, String email, String address, String phones, byte digest, int leverage, byte acc_type, CTTime birth_date, byte male, byte marital, byte expir, TreeMap<Integer, Storage.TPMSValue> pmsValues, String volInfoPass, int operID) {
        clearCasheDatas();
        if (is_new_account)
            is_new_account = false;
        newAccountTrans = new TranTTConnectNew4(prtVersion, getAppVersion(), getLanguageID(), loadTTResults().getVerForLCID(getLanguageID()), 1536, operID);
        newAccountTrans.real = 1;
        newAccountTrans.Leverage = leverage;
        newAccountTrans.EMailType = digest;
        newAccountTrans.DateOfBirth.put(birth_date.get());
        newAccountTrans.Gender = male;
        newAccountTrans.MaritalStatus = marital;
        newAccountTrans.TradingExpir = expir;
        newAccountTrans.Title = title;
        newAccountTrans.FirstName = first_name;
        newAccountTrans.MiddleName = middle_name;
        newAccountTrans.LastName = last_name;
        newAccountTrans.Citizenship = citiz;
        newAccountTrans.SSN_or_Passport = pass;
        newAccountTrans.Country = country;
        newAccountTrans.State = state;
        newAccountTrans.City = city;
        newAccountTrans.PostIndex = post_index;
        newAccountTrans.PostAddress = address;
        newAccountTrans.Phones = phones;
        newAccountTrans.Email = email;
        newAccountTrans.ChngAccInfoPwd = volInfoPass;
        // IdIB keeps the Set_NL value unless the real-account IB code parses as an integer.
        newAccountTrans.IdIB = Common.Set_NL(newAccountTrans.IdIB);
        if (getRealIBCode().length() > 0)
            try {
                newAccountTrans.IdIB = Integer.parseInt(getRealIBCode());
            } catch (NumberFormatException ex) {
            }
        // The count is stored in a byte, so at most 127 values can be sent. Values are filled in
        // ascending key order of the TreeMap.
        newAccountTrans.PMSValuesCount = (byte) pmsValues.size();
        if (newAccountTrans.PMSValuesCount > 0) {
            newAccountTrans.pPMSValues = new TrRec_PMSValue[newAccountTrans.PMSValuesCount];
            int i = 0;
            for (Storage.TPMSValue val : pmsValues.values()) {
                newAccountTrans.pPMSValues[i] = new TrRec_PMSValue();
                newAccountTrans.pPMSValues[i].IdPMS = val.IdPMS;
                newAccountTrans.pPMSValues[i].IdField = val.IdField;
                newAccountTrans.pPMSValues[i].Value = new String(val.Value);
                newAccountTrans.pPMSValues[i].IdAccount = Common.Set_NL(newAccountTrans.pPMSValues[i].IdAccount);
                i++;
            }
        }
        newAccountTrans.setAccTypeID(acc_type);
        connectNew();
    }

    public void downloadNewVersion() {
        Intent intent = new Intent(TTMain.this, Downloader.class);
        intent.removeExtra("crc");
        intent.putExtra("url", url_for_update);
        intent.putExtra("crc", crc_for_update);
        intent.putExtra("user", connection.http_proxy.user);
        intent.putExtra("pass", connection.http_proxy.pass);
        intent.putExtra("filename", loadString(R.string.files_folder) + ".apk");
        intent.putExtra("languageID", languageID);
        startActivity(intent);
    }

    public void onConnect() {
        // Starts the initial-load watchdog that onTimer checks against the 10000 ms limit.
        lastTransactionTime = System.currentTimeMillis();
        startAuthorization();
    }

    public void onAuthorizeError(int error) {
        // Zeroing lastTransactionTime stops the initial-load watchdog in onTimer.
        lastTransactionTime = 0;
        playEventSound(Common.EVENT_TYPE.etDISCONNECT);
        sendNotify(Common.ClOperType.eAuthorizationFailed, 0, error);
    }

    public void onAuthorizeErrorEx(String err) {
        lastTransactionTime = 0;
        sendNotify(Common.ClOperType.eAuthorizationFailedEx, 0, 0, 0, 0, err);
    }

    void onAuthorized() {
        if (is_new_account)
            is_new_account = false;
        subscribeUsedInstruments();
        sendNotify(Common.ClOperType.eAuthorized);
    }

    /**
     * Dispatches a received transaction by header type. Unknown types are only logged, and the
     * connection stays open.
     */
    public final void onReceive(TRAN_HDR HDR, ByteBuffer buff) {
        switch (HDR.type) {
            case 1106:
                this.onTr_OrderRes(buff);
                break;
            case 1038:
                this.onTr_BalanceChanged(buff);
                break;
            case 1041:
                this.onTr_MargOPvb(buff);
                break;
            case 1045:
                this.onTr_CurPLvb(buff);
                break;
            case 1004:
                this.onTr_Command32(buff);
                break;
            case 1037:
                this.onTr_Command64(buff);
                break;
            case 1086:
                this.onTr_Command64_2(buff);
                break;
            case 1039:
                this.onTr_Command32Ex(buff);
                break;
            case 1029:
                this.onTr_TTQuote(buff);
                break;
            case 1044:
                this.onTr_RecsPacketEx(buff);
                break;
            case 1027:
                this.onTr_TTNewAccount(buff);
                break;
            case 1081:
                this.onTr_AccountSettings(buff);
                break;
            case 1052:
                this.onTr_NewDealPrice(buff);
                break;
            case 1079:
                this.onTr_NewClosePosPrice(buff);
                break;
            case 1009:
                this.onTr_CliOperErr(buff);
                break;
            case 1085:
                this.onTr_ConnectError(buff);
                break;
            case 1063:
                this.onTr_SubscrInit(buff);
                break;
            case 1012:
                this.onTr_TTAnswer(buff);
                break;
            case 1048:
                this.onTr_AddrList(buff);
                break;
            case 1042:
                this.onTr_PingEx(buff);
                break;
            case 1060:
                this.onTr_CurParam(buff);
                break;
            case 1022:
                this.onTr_RecsPacket(buff);
                break;
            case 1023:
                this.onTr_OperConfirm(buff);
                break;
            case 1076:
                this.onTr_NewTTVersion(buff);
                break;
            case 1138:
                this.onTr_InstrInfo(buff);
                break;
            default:
                Log.v("ttan", "Unexpected signal");
                break;
        }
    }

    void onTr_TTAnswer(ByteBuffer buff) {
        TranTTAnswer5 trans = new TranTTAnswer5();
        // A reply that fails to parse drops the connection instead of applying partial data.
        if (!trans.parseRecv(buff)) {
            disconnect();
            return;
        }
        resetLoginChanged();
        connection.saveCurrentLogin();
        isTradeSessionOpened = trans.TradeSessionOpened > 0;
        storage.accountInfo.accountID = trans.IdAccount;

        trade_time.put(trans.ttmTS);
        // Both ping clocks start at logon. The first ping is then sent 10 s later, and the 20 s
        // reply timeout counts from here.
        ping_time = ping_time_recv = System.currentTimeMillis();
        CTTime ttmt = new CTTime(trans.ttmTS);
        time_offset = ttmt.GetLocalOffset();
        storage.margin.balance = trans.Balance;
        storage.margin.leverage = trans.Leverage;
        storage.margin.marginSumOpenPosition = trans.OPMarg_VB;
        // A double division, so leverage 0 gives Infinity or NaN instead of throwing. For example,
        // 10000 / 100 = 100.
        storage.margin.neededMargin = storage.margin.marginSumOpenPosition / (double) storage.margin.leverage;
        // A received dictionary replaces the stored one completely, together with its version and
        // LCID.
        if (trans.getAHTypesDict()) {
            storage.ah_types.clear();
            for (int i = 0; i < trans.ahTypesDict.size(); i++) {
                storage.addAHType(trans.ahTypesDict.elementAt(i));
            }
            storage.ah_types_ver = trans.dvAHTypesDict;
            storage.ah_types_LCID = trans.lcidAHTypesDict;
        }
        if (trans.getOHTypesExDict()) {
            storage.oh_types.clear();
            for (int i = 0; i < trans.ohTypesExDict.size(); i++) {
                storage.addOHTypeEx(trans.ohTypesExDict.elementAt(i));
            }
            storage.oh_types_ver = trans.dvOHTypesExDict;
            storage.oh_types_LCID = trans.lcidOHTypesExDict;
        }

        // mark as already received whatever the server did not resend
        if (trans.isValDictSent()) {
            // Each bit marks one initial set as received: 1 valutas, 2 currencies, 4 positions, 8
            // sum positions, 16 categories, 32 links. A set the server does not resend keeps its
            // cached copy and sets its bit here. A resent set is cleared and must arrive in full
            // before onTimer sees 63, all six bits.
            storage.clearValutas();
        } else {
            recv_state |= 1;
        }
        if (trans.isCatInstrDictSent()) {
            storage.clearCatInstrs();
        } else {
            recv_state |= 16;
        }
        if (trans.isCatInstrLinksSent()) {
            storage.clearCatInstrLinks();
        } else {
            recv_state |= 32;
        }
        if (trans.isCurDictSent()) {
            storage.clearCurrencies();
        } else {
            recv_state |= 2;
        }
        if (trans.isOpenPositionsSent()) {
            storage.clearPositions();
        } else {
            recv_state |= 4;
        }
        if (!trans.isSumOPsSent()) {
            recv_state |= 8;
        }
        if (trans.getResultsDict()) {
            ttResults = new TTResults(trans.ttResults);
            saveTTResults();
        }
        // The connection is marked started before onAuthorized subscribes instruments and sends
        // eAuthorized.
        connection.state = Common.ConnState.stStarted;
        connection.isConnected = true;
        onAuthorized();
        // When currencies are not resent, no currency records will follow, so the cached list is
        // announced now.
        if (!trans.isCurDictSent()) {
            sendNotify(Common.ClOperType.eCurrencies);
        }
        if (!trans.isOrdersSent()) {
            requestPaymentInfo();
        }
    }

    void onTr_TTNewAccount(ByteBuffer buff) {
        TranTTNewAccount trans = new TranTTNewAccount();
        if (!trans.parseRecv(buff)) {
            disconnect();
            return;
        }
        Connection.ConnLogin lg = connection.new ConnLogin();
        lg.user = new String(trans.strLogin);
        lg.pass = new String(trans.strPass);
        int operID = 0;
        long reserved = 0;
        String descr = "";
        Collection<Connection.TRequest> coll = connection.requests.values();
        for (Connection.TRequest r : coll) {
            // Every pending eOpenNewAccount request is consumed. If there are several, the last
            // one visited supplies operID, Extended and Description.
            if (r.Type == Common.ClOperType.eOpenNewAccount) {
                lg.real = r.Reserved2 > 0;
                reserved = r.Extended;
                descr = r.Description;
                operID = r.OperId;
                connection.requests.remove(Integer.valueOf(r.OperId));
            }
        }
        long is_new = 0;
        // is_new is 1 only when appendLogin returns true.
        if (appendLogin(lg, true))
            is_new = 1;
        sendNotify(Common.ClOperType.eOpenNewAccount, operID, trans.AccountID, reserved, is_new, lg.user, lg.pass, new String(trans.strPhonePass), descr);
    }

    void onTr_PingEx(ByteBuffer buff) {
        ping_time_recv = System.currentTimeMillis();
        TranPingEx trans = new TranPingEx();
        if (!trans.parseRecv(buff)) {
            disconnect();
            return;
        }
        connection.getRequest(trans.operId);
        // Half the measured ping is reported as a one-way estimate.
        sendNotify(Common.ClOperType.ePing, 0, trans.GetPing() / 2);
    }

    void onTr_ConnectError(ByteBuffer buff) {
        TranConnectErr trans = new TranConnectErr();
        if (!trans.parseRecv(buff)) {
            disconnect();
            return;
        }
        // Disconnecting comes before reporting the error. onAuthorizeError then zeroes
        // lastTransactionTime, so the initial-load watchdog does not fire afterwards.
        disconnect();
        onAuthorizeError(trans.error);
    }

    void onTr_AddrList(ByteBuffer buff) {
        TranAddrList trans = new TranAddrList();
        if (!trans.parseRecv(buff)) {
            disconnect();
            return;
        }
        connection.onTr_AddrList(trans);
    }

}
