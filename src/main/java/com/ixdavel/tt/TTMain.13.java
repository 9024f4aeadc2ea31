package com.ixdavel.tt;

import androidx.appcompat.app.AppCompatActivity;
import com.ixdavel.tt.trans.CTTime;
import com.ixdavel.tt.trans.Common;
import com.ixdavel.tt.trans.TranClosePos;
import com.ixdavel.tt.trans.TranCloseSumPos;
import com.ixdavel.tt.trans.TranCmd64;
import com.ixdavel.tt.trans.TranOrderAct;
import com.ixdavel.tt.trans.TranOrderOCO;
import com.ixdavel.tt.trans.TranOrderPend;
import com.ixdavel.tt.trans.TranOrdersChange;
import com.ixdavel.tt.trans.TranSetPosOrders;
import com.ixdavel.tt.trans.TranTTDeal;
import com.ixdavel.tt.trans.TranTTGetMoneyBackReqs;
import com.ixdavel.tt.trans.TranTTOrderDel;
import com.ixdavel.tt.trans.TranUnlockPos;
import com.ixdavel.tt.ui.OperResultDlg;

/**
 * Activity that holds the server connection and the local storage. It applies operation results to
 * the storage, sends notifications, and builds the result texts shown in the success and error
 * dialogs.
 */
public class TTMain extends AppCompatActivity {
    public Connection connection = new Connection(this);

    public Storage storage = new Storage(this);

    public boolean show_order_res;
    public boolean show_deal_res;

    double balOperSum;
    public boolean show_balance_res;

    OperResultDlg operErrorDlg;
    OperResultDlg operSuccessDlg;

    String deal_operation_descr;
    String bal_operation_descr;


    /**
     * Adds the position's stop-loss order to storage if it is missing, then always hands over to
     * onOpenPosition. Because of the validity check, a repeated result for the same position never
     * adds the order twice.
     */
    void onOpenPositionSL(int operId, int idCurrency, Storage.TPosition pos,
            float stopPrice, int tsDistance, boolean tsActive,
            int idBroker, String pszLogin, int mode, String description, long extId)
    {
        if (!storage.getOrder(pos.idOrder_StopLoss).valid()) {
            Storage.TOrder order = storage.new TOrder();
            order.IdCurrency = idCurrency;
            order.IdOrder = pos.idOrder_StopLoss;
            order.Type = 16;
            order.SubType = 1;
            order.State = 1;
            order.Duration = 2;
            order.Vol1ABS = pos.vol1;
            order.PriceABS = stopPrice;
            order.tmSet = pos.openTime;
            order.tmAct = pos.openTime;
            order.Active = true;
            // A negative vol1 marks a short position, so its protective order buys. A long
            // position gets a sell order.
            order.Buy = order.Vol1ABS < 0 ? true : false; //buy if short position
            order.Stop = true;
            order.Lock = false;
            order.pszLogin = pszLogin;
            order.IdBroker = idBroker;
            order.BoundDealId = pos.idDeal;
            order.TSDistance = tsDistance;
            order.TSActive = tsActive;

            storage.addOrder(order);
            sendNotify(Common.ClOperType.eChangeOrder, operId, idCurrency,0, order.IdOrder);
        }
        // сам процесс открытия вызовет обновление или добавление открытой позиции.
        onOpenPosition(operId, idCurrency, pos, mode, description, extId);
    }

