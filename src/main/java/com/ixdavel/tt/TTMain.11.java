package com.ixdavel.tt;
import android.content.DialogInterface;

import androidx.appcompat.app.AppCompatActivity;
import com.ixdavel.tt.trans.Common;
import com.ixdavel.tt.trans.TVersion;
import com.ixdavel.tt.trans.TranCmd32Ex;
import com.ixdavel.tt.trans.TranTTConnect3;
import com.ixdavel.tt.trans.TranTTConnectNew4;
import com.ixdavel.tt.trans.TranTTSubscrQuotes;
import com.ixdavel.tt.ui.AccHistView;
import com.ixdavel.tt.ui.ChannelObjectDlg;
import com.ixdavel.tt.ui.ChartView;
import com.ixdavel.tt.ui.ConnectDlg;
import com.ixdavel.tt.ui.FibonacciExtObjectDlg;
import com.ixdavel.tt.ui.FibonacciObjectDlg;
import com.ixdavel.tt.ui.HorzLineObjectDlg;
import com.ixdavel.tt.ui.OrdHistView;
import com.ixdavel.tt.ui.OrdersView;
import com.ixdavel.tt.ui.OvalObjectDlg;
import com.ixdavel.tt.ui.PositionsView;
import com.ixdavel.tt.ui.QuotesView;
import com.ixdavel.tt.ui.RectangleObjectDlg;
import com.ixdavel.tt.ui.SumPosView;
import com.ixdavel.tt.ui.TrendlineObjectDlg;
import com.ixdavel.tt.ui.TriangleObjectDlg;
import com.ixdavel.tt.ui.VertLineObjectDlg;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeSet;
import java.util.Vector;

public class TTMain extends AppCompatActivity {

    public QuotesView quotesView = null;
    public ChartView chartView = null;
    public SumPosView sumposView = null;
    public PositionsView positionsView = null;
    public OrdersView ordersView = null;
    public AccHistView acchistView = null;
    public OrdHistView ordhistView = null;

    TVersion prtVersion = new TVersion(1, 2, 4, 17);

    public int view_page = -1;
    public boolean login_changed = false;
    public boolean isTabled;

    int languageID;

    public Connection connection = new Connection(this);
    public Storage storage = new Storage(this);
    TranTTConnectNew4 newAccountTrans;
    boolean is_new_account = false;
    boolean reconnectOnAppearing;

    ConnectDlg connectDlg = null;

    int recv_state = 0;
    TreeSet<Integer> subscribeList = new TreeSet<>();
    public int chart_currency;
    public Vector<Integer> curr_ids;
    Timer timer;

    /**
     * java.util.Timer runs this on its own background thread, not the UI thread, so
     * sendNotify(eTimer) must tolerate being called from there.
     */
    public class OnTimerTask extends TimerTask {
        TTMain kernel;

        public OnTimerTask(TTMain t) {
            kernel = t;
        }

        @Override
        public void run() {
            kernel.sendNotify(Common.ClOperType.eTimer);
        }
    }

