package com.ixdavel.tt;

import androidx.appcompat.app.AppCompatActivity;
import com.ixdavel.tt.trans.Common;
import com.ixdavel.tt.trans.TranCmd32;
import com.ixdavel.tt.trans.TranCmd32Ex;
import com.ixdavel.tt.trans.TranCmd64;
import com.ixdavel.tt.trans.TranCmd64_2;
import com.ixdavel.tt.trans.TranNewTTVersion;
import com.ixdavel.tt.trans.TranOperConfirm;
import com.ixdavel.tt.trans.TranOrderRes;
import com.ixdavel.tt.trans.TranTTAccSettings;
import com.ixdavel.tt.trans.TranTTBalanceChanged;
import com.ixdavel.tt.trans.TranTTCurPLvb;
import com.ixdavel.tt.trans.TranTTCurParam;
import com.ixdavel.tt.trans.TranTTInstrInfo;
import com.ixdavel.tt.trans.TranTTMargOPvb;
import com.ixdavel.tt.trans.TranTTNewClosePosPrice;
import com.ixdavel.tt.trans.TranTTNewDealPrice;
import com.ixdavel.tt.trans.TranTTQuote;
import com.ixdavel.tt.trans.TranTTSubscrInit;
import java.nio.ByteBuffer;

/**
 * Handlers for incoming transactions. Each parses the buffer into its Tran object and drops the
 * connection when parsing fails. Unknown currencies or requests are skipped through valid() checks
 * rather than treated as errors.
 */
public class TTMain extends AppCompatActivity {
    int crc_for_update;
    String url_for_update;
    public Connection connection = new Connection(this);
    public Storage storage = new Storage(this);

    boolean isTradeSessionOpened = false;

    void onTr_OperConfirm(ByteBuffer inData) {
        boolean needUpdSaveCurDictionary;
        TranOperConfirm tran = new TranOperConfirm();

        if (!tran.parseRecv(inData)) {
            disconnect();
            return;
        }

        Connection.TRequest request = connection.getRequest(tran.operId);
        // Confirmations for unknown operation ids are ignored.
        if (!request.valid())
            return;

        switch (request.Type) {
            case eQuoteUnSubscribe:
                Storage.TCurrency currency = storage.getCurrency((int) request.Reserved2);
                // An unknown currency id still lets the dictionary check and the notifications
                // run.
                if (currency.valid())
                    currency.subscrState = 0;
                // the dictionary is saved only when no currency is left in state 8
                needUpdSaveCurDictionary = true;
                // Any currency still in state 8 postpones the save and the closing notification
                // with currency 0.
                for (Storage.TCurrency other : storage.currencies.values()) {
                    if (other.subscrState == 8) {
                        needUpdSaveCurDictionary = false;
                        break;
                    }
                }
                if (needUpdSaveCurDictionary)
                    saveCurrencyDictionary();
                sendNotify(Common.ClOperType.eQuoteUnSubscribe, request.OperId, (int) request.Reserved2);
                if (needUpdSaveCurDictionary)
                    sendNotify(Common.ClOperType.eQuoteUnSubscribe, request.OperId, 0);
                break;
            default:
                break;
        }
    }