    /**
     * Same as onOpenPositionSL, but for the take-profit order, which has no trailing-stop fields.
     */
    void onOpenPositionTP(int operId, int idCurrency, Storage.TPosition pos,
            float takePrice, int idBroker, String pszLogin, int mode,
            String description, long extId)
    {
        if (!storage.getOrder(pos.idOrder_TakeProfit).valid()) {
            Storage.TOrder order = storage.new TOrder();
            order.IdCurrency = idCurrency;
            order.IdOrder = pos.idOrder_TakeProfit;
            order.Type = 16;
            order.SubType = 1;
            order.State = 1;
            order.Duration = 2;
            order.Vol1ABS = pos.vol1;
            order.PriceABS = takePrice;
            order.tmSet = pos.openTime;
            order.tmAct = pos.openTime;
            order.Active = true;
            order.Buy = order.Vol1ABS < 0 ? true : false; //buy if short position
            order.Stop = false;
            order.Lock = false;
            order.pszLogin = pszLogin;
            order.IdBroker = idBroker;
            order.BoundDealId = pos.idDeal;

            storage.addOrder(order);
            sendNotify(Common.ClOperType.eChangeOrder, operId, idCurrency,0,order.IdOrder);
        }
        // сам процесс открытия вызовет обновление или добавление открытой позиции.
        onOpenPosition(operId, idCurrency, pos, mode, description, extId);
    }

    /**
     * Adds the stop-loss and take-profit orders together. Each one is added only if it is not
     * already stored.
     */
    void onOpenPositionSLTP(int operId, int idCurrency, Storage.TPosition pos,
            float stopPrice, float takePrice, int tsDistance, boolean tsActive, int idBroker,
            String pszLogin, int mode, String description, long extId)
    {
        if (!storage.getOrder(pos.idOrder_StopLoss).valid()) {
            Storage.TOrder order = storage.new TOrder();
            order.IdCurrency = idCurrency;
            order.IdOrder = pos.idOrder_StopLoss;
            order.Type = 16;
            order.SubType = 1;
            order.State = 1;
            order.Duration = 2;
            order.Vol1ABS = pos.vol1;
            order.PriceABS = stopPrice;
            order.tmSet = pos.openTime;
            order.tmAct = pos.openTime;
            order.Active = true;
            order.Buy = order.Vol1ABS < 0 ? true : false; //buy if short position
            order.Stop = true;
            order.Lock = false;
            order.pszLogin = pszLogin;
            order.IdBroker = idBroker;
            order.BoundDealId = pos.idDeal;
            // Links the stop-loss to its take-profit. The take-profit below is linked back, so
            // each order of the pair refers to the other.
            order.IdRefOrder2 = pos.idOrder_TakeProfit;
            order.TSDistance = tsDistance;
            order.TSActive = tsActive;

            storage.addOrder(order);
            sendNotify(Common.ClOperType.eChangeOrder, operId, idCurrency,0,order.IdOrder);
        }
        if (!storage.getOrder(pos.idOrder_TakeProfit).valid()) {
            Storage.TOrder order = storage.new TOrder();
            order.IdCurrency = idCurrency;
            order.IdOrder = pos.idOrder_TakeProfit;
            order.Type = 16;
            order.SubType = 1;
            order.State = 1;
            order.Duration = 2;
            order.Vol1ABS = pos.vol1;
            order.PriceABS = takePrice;
            order.tmSet = pos.openTime;
            order.tmAct = pos.openTime;
            order.Active = true;
            order.Buy = order.Vol1ABS < 0 ? true : false; //buy if short position
            order.Stop = false;
            order.Lock = false;
            order.pszLogin = pszLogin;
            order.IdBroker = idBroker;
            order.BoundDealId = pos.idDeal;
            // Back-link to the stop-loss, matching the link set on the stop-loss above.
            order.IdRefOrder2 = pos.idOrder_StopLoss;

            storage.addOrder(order);
            sendNotify(Common.ClOperType.eChangeOrder, operId, idCurrency, 0, order.IdOrder);
        }
        // сам процесс открытия вызовет обновление или добавление открытой позиции.
        onOpenPosition(operId, idCurrency, pos, mode, description, extId);
    }

