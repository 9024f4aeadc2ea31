package com.ixdavel.tt;

import androidx.appcompat.app.AppCompatActivity;
import com.ixdavel.tt.trans.Common;
import com.ixdavel.tt.trans.TTResults;
import com.ixdavel.tt.trans.TrRec_CatInstrDict;
import com.ixdavel.tt.trans.TrRec_CatInstrLink;
import com.ixdavel.tt.trans.TrRec_ClosePosition5;
import com.ixdavel.tt.trans.TrRec_CurDict3;
import com.ixdavel.tt.trans.TrRec_CurrentOP2;
import com.ixdavel.tt.trans.TrRec_GraphBar;
import com.ixdavel.tt.trans.TrRec_OpenPosition5;
import com.ixdavel.tt.trans.TrRec_OpenPosition_SL5;
import com.ixdavel.tt.trans.TrRec_OpenPosition_SL_TP5;
import com.ixdavel.tt.trans.TrRec_OpenPosition_TP5;
import com.ixdavel.tt.trans.TrRec_OrdHist4;
import com.ixdavel.tt.trans.TrRec_PMSValue;
import com.ixdavel.tt.trans.TrRec_PositionSwap;
import com.ixdavel.tt.trans.TrRec_SumOPData;
import com.ixdavel.tt.trans.TrRec_TTAccHist4;
import com.ixdavel.tt.trans.TrRec_TTBalOper;
import com.ixdavel.tt.trans.TrRec_TTBalOper2;
import com.ixdavel.tt.trans.TrRec_TTBalOper3;
import com.ixdavel.tt.trans.TrRec_TTBalOperRes;
import com.ixdavel.tt.trans.TrRec_TTDealRes2;
import com.ixdavel.tt.trans.TrRec_TTMoneyBackReq;
import com.ixdavel.tt.trans.TrRec_ValDict2;
import com.ixdavel.tt.trans.TranCliOperErr;
import com.ixdavel.tt.trans.TranOperConfirm;
import com.ixdavel.tt.trans.TranRecsPacket;
import com.ixdavel.tt.trans.TranRecsPacketEx;
import java.nio.ByteBuffer;
import java.util.TreeSet;

/**
 * Activity that turns incoming transport packets into storage updates and listener notifications.
 */
public class TTMain extends AppCompatActivity {
    public Connection connection = new Connection(this);
    public Storage storage = new Storage(this);

    TTResults ttResults = new TTResults();

    /**
     * Set only when a requote request fails.
     */
    int confirmOperIDRecv;

    public int chart_currency;// инструмент графика

    /**
     * Sorted and free of duplicates. Its instruments are marked subscribed once the currency
     * dictionary is complete.
     */
    TreeSet<Integer> subscribeList = new TreeSet<>();

