package com.ixdavel.tt;

import androidx.appcompat.app.AppCompatActivity;
import com.ixdavel.tt.trans.CTTime;
import com.ixdavel.tt.trans.Common;
import com.ixdavel.tt.trans.TranCmd32Ex;
import com.ixdavel.tt.trans.TranCmd64;
import com.ixdavel.tt.trans.TranGraphHistReq;
import com.ixdavel.tt.trans.TranTTAccHistReq2;
import com.ixdavel.tt.trans.TranTTAddMoneyBackReq;
import com.ixdavel.tt.trans.TranTTOrdHistReq;

public class TTMain extends AppCompatActivity
	{	public int	requestPaymentInfo()
	{	if (!isConnected())
			return 0;

		return send(new TranCmd32Ex((short)22, 0, getNextOperId()), Common.ClOperType.eAccountPaymentInfo, 0, storage.accountInfo.accountID);
	}
	public int	cancelAllWithdrawalsRequest()
	{	if (!isConnected())
			return 0;

		// Only the first matching request is dropped. The loop leaves right after changing the map
		// it is iterating over.
		for (Connection.TRequest req : connection.requests.values())
			if (req.Type == Common.ClOperType.eWithdrawals)
			{	connection.requests.remove(Integer.valueOf(req.OperId));

				return send(new TranCmd32Ex((short)4, getNextOperId(), 0, ""), Common.ClOperType.eBreakWithdrawals, 0, 0);
			}

		return 0;
	}

	public int	requestWithdrawal(double amount, short WdrMethod, String WdrInfo)
	{	if (!isConnected())
			return 0;

		return send(new TranTTAddMoneyBackReq(getNextOperId(), amount, WdrMethod, WdrInfo), Common.ClOperType.eCreateWithdrawal, getNextOperId(), 0);
	}
	public int	cancelWithdrawalRequest(long requestID)
	{	if (!isConnected())
			return 0;

		return send(new TranCmd64((short)15, requestID, getNextOperId(), ""), Common.ClOperType.eCancelWithdrawal, getNextOperId(), requestID);
	}

	public int	requestAccountInfo()
	{	if (!isConnected())
			return 0;

		return send(new TranCmd32Ex((short)6, 0, getNextOperId()), Common.ClOperType.eAccountInfo, 0, storage.accountInfo.accountID);
	}
	public int	requestAccountHistory(CTTime from, CTTime to, int type, int typesMask, String fileName)
	{	if (!isConnected())
			return 0;

		// Drops any running history request locally, without a break command, and clears stored
		// rows so old and new results do not mix.
		cancelAccountHistoryRequest(false);

		storage.clearAccHistories();

		return send(new TranTTAccHistReq2(getNextOperId(), from, to, type, typesMask), Common.ClOperType.eAccountHistory, 0, 0, fileName);
	}
	public int	cancelAccountHistoryRequest()
	{	return cancelAccountHistoryRequest(true);
	}
	public int	cancelAccountHistoryRequest(boolean sendBreak)
	{	if (!isConnected())
			return 0;

		for (Connection.TRequest req : connection.requests.values())
			if (req.Type == Common.ClOperType.eAccountHistory)
			{	connection.requests.remove(Integer.valueOf(req.OperId));

				if (sendBreak)
					return send(new TranCmd32Ex((short)4, getNextOperId(), 0, ""), Common.ClOperType.eBreakAccountHistory, 0, 0);

				break;
			}

		return 0;
	}

	public int	requestOrderHistory(CTTime setFrom, CTTime setTo, CTTime actFrom, CTTime actTo, CTTime closeFrom, CTTime closeTo, byte typesMask, byte statesMask, int lastCount, String fileName)
	{	if (!isConnected())
			return 0;

		cancelOrderHistoryRequest(false);

		storage.clearOrdHistories();

		TranTTOrdHistReq tran = new TranTTOrdHistReq(getNextOperId());

		// Each filter is sent only when given. NL times, masks of -1 and a lastCount of 0 or less
		// leave that field unset.
		if (!Common.Is_NL(actFrom))
			tran.Set_TtmActFrom(actFrom);
		if (!Common.Is_NL(actTo))
			tran.Set_TtmActTo(actTo);
		if (!Common.Is_NL(closeFrom))
			tran.Set_TtmCloseFrom(closeFrom);
		if (!Common.Is_NL(closeTo))
			tran.Set_TtmCloseTo(closeTo);
		if (!Common.Is_NL(setFrom))
			tran.Set_TtmSetFrom(setFrom);
		if (!Common.Is_NL(setTo))
			tran.Set_TtmSetTo(setTo);
		if (typesMask != (byte)-1)
			tran.Set_TypesMask(typesMask);
		if (statesMask != (byte)-1)
			tran.Set_StatesMask(statesMask);
		if (lastCount > 0)
			tran.Set_LastCount(lastCount);

		return send(tran, Common.ClOperType.eOrderHistory, 0, 0, fileName);
	}
	public int	cancelOrderHistoryRequest()
	{	return cancelOrderHistoryRequest(true);
	}
	public int	cancelOrderHistoryRequest(boolean sendBreak)
	{	if (!isConnected())
			return 0;

		for (Connection.TRequest req : connection.requests.values())
			if (req.Type == Common.ClOperType.eOrderHistory)
			{	connection.requests.remove(Integer.valueOf(req.OperId));

				if (sendBreak)
					return send(new TranCmd32Ex((short)4, getNextOperId(), 0, ""), Common.ClOperType.eBreakOrderHistory, 0, 0);

				break;
			}

		return 0;
	}

	public int	changePassword(String pass)
	{	if (!isConnected())
			return 0;

		return send(new TranCmd32Ex((short)7, 0, getNextOperId(), pass), Common.ClOperType.eChangePassword, 0, 0);
	}
	public int	changePhonePassword(String pass)
	{	if (!isConnected())
			return 0;

		return send(new TranCmd32Ex((short)8, 0, getNextOperId(), pass), Common.ClOperType.eChangePhonePassword, 0, 0);
	}
	public int	checkForUpdates()
	{	if (!isConnected())
			return 0;

		return send(new TranCmd32Ex((short)17, 0, getNextOperId(), ""), Common.ClOperType.eNewTTVersion, 0, 0);
	}

	public int	requestInstrumentInfo(int idInstrument)
	{	if (!isConnected())
			return 0;

		// only one instrument info request at a time
		for (Connection.TRequest req : connection.requests.values())
		{	if (req.Type == Common.ClOperType.eInstrumentInfo)
				return 0;
		}

		return send(new TranCmd32Ex((short)43, idInstrument, getNextOperId()), Common.ClOperType.eInstrumentInfo, 0, idInstrument);
	}

	/**
	 * Forgets the pending chart request locally only. Nothing is sent to the server and no
	 * connection is needed.
	 */
	public void	stopLoadingChart()
	{	for (Connection.TRequest req : connection.requests.values())
		{	if (req.Type == Common.ClOperType.eGraphHistory)
			{	connection.requests.remove(Integer.valueOf(req.OperId));

				break;
			}
		}
	}

	public int	loadChart(int idCurrency, int interval)
	{	stopLoadingChart();

		storage.clearGraphBars();

		// With no current bar, the from-time stays CTTime(-1). Otherwise it is one interval before
		// the current bar's start, e.g. 10:30 for a 5-minute bar at 10:35.
		CTTime timeFrom = new CTTime(-1);

		Storage.TBar bar = storage.getCurrentBar(idCurrency, interval);

		if (bar != null && bar.valid())
		{	timeFrom = new CTTime(bar.Time);
			timeFrom.Shift(-interval * 60);

			storage.setCurrGraphBar(bar);
		}

		TranGraphHistReq tran = new TranGraphHistReq(getNextOperId(), idCurrency, interval, chart_depths, false, new CTTime(-1), timeFrom);

		return send(tran, Common.ClOperType.eGraphHistory, idCurrency, idCurrency);
	}

	void	onQuote(Storage.TCurrency cur)
	{	recalcCurrencyDataByPositions(cur);

		// Updates the current bar for each of the eight intervals, in minutes: 1, 5, 15, 30, 60,
		// 240, 1440 and 10080.
		for (int i=0;i<8;i++)
		{	int interval;

			switch (i)
			{	case 0:		interval = 1;		break;
				case 1:		interval = 5;		break;
				case 2:		interval = 15;		break;
				case 3:		interval = 30;		break;
				case 4:		interval = 60;		break;
				case 5:		interval = 240;		break;
				case 6:		interval = 1440;	break;
				case 7:		interval = 10080;	break;
				default:	interval = 1;		break;
			}

			Storage.TBar bar = storage.getCurrentBar(cur.id, interval);

			if (bar == null)
				continue;

			if (!bar.valid())
			{	bar.IdCurrency = cur.id;
				bar.Interval = interval;
				bar.Time.put(cur.tm.get());
				// Drops the seconds so the bar begins on a whole minute.
				bar.Time.Shift(-bar.Time.GetSecond());
				bar.Volume = 1.0;

				switch (interval)
				{	case 5:	bar.Time.ttime.minute -= bar.Time.ttime.minute%5;	break;
					case 15:bar.Time.ttime.minute -= bar.Time.ttime.minute%15;	break;
					case 30:bar.Time.ttime.minute -= bar.Time.ttime.minute%30;	break;
					case 60:bar.Time.ttime.minute = 0;							break;
					case 240:bar.Time.ttime.minute = 0;bar.Time.ttime.hour -= bar.Time.ttime.hour%4;	break;
					case 1440:bar.Time.ttime.minute = 0;bar.Time.ttime.hour = 0;bar.Time.ttime.mday -= bar.Time.ttime.mday%7;	break;
				}

				bar.OpenPrice = cur.bid;
				bar.ClosePrice = cur.bid;
				bar.HighPrice = cur.bid;
				bar.LowPrice = cur.bid;

				storage.setCurrentBar(bar);

				if (bar.IdCurrency == chart_currency && bar.Interval == chart_interval)
					storage.addGraphBar(bar, true);

				long id = Common.ComposeBigID(bar.IdCurrency, bar.Interval);
				sendNotify(Common.ClOperType.eBar, 0, bar.IdCurrency, id);
			}
			else
			{	CTTime check = new CTTime(bar.Time);
				check.Shift(bar.Interval * 60); // bar end

				// A quote before the bar's end time updates the current bar. At or after the end,
				// a new bar starts. For example, a 15-minute bar from 10:30 ends at 10:45, so a
				// quote at 10:45:00 opens a new bar.
				if (cur.tm.get() < check.get())
				{	bar.onQuote(cur.bid, bar.Time);

					if (bar.IdCurrency == chart_currency && bar.Interval == chart_interval)
						storage.setCurrGraphBar(bar);
				}
				else
				{	Storage.TBar newbar = storage.new TBar(bar);

					// The new bar starts at the quote time, with seconds cleared and minutes and
					// hours snapped down to the interval as below.
					newbar.Time.put(cur.tm.get());
					newbar.Time.ttime.second = 0;
					newbar.Volume = 1.0;

					switch (interval)
					{	case 5:	newbar.Time.ttime.minute -= newbar.Time.ttime.minute%5;break;
						case 15:newbar.Time.ttime.minute -= newbar.Time.ttime.minute%15;break;
						case 30:newbar.Time.ttime.minute -= newbar.Time.ttime.minute%30;break;
						case 60:newbar.Time.ttime.minute = 0;break;
						case 240:newbar.Time.ttime.minute = 0;newbar.Time.ttime.hour -= newbar.Time.ttime.hour%4;break;
					}

					newbar.OpenPrice = cur.bid;
					newbar.ClosePrice = cur.bid;
					newbar.HighPrice = Math.max(newbar.OpenPrice, newbar.ClosePrice);
					newbar.LowPrice = Math.min(newbar.OpenPrice, newbar.ClosePrice);

					storage.setCurrentBar(newbar);

					if (newbar.IdCurrency == chart_currency && newbar.Interval == chart_interval)
						storage.addGraphBar(newbar, true);

					long id = Common.ComposeBigID(newbar.IdCurrency, newbar.Interval);
					sendNotify(Common.ClOperType.eBar, 0, bar.IdCurrency, id);
				}
			}
		}
		
		sendNotify(Common.ClOperType.eQuote, 0, cur.id);
	}
	void	onOpenPosition(int operId, int idCurrency, Storage.TPosition pos, int CloseType, String ref, long idOrder)
	{	Storage.TCurrency cur = storage.getCurrency(idCurrency);
		cur.addPosition(pos);
		subscribeQuote(cur);

		// The header is written once, when the description is empty. Each position then appends
		// its own line, so deal_operation_descr must be non-null before the first call.
		if (deal_operation_descr.length() == 0)
		{	if (Common.Is_NL(idOrder))
				deal_operation_descr = String.format(Common.locale, loadString(R.string.IDS_OPEN_POSITION_HEADER_FORMAT), Common.toStringEx(cur.name))+" ";
			else
				deal_operation_descr = String.format(Common.locale, loadString(R.string.IDS_OPEN_POSITION_BY_ORD_HEADER_FORMAT), Common.toNumberEx(idOrder), Common.toStringEx(cur.name))+" ";
		}

		deal_operation_descr += String.format(Common.locale, "\n%1$s %2$s, %3$s %4$s "+loadString(R.string.IDS_AT)+" %5$s", Common.toNumberEx(pos.idDeal), toStringAH(CloseType), loadString(pos.vol1 > 0 ? R.string.IDS_BUY_ : R.string.IDS_SELL_), Common.toStringEx(Math.abs(pos.vol1)), Common.toStringEx(pos.openRate, cur.decDigCount));

		if (ref.length() > 0)
			deal_operation_descr += ", "+loadString(R.string.IDS_REF)+":#"+ref;

		sendNotify(Common.ClOperType.eOpenPositions, operId, idCurrency, 0, pos.idDeal);
	}

	public void	recalcPositions(Storage.TCurrency cur)
	{	if (!cur.valid())
			return;

		// Pips per price unit. With 5 decimal digits this is 100000, so a move of 0.00123 is 123
		// pips.
		int pipval = Common.pow10i(cur.decDigCount);

		// The lock on cur.positions is held for the whole pass, including stop updates.
		synchronized(cur.positions)
		{	for (Storage.TPosition pos : cur.positions.values())
			{	if (pos.vol1 > 0)
				{	pos.profitLoss2 = Common.roundVolume(pos.vol1*(Common.round(cur.bid-pos.openRate, cur.decDigCount)));
					pos.profitLossPips = (int)Common.round((cur.bid-pos.openRate)*pipval, 0);
				}
				else
				{	pos.profitLoss2 = Common.roundVolume(pos.vol1*(Common.round(cur.ask-pos.openRate, cur.decDigCount)));
					pos.profitLossPips = (int)Common.round((pos.openRate-cur.ask)*pipval, 0);
				}

				if (Common.Is_NL(pos.idOrder_StopLoss))
					continue;

				Storage.TOrder ord = storage.getOrder(pos.idOrder_StopLoss);

				if (!ord.valid())
					continue;

				// trailing stop handling
				if (ord.Active && !Common.Is_NL(ord.TSDistance))
				{	if (pos.vol1 > 0)
					{	if (!ord.TSActive && pos.profitLossPips >= ord.TSDistance)
						{	ord.TSActive = true;
							// A stop price is derived only when none is set. An existing PriceABS
							// is kept.
							if (Common.Is_NL(ord.PriceABS))
							{	float dis = (float)ord.TSDistance/pipval;

								ord.PriceABS = cur.bid-dis;
								storage.addOrder(ord);

								subscribeQuote(cur);
							}

							sendNotify(Common.ClOperType.eChangeTSOrder, 0, ord.IdCurrency, 0, ord.IdOrder);
						}

						// Pips between bid and stop. For example, with pipval 100000, bid 1.10250
						// and stop 1.10200, this gives 50. If that exceeds TSDistance 20, the stop
						// moves up to 1.10230.
						int newDistance = (int)Common.round((cur.bid-ord.PriceABS)*pipval, 0);

						if (ord.TSActive && newDistance > ord.TSDistance)
						{	float dis = (float)ord.TSDistance/pipval;

							ord.PriceABS = cur.bid-dis;
							storage.addOrder(ord);

							subscribeQuote(cur);

							sendNotify(Common.ClOperType.eChangeTSOrder, 0, ord.IdCurrency, 0, ord.IdOrder);
						}
					}
					else
					{	if (!ord.TSActive && pos.profitLossPips >= ord.TSDistance)
						{	ord.TSActive = true;
							if (Common.Is_NL(ord.PriceABS))
							{	float dis = (float)ord.TSDistance/pipval;

								ord.PriceABS = cur.ask+dis;
								storage.addOrder(ord);

								subscribeQuote(cur);
							}

							sendNotify(Common.ClOperType.eChangeTSOrder, 0, ord.IdCurrency, 0, ord.IdOrder);
						}

						// Mirror of the long case: the distance runs from the stop down to the
						// ask, and the stop moves down.
						int newDistance = (int)Common.round((ord.PriceABS-cur.ask)*pipval, 0);

						if (ord.TSActive && newDistance > ord.TSDistance)
						{	float dis = (float)ord.TSDistance/pipval;

							ord.PriceABS = cur.ask+dis;
							storage.addOrder(ord);

							subscribeQuote(cur);

							sendNotify(Common.ClOperType.eChangeTSOrder, 0, ord.IdCurrency, 0, ord.IdOrder);
						}
					}
				}
			}
		}
	}
	public void	recalcCurrencyDataByPositions(Storage.TCurrency cur)
	{	if (!cur.valid())
			return;

		// Keeps the old total so eQuoteVal1 is sent only when the net volume changed.
		double vol1Total = cur.vol1Total;

		boolean first = true;
		// Totals start as NL and are zeroed only when at least one position exists. A currency
		// with no positions therefore reports NL, not 0.
		cur.vol1Total = Common.Set_NL(cur.vol1Total);
		cur.vol1TotalBuy = Common.Set_NL(cur.vol1TotalBuy);
		cur.vol1TotalSell = Common.Set_NL(cur.vol1TotalSell);
		cur.vol2Total = Common.Set_NL(cur.vol2Total);
		cur.vol2TotalBuy = Common.Set_NL(cur.vol2TotalBuy);
		cur.vol2TotalSell = Common.Set_NL(cur.vol2TotalSell);
		cur.profitLoss2Total = Common.Set_NL(cur.profitLoss2Total);
		cur.averageTotalPositionRate = Common.Set_NL(cur.averageTotalPositionRate);

		synchronized(cur.positions)
		{	for (Storage.TPosition pos : cur.positions.values())
			{	if (first)
				{	cur.vol1Total = 0;
					cur.vol1TotalBuy = 0;
					cur.vol1TotalSell = 0;
					cur.vol2Total = 0;
					cur.vol2TotalBuy = 0;
					cur.vol2TotalSell = 0;
					cur.profitLoss2Total = 0;
					cur.averageTotalPositionRate = 0;

					first = false;
				}

				if (pos.vol1 > 0)
					cur.vol1TotalBuy += pos.vol1;
				else
					cur.vol1TotalSell += pos.vol1;
				cur.vol1Total += pos.vol1;

				if (pos.vol2 > 0)
					cur.vol2TotalBuy += pos.vol2;
				else
					cur.vol2TotalSell += pos.vol2;
				cur.vol2Total += pos.vol2;

				cur.profitLoss2Total += pos.profitLoss2;
			}
		}

		if (!Common.isVolZero(cur.vol1Total))
			cur.averageTotalPositionRate = Common.round((float)(-cur.vol2Total/cur.vol1Total), cur.decDigCount);
		else
			cur.averageTotalPositionRate = Common.Set_NL(cur.averageTotalPositionRate);

		if (vol1Total != cur.vol1Total)
			sendNotify(Common.ClOperType.eQuoteVal1, 0, cur.id);
	}
	public void	recalcMarginData()
	{	storage.margin.profitLoss = 0;
		for (Storage.TCurrency cur : storage.currencies.values())
			if (!Common.Is_NL(cur.profitLossBalTotal))
				storage.margin.profitLoss += cur.profitLossBalTotal;

		storage.margin.equity = storage.margin.balance+storage.margin.profitLoss;

		// For example, a margin sum of 100000 at leverage 100 needs 1000. Equity of 1500 then
		// gives a margin level of 150.0, which is reported as 0 when no margin is needed.
		storage.margin.neededMargin = storage.margin.marginSumOpenPosition/(double)storage.margin.leverage;

		if (storage.margin.neededMargin > 0)
			storage.margin.marginLevel = Common.round(storage.margin.equity/storage.margin.neededMargin*100.0, 2);
		else
			storage.margin.marginLevel = 0;

		storage.margin.freeMargin = storage.margin.equity-storage.margin.neededMargin;
		// Free margin is clamped at 0, so maxAvailablePosition is never negative.
		if (storage.margin.freeMargin < 0)
			storage.margin.freeMargin = 0;

		storage.margin.maxAvailablePosition = storage.margin.freeMargin*storage.margin.leverage;
	}

	public Connection connection = new Connection(this);
	public Storage storage = new Storage(this);

	String deal_operation_descr;
	
	public int chart_currency, chart_interval, chart_depths;
	}