    /**
     * Appends one closed deal to the deal result text. Then removes the position's stop-loss and
     * take-profit orders and the position itself, sending a notification for each. Returns without
     * any change when the currency is unknown.
     */
    void onClosePosition(int operId, int idCurrency, long idDeal,
            double closeVol, double sumPNL, int idBroker, String pszLogin, long idClosePos, long idOrder)
    {
        Storage.TCurrency currency = storage.getCurrency(idCurrency);
        if (!currency.valid())
            return;
        Storage.TPosition p = currency.getPosition(idClosePos);

        // The header is written only for the first deal after onDealResBegin clears the text.
        // Later deals in the same result only add lines.
        if (deal_operation_descr.length() == 0)
            if (Common.Is_NL(idOrder))
                deal_operation_descr =
                        String.format(Common.locale, loadString(R.string.IDS_OPEN_POSITION_HEADER_FORMAT),
                                      Common.toStringEx(currency.name)) + " ";
            else
                deal_operation_descr =
                        String.format(Common.locale, loadString(R.string.IDS_OPEN_POSITION_BY_ORD_HEADER_FORMAT),
                                      Common.toNumberEx(idOrder), Common.toStringEx(currency.name)) + " ";

        // The close price is recovered from the profit and the volume. For example, sumPNL = -1500
        // and closeVol = 1000 give 1.5, rounded to the currency's decimal digits.
        deal_operation_descr += String.format(Common.locale,
                "\n%1$s %2$s, %3$s %4$s " + loadString(R.string.IDS_AT) + " %5$s",
                Common.toNumberEx(idDeal), toStringAH(idBroker),
                loadString(closeVol > 0 ? R.string.IDS_BUY_ : R.string.IDS_SELL_),
                Common.toStringEx(Math.abs(closeVol)),
                Common.toStringEx(
                        Common.round((float)(-sumPNL / closeVol), currency.decDigCount),
                        currency.decDigCount));

        if (pszLogin.length() > 0)
            deal_operation_descr += ", " + loadString(R.string.IDS_REF) + "\u202a#" + pszLogin + "\u202c\u202a";

        if (!Common.Is_NL(p.idOrder_StopLoss)) {
            Storage.TOrder order = storage.getOrder(p.idOrder_StopLoss);
            // && binds tighter than ||. The test reads as Type 16, or (Type 2 with SubType 2). The
            // execution message is sent only for the order that caused this close.
            if (order.Type == 16 || order.Type == 2 &&
                    order.SubType == 2)
                if (order.IdOrder == idOrder) {
                    String s = String.format(Common.locale, loadStringEx(R.string.IDS_EXECUTE_ORDER_SUCCESS),
                                             Common.toString(p.idOrder_StopLoss));
                    s += " " + getDealRequestDescription(currency.name, currency.decDigCount, Math.abs(order.Vol1ABS), order.PriceABS, order.Buy, order.Lock, 3.062541E38F, 3.062541E38F, -1);
                    sendNotify(Common.ClOperType.eExecuteOrder, 0, idCurrency, 0, 0, s);
                }
            // The linked order is deleted whether or not it was the one that executed, because it
            // cannot outlive its position.
            storage.deleteOrder(p.idOrder_StopLoss);
            sendNotify(Common.ClOperType.eDeleteOrder, operId, idCurrency, 0, p.idOrder_StopLoss);
        }
        if (!Common.Is_NL(p.idOrder_TakeProfit)) {
            Storage.TOrder order = storage.getOrder(p.idOrder_TakeProfit);
            if (order.Type == 16 || order.Type == 2 &&
                    order.SubType == 2)
                if (order.IdOrder == idOrder) {
                    String s = String.format(Common.locale, loadStringEx(R.string.IDS_EXECUTE_ORDER_SUCCESS),
                                             Common.toString(p.idOrder_TakeProfit));
                    s += " " + getDealRequestDescription(currency.name, currency.decDigCount, Math.abs(order.Vol1ABS), order.PriceABS, order.Buy, order.Lock, 3.062541E38F, 3.062541E38F, -1);
                    sendNotify(Common.ClOperType.eExecuteOrder, 0, idCurrency,0,0, s);
                }
            storage.deleteOrder(p.idOrder_TakeProfit);
            sendNotify(Common.ClOperType.eDeleteOrder, operId, idCurrency,0,p.idOrder_TakeProfit);
        }
        // The notification goes out before the position is removed, so handlers can still find it
        // in the currency.
        sendNotify(Common.ClOperType.eDeletePosition, operId, idCurrency,idDeal,idClosePos,"","","","");
        currency.deletePosition(idClosePos);
    } // onClosePosition