    // Принят пакет данных (или часть пакета) с транспорта
    void onTr_RecsPacket(ByteBuffer bb)
    {
        // Packet of records is received from transport connection
        // Пакет записей принят с транспорта

        TranRecsPacket tran = new TranRecsPacket();

        // A chunk that cannot be parsed ends the session; nothing from it reaches storage.
        if (!tran.parseRecv(bb))
        {
            disconnect();
            return;
        }

        // Only non-last chunks that belong to an operation (operId not 0) are confirmed;
        // unsolicited streams and the final chunk get no transport confirmation.
        if (!tran.last && tran.operId != 0)
        {
            // Not last packet chunk, send confirmation
            // Если еще не последний кусок текущего пакета, пошлем транспортное подтверждение
            final TranOperConfirm c = new TranOperConfirm(tran.operId, tran.recType);
            // A failed confirmation drops the connection before any record of this chunk is
            // applied to storage.
            if (!connection.sendTran(c))
            {
                disconnect();
                return;
            }
        }


        // Locate corresponding request object
        // Ищем исходное клиентское требование
        Connection.TRequest req = connection.getRequest(tran.operId, tran.last);

        // По типу записей в пакете ставим признак принятия соответствующих данных
        switch (tran.recType)
        {

            case 71: {
                lastTransactionTime = System.currentTimeMillis();
                // The dictionary version is stored before the records. Records are added under the
                // currencies lock so readers never see a half-filled map.
                storage.currencies_ver.put(tran.dv.get());
                synchronized (storage.currencies) {
                    while (tran.haveNextRec()) {
                        TrRec_CurDict3 rec = new TrRec_CurDict3();
                        if (tran.parseNextRec(rec))
                            storage.addCurrency(rec);
                    }
                }
                if (tran.last) {
                    sendNotify(Common.ClOperType.eCurrencies);
                    recv_state |= 0x0002;
                    recalcMarginData();

                    // The Is_NL check comes first so getCurrency is only called with a set id. A
                    // chart instrument missing from the new dictionary is reset to the NL marker.
                    if (!Common.Is_NL(chart_currency) && !storage.getCurrency(chart_currency).valid())
                        chart_currency = Common.Set_NL(chart_currency);

                    // Instruments in subscribeList that exist in the new dictionary get
                    // subscrState 1 before subscribeUsedInstruments runs.
                    for (Integer currency_id : subscribeList) {
                        Storage.TCurrency currency = storage.getCurrency(currency_id);
                        if (currency.valid()) {
                            currency.subscrState = 1;
                        }
                    }
                    subscribeUsedInstruments();
                }
                break;
            }
            case 41: {
                lastTransactionTime = System.currentTimeMillis();
                storage.valutas_ver.put(tran.dv.get());
                synchronized (storage.valutas) {
                    while (tran.haveNextRec()) {
                        TrRec_ValDict2 rec = new TrRec_ValDict2();
                        if (tran.parseNextRec(rec))
                            storage.addValuta(rec);
                    }
                }
                if (tran.last) {
                    recv_state |= 0x0001;
                    subscribeUsedInstruments();
                }
                break;
            }
            case 31:
                lastTransactionTime = System.currentTimeMillis();
                while (tran.haveNextRec()) {
                    TrRec_SumOPData rec = new TrRec_SumOPData();
                    if (tran.parseNextRec(rec)) {
                        Storage.TCurrency cur = storage.getCurrency(rec.currency);
                        if (cur.valid()) {
                            cur.profitLossBalTotal = rec.PL_VB;
                            // The first non-NL value replaces the NL marker instead of being added
                            // to it, e.g. NL, then 10, then -3 gives 10 and then 7. Records for
                            // unknown instruments are skipped entirely.
                            if (!Common.Is_NL(rec.PL_VB))
                                if (Common.Is_NL(storage.margin.profitLoss))
                                    storage.margin.profitLoss = rec.PL_VB;
                                else
                                    storage.margin.profitLoss += rec.PL_VB;
                        }
                    }
                }
                if (tran.last) {
                    recv_state |= 0x0008;
                    subscribeUsedInstruments();
                }
                // Sent for every chunk, not only the last.
                sendNotify(Common.ClOperType.eSumOpenPositions);
                break;

            case 45: {
                lastTransactionTime = System.currentTimeMillis();
                storage.instr_categories_ver.put(tran.dv.get());
                while (tran.haveNextRec()) {
                    TrRec_CatInstrDict rec = new TrRec_CatInstrDict();
                    if (tran.parseNextRec(rec))
                        storage.addCatInstr(rec);
                }
                if (tran.last) {
                    recv_state |= 0x0010;
                    subscribeUsedInstruments();
                }
                break;
            }

            case 46: {
                lastTransactionTime = System.currentTimeMillis();
                storage.instr_category_links_ver.put(tran.dv.get());
                while (tran.haveNextRec()) {
                    TrRec_CatInstrLink rec = new TrRec_CatInstrLink();
                    if (tran.parseNextRec(rec))
                        storage.addCatInstrLink(rec);
                }
                if (tran.last) {
                    recv_state |= 0x0020;
                    subscribeUsedInstruments();
                }
                break;
            }

            case 47: {
                lastTransactionTime = System.currentTimeMillis();
                while (tran.haveNextRec()) {
                    TrRec_CurrentOP2 rec = new TrRec_CurrentOP2();
                    if (tran.parseNextRec(rec)) {
                        Storage.TCurrency cur = storage.getCurrency(rec.currency);
                        if (cur.valid()) {
                            cur.addPosition(rec);
                        }
                    }
                }
                if (tran.last) {
                    recv_state |= 0x0004;
                    // Открытые позиции получены, досчитаем
                    // значения по инструментам

                    for (Storage.TCurrency c:storage.currencies.values())
                        recalcCurrencyDataByPositions(c);

                    subscribeUsedInstruments();
                }
                // The notification goes out for every chunk, so listeners may see a partial
                // position list.
                sendNotify(Common.ClOperType.eOpenPositions);

                break;
            }

            case 55:
                // operId 0 means the pushed list of active orders. Any other id is order history
                // for a client request, and it is dropped if that request is not found.
                if (tran.operId == 0)
                {
                    // Пришли активные заявки (или часть списка)
                    while (tran.haveNextRec()) {
                        TrRec_OrdHist4 rec = new TrRec_OrdHist4();
                        if (tran.parseNextRec(rec))
                        {
                            storage.addOrder(rec);
                            // Each order's instrument is subscribed so its quotes are available
                            // while the order is listed.
                            subscribeQuote(rec.CurId);
                        }
                    }

                    // Payment info is requested only once the whole active-order list has arrived.
                    if(tran.last)
                        requestPaymentInfo();

                    sendNotify(Common.ClOperType.eOrders, 0, tran.last?1:0);
                }
                else if (req.valid())
                {
                    // Пришла история ордеров по идентификатору требования
                    synchronized (storage.ordhistories)
                    {
                        while (tran.haveNextRec()) {
                            TrRec_OrdHist4 rec = new TrRec_OrdHist4();
                            if (tran.parseNextRec(rec))
                                storage.addOrdHistory(rec);
                        }
                    }

                    sendNotify(Common.ClOperType.eOrderHistory, req.OperId, tran.last?1:0);
                }
                break;
            case 54:
                if (req.valid())
                {
                    synchronized (storage.acchistories)
                    {
                        while (tran.haveNextRec()) {
                            TrRec_TTAccHist4  rec = new TrRec_TTAccHist4 ();
                            if (tran.parseNextRec(rec))
                                storage.addAccHistory(rec);
                        }
                    }

                    sendNotify(Common.ClOperType.eAccountHistory, req.OperId, tran.last?1:0);
                }
                break;
            case 4:
                if (req.valid())
                {
                    while (tran.haveNextRec())
                    {
                        TrRec_GraphBar rec = new TrRec_GraphBar();
                        if (tran.parseNextRec(rec))
                            storage.addGraphBar((int)req.Reserved2,rec);
                    }

                    sendNotify(Common.ClOperType.eGraphHistory, 0, (int)req.Reserved, 0, tran.last?1:0);
                }
                break;
            case 36:
                synchronized (storage.moneybacks)
                {
                    while (tran.haveNextRec()) {
                        TrRec_TTMoneyBackReq rec = new TrRec_TTMoneyBackReq();
                        if (tran.parseNextRec(rec))
                            storage.addMoneyBack(rec);
                    }
                }
                // The requester is notified only if its request is known; the general withdrawal
                // notice always goes out.
                if (req.valid())
                    sendNotify(req.Type, req.OperId);
                sendNotify(Common.ClOperType.eWithdrawals, 0);
                break;
            case 24:{
                // The list is cleared before each packet's records are added, so afterwards only
                // this packet's values remain.
                storage.clearPMSValues();
                while (tran.haveNextRec()) {
                    TrRec_PMSValue pmsValue = new TrRec_PMSValue();
                    if (tran.parseNextRec(pmsValue)) {
                        storage.addPMSValue(pmsValue);
                    }
                }
                break;
            }

            // Unknown record types are ignored, but a non-last chunk of them has already been
            // confirmed.
            default:
                break;
        }
    }