    void onTr_SubscrInit(ByteBuffer inData) {
        TranTTSubscrInit tran = new TranTTSubscrInit();
        boolean needUpdSaveCurDictionary;

        if (!tran.parseRecv(inData)) {
            disconnect();
            return;
        }

        Storage.TCurrency currency = storage.getCurrency(tran.CurID);
        if (!currency.valid())
        return;

        // Must precede the scan below. Otherwise this currency, if still in state 2, would keep
        // needUpdSaveCurDictionary false and the save would never run.
        currency.subscrState = 4;

        // the dictionary is saved only when no currency is left in state 2
        needUpdSaveCurDictionary = true;
        for (Storage.TCurrency other : storage.currencies.values()) {
            if (other.subscrState == 2) {
                needUpdSaveCurDictionary = false;
                break;
            }
        }
        if (needUpdSaveCurDictionary)
            saveCurrencyDictionary();

        currency.set(tran);

        // заполнение хранилища текущих баров
        for(int i = 0; i < 8; i++)
            if (!Common.Is_NL(tran.llGraphBars[i].OpenBid) && !Common.Is_NL(tran.llGraphBars[i].CloseBid) &&
                !Common.Is_NL(tran.llGraphBars[i].HighBid) && !Common.Is_NL(tran.llGraphBars[i].LowBid) &&
                !Common.Is_NL(tran.llGraphBars[i].Volume) && !Common.Is_NL(tran.llGraphBars[i].Tm)) {

                Storage.TBar bar = storage.new TBar();

                bar.IdCurrency = tran.CurID;
                bar.OpenPrice = tran.llGraphBars[i].OpenBid;
                bar.ClosePrice = tran.llGraphBars[i].CloseBid;
                bar.HighPrice = tran.llGraphBars[i].HighBid;
                bar.LowPrice = tran.llGraphBars[i].LowBid;
                bar.Volume = tran.llGraphBars[i].Volume;
                bar.Time.put(tran.llGraphBars[i].Tm.get());

                // bar interval in minutes
                switch(i) {
                    case 0:bar.Interval = 1; break;
                    case 1:bar.Interval = 5; break;
                    case 2:bar.Interval = 15; break;
                    case 3:bar.Interval = 30; break;
                    case 4:bar.Interval = 60; break;
                    case 5:bar.Interval = 240; break;
                    // 1440 = 24 * 60, so one day.
                    case 6:bar.Interval = 1440; break;
                    // 10080 = 7 * 1440, so one week.
                    case 7:bar.Interval = 10080; break;
                }

                storage.setCurrentBar(bar);
            }

        recalcCurrencyDataByPositions(currency);

        recalcPositions(currency);

        // Margin is recomputed once, when the last pending subscription arrives, not per currency.
        if (needUpdSaveCurDictionary)
            recalcMarginData();

        Connection.TRequest request = connection.getRequest(tran.OperId);
        // Extended is forwarded only when the request is known. Otherwise 0 is sent.
        long szLog = (request.OperId != 0) ? request.Extended: 0L;
        sendNotify(Common.ClOperType.eQuoteSubscribe, 0, tran.CurID, 0, szLog);
        sendNotify(Common.ClOperType.eGraphHistoryInit, 0, tran.CurID);

        // The extra eQuoteSubscribe with currency 0 follows the per-currency one, and only after
        // the last pending subscription.
        if (needUpdSaveCurDictionary)
            sendNotify(Common.ClOperType.eQuoteSubscribe, 0, 0, 0,
                    szLog);
    }

    void onTr_MargOPvb(ByteBuffer inData) {
        TranTTMargOPvb tran = new TranTTMargOPvb();
        if (!tran.parseRecv(inData)) {
            disconnect();
            return;
        }

        storage.margin.marginSumOpenPosition = tran.OP1MargABS_VB_acc;

        recalcMarginData();
        sendNotify(Common.ClOperType.eChangeMarginData);
    }

    void onTr_CurPLvb(ByteBuffer inData) {
        TranTTCurPLvb tran = new TranTTCurPLvb();
        if (!tran.parseRecv(inData)) {
            disconnect();
            return;
        }

        Storage.TCurrency currency = storage.getCurrency(tran.curID);
        if (!currency.valid())
            return;

        // Bit 0x100 of quoteState is raised only when the P/L value actually changes.
        if (currency.profitLossBalTotal != tran.fPL_VB_cur) {
            currency.profitLossBalTotal = tran.fPL_VB_cur;
            currency.quoteState |= 0x100;
        }

        recalcMarginData();
        sendNotify(Common.ClOperType.eChangeMarginData);
    }