    /**
     * Appends one balance operation to the balance result text and adds its cash to balOperSum.
     * The header is written only while the text is empty.
     */
    void onBalOperation(long idDeal, double cash, int idBroker, String pszCurrency, String pszLogin)
    {
        if (bal_operation_descr.length() == 0)
            bal_operation_descr = loadString(R.string.IDS_BALANCE_OPERATIONS) + " ";

        // Positive amounts get an explicit "+" inside a left-to-right embedding. Other amounts are
        // formatted with their own sign.
        bal_operation_descr += "\n" +
                String.format(Common.locale, "%1$s %2$s, %3$s %4$s", Common.toNumberEx(idDeal), toStringAH(idBroker),
                        (cash > 0)? ("\u202a+"+ Common.toString(cash)+"\u202c") : Common.toStringEx(cash), Common.toStringEx(pszCurrency));

        if (pszLogin.length() > 0)
            bal_operation_descr += ", " + loadString(R.string.IDS_REF) + "\u202a#" + pszLogin + "\u202c";

        balOperSum += cash;
    }

    /**
     * Sets the new balance and recalculates the margin figures from it. For example, balance 1000
     * and profitLoss -200 give equity 800. With neededMargin 400, marginLevel is 200 and
     * freeMargin is 400. With leverage 100, maxAvailablePosition is 40000.
     */
    void onBalOperationRes(double newBalance)
    {
        storage.margin.balance = newBalance;
        // пересчитываем величину свободной и поддерживающей маржи
        storage.margin.equity = storage.margin.balance + storage.margin.profitLoss;
        // Zero needed margin means there is nothing to divide by, so the level is reported as 0.
        if (storage.margin.neededMargin > 0)
            storage.margin.marginLevel = Common.round(storage.margin.equity/storage.margin.neededMargin*100,2);
        else
            storage.margin.marginLevel = 0;
        storage.margin.freeMargin = storage.margin.equity - storage.margin.neededMargin;
        // Free margin is clamped at 0, so maxAvailablePosition is never negative.
        if (storage.margin.freeMargin < 0) storage.margin.freeMargin = 0;
        storage.margin.maxAvailablePosition = storage.margin.freeMargin * storage.margin.leverage;
    }

    /**
     * The notification is sent even when the position is not in storage. In that case no swap
     * value is stored.
     */
    void onPositionSwap(int operId,long idPos, int idCurr, double posSwap)
    {
        Storage.TPosition pos = storage.getPosition(idPos);
        if (pos.valid())
            pos.lastSwap = posSwap;
        sendNotify(Common.ClOperType.eOpenPositions, operId, idCurr, 0, idPos);
    }



    /**
     * Starts a deal result: clears both result texts and the balance sum, since a deal result can
     * carry balance operations too.
     */
    void onDealResBegin(int operId)
    {
        deal_operation_descr = "";
        bal_operation_descr = "";
        balOperSum = 0;
    }

    /**
     * Starts a balance-only result. The deal text is left as it is.
     */
    void onBalOperResBegin()
    {
        bal_operation_descr = "";
        balOperSum = 0;
    }


    /**
     * Dialog id 9 shows errors. Id 8 is the shared success dialog used by the three methods below.
     */
    public void showError(String error)
    {
        operErrorDlg.addError(error);
        showDialog(9);
    }

    public void showDealSuccess(String dealDescr)
    {
        operSuccessDlg.addDealSuccess(dealDescr);
        showDialog(8);
    }

    public void showOrderSuccess(String orderDescr)
    {
        operSuccessDlg.addOrderSuccess(orderDescr);
        showDialog(8);
    }

    void showBalanceSuccess(String balanceDescr)
    {
        operSuccessDlg.addBalanceSuccess(balanceDescr);
        showDialog(8);
    }