    /**
     * Type codes map to dialogs: 0 trendline, 1 horizontal line, 2 channel, 3 Fibonacci extension,
     * 4 Fibonacci, 5 vertical line, 6 rectangle, 7 triangle, 8 oval. Any other type is ignored.
     * The object is changed and the chart redrawn only when the dialog closes with result 1.
     */
    public void editGObject(IGraphObject iGraphObject) {
        switch (iGraphObject.type) {
            case 0: {
                TrendlineObjectDlg dlg = new TrendlineObjectDlg(this, getChartDecDigCount());
                final IGraphObject gobject = iGraphObject;
                dlg.getProperty(iGraphObject);
                dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        TrendlineObjectDlg dlg = (TrendlineObjectDlg) dialog;
                        if (dlg.result == 1) {
                            dlg.putProperty(gobject);
                            chartView.redraw();
                        }
                    }

                });
                dlg.showDialog();
            }
            break;
            case 1: {
                HorzLineObjectDlg dlg = new HorzLineObjectDlg(this, getChartDecDigCount());
                final IGraphObject gobject = iGraphObject;
                dlg.getProperty(iGraphObject);
                dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        HorzLineObjectDlg dlg = (HorzLineObjectDlg) dialog;
                        if (dlg.result == 1) {
                            dlg.putProperty(gobject);
                            chartView.redraw();
                        }
                    }

                });
                dlg.showDialog();
            }
            break;
            case 2: {
                ChannelObjectDlg dlg = new ChannelObjectDlg(this, getChartDecDigCount());
                dlg.getProperty(iGraphObject);
                final IGraphObject gobject = iGraphObject;
                dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        ChannelObjectDlg dlg = (ChannelObjectDlg) dialog;
                        if (dlg.result == 1) {
                            dlg.putProperty(gobject);
                            chartView.redraw();
                        }
                    }

                });
                dlg.showDialog();
            }
            break;
            case 4: {
                FibonacciObjectDlg dlg = new FibonacciObjectDlg(this, getChartDecDigCount());
                final IGraphObject gobject = iGraphObject;
                dlg.getProperty(iGraphObject);
                dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        FibonacciObjectDlg dlg = (FibonacciObjectDlg) dialog;
                        if (dlg.result == 1) {
                            dlg.putProperty(gobject);
                            chartView.redraw();
                        }
                    }

                });
                dlg.showDialog();
            }
            break;
            case 3: {
                FibonacciExtObjectDlg dlg = new FibonacciExtObjectDlg(this, getChartDecDigCount());
                final IGraphObject gobject = iGraphObject;
                dlg.getProperty(iGraphObject);
                dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        FibonacciExtObjectDlg dlg = (FibonacciExtObjectDlg) dialog;
                        if (dlg.result == 1) {
                            dlg.putProperty(gobject);
                            chartView.redraw();
                        }
                    }

                });
                dlg.showDialog();
            }
            break;
            case 5: {
                VertLineObjectDlg dlg = new VertLineObjectDlg(this, getChartDecDigCount());
                final IGraphObject gobject = iGraphObject;
                dlg.getProperty(iGraphObject);
                dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        VertLineObjectDlg dlg = (VertLineObjectDlg) dialog;
                        if (dlg.result == 1) {
                            dlg.putProperty(gobject);
                            chartView.redraw();
                        }
                    }

                });
                dlg.showDialog();
            }
            break;
            case 6: {
                RectangleObjectDlg dlg = new RectangleObjectDlg(this, getChartDecDigCount());
                final IGraphObject gobject = iGraphObject;
                dlg.getProperty(iGraphObject);
                dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        RectangleObjectDlg dlg = (RectangleObjectDlg) dialog;
                        if (dlg.result == 1) {
                            dlg.putProperty(gobject);
                            chartView.redraw();
                        }
                    }

                });
                dlg.showDialog();
            }
            break;
            case 7: {
                TriangleObjectDlg dlg = new TriangleObjectDlg(this, getChartDecDigCount());
                final IGraphObject gobject = iGraphObject;
                dlg.getProperty(iGraphObject);
                dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        TriangleObjectDlg dlg = (TriangleObjectDlg) dialog;
                        if (dlg.result == 1) {
                            dlg.putProperty(gobject);
                            chartView.redraw();
                        }
                    }

                });
                dlg.showDialog();
            }
            break;
            case 8: {
                OvalObjectDlg dlg = new OvalObjectDlg(this, getChartDecDigCount());
                final IGraphObject gobject = iGraphObject;
                dlg.getProperty(iGraphObject);
                dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        OvalObjectDlg dlg = (OvalObjectDlg) dialog;
                        if (dlg.result == 1) {
                            dlg.putProperty(gobject);
                            chartView.redraw();
                        }
                    }

                });
                dlg.showDialog();
            }
            break;
        }
    }

    public void setChart() {
        setChart(-1);
    }

    public void setChart(int currencyID) {
        setChart(currencyID, true);
    }

    /**
     * An id of -1 means "use the selection of the current page". Pages 0, 2, 3, 4, 7 and 8 supply
     * one. Other pages leave the chart currency unchanged but still switch to tab 1 when show is
     * true.
     */
    public void setChart(int currencyID, boolean show) {
        if (currencyID != -1) {
            chartView.setCurrency(currencyID);
            if (show) setCurrentTab(1);
            return;
        }

        switch (view_page) {
            case 0:
                chartView.setCurrency(quotesView.getCurrID());
                break;
            case 2:
                chartView.setCurrency(sumposView.getCurrID());
                break;
            case 3:
                chartView.setCurrency(positionsView.getCurrID());
                break;
            case 4:
                chartView.setCurrency(ordersView.getCurrID());
                break;
            case 7:
                chartView.setCurrency(acchistView.getCurrID());
                break;
            case 8:
                chartView.setCurrency(ordhistView.getCurrID());
                break;
        }

        if (show) setCurrentTab(1);
    }

    /**
     * Despite the name, this can only set login_changed to true. It never clears it, and it does
     * nothing once the flag is set.
     */
    public void resetLoginChanged() {
        if (login_changed) return;

        login_changed = ! getSafeLoginName().equals(getCurrentLogin().user);
    }

    /**
     * Returns true only when this call switched login_changed from false to true. The comparison
     * must run before connection.appendLogin, which may replace the current login.
     */
    boolean appendLogin(Connection.ConnLogin cl, boolean save) {
        boolean changed = false;
        if (save) {
            if (!login_changed) {
                login_changed = ! cl.user.equals(connection.login.user);
                if (login_changed) changed = true;
            }

            connection.appendLogin(cl, save);
        }
        else connection.appendLogin(cl, save);
        return changed;
    }

    public void saveCurrentLogin(boolean save) {
        connection.login.save = save;

        // Every stored entry with the same user name is updated, not just the first, and then all
        // logins are persisted.
        for (int i = 0; i < connection.logins.size(); ++i) {
            Connection.ConnLogin cl = connection.logins.get(i);
            if (cl.user.equals(connection.login.user))
                cl.save = save;
        }

        connection.saveLogins();
    }

    public void saveCurrentLogin(boolean save, String passwd) {
        connection.login.save = save;
        connection.login.pass = passwd;

        for (int i = 0; i < connection.logins.size(); ++i) {
            Connection.ConnLogin cl = connection.logins.get(i);
            if (cl.user.equals(connection.login.user)){
                cl.save = save;
                cl.pass = passwd;
            }
        }

        connection.saveLogins();
    }

    public void setCurrentLogin(String nickname, String passwd, boolean is_real, boolean save){
        // login_changed is sticky: once set, a later call with the original nickname does not
        // clear it. The comparison has to happen before user is overwritten below.
        if (! login_changed)
            login_changed = ! connection.login.user.equals(nickname);

        connection.login.user = nickname;
        connection.login.save = save;
        connection.login.pass = passwd;
        connection.login.real = is_real;

        connection.isReal = connection.login.real;
    }

    public void startConnecting(String nickname, String passwd, boolean is_real, boolean save) {
        // The current login must be set before the no-argument overload opens the connect dialog.
        connection.stopSortAddresses(true);

        chartView.resetLogonSettings();
        setCurrentLogin(nickname, passwd, is_real, save);

        startConnecting();
    }

    public void startConnecting(){
        // Stays true only if showing the dialog throws. In that case disconnect() runs and the
        // flag remains set.
        reconnectOnAppearing = true;
        try {
            connectDlg = new ConnectDlg(this);
            connectDlg.show();
            if (timer == null) {
                timer = new Timer();
                // The timer is created once and reused on later connects: first tick after 1 s,
                // then every 1 s.
                timer.schedule(new OnTimerTask(this), 1000L, 1000L);
            }
            reconnectOnAppearing = false;
        }
        catch(Exception e) {
            disconnect();
        }
    }

    public void cancelConnecting(){
        connection.disconnect();

        setAppTitle();

        clearCasheDatas();
        // Clearing both fields makes the next authorization a normal login instead of an
        // account-opening request.
        newAccountTrans = null;
        is_new_account = false;

        playEventSound(Common.EVENT_TYPE.etDISCONNECT);
        sendNotify(Common.ClOperType.eTotalDisconnected, 1);
    }

    /**
     * The state change and cache clear happen before any transaction is sent, so replies are never
     * merged into stale cached data.
     */
    public void startAuthorization(){
        sendNotify(Common.ClOperType.eAuthoriting);
        connection.setState(Common.ConnState.stAuthoriting);
        clearCasheDatas();

        TranTTConnect3 loginTrans = null;
        if (is_new_account) {
            // The new-account path requires newAccountTrans to be set whenever is_new_account is
            // true. cancelConnecting resets both together.
            int result = send(newAccountTrans, Common.ClOperType.eOpenNewAccount, 0, newAccountTrans.real, newAccountTrans.ChngAccInfoPwd, newAccountTrans.getAccTypeID());
            // A send result of 0 or 1 is treated as failure here and the connection is closed.
            if (result <= 1) {
                connection.closeConnection();
            }
        } else {
            loginTrans = new TranTTConnect3(prtVersion,
                    getAppVersion(),
                    languageID,
                    getAccountSettingsVersion(),
                    loadValutaDictionary(),
                    loadCurrencyDictionary(),
                    loadTTResults(),
                    loadAccountHistoryTypes(),
                    loadOrdersHistoryTypes(),
                    loadCatInstrDictionary(),
                    loadCatInstrLinks(),
                    getCurrentLogin().user,
                    getCurrentLogin().pass, 0x600);

            int result = send(loginTrans, Common.ClOperType.eNone, 0, 0);
            if (result <= 1) {
                connection.closeConnection();
            }
        }
    }

    public void subscribeUsedInstruments(){
        // proceed only once all expected state bits have been received
        if (recv_state != 0x3F) return;

        this.saveValutaDictionary();
        this.saveCurrencyDictionary();
        this.saveAccountHistoryTypes();
        this.saveOrdersHistoryTypes();
        this.saveCatInstrDictionary();
        this.saveCatInstrLinks();

        for (Iterator<Integer> iter = subscribeList.iterator(); iter.hasNext();) {
            Integer checkID = iter.next();
            if (! storage.isCurrencyExists(checkID)) {
                // Removing from a TreeSet while its iterator is live would throw
                // ConcurrentModificationException on the next call to next(), so the scan restarts
                // with a fresh iterator after each removal.
                subscribeList.remove(checkID);
                iter = subscribeList.iterator();
            }
        }

        // Taken after pruning but before the loop below adds anything, so it is true only when no
        // earlier subscription request survived pruning.
        boolean add_some = subscribeList.size() == 0;
        for (Storage.TCurrency currency : storage.currencies.values()) {
            // Currencies that are neither the chart currency nor holding a position are added only
            // if they already have a non-zero subscrState, and that state is dropped back to 1.
            // The chart currency and currencies with positions are always added.
            if (currency.id != chart_currency && currency.getPositionSize() <= 0) {
                if (currency.subscrState != 0) {
                    currency.subscrState = 1;
                    subscribeList.add(currency.id);
                }
                continue;
            }

            subscribeList.add(currency.id);
        }

        if (add_some){
            for (Storage.TCurrency currency : storage.currencies.values()) {
                // First pass prefers currencies with attribute bit 2 set that are still in state
                // 0. The size check comes after the add, so 10 is a target rather than a hard cap.
                if ((currency.attributes & 2) != 0) {
                    if (currency.subscrState != 0) continue;
                } else continue;

                subscribeList.add(currency.id);
                if (subscribeList.size() >= 10) break;
            }

            //add some if we have no more than 10
            if (subscribeList.size() < 10){
                // Tops the list up to 10 with any currencies, in the map's iteration order. Ids
                // already present are ignored by the set.
                for (Storage.TCurrency currency : storage.currencies.values()) {
                    subscribeList.add(currency.id);
                    if (subscribeList.size() >= 10) break;
                }
            }
        } else {
            for (Storage.TCurrency currency : storage.currencies.values()) {
                if (subscribeList.contains(currency.id)) {
                    // In this branch every listed currency is set to 1, so subscribeQuote below
                    // sends a request for it, because that method skips anything at state 2 or
                    // higher.
                    currency.subscrState = 1;
                }
            }
        }

        if (!subscribeList.contains(chart_currency)) {
            try {
                // TreeSet.first() returns the smallest id and throws NoSuchElementException on an
                // empty set. The catch leaves chart_currency unchanged in that case.
                chart_currency = subscribeList.first();
                setChart(chart_currency, false);
            } catch (NoSuchElementException ex) { /* do nothing */ }
        }

        for (int currencyID : subscribeList) {
            curr_ids.add(currencyID);
            subscribeQuote(currencyID, true);
        }

        // Payment info is requested here only when nothing was queued for subscription.
        if (subscribeList.size() == 0) requestPaymentInfo();
        // The list is rebuilt on every call, so the next call starts with add_some true unless
        // something adds to it first.
        subscribeList.clear();
    }

    public int subscribeQuote(int currencyID) {
        return subscribeQuote(currencyID, false);
    }

    public int subscribeQuote(int currencyID, boolean updateReply) {
        if (!isConnected()) return 0;

        Storage.TCurrency currency = storage.getCurrency(currencyID);
        // Only states 0 and 1 start a request. Moving to 2 first means a repeated call for the
        // same currency sends nothing while a request is outstanding.
        if (currency.valid() && currency.subscrState < 2) {
            currency.subscrState = 2; //subscribing
            return send(new TranTTSubscrQuotes(getNextOperId(), currencyID), Common.ClOperType.eQuoteSubscribe, 0, currencyID, "", updateReply ? 1 : 0);
        }
        return 0;
    }

    public int subscribeQuote(Storage.TCurrency currency) {
        return subscribeQuote(currency, false);
    }
    /**
     * Unlike the id overload, this one does not check isConnected() before sending.
     */
    public int subscribeQuote(Storage.TCurrency currency, boolean updateReply) {
        if (currency.valid() && currency.subscrState < 2) {
            currency.subscrState = 2; //subscribing
            return send(new TranTTSubscrQuotes(getNextOperId(), currency.id), Common.ClOperType.eQuoteSubscribe, 0, currency.id, "", updateReply ? 1 : 0);
        }
        return 0;
    }

    public int unsubscribeQuote(int currencyID){
        if (!isConnected()) return 0;

        Storage.TCurrency currency = storage.getCurrency(currencyID);
        // Unsubscribing starts only from state 4 and moves the currency to 8. Any other state
        // returns 0 without sending.
        if (currency.valid() && currency.subscrState == 4) {
            currency.subscrState = 8; //unsubscribing
            return send(new TranCmd32Ex((short) 23, currencyID, getNextOperId()), Common.ClOperType.eQuoteUnSubscribe, 0, currencyID);
        }
        return 0;
    }

    public int getSubscribedCount() {
        int result = 0;
        for (Storage.TCurrency currency : storage.currencies.values()) {
            if (currency.subscrState != 0)
                result++;
        }
        return result;
    }

    public boolean anySubscribed() {
        for (Storage.TCurrency currency : storage.currencies.values()) {
            if (currency.isSubscribed()) return true;
        }

        return false;
    }

    public int getChartDecDigCount() {
        return storage.getCurrencyDecDigCount(chart_currency);
    }

    public String toString(float di_value, int currencyID) {
        int decdigs = storage.getCurrencyDecDigCount(currencyID);
        return Common.toString(di_value, decdigs);
    }

    public float getQuote(int currencyID) {
        Storage.TCurrency currency = storage.getCurrency(currencyID);
        // For a currency that is not valid, callers get this fixed value instead of a price and
        // must compare against it.
        return currency.valid() ? currency.bid : 1.7014117E38F;
    }

    public boolean isCurrencyBusy(Storage.TCurrency currency){
        if (currency.getPositionSize() > 0) return true;
        // The chart currency counts as busy only while the chart is visible: always in the tabled
        // layout, otherwise only on page 1.
        if (currency.id == chart_currency && (isTabled || view_page == 1)) return true;
        // Order iteration is synchronized on storage.orders, the same lock canCurrencyDelete uses.
        synchronized (storage.orders) {
            for (Storage.TOrder order : storage.orders.values()) {
                if (order.IdCurrency == currency.id) return true;
            }
        }

        return false;
    }

    public boolean isCurrencyBusy(int currencyID) {
        return isCurrencyBusy(storage.getCurrency(currencyID));
    }

    /**
     * Also returns true when no currency is subscribed at all.
     */
    public boolean isLastSubscribed(int currencyID) {
        for (Storage.TCurrency currency : storage.currencies.values()) {
            if (currency.isSubscribed() && currency.id != currencyID) return false;
        }
        return true;
    }

    /**
     * Unlike isCurrencyBusy, the chart currency is not protected here. Deletion is refused for the
     * last remaining subscription.
     */
    public boolean canCurrencyDelete(Storage.TCurrency currency){
        if (currency.getPositionSize() > 0) return false;

        synchronized (storage.orders) {
            for (Storage.TOrder order : storage.orders.values()) {
                if (order.IdCurrency == currency.id) return false;
            }
        }

        return !isLastSubscribed(currency.id);
    }

    public boolean canCurrencyDelete(int currencyID) {
        return canCurrencyDelete(storage.getCurrency(currencyID));
    }

    public boolean isCurrencyUnsubscribed(int currencyID) {
        Storage.TCurrency currency = storage.getCurrency(currencyID);

        return currency.subscrState == 0;
    }

}