    void onTr_CurParam(ByteBuffer inData) {
        TranTTCurParam tran = new TranTTCurParam();
        if (!tran.parseRecv(inData)) {
            disconnect();
            return;
        }

        Storage.TCurrency currency = storage.getCurrency(tran.curID);
        if (!currency.valid())
            return;

        currency.spread = tran.spread;
        currency.minOrderDist = tran.minOrderDist;
        currency.swapBuy = tran.swapBuy;
        currency.swapSell = tran.swapSell;
    }

    void onTr_NewTTVersion(ByteBuffer inData) {
        TranNewTTVersion tran = new TranNewTTVersion();

        if (!tran.parseRecv(inData)) {
            disconnect();
            return;
        }

        // An empty URL keeps the previously stored one, while the CRC is always overwritten.
        if (tran.fileURL.length > 0)
            url_for_update = new String(tran.fileURL);

        crc_for_update = tran.crc;

        Connection.TRequest request = connection.getRequest(tran.operId);
        sendNotify(Common.ClOperType.eNewTTVersion, request.OperId, tran.progVer.getInt(), request.Reserved2);
    }

    void onTr_Command32(ByteBuffer inData) {
        TranCmd32 tran = new TranCmd32();

        if (!tran.parseRecv(inData)) {
            disconnect();
            return;
        }

        switch (tran.cmd) {
            case 9:
                // Commands 9 and 10 toggle the trade-session flag. Codes not listed are ignored.
                isTradeSessionOpened = true;
                break;

            case 10:
                isTradeSessionOpened = false;
                break;

            case 16:
                sendNotify(Common.ClOperType.eSystemMessage, 0, 0, 0, 0, new String(tran.text));
                break;

            case 30:
                // The connection is dropped before the error callback runs.
                disconnect();
                onAuthorizeErrorEx(new String(tran.text));
                break;
        }
    }

    void onTr_Command32Ex(ByteBuffer inData) {
        TranCmd32Ex tran = new TranCmd32Ex();

        if (!tran.parseRecv(inData)) {
            disconnect();
            return;
        }

        switch (tran.cmd) {
            case 7:
                // The new password replaces the one in connection.login and is also forwarded to
                // listeners.
                connection.login.pass = new String(tran.text);
                sendNotify(Common.ClOperType.eChangePassword, 0,0, 0, 0, new String(tran.text));
                break;

            case 8:
                sendNotify(Common.ClOperType.eChangePhonePassword, 0,0, 0, 0, new String(tran.text));
                break;
        }
    }

    void onTr_Command64(ByteBuffer inData) {
        TranCmd64 tran = new TranCmd64();

        if (!tran.parseRecv(inData)) {
            disconnect();
            return;
        }

        short cmd = tran.cmd;
    }

    void onTr_Command64_2(ByteBuffer inData) {
        TranCmd64_2 tr = new TranCmd64_2();

        if (!tr.parseRecv(inData)) {
            disconnect();
            return;
        }

        // Only command 24 is handled. param1 is the currency id and param2 its new trade state.
        if(tr.cmd == 24) {
            Storage.TCurrency currency = storage.getCurrency((int)tr.param1);
            if (!currency.valid())
                return;

            // Listeners are notified only when the trade state really changes.
            if((int)tr.param2 != currency.tradeState) {
                currency.tradeState = (int)tr.param2;
                sendNotify(Common.ClOperType.eQuote, 0, currency.id);
            }
        }
    }

    void onTr_AccountSettings(ByteBuffer inData) {
        TranTTAccSettings tran = new TranTTAccSettings();

        if (!tran.parseRecv(inData)) {
            disconnect();
            return;
        }

        // Settings are stored even when no request matches. Only the notification depends on a
        // known request.
        storage.accountInfo.set(tran);

        // only if operid for eAccountInfo
        Connection.TRequest request = connection.getRequest(tran.operId);
        if (request.OperId != 0)
            sendNotify(Common.ClOperType.eAccountInfo, request.OperId, 0, request.Reserved);
    }