    void showDealResult(boolean failed, int broker, String login, String  comment)
    {
        if (failed) {
            String s = loadString(R.string.IDS_DEAL_ERROR);
            if (comment.length() > 0)
                s += "\n" + loadString(R.string.IDS_REASON_IS) + "\n" + comment;
            showError(s);
        }
        else if (show_deal_res)
            showDealSuccess(comment);
    }

    void showOrderResult(boolean failed, long dealId, int broker, String login, String comment)
    {
        if (failed)
            showError(getOrderErrorDescription(dealId, login, comment));
        else if (show_order_res)
            showOrderSuccess(login);
    } // showOrderResult

    void showBalanceResult(boolean failed, int broker, String login, String comment)
    {
        if (failed) {
            String s = loadString(R.string.IDS_DEAL_ERROR);
            if (comment.length() > 0)
                s += " " + loadString(R.string.IDS_REASON_IS) + comment;

            showError(s);
        }
        else if (show_balance_res && bal_operation_descr.length() > 0)
            showBalanceSuccess(comment);
    }

    /**
     * Every request method returns 0 without sending when there is no connection. Otherwise it
     * returns the result of send.
     */
    public int requestWithdrawals(short currID, CTTime tmReqFrom, CTTime tmReqTo,
            CTTime tmPaidFrom, CTTime tmPaidTo, double minSum, double maxSum, int iConsiderStatus,
            short nTypes, short[] aTypes)
    {
        if (!isConnected())
            return 0;

        // Money-back entries are cleared before the request, so the list holds only the rows from
        // this request.
        storage.clearMoneyBacks();
        TranTTGetMoneyBackReqs t = new TranTTGetMoneyBackReqs(getNextOperId(), false, currID, tmReqFrom, tmReqTo,
                                                              tmPaidFrom, tmPaidTo, minSum, maxSum, iConsiderStatus);
        t.SetDestTypes(nTypes, aTypes);

        return send(t, Common.ClOperType.eWithdrawals, 0L, 0L);
    } // requestWithdrawals

    public int requestDeal(int broker, double volume, float quotePrice, boolean buy, boolean withStop, float stopPrice, float takePrice,
            boolean withTake, int tsDistance, int deviation, String descr)
    {
        if (!isConnected())
            return 0;

        TranTTDeal t = new TranTTDeal(getNextOperId(), broker, volume, quotePrice, buy, withStop, stopPrice, takePrice, withTake,
                                      tsDistance, deviation, false);
        return send(t, Common.ClOperType.eMakeDeal, broker, 0, descr);
    } // requestDeal

    public int closePosition(int broker, long idPos, float volCur, float quotePrice, boolean fullClose, int deviation, String descr)
    {
        if (!isConnected())
            return 0;

        // An empty position id closes by summary through TranCloseSumPos. A real id closes that
        // single position.
        if (Common.Is_NL(idPos))
            return send(new TranCloseSumPos(getNextOperId(), broker, volCur, quotePrice, fullClose, deviation),
                    Common.ClOperType.eClosePosition, broker, idPos, descr);

        // idPos не пуст
        return send(new TranClosePos(getNextOperId(), idPos, broker, volCur, quotePrice, fullClose, deviation),
                Common.ClOperType.eClosePosition, broker, idPos, descr);
    } // closePosition

    public int closeAllPositions(int broker, boolean buy, String descr)
    {
        if (!isConnected())
            return 0;

        // ComposeBigID packs the direction flag (1 for buy, 0 for sell) together with the broker
        // into one 64-bit argument.
        TranCmd64 t = new TranCmd64((short) 44,
                                    Common.ComposeBigID((buy)? 1 : 0, broker),
                                    getNextOperId(), "");
        return send(t, Common.ClOperType.eClosePosition, broker, 0L);
    } // closeAllPositions

    public int unlockPositions(int broker, long idPos, long idLockedDeal, String descr)
    {
        if (!isConnected())
            return 0;

        TranUnlockPos t = new TranUnlockPos(getNextOperId(), idPos, idLockedDeal, broker);
        return send(t, Common.ClOperType.eUnlockPositions, broker, idPos, descr);
    } // unlockPositions