    /**
     * Bit mask of dictionaries and lists received in full: 0x0001 valutas, 0x0002 currencies,
     * 0x0004 open positions, 0x0008 position sums, 0x0010 instrument categories, 0x0020 category
     * links.
     */
    int recv_state=0; // To track data from different categories
    /**
     * Updated only by the dictionary and position packets (types 71, 41, 31, 45, 46, 47).
     */
    long lastTransactionTime;

    /**
     * Reset to the NL marker after each extended packet that reaches the end of this method.
     */
    double balOperSum; // sum of balance operations
    String deal_operation_descr;
    String bal_operation_descr;

    /**
     * Handles mixed-record packets carrying deal results (packetType 1) or balance operations
     * (packetType 3).
     */
    void onTr_RecsPacketEx(ByteBuffer buff)
    {
        TranRecsPacketEx rpRecv = new TranRecsPacketEx();

        if (!rpRecv.parseRecv(buff))
        {
            disconnect();
            return;
        }

        // Unlike plain record packets, every non-last chunk is confirmed here, whatever its
        // operId.
        if (!rpRecv.last)
        {
            // Not last packet chunk, send confirmation
            // Если еще не последний кусок текущего пакета, пошлем транспортное подтверждение
            final TranOperConfirm c = new TranOperConfirm(rpRecv.operId, rpRecv.packetType);
            if (!connection.sendTran(c))
            {
                disconnect();
                return;
            }
        }

        // Locate corresponding request object
        // Ищем исходное клиентское требование
        Connection.TRequest req = connection.getRequest(rpRecv.operId);

        // 1 - deal result, 3 - balance operations
        if (rpRecv.packetType == 1)
            onDealResBegin(rpRecv.operId);
        else if (rpRecv.packetType == 3)
            onBalOperResBegin();

        // Stays the NL marker if no record names an instrument. Later records overwrite
        // currencyId, idDeal and resultStr, so the summary reflects the last one.
        int currencyId = Common.Set_NL(0);
        String resultStr = loadStringEx(R.string.IDS_DEAL_SUCCESS);
        String ValutaName = "";
        // Stays 0 unless a position-opening record arrives.
        long idDeal = 0;

        while (rpRecv.haveNextRec())
        {
            int recType = rpRecv.parseNextRecType();
            switch (recType)
            {
                // Record type 0 returns at once, so the request type fix-up, the summary
                // notifications and the reset of balOperSum below are not run for this packet.
                case 0:
                    // End of packet
                    return;

                case 62:
                {
                    TrRec_TTDealRes2 rec = new TrRec_TTDealRes2();
                    if (rpRecv.parseNextRec(rec))
                    {
                        currencyId = rec.curId;
                        // Balance and margin are overwritten only by values that are set; NL
                        // fields keep the previous figures.
                        if (!Common.Is_NL(rec.Balance))
                            storage.margin.balance = rec.Balance;
                        if (!Common.Is_NL(rec.OPMarg_VB_acc))
                            storage.margin.marginSumOpenPosition = rec.OPMarg_VB_acc;
                        Storage.TCurrency cur = storage.getCurrency(rec.curId);
                        if (cur.valid())
                        {
                            cur.profitLossBalTotal = rec.PL_VB_sum_cur;

                            // Записали новые значения, пошлем
                            // пришедшй инструмент со своей позицией в
                            // список Изменившихся

                            onQuote(cur);
                        }
                    }

                }
                break;

                case 48:
                {
                    TrRec_OpenPosition5 rec = new TrRec_OpenPosition5();
                    if (rpRecv.parseNextRec(rec))
                    {
                        if (!Common.Is_NL(rec.idOrder))
                            resultStr = String.format(Common.locale, loadStringEx(R.string.IDS_EXECUTE_ORDER_SUCCESS), Common.toString(rec.idOrder));
                        currencyId = rec.curId;
                        Storage.TPosition OP = storage.new TPosition();
                        OP.idCurrency = currencyId;
                        OP.idDeal = rec.dealId;
                        OP.vol1 = rec.vol1;
                        OP.vol2 = rec.vol2;
                        OP.openTime = rec.ttmDeal;
                        idDeal = OP.idDeal;

                        onOpenPosition(req.OperId, currencyId, OP, rec.ahType, rec.reference, rec.idOrder);
                    }
                    break;
                }

                case 49:
                {
                    TrRec_OpenPosition_SL5 rec = new TrRec_OpenPosition_SL5();
                    if (rpRecv.parseNextRec(rec))
                    {
                        if (!Common.Is_NL(rec.idOrder))
                            resultStr = String.format(Common.locale, loadStringEx(R.string.IDS_EXECUTE_ORDER_SUCCESS), Common.toString(rec.idOrder));
                        currencyId = rec.curId;
                        Storage.TPosition OP = storage.new TPosition();
                        OP.idCurrency = currencyId;
                        OP.idDeal = rec.dealId;
                        OP.vol1 = rec.vol1;
                        OP.vol2 = rec.vol2;
                        OP.openTime = rec.ttmDeal;
                        OP.idOrder_StopLoss = rec.slOrderID;
                        idDeal = OP.idDeal;

                        onOpenPositionSL(req.OperId, currencyId, OP, rec.slOrderPrice, rec.trlStopDist, rec.isTrlStopActive, rec.idBroker, rec.login, rec.ahType, rec.reference, rec.idOrder);
                    }
                    break;
                }

                case 50:
                {
                    TrRec_OpenPosition_TP5 rec = new TrRec_OpenPosition_TP5();
                    if (rpRecv.parseNextRec(rec))
                    {
                        if (!Common.Is_NL(rec.idOrder))
                            resultStr = String.format(Common.locale, loadStringEx(R.string.IDS_EXECUTE_ORDER_SUCCESS), Common.toString(rec.idOrder));
                        currencyId = rec.curId;
                        Storage.TPosition OP = storage.new TPosition();
                        OP.idCurrency = currencyId;
                        OP.idDeal = rec.dealId;
                        OP.vol1 = rec.vol1;
                        OP.vol2 = rec.vol2;
                        OP.openTime = rec.ttmDeal;
                        OP.idOrder_TakeProfit = rec.tpOrderID;

                        idDeal = OP.idDeal;

                        onOpenPositionTP(req.OperId, currencyId, OP, rec.tpOrderPrice, rec.idBroker, rec.login, rec.ahType, rec.reference, rec.idOrder);
                    }
                    break;
                }

                case 51:
                {
                    TrRec_OpenPosition_SL_TP5 rec = new TrRec_OpenPosition_SL_TP5();
                    if (rpRecv.parseNextRec(rec))
                    {
                        if (!Common.Is_NL(rec.idOrder))
                            resultStr = String.format(Common.locale, loadStringEx(R.string.IDS_EXECUTE_ORDER_SUCCESS), Common.toString(rec.idOrder));
                        currencyId = rec.curId;
                        Storage.TPosition OP = storage.new TPosition();
                        OP.idCurrency = currencyId;
                        OP.idDeal = rec.dealId;
                        OP.vol1 = rec.vol1;
                        OP.vol2 = rec.vol2;
                        OP.openTime = rec.ttmDeal;
                        OP.idOrder_StopLoss = rec.slOrderID;
                        OP.idOrder_TakeProfit = rec.tpOrderID;
                        idDeal = OP.idDeal;

                        onOpenPositionSLTP(req.OperId, currencyId, OP, rec.slOrderPrice, rec.tpOrderPrice,rec.trlStopDist,rec.isTrlStopActive, rec.idBroker, rec.login, rec.ahType, rec.reference, rec.idOrder);
                    }
                    break;
                }

                case 52:
                {
                    TrRec_ClosePosition5 rec = new TrRec_ClosePosition5();
                    if (rpRecv.parseNextRec(rec))
                    {
                        if (!Common.Is_NL(rec.idOrder))
                            resultStr = String.format(Common.locale, loadStringEx(R.string.IDS_EXECUTE_ORDER_SUCCESS), Common.toString(rec.idOrder));
                        else
                        if (req.Type == Common.ClOperType.eMakeDeal)
                            resultStr = loadStringEx(R.string.IDS_DEAL_SUCCESS);
                        else
                        if (req.Type == Common.ClOperType.eUnlockPositions)
                            resultStr = loadStringEx(R.string.IDS_UNLOCK_POSITIONS_SUCCESS);
                        else
                            resultStr = loadStringEx(R.string.IDS_CLOSE_POSITION_SUCCESS);

                        currencyId = rec.curId;

                        onClosePosition(req.OperId, currencyId, rec.dealId, rec.vol1, rec.vol2, rec.ahType, rec.reference, rec.closedPosDealId,rec.idOrder);

                        // Setting eClosePosition here keeps the fix-up after the loop from
                        // reporting this close as eMakeDeal.
                        if (req.Type == Common.ClOperType.eNone)
                            req.Type = Common.ClOperType.eClosePosition;
                    }
                    break;
                }

                case 12:
                {
                    TrRec_TTBalOper rec = new TrRec_TTBalOper();
                    if (rpRecv.parseNextRec(rec))
                    {
                        ValutaName = storage.getValuta(rec.valId).ShortName;

                        onBalOperation(rec.balOperId, rec.volume, rec.ahType, ValutaName, rec.reference);
                    }
                    break;
                }

                case 7:
                {
                    TrRec_TTBalOper2 rec = new TrRec_TTBalOper2();
                    if (rpRecv.parseNextRec(rec))
                    {
                        ValutaName = storage.getValuta(rec.valId).ShortName;

                        onBalOperation(rec.balOperId, rec.volume, rec.ahType, ValutaName, rec.reference);
                    }
                    break;
                }

                case 53:
                {
                    TrRec_TTBalOper3 rec = new TrRec_TTBalOper3();
                    if (rpRecv.parseNextRec(rec))
                    {
                        ValutaName = storage.getValuta(rec.valId).ShortName;

                        onBalOperation(rec.balOperId, rec.volume, rec.ahType, ValutaName, rec.reference);
                    }
                    break;
                }

                case 22:
                {
                    TrRec_TTBalOperRes rec = new TrRec_TTBalOperRes();
                    if (rpRecv.parseNextRec(rec))
                    {
                        onBalOperationRes(rec.balance);
                    }
                    break;
                }

                case 23:
                {
                    TrRec_PositionSwap rec = new TrRec_PositionSwap();
                    if (rpRecv.parseNextRec(rec))
                    {
                        onPositionSwap(req.OperId, rec.dealId, rec.curId, rec.lastSwap);
                    }
                    break;
                }

                default:
                    break;
            }
        }

        // Requests still without a type, and requotes, are reported as a plain deal. A close sets
        // its own type earlier, so it is not turned into a deal here.
        if (req.Type == Common.ClOperType.eNone)
            req.Type = Common.ClOperType.eMakeDeal;

        else
        if (req.Type == Common.ClOperType.eNewBrokerPrice)
            req.Type = Common.ClOperType.eMakeDeal;

        if (rpRecv.packetType == 3)
        {
            // Balance operations are reported with an empty result string; the deal summary below
            // is not built for them.
            sendNotify(Common.ClOperType.eChangeBalance, req.OperId, currencyId,0,idDeal, "" ,bal_operation_descr);
            balOperSum = Common.Set_NL(balOperSum);
            return;
        }

        // Формируем в сообщите итоги операций
        if (rpRecv.packetType == 1)
        {
            // Дополним строку суммарной операции с балансом
            if (bal_operation_descr.length() > 0)
                bal_operation_descr += "\n" + String.format(Common.locale, loadString(R.string.IDS_BALANCE_OPERATIONS_SUM_FORMAT), (balOperSum>0 ? "\u202a+"+Common.toString(balOperSum)+"\u202c" : Common.toStringEx(balOperSum)),ValutaName);
            recalcCurrencyDataByPositions(storage.getCurrency(currencyId));
            recalcMarginData();
            sendNotify(req.Type, req.OperId, currencyId, 0, idDeal, resultStr+" "+req.Description, deal_operation_descr+"\n"+bal_operation_descr, Common.toStringEx(balOperSum), ValutaName);
            balOperSum = Common.Set_NL(balOperSum);
            return;
        }

        // Packet types other than 1 and 3 only reset the running sum.
        balOperSum = Common.Set_NL(balOperSum);
    }

// Принято сообщение об ошибке
    void onTr_CliOperErr(ByteBuffer bb)
    {
        // The error message is received from transport connection
        // Пришло сообщение об ошибке с транспорта

        TranCliOperErr c = new TranCliOperErr();

        if (!c.parseRecv(bb))
        {
            disconnect();
            return;
        }

        // The result text for the error code comes first; any text sent with the error follows
        // after " , ".
        String resStr = ""+ttResults.getResultStr(c.errCode);
        if (c.text.length > 0)
            resStr += " , "+c.text;

        // Locate corresponding request object
        // Ищем исходное клиентское требование

        Connection.TRequest req = connection.getRequest(c.operId, false);

        if (req.valid())
        {
            switch (req.Type)
            {
                // A failed subscribe puts the instrument back to subscrState 0, and a failed
                // unsubscribe sets it to 4.
                case eQuoteSubscribe:
                    // Не получилось подписаться на бегунок
                {
                    Storage.TCurrency cur = storage.getCurrency((int)req.Reserved2);
                    if (cur.valid())
                        cur.subscrState = 0;
                }
                break;
                case eQuoteUnSubscribe:
                {
                    Storage.TCurrency cur = storage.getCurrency((int)req.Reserved2);
                    if (cur.valid())
                        cur.subscrState = 4;
                }
                break;
                case eNewBrokerPrice:

                    // Keeps the operation id of the rejected requote.
                    confirmOperIDRecv = c.operId;

                    break;
            }
            // Every known request is notified of the error, including types the switch above does
            // not handle.
            sendNotify(req.Type, req.OperId, (int)req.Reserved2, c.errCode, req.Reserved2, req.Description, resStr);
        }
    }

}