    void onTr_InstrInfo(ByteBuffer inData) {
        TranTTInstrInfo tran = new TranTTInstrInfo();

        if (!tran.parseRecv(inData)) {
            disconnect();
            return;
        }

        storage.instrumentInfo.set(tran);
        sendNotify(Common.ClOperType.eInstrumentInfo);
    }

    void onTr_NewDealPrice(ByteBuffer inData) {
        TranTTNewDealPrice tran = new TranTTNewDealPrice();

        if (!tran.parseRecv(inData)) {
            disconnect();
            return;
        }

        Connection.TRequest request = connection.getRequest(tran.operId, false);
        // Prices are formatted with the currency's own number of decimal digits.
        int decDigCount = storage.getCurrencyDecDigCount(tran.curId);

        sendNotify(Common.ClOperType.eNewBrokerPrice, request.OperId, tran.timeout, tran.reqId, tran.operId,
                Common.toString(tran.priceAsk, decDigCount), Common.toString(tran.priceBid, decDigCount), "", "");
    }

    void onTr_NewClosePosPrice(ByteBuffer inData) {
        TranTTNewClosePosPrice tran = new TranTTNewClosePosPrice();

        if (!tran.parseRecv(inData)) {
            disconnect();
            return;
        }

        Connection.TRequest request = connection.getRequest(tran.operId, false);
        // The close-position reply carries no currency, so the one stored in the request's
        // Reserved field picks the decimal count.
        int decDigCount = storage.getCurrencyDecDigCount((int) request.Reserved);

        sendNotify(Common.ClOperType.eNewBrokerPrice, request.OperId, tran.timeout, tran.reqId, tran.operId,
                Common.toString(tran.priceAsk, decDigCount), Common.toString(tran.priceBid, decDigCount), "", "");
    }

    void onTr_TTQuote(ByteBuffer inData) {
        Storage.TCurrency currency;
        TranTTQuote tran = new TranTTQuote();
        if (!tran.parseRecv(inData)) {
            disconnect();
            return;
        }

        currency = storage.getCurrency(tran.CurID);
        if (!currency.valid())
            return;

        currency.set(tran);

        // quoteState 0 after set() means nothing needs propagating, so positions and listeners are
        // left alone.
        if (currency.quoteState == 0)
            return;

        // Positions are recalculated only for price changes. Other state bits go straight to
        // onQuote.
        boolean isRecalcPosition = isPriceChanged(currency.quoteState);

        if(isRecalcPosition)
            recalcPositions(currency);

        onQuote(currency);
    }

    void onTr_BalanceChanged(ByteBuffer inData) {
        TranTTBalanceChanged tran = new TranTTBalanceChanged();
        if (!tran.parseRecv(inData)) {
            disconnect();
            return;
        }

        storage.margin.balance = tran.balance;

        // Worked example: balance 1000 and profitLoss -200 give equity 800. With neededMargin 400,
        // marginLevel is 800/400*100 = 200.00, freeMargin is 400, and with leverage 100
        // maxAvailablePosition is 40000.
        storage.margin.equity = storage.margin.balance + storage.margin.profitLoss;

        // A zero or negative needed margin would divide by zero, so the level is reported as 0.
        if (storage.margin.neededMargin > 0)
            storage.margin.marginLevel = Common.round((storage.margin.equity / storage.margin.neededMargin) * 100, 2);
        else
            storage.margin.marginLevel = 0;

        storage.margin.freeMargin = storage.margin.equity - storage.margin.neededMargin;
        // Free margin is clamped at 0 so maxAvailablePosition never goes negative.
        if (storage.margin.freeMargin < 0)
            storage.margin.freeMargin = 0;

        storage.margin.maxAvailablePosition = storage.margin.freeMargin * (double) storage.margin.leverage;

        sendNotify(Common.ClOperType.eChangeBalance);
    }