    public int confirmBrokerPrice(int broker, int idBrokerPrice, long idBrokerQuote)
    {
        if (!isConnected())
            return 0;

        TranCmd64 t = new TranCmd64((short) 20, idBrokerQuote, idBrokerPrice, "");
        return send(t, Common.ClOperType.eNewBrokerPrice, broker, 0L);
    } // confirmBrokerPrice

    public int rejectBrokerPrice(int broker, int idBrokerPrice, long idBrokerQuote)
    {
        if (!isConnected())
            return 0;

        TranCmd64 t = new TranCmd64((short) 21, idBrokerQuote, idBrokerPrice, "");
        return send(t, Common.ClOperType.eNewBrokerPrice, broker, Common.ComposeBigID(broker, 1));
    } // rejectBrokerPrice

    public int requestPendingOrder(int broker, byte ordType, float priceOrder, double vol1, boolean buy,
                                   boolean withStop, boolean withTake, float stopPrice, float takePrice,
                                   int duration, String descr)
    {
        if (!isConnected())
            return 0;

        TranOrderPend t = new TranOrderPend(getNextOperId(), broker, ordType, priceOrder, vol1, buy,
                withStop, withTake, takePrice, stopPrice, duration);
        return send(t, Common.ClOperType.eMakeOrder, broker, 1L, descr);
    } // requestPendingOrder

    public int requestOCOOrder(int broker, byte ordType, float priceOrder, double vol1, boolean buy,
                               boolean withStop, boolean withTake, float stopPrice, double vol2,
                               boolean oco1Lock, boolean oco1Stop, boolean oco1Act, String descr)
    {
        if (!isConnected())
            return 0;

        TranOrderOCO t = new TranOrderOCO(getNextOperId(), broker, ordType, priceOrder, vol1, buy, withStop,
                withTake, stopPrice, vol2, oco1Lock, oco1Stop, oco1Act);
        return send(t, Common.ClOperType.eMakeOrder, broker, 2L, descr);
    } // requestOCOOrder

    public int requestActivationOrder(int broker, byte ordType, boolean buy, float quotePrice,
                                      boolean withStop, boolean withTake, float stopPrice, double vol2,
                                      boolean oco1Lock, boolean oco1Stop, boolean oco1Act,
                                      float price2SeOCO, double vol3, boolean oco2Lock, boolean oco2Stop,
                                      String descr)
    {
        if (!isConnected())
            return 0;

        // The first secondary order is always set. The second one is added only when oco1Act is
        // set.
        TranOrderAct t = new TranOrderAct(getNextOperId(), broker, ordType, buy, quotePrice, withTake, withStop);
        t.SetSecOrd(true, stopPrice, vol2, oco1Lock, oco1Stop);
        if (oco1Act)
            t.SetSecOrd(false, price2SeOCO, vol3, oco2Lock, oco2Stop);

        return send(t, Common.ClOperType.eMakeOrder, broker, 3L, descr);
    } // requestActivationOrder

    public int changePendingOrder(int broker, byte ordType, long idPendingOrder, float priceOrder, double vol1, boolean buy,
                                  boolean withStop, boolean withTake, long idTakeProfit, boolean delTake, float takePrice,
                                  long idStopLoss, boolean delStop, float stopPrice, int ordDur, String descr)
    {
        if (!isConnected())
            return 0;

        TranOrdersChange t = new TranOrdersChange(getNextOperId(), broker, (byte) 2, ordType, true);
        t.SetOrd_Pending_1st(priceOrder, vol1, buy, withStop, withTake, idPendingOrder);
        // A given take price takes precedence: delTake is used only when no take price is passed.
        if (!Common.Is_NL(takePrice))
            t.SetOrd_Pending_2nd_TP(takePrice, idTakeProfit); //изменение тейка.
        else if (delTake)
            t.DelOrd_Pending_2nd_TP(idTakeProfit); //удаление тейка
        // The stop is changed when either a stop price or a duration is given. delStop is used
        // only when both are empty.
        if (!Common.Is_NL(stopPrice) || !Common.Is_NL(ordDur))
            t.SetOrd_Pending_2nd_SL(stopPrice, idStopLoss, ordDur); //изменение стопа
        else if (delStop)
            t.DelOrd_Pending_2nd_SL(idStopLoss); //удаление стопа

        return send(t, Common.ClOperType.eMakeOrder, broker, 17L, descr);
    } // changePendingOrder