    void onTr_OrderRes(ByteBuffer inData) {
        TranOrderRes tran = new TranOrderRes();
        if (!tran.parseRecv(inData)) {
            disconnect();
            return;
        }

        Storage.TOrder o = storage.new TOrder();
        o.Type = tran.type;
        o.IdCurrency = tran.curId;
        o.Duration = tran.duration;
        o.pszLogin = new String(tran.strLogin);

        Connection.TRequest request = connection.getRequest(tran.operId);
        Storage.TCurrency currency = storage.getCurrency(tran.curId);

        switch (tran.operType) {
            case 0:
            case 1:
            case 3: {
                boolean successSet = false;
                // successSet becomes true if any of the three slots holds a valid order.
                // eMakeOrder reports it as 1 or 0.
                for (int i = 0; i <= 2; i++) {
                    TranOrderRes.TOrder to = tran.getOrder(getOrdnum(i));
                    if (to.valid()) {
                        o.set(to);

                        if (to.SimpleOperType == 2 || to.SimpleOperType == 1)
                            storage.deleteOrder(o.IdOrder);
                        else {
                            storage.addOrder(o);
                            subscribeQuote(currency);
                        }

                        successSet = true;

                        if (tran.operType == 0)
                            sendNotify(Common.ClOperType.eSetOrder, request.OperId, o.IdCurrency, 0, o.IdOrder, request.Description);
                        else if (tran.operType == 1)
                            sendNotify(Common.ClOperType.eChangeOrder, request.OperId, o.IdCurrency, 0, o.IdOrder, request.Description);
                        else
                            sendNotify(Common.ClOperType.eDeleteOrder, request.OperId, o.IdCurrency, 0, o.IdOrder, request.Description);
                    }
                }

                // The summary message needs the originating request. Orders that arrive without
                // one only get the per-order notifications.
                if (request.valid()) {
                    String strOrdType = "";
                    switch (tran.type) {
                        case 2: strOrdType = loadStringEx(R.string.IDS_PENDING); break;
                        case 4: strOrdType = loadStringEx(R.string.IDS_OCO); break;
                        case 8: strOrdType = loadStringEx(R.string.IDS_ACTIVATION); break;
                        case 16: strOrdType = loadStringEx(R.string.IDS_POSITION); break;
                    }

                    String s = "";
                    switch (tran.operType) {
                        case 0:
                            s = String.format(Common.locale, loadStringEx(R.string.IDS_SET_ORDER_SUCCESS), strOrdType) + " " + request.Description;
                            break;

                        case 1:
                            s = String.format(Common.locale, loadStringEx(R.string.IDS_CHANGE_ORDER_SUCCESS), strOrdType) + " " + request.Description;
                            break;

                        case 3:
                            s = loadStringEx(R.string.IDS_DELETE_ORDER_SUCCESS) + " " + request.Description;
                            break;
                    }

                    sendNotify(Common.ClOperType.eMakeOrder, request.OperId, tran.curId, 0, successSet ? 1 : 0, s);
                }
            }
            break;

            case 2:
                for (int i = 0; i <= 2; i++) {
                    TranOrderRes.TOrder to = tran.getOrder(getOrdnum(i));
                    if (!to.valid())
                        continue;

                    o.set(to);

                    if (to.SimpleOperType == 2 || to.SimpleOperType == 1)
                        storage.deleteOrder(o.IdOrder);
                    else {
                        storage.addOrder(o);
                        subscribeQuote(currency);
                    }

                    sendNotify(Common.ClOperType.eDeleteOrder, request.OperId, o.IdCurrency, 0, o.IdOrder, request.Description);

                    // An execution message goes out only for SimpleOperType 1. It is suppressed
                    // for type 8 orders of SubType 1.
                    if(to.SimpleOperType == 1){
                        if (tran.type == 8 && to.SubType == 1)
                            continue;

                        String s = String.format(Common.locale, loadStringEx(R.string.IDS_EXECUTE_ORDER_SUCCESS), Common.toString(o.IdOrder));
                        // Volume is passed unsigned; the side is carried by to.Buy.
                        s += " " + getDealRequestDescription(currency.name, currency.decDigCount, Math.abs(to.Vol1ABS), to.PriceABS, to.Buy, to.Lock, 3.062541E38F, 3.062541E38F, -1);
                        sendNotify(Common.ClOperType.eExecuteOrder, 0, tran.curId, 0, 0, s);
                    }
                }

                break;

            case 4:
            case 5:
            case 6:
            case 7: {
                boolean successDel = false;
                for (int i = 0; i <= 2; i++) {
                    TranOrderRes.TOrder to = tran.getOrder(getOrdnum(i));
                    if (!to.valid())
                        continue;

                    o.set(to);

                    // Unlike the other branches, only SimpleOperType 2 removes the order here.
                    // Type 1 is stored like any other.
                    if (to.SimpleOperType == 2)
                        storage.deleteOrder(o.IdOrder);
                    else {
                        storage.addOrder(o);
                        subscribeQuote(currency);
                    }

                    sendNotify(Common.ClOperType.eDeleteOrder, request.OperId, o.IdCurrency, 0, o.IdOrder, request.Description);

                    successDel = true;
                }

                if (request.valid()) {
                    String s = loadStringEx(R.string.IDS_DELETE_ORDER_SUCCESS) + " " + request.Description;
                    sendNotify(Common.ClOperType.eMakeOrder, request.OperId, tran.curId, 0, successDel ? 1 : 0, s);
                }
            }
            break;
        }

        long bindToDealId = -1L;
        long idOrderTakeProfit = -1L;
        long idOrderStopLoss = -1L;
        byte flagOrder = 0;

        // Collects the position link from all three order slots. A later valid slot overrides an
        // earlier one of the same kind, and bindToDealId ends as the bound deal of the last slot
        // that has one.
        for (int ordnum = 0; ordnum <= 2; ordnum++) {
            TranOrderRes.TOrder to = tran.getOrder(getOrdnum(ordnum));

            if (!to.valid() || Common.Is_NL(to.BoundDealId))
                continue;

            bindToDealId = to.BoundDealId;
            // State 1 marks the order as attached to the position. Any other state detaches it by
            // clearing the kind's bit: 0x01 for limit (take profit), 0x02 for the rest (stop
            // loss).
            if (to.State == 1) {
                if (to.Limit) {
                    idOrderTakeProfit = to.Id;
                    flagOrder |= 0x01;
                } else {
                    idOrderStopLoss = to.Id;
                    flagOrder |= 0x02;
                }
            } else {
                if (to.Limit) {
                    idOrderTakeProfit = to.Id;
                    flagOrder &= ~0x01;
                } else {
                    idOrderStopLoss = to.Id;
                    flagOrder &= ~0x02;
                }
            }
        }

        // Without a currency or a bound deal there is no position to update.
        if (Common.Is_NL(tran.curId) || Common.Is_NL(bindToDealId))
            return;

        Storage.TPosition p = currency.getPosition(bindToDealId);

        boolean isChanged = false;

        // A slot kind is written only when some order of that kind was seen. A cleared bit resets
        // the position's id through Set_NL instead of keeping the old one.
        if (!Common.Is_NL(idOrderTakeProfit)) {
            if ((flagOrder & 0x01) > 0)
                p.idOrder_TakeProfit = idOrderTakeProfit;
            else
                p.idOrder_TakeProfit = Common.Set_NL(p.idOrder_TakeProfit);

            isChanged = true;
        }
        if (!Common.Is_NL(idOrderStopLoss)) {
            if ((flagOrder & 0x02) > 0)
                p.idOrder_StopLoss = idOrderStopLoss;
            else
                p.idOrder_StopLoss = Common.Set_NL(p.idOrder_StopLoss);

            isChanged = true;
        }

        // The position is re-added and announced only when at least one of its order links was
        // touched.
        if (isChanged) {
            currency.addPosition(p);
            subscribeQuote(currency);
            sendNotify(Common.ClOperType.eOpenPositions, request.OperId, tran.curId, 0, p.idDeal);
        }
    }

}