    public int changeOCOOrder(int broker, byte ordType, long idOrder, float price1OCO, double vol1,
                              boolean buy, boolean withSL, boolean withTP, long idOrder2SeOCO, float price2OCO, double vol2,
                              boolean oco1Lock, boolean oco1Stop, boolean oco1Act, String descr)
    {
        if (!isConnected())
            return 0;

        TranOrdersChange t = new TranOrdersChange(getNextOperId(), broker, (byte) 4, ordType, true);
        t.SetOrd_OCO_1(price1OCO, vol1, buy, withSL, withTP, idOrder);
        t.SetOrd_OCO_2(price2OCO, vol2, oco1Lock, oco1Stop, oco1Act, idOrder2SeOCO);

        return send(t, Common.ClOperType.eMakeOrder, broker, 18L, descr);
    } // changeOCOOrder


    public int changeActivationOrder(int broker, byte ordType, boolean buy, long idX_1st, float priceX_1st,
                                     boolean withSL_1st, boolean withTP_1st, long idX_2nd_PO, float stopPrice2,
                                     double vol2_2nd, boolean oco1Lock, boolean oco1Stop, boolean oco1Act,
                                     boolean delX_2nd, long idX_2nd_PO2, float priceX_2nd_2,
                                     double vol2_2nd_2, boolean oco2Lock, boolean oco2Stop,
                                     boolean oco2Activate, String descr)
    {
        if (!isConnected())
            return 0;

        TranOrdersChange t = new TranOrdersChange(getNextOperId(), broker, (byte) 8, ordType, buy);
        if (!Common.Is_NL(idX_1st))
            t.SetOrd_Activation_1st_Price(priceX_1st, withSL_1st, withTP_1st, idX_1st);
        t.SetOrd_Activation_2nd_1(stopPrice2, vol2_2nd, oco1Lock, oco1Stop, oco1Act, idX_2nd_PO);

        if (delX_2nd)
            t.SetOrd_Activation_2nd_2(priceX_2nd_2, vol2_2nd_2, oco2Lock, oco2Stop, oco2Activate, idX_2nd_PO2);
        else if (!Common.Is_NL(idX_2nd_PO2))
            t.DelOrd_Activation_2nd_2(idX_2nd_PO2);

        return send(t, Common.ClOperType.eMakeOrder, broker, 19L, descr);
    } // changeActivationOrder

    public int changePositionOrders(int broker, long idPos, float stopPrice, float takePrice, int tsDistance,
            String descr)
    {
        if (!isConnected())
            return 0;

        TranSetPosOrders t = new TranSetPosOrders(getNextOperId(), idPos, broker, stopPrice, takePrice, tsDistance);

        return send(t, Common.ClOperType.eMakeOrder, broker, 20L, descr);
    }

    public int deleteOrder(int broker, long idOrder, String descr)
    {
        if (!isConnected())
            return 0;

        TranTTOrderDel t = new TranTTOrderDel(getNextOperId(), idOrder, broker);
        return send(t, Common.ClOperType.eDeleteOrder, broker,  32L, descr);
    }



    /**
     * Removes the first pending instrument-info request only.
     */
    public void cancelInstrumentInfo()
    {
        for (Connection.TRequest req :  connection.requests.values())
            if (req.Type == Common.ClOperType.eInstrumentInfo) {
                // The loop breaks right after the removal, so it never steps on through the
                // collection it has just changed.
                connection.requests.remove(Integer.valueOf(req.OperId));
                break;
            }
    } // cancelInstrumentInfo




} // TTMain
