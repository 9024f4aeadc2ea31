/*
 * Holds the client's in-memory copy of trading data for one kernel: history type, valuta, currency
 * and category dictionaries, orders, payout requests, PMS values, account and order history, chart
 * bars, and account, margin and instrument info. Server records enter through the inner classes'
 * set methods and the add methods here, which insert a new entry or refresh an existing one by id.
 * Dictionaries are saved to and loaded from files as a version, a count and fixed-order records.
 * Lookups on missing keys return shared empty instances, so callers test valid() rather than null.
 */
package com.ixdavel.tt;

import com.ixdavel.tt.trans.CTTime;
import com.ixdavel.tt.trans.Common;
import com.ixdavel.tt.trans.TVersion;
import com.ixdavel.tt.trans.TrRec_CatInstrDict;
import com.ixdavel.tt.trans.TrRec_CatInstrLink;
import com.ixdavel.tt.trans.TrRec_CurDict3;
import com.ixdavel.tt.trans.TrRec_CurrentOP2;
import com.ixdavel.tt.trans.TrRec_GraphBar;
import com.ixdavel.tt.trans.TrRec_OrdHist4;
import com.ixdavel.tt.trans.TrRec_PMSValue;
import com.ixdavel.tt.trans.TrRec_TTAccHist4;
import com.ixdavel.tt.trans.TrRec_TTMoneyBackReq;
import com.ixdavel.tt.trans.TrRec_ValDict2;
import com.ixdavel.tt.trans.TranOrderRes;
import com.ixdavel.tt.trans.TranTTAccSettings;
import com.ixdavel.tt.trans.TranTTAnswer5;
import com.ixdavel.tt.trans.TranTTInstrInfo;
import com.ixdavel.tt.trans.TranTTQuote;
import com.ixdavel.tt.trans.TranTTSubscrInit;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

public class Storage
{
	/**
	 * Owning kernel; it supplies the files directory, chart depth, time offset, trade time and the
	 * subscription list that the methods below read or change.
	 */
	public TTMain kernel;
	/**
	 * Each dictionary version starts at 0 and goes back to 0 whenever its load fails or clear()
	 * runs; the save methods write it as an int through getInt().
	 */
	public TVersion 	ah_types_ver;
	/**
	 * Written beside the version in the history type files and read back as stored; nothing here
	 * checks it on load.
	 */
	public int	ah_types_LCID;
	public TVersion 	oh_types_ver;
	public int	oh_types_LCID;
	public TVersion 	valutas_ver;
	public TVersion 	currencies_ver;
	public TVersion 	instr_categories_ver;
	public TVersion 	instr_category_links_ver;

	/**
	 * Dictionaries keyed by record id; adding a record whose id is already present replaces or
	 * refreshes the stored entry instead of adding a second one.
	 */
	public TreeMap<Integer,TAHType> ah_types;
	public TreeMap<Integer,TOHTypeEx> oh_types;
	public TreeMap<Integer,TValuta> valutas;
	public TreeMap<Integer,TCurrency> currencies;

	/**
	 * orders is keyed by IdOrder, moneybacks by the request id, and pms_values by
	 * Common.ComposeBigID(IdPMS, IdField).
	 */
	public TreeMap<Long,TOrder> orders;
	public TreeMap<Long,TMoneyBack> moneybacks;
	public TreeMap<Long,TPMSValue> pms_values;
	public TAccountInfo accountInfo;
	public TMarginData margin;
	public TInstrumentInfo instrumentInfo;

	/**
	 * Kept at no more than kernel.chart_depths entries by addGraphBar; element 0 is the slot that
	 * setCurrGraphBar overwrites.
	 */
	public Vector<TBar> graph_bars;
	/**
	 * Keyed by Common.ComposeBigID(IdCurrency, Interval), so there is one live bar for each
	 * currency and interval pair.
	 */
	public TreeMap<Long,TBar> current_bars;

	/**
	 * Keyed by the local index handed out from next_acchist_index, which starts at 1 and is reset
	 * to 1 by clear() and clearAccHistories().
	 */
	public TreeMap<Long,TAccHistory> acchistories;
	public long next_acchist_index;

	/**
	 * Keyed the same way as acchistories, using next_ordhist_index.
	 */
	public TreeMap<Long,TOrdHistory> ordhistories;
	public long next_ordhist_index;

	public TreeMap<Integer,TCatInstr> instr_categories;
	/**
	 * A plain Vector with no key, so the same object and category pair can appear more than once.
	 */
	public Vector<TCatInstrLink> instr_category_links;


	/**
	 * The shared empty instances are built before clear() runs, so every getter has its fallback
	 * object from the start; clear() then resets the versions and both history counters.
	 */
	public Storage(TTMain kern)
	{
		kernel = kern;
		ah_types = new TreeMap<Integer,TAHType>();
		ah_types_ver = new TVersion(0L);
		ah_types_LCID = 0;
		oh_types = new TreeMap<Integer,TOHTypeEx>();
		oh_types_ver = new TVersion(0L);
		oh_types_LCID = 0;
		valutas = new TreeMap<Integer,TValuta>();
		valutas_ver = new TVersion(0L);
		currencies = new TreeMap<Integer,TCurrency>();
		currencies_ver = new TVersion(0L);
		orders = new TreeMap<Long,TOrder>();
		moneybacks = new TreeMap<Long,TMoneyBack>();
		pms_values = new TreeMap<Long,TPMSValue>();
		accountInfo = new TAccountInfo();
		margin = new TMarginData();
		instrumentInfo = new TInstrumentInfo();

		graph_bars = new Vector<TBar>();
		current_bars = new TreeMap<Long,TBar>();
		acchistories = new TreeMap<Long,TAccHistory>();
		ordhistories = new TreeMap<Long,TOrdHistory>();
		instr_categories = new TreeMap<Integer,TCatInstr>();
		instr_category_links = new Vector<TCatInstrLink>();
		instr_categories_ver = new TVersion(0L);
		instr_category_links_ver = new TVersion(0L);

		emptyValuta = new TValuta();
		emptyCurrency = new TCurrency();
		emptyMoneyBack = new TMoneyBack();
		emptyOrder = new TOrder();
		emptyAHType = new TAHType();
		emptyOHType = new TOHTypeEx();
		emptyAccHistory = new TAccHistory();
		emptyOrdHistory = new TOrdHistory();
		emptyPosition = new TPosition();
		emptyPMSValue = new TPMSValue();
		emptyBar = new TBar();
		emptyCatInstr = new TCatInstr();

		clear();
	}

	/**
	 * Empties every map and list except the account, margin and instrument info objects. It resets
	 * all six dictionary versions to 0, the same value the loaders use to mark a failed load, and
	 * restarts both history counters at 1.
	 */
	public void clear()
	{
		clearValutas();
		clearCurrencies();
		clearOrders();
		clearPMSValues();
		clearMoneyBacks();
		clearAccHistories();
		clearOrdHistories();
		clearGraphBars();
		current_bars.clear();
		clearCatInstrs();
		clearCatInstrLinks();
		ah_types.clear();
		oh_types.clear();
		ah_types_ver.put(0L);
		oh_types_ver.put(0L);
		valutas_ver.put(0L);
		currencies_ver.put(0L);
		instr_categories_ver.put(0L);
		instr_category_links_ver.put(0L);
		next_acchist_index = 1;
		next_ordhist_index = 1;
	}

	/**
	 * Closes a stream in finally blocks and error paths. A null argument is skipped, and an
	 * IOException thrown by close is dropped, so it cannot replace the result the caller has
	 * already settled on.
	 */
	private static void closeQuietly(Closeable c)
	{
		if ( c == null )
			return;
		try
		{
			c.close();
		} catch ( IOException e )
		{
		}
	}

	//------------------------------
	// structures
	//------------------------------
	public class TAccountInfo
	{
		public int accountID;
		public int leverage;
		public int marginCall;
		public int shortMargin;
		public double minDealVol;
		public double maxDealVol;
		public CTTime dateOpen;
		public boolean isDemo;
		public String title;
		public String firstName;
		public String middleName;
		public String lastName;
		public byte eMailType;
		public CTTime dateOfBirth;
		public byte gender;
		public byte maritalStatus;
		public String citizenship;
		public String ssnOrPassport;
		public String country;
		public String postaddress;
		public String city;
		public String state;
		public String postIndex;
		public String street;
		public String house;
		public String apartment;
		public String phones;
		public String email;
		public int balanceCurrencyID;
		public byte account_type;

		/**
		 * isDemo starts true and both dates get fresh CTTime objects. The string fields stay null
		 * until set() runs.
		 */
		public TAccountInfo()
		{
			accountID = 0;
			leverage = 0;
			marginCall = 0;
			shortMargin = 0;
			minDealVol = 0;
			maxDealVol = 0;
			isDemo = true;
			eMailType = 0;
			gender = 0;
			maritalStatus = 0;
			balanceCurrencyID = 0;
			account_type = 0;
			dateOpen = new CTTime();
			dateOfBirth = new CTTime();
		}

		/**
		 * Copies the account settings from the server record. Every string field is built with new
		 * String(...) from the record, and account_type comes from getAccTypeID().
		 */
		public void set(TranTTAccSettings ai)
		{
			accountID = ai.account;
			leverage = ai.leverage;
			marginCall = ai.marginCall;
			shortMargin = ai.shortMargin;
			minDealVol = ai.minDealVol;
			maxDealVol = ai.maxDealVol;
			// dateOpen and dateOfBirth take the record's own CTTime objects rather than copies of
			// their values, so later changes made through those objects also show here.
			dateOpen = ai.tmOpen;
			isDemo = ai.demo;
			eMailType = ai.emailType;
			dateOfBirth = ai.dateOfBirth;
			gender = ai.gender;
			maritalStatus = ai.maritalStatus;
			balanceCurrencyID = ai.idValBal;
			title = new String(ai.strTitle);
			firstName = new String(ai.strFirstName);
			middleName = new String(ai.strMiddleName);
			lastName = new String(ai.strLastName);
			citizenship = new String(ai.strCitizenship);
			ssnOrPassport = new String(ai.strSSN_or_Passport);
			country = new String(ai.strCountry);
			postaddress = new String(ai.strPostaddress);
			city = new String(ai.strCity);
			state = new String(ai.strState);
			postIndex = new String(ai.strPostIndex);
			street = new String(ai.strStreet);
			house = new String(ai.strHouse);
			apartment = new String(ai.strApartment);
			phones = new String(ai.strPhones);
			email = new String(ai.strEmail);
			account_type = ai.getAccTypeID();
		}

	}

	/**
	 * Margin figures for the account. Money amounts are marked unset through Common.Set_NL, while
	 * leverage and marginLevel use plain zero.
	 */
	public class TMarginData
	{
		public  double balance;
		public  int leverage;
		public  double profitLoss;
		public  double equity;
		public  double marginSumOpenPosition;
		public  double neededMargin;
		public  double freeMargin;
		public  double maxAvailablePosition;
		public double marginLevel;

		public TMarginData()
		{
			empty();
		}

		/**
		 * Each Set_NL call receives the field's current value and stores whatever marker it
		 * returns, so every amount reads as unset through Common.Is_NL until real figures arrive.
		 */
		public void empty()
		{
			balance = Common.Set_NL(balance);
			leverage = 0;
			profitLoss = Common.Set_NL(profitLoss);
			equity = Common.Set_NL(equity);
			marginSumOpenPosition = Common.Set_NL(marginSumOpenPosition);
			neededMargin = Common.Set_NL(neededMargin);
			freeMargin = Common.Set_NL(freeMargin);
			maxAvailablePosition = Common.Set_NL(maxAvailablePosition);
			marginLevel = 0;
		}

	}

	/**
	 * Trading parameters of one instrument. They are filled all at once by set() from a
	 * TranTTInstrInfo record.
	 */
	public class TInstrumentInfo
	{
		public int idCurrency;	// ID инструмента
		public int tradesState;		// разрешение подключаться и торговать.
		public int spread;
		public int spreadMin;
		public int minOrderDist;
		public int attributes2;
		public CTTime firstTrade;
		public CTTime lastTrade;
		public double    swapLong;	  // суммарное значение свопа для покупок за все дни
		public double    swapShort;	  // суммарное значение свопа для продаж за все дни
		public double    swapBaseVol;
		public byte  swapTripleDay;
		public int commissType;
		public double    commissParam1;
		public double    commissParam2;
		public double    commissParam3;
		public double    commissParam4;
		public TranTTInstrInfo.TDividend divNext;
		public Vector<TranTTInstrInfo.TDividend> divLast;
		public  String contractSize;			// объем контракта(1 лот)в базовом активе,под размером понимается количество в стоимостном выражении
		public  String asset1UnitName;		// размерность базового актива (будет использоваться в заголовках всех отчетов, на экране котировок и др. местах)
		public  String asset2UnitName;			// размерность курсового актива
		public  String asset1FullName;			// полное наименование базового актива
		public  String asset2FullName;
		public Vector<TranTTInstrInfo.TSes> sessions;		// массив сессий работы инструмента

		/**
		 * Only the two trade dates are created here. The dividend fields, sessions and strings
		 * stay null until set() is called.
		 */
		public TInstrumentInfo()
		{
			firstTrade = new CTTime();
			lastTrade = new CTTime();
		}

		/**
		 * firstTrade and lastTrade keep their own CTTime objects and only receive the record's
		 * values through put/get. Dividends and sessions are rebuilt as new TDividend and TSes
		 * objects made from the record's entries, so these vectors are separate from the record's
		 * containers.
		 */
		public void set(TranTTInstrInfo ii)
		{
			idCurrency = ii.idCurrency;
			tradesState = ii.tradesState;
			spread = ii.spread;
			spreadMin = ii.spreadMin;
			minOrderDist = ii.minOrderDist;
			attributes2 = ii.attributes2;
			firstTrade.put(ii.firstTrade.get());
			lastTrade.put(ii.lastTrade.get());
			swapLong = ii.swapLong;
			swapShort = ii.swapShort;
			swapBaseVol = ii.swapBaseVol;
			swapTripleDay = ii.swapTripleDay;
			commissType = ii.commissType;
			commissParam1 = ii.commissParam1;
			commissParam2 = ii.commissParam2;
			commissParam3 = ii.commissParam3;
			commissParam4 = ii.commissParam4;
			divNext = ii.new TDividend(ii.divNext);
			divLast = new Vector<TranTTInstrInfo.TDividend>();
			// divLast always takes exactly three entries, indices 0 to 2 of the record's divLast
			// array.
			for ( int i = 0; i<3; i++ )
				divLast.add(ii.new TDividend(ii.divLast[i]));
			contractSize = new String(ii.contractSize);
			asset1UnitName = new String(ii.asset1UnitName);
			asset2UnitName = new String(ii.asset2UnitName);
			asset1FullName = new String(ii.asset1FullName);
			asset2FullName = new String(ii.asset2FullName);
			sessions = new Vector<TranTTInstrInfo.TSes>();
			for ( int i = 0; i<ii.sessions.size(); i++ )
				sessions.add(ii.new TSes(ii.sessions.get(i)));
		}
	}

	/**
	 * Valuta dictionary entry: an id with a full name and a short name.
	 */
	public class TValuta
	{
		public	int Id;
		public  String Name;
		public  String ShortName;

		public TValuta()
		{
			empty();
		}

		public void empty()
		{
			Id = Common.Set_NL(Id);
			Name = "";
			ShortName = "";
		}

		/**
		 * A valuta counts as valid once Id no longer holds the Set_NL marker. The shared
		 * emptyValuta keeps that marker, so a failed getValuta lookup reads as invalid.
		 */
		public boolean valid()
		{
			return !Common.Is_NL(Id);
		}

		/**
		 * Shares the source's string objects. addValuta uses it to refresh an entry that is
		 * already stored, in place.
		 */
		public void set(TValuta a_rec)
		{
			Id = a_rec.Id;
			Name = a_rec.Name;
			ShortName = a_rec.ShortName;
		}

		public void set(TrRec_ValDict2 a_rec)
		{
			Id = a_rec.Id;
			Name = new String(a_rec.Name);
			ShortName = new String(a_rec.ShortName);
		}

		/**
		 * Reads the layout save() writes: Id as an int, then Name and ShortName as modified UTF-8.
		 * An empty Name is treated as bad data and thrown as IOException, which
		 * loadValutaDictionary turns into an empty dictionary with version 0.
		 */
		void load( DataInputStream s )
			throws IOException
		{
			Id = s.readInt();
			Name = s.readUTF();
			ShortName = s.readUTF();
			if ( Name.length() == 0 )
				throw new IOException("Currency name is empty");
		}

		void save( DataOutputStream s )
			throws IOException
		{
			s.writeInt(Id);
			s.writeUTF(Name);
			s.writeUTF(ShortName);
		}

	}

	/**
	 * Currency pair record with three groups of data: dictionary fields that are saved to file,
	 * live quote and aggregate position fields that are not, and the open positions keyed by deal
	 * id.
	 */
	public class TCurrency
	{
		public	int id;					// IdCurrency
		public	int idValuta1;		// Базовый валютный актив
		public	int idValuta2;		// Котируемый валютный актив
		public	int decDigCount;	// * Decimal Digits Count
		public	int bigDigCount;	// * Big Digits Count
		public	int smallDigCount;	// * Small Digits Count
		public	float leverage_f;
		public	double minDealVolume;	// * Min Deal Volume
		public	double maxDealVolume;	// * Max Deal Volume
		public	int attributes;		// * Attributes
		public	double lotSizeTypical;
		public	String name;
		public	String fullname;
		public	String descr;
		public	String descrURL;

		public	int subscrState;	// * Transient Information:
		public	int tradeState;		// 		Trade state
		public	float bid;			// * Bid
		public	float ask;			// * Ask
		public	CTTime tm;				// * Quotation Time
		public	float todayHigh;	// * Максимальная цена сегодня
		public	float todayLow;		// * Минимальная цена сегодня
		public	float todayOpen;	// ?* цена открытия сегодня
		public	float yesterdayClose;// ?* цена закрытия вчера
		public	double OP1MargABS_VB_acc;	// * Margin in every Deal * Number of Position
		public	long BidAskTime;	//   Время фиксации цены Bid или Ask
		public	int quoteState;

		public  double vol1Total;		// суммарный объем выбранной позиции
		public	double vol1TotalBuy;		// Общий объем покупки
		public	double vol1TotalSell;		// Общий объем продажи
		public	double vol2Total; 		// суммарный объем выбранной позиции в валюте счета
		public	double vol2TotalBuy;		// Общий объем покупки
		public	double vol2TotalSell;		// Общий объем продажи
		public	float averageTotalPositionRate; // средняя цена открытия
		public	double profitLossBalTotal;			// текущая накопленная прибыль или убыток по выбранной позиции в случае ее закрытия сейчас
		public	double profitLoss2Total;			// текущая накопленная прибыль или убыток по выбранной позиции в случае ее закрытия сейчас
		public	int spread;			// * текущий спред для валюты
		public	int minOrderDist;	// * минимальное расстояние для отложенного ордера (в пунктах)
		public	double swapBuy;		// * процент за портфель на покупки до конца текущих суток
		public	double swapSell;	// * процент за портфель на продажи до конца текущих суток

		public TreeMap<Long,TPosition> positions;		// открытые позиции

		/**
		 * positions and tm must exist before empty() runs, because empty() calls tm.put and
		 * clearPositions().
		 */
		public TCurrency()
		{
			positions = new TreeMap<Long,TPosition>();
			tm = new CTTime();
			empty();
		}

		/**
		 * Returns the record to its unloaded state. id 0 makes valid() false, quote, volume and
		 * profit fields get the Set_NL marker, and all open positions are dropped under their
		 * lock.
		 */
		public void empty()
		{
			id = 0;
			idValuta1 = Common.Set_NL(idValuta1);
			idValuta2 = Common.Set_NL(idValuta2);
			decDigCount = 0;
			bigDigCount = 0;
			smallDigCount = 0;
			leverage_f = 0;
			minDealVolume = 0;
			maxDealVolume = 0;
			attributes = 0;
			lotSizeTypical = 0;
			name = "";
			fullname = "";
			descr = "";
			descrURL = "";

			subscrState = 0;
			bid = Common.Set_NL(bid);
			ask = Common.Set_NL(ask);
			tm.put(Common.Set_NL(tm));
			todayHigh = Common.Set_NL(todayHigh);
			todayLow = Common.Set_NL(todayLow);
			todayOpen = Common.Set_NL(todayOpen);
			yesterdayClose = Common.Set_NL(yesterdayClose);
			OP1MargABS_VB_acc = Common.Set_NL(OP1MargABS_VB_acc);
			BidAskTime = 0;
			quoteState = 0;
			tradeState = 0;

			vol1Total = Common.Set_NL(vol1Total);
			vol1TotalBuy = Common.Set_NL(vol1TotalBuy);
			vol1TotalSell = Common.Set_NL(vol1TotalSell);
			vol2Total = Common.Set_NL(vol2Total);
			vol2TotalBuy = Common.Set_NL(vol2TotalBuy);
			vol2TotalSell = Common.Set_NL(vol2TotalSell);
			averageTotalPositionRate = Common.Set_NL(averageTotalPositionRate);
			profitLossBalTotal = Common.Set_NL(profitLossBalTotal);
			profitLoss2Total = Common.Set_NL(profitLoss2Total);
			spread = 0;
			minOrderDist = 0;
			swapBuy = 0;
			swapSell = 0;
			clearPositions();
		}

		/**
		 * Unlike most records here, validity means a positive id rather than the absence of the
		 * Set_NL marker; empty() sets id to 0.
		 */
		public boolean valid()
		{
			return (id > 0 );
		}

		/**
		 * Reads the layout that save() writes, used for format 5 and later. Any nonzero saved
		 * subscrState is folded to 1, so a freshly loaded currency never passes isSubscribed(),
		 * which tests for 4; the loaders add such ids to kernel.subscribeList instead.
		 */
		void load( DataInputStream s )
			throws IOException
		{
			id = s.readInt();
			idValuta1 = s.readInt();
			idValuta2 = s.readInt();
			decDigCount = s.readInt();
			bigDigCount = s.readInt();
			smallDigCount = s.readInt();
			leverage_f = s.readFloat();
			minDealVolume = s.readDouble();
			maxDealVolume = s.readDouble();
			attributes = s.readInt();
			lotSizeTypical = s.readDouble();
			name = s.readUTF();
			fullname = s.readUTF();
			descr = s.readUTF();
			descrURL = s.readUTF();
			subscrState = s.readInt();
			if ( subscrState != 0 )
			    subscrState = 1;
			if ( name.length() == 0 )
				throw new IOException("Currency name is empty");
		}

		/**
		 * Reads the format 2 layout, which has no lotSizeTypical, fullname, descr or descrURL.
		 * Those fields keep the values empty() gave them: 0 and empty strings.
		 */
		void load2( DataInputStream s )
			throws IOException
		{
			id = s.readInt();
			idValuta1 = s.readInt();
			idValuta2 = s.readInt();
			// The three digit counts are packed into one int, one byte each from the low end. For
			// 0x00020105, decDigCount is 5, bigDigCount is 1 and smallDigCount is 2.
			long dig = s.readInt();
			decDigCount = (int)(0xFFL & dig);
			bigDigCount = (int)((0xFF00L & dig) >> 8);
			smallDigCount = (int)((0xFF0000L & dig) >> 16);
			leverage_f = s.readFloat();
			minDealVolume = s.readDouble();
			maxDealVolume = s.readDouble();
			attributes = s.readInt();
			s.readInt(); // skipped, not kept
			name = s.readUTF();
			subscrState = s.readInt();
			if ( subscrState != 0 )
			    subscrState = 1;
			if ( name.length() == 0 )
				throw new IOException("Currency name is empty");
		}

		/**
		 * Reads the format 4 layout. It carries lotSizeTypical as a double but, like format 2, has
		 * no fullname, descr or descrURL.
		 */
		void load4( DataInputStream s )
			throws IOException
		{
			id = s.readInt();
			idValuta1 = s.readInt();
			idValuta2 = s.readInt();
			decDigCount = s.readInt();
			bigDigCount = s.readInt();
			smallDigCount = s.readInt();
			leverage_f = s.readFloat();
			minDealVolume = s.readDouble();
			maxDealVolume = s.readDouble();
			attributes = s.readInt();
			lotSizeTypical = s.readDouble();
			name = s.readUTF();
			subscrState = s.readInt();
			if ( subscrState != 0 )
			    subscrState = 1;
			if ( name.length() == 0 )
				throw new IOException("Currency name is empty");
		}

		/**
		 * Writes the per-record layout read by load(). Quote, volume and position fields are never
		 * stored, and the leading format number 6 is written by saveCurrencyDictionary, not here.
		 */
		void save( DataOutputStream s )
			throws IOException
		{
			s.writeInt(id);
			s.writeInt(idValuta1);
			s.writeInt(idValuta2);
			s.writeInt(decDigCount);
			s.writeInt(bigDigCount);
			s.writeInt(smallDigCount);
			s.writeFloat(leverage_f);
			s.writeDouble(minDealVolume);
			s.writeDouble(maxDealVolume);
			s.writeInt(attributes);
			s.writeDouble(lotSizeTypical);
			s.writeUTF(name);
			s.writeUTF(fullname);
			s.writeUTF(descr);
			s.writeUTF(descrURL);
			s.writeInt(subscrState);
		}

		/**
		 * Copies every scalar field from another currency, and tm ends up as the source's own
		 * CTTime object.
		 */
		public void set(TCurrency a_rec)
		{
			id = a_rec.id;
			idValuta1 = a_rec.idValuta1;
			idValuta2 = a_rec.idValuta2;
			decDigCount = a_rec.decDigCount;
			decDigCount = a_rec.decDigCount;
			bigDigCount = a_rec.bigDigCount;
			smallDigCount = a_rec.smallDigCount;
			leverage_f = a_rec.leverage_f;
			minDealVolume = a_rec.minDealVolume;
			maxDealVolume = a_rec.maxDealVolume;
			attributes = a_rec.attributes;
			lotSizeTypical = a_rec.lotSizeTypical;
			name = a_rec.name;
			fullname = a_rec.fullname;
			descr = a_rec.descr;
			descrURL = a_rec.descrURL;
			subscrState = a_rec.subscrState;
			tradeState = a_rec.tradeState;
			bid = a_rec.bid;
			ask = a_rec.ask;
			tm = a_rec.tm;
			todayHigh = a_rec.todayHigh;
			todayLow = a_rec.todayLow;
			todayOpen = a_rec.todayOpen;
			yesterdayClose = a_rec.yesterdayClose;
			OP1MargABS_VB_acc = a_rec.OP1MargABS_VB_acc;
			BidAskTime = a_rec.BidAskTime;
			quoteState = a_rec.quoteState;
			vol1Total = a_rec.vol1Total;
			vol1TotalBuy = a_rec.vol1TotalBuy;
			vol1TotalSell = a_rec.vol1TotalSell;
			vol2Total = a_rec.vol2Total;
			vol2TotalBuy = a_rec.vol2TotalBuy;
			vol2TotalSell = a_rec.vol2TotalSell;
			averageTotalPositionRate = a_rec.averageTotalPositionRate;
			profitLossBalTotal = a_rec.profitLossBalTotal;
			profitLoss2Total = a_rec.profitLoss2Total;
			spread = a_rec.spread;
			minOrderDist = a_rec.minOrderDist;
			swapBuy = a_rec.swapBuy;
			swapSell = a_rec.swapSell;
			// The source's entries are added under its lock without clearing this map first. Deals
			// already here but missing from the source remain, and each copied TPosition object is
			// shared by both currencies.
			synchronized (a_rec.positions)
			{
				for ( Map.Entry<Long,TPosition> entry : a_rec.positions.entrySet() )
					positions.put(entry.getKey(), entry.getValue());
			}
		}


		/**
		 * Refreshes only the dictionary part of the record; bid, ask, volumes and positions keep
		 * their values. quoteState is reset to 0, so no change flags from the last tick remain.
		 */
		public void set(TrRec_CurDict3 a_rec)
		{
			id = a_rec.IdCurrency;
			quoteState = 0;
			idValuta1 = a_rec.IdValuta1;
			idValuta2 = a_rec.IdValuta2;
			decDigCount = a_rec.DecDigCount_;
			bigDigCount = a_rec.BigDigCount;
			smallDigCount = a_rec.SmallDigCount;
			leverage_f = a_rec.Leverage_f;
			minDealVolume = a_rec.MinDealVolume;
			maxDealVolume = a_rec.MaxDealVolume;
			attributes = a_rec.Attributes;
			lotSizeTypical = a_rec.LotSizeTypical;
			name = new String(a_rec.Name);
			fullname = new String(a_rec.FullName);
			descr = new String(a_rec.Descr);
			descrURL = new String(a_rec.DescrURL);
		}

		/**
		 * Seeds the quote state when a subscription starts. Bid and ask are taken as they are, the
		 * day's high and low both start at the bid, and every open position's profit is recomputed
		 * against the new prices. Long positions (vol1 > 0) are valued at the bid and short ones
		 * at the ask, the same rule addPosition follows.
		 */
		public void set(TranTTSubscrInit a_rec)
		{
			id = a_rec.CurID;
			quoteState = 0;
			bid = a_rec.Bid;
			ask = a_rec.Ask;
			// Wall-clock milliseconds on this device, separate from the quote's own time that goes
			// into tm.
			BidAskTime = System.currentTimeMillis();
			todayHigh = a_rec.Bid;
			todayLow = a_rec.Bid;
			tm.put(a_rec.tmQuote.get());
			tradeState = a_rec.TradesState;
			synchronized(positions)
			{
				for ( TPosition e : positions.values() )
				{
					if ( e.vol1 > 0 )
					{
						if ( !Common.Is_NL(bid) )
						{
							// Example: a bid of 1.3512 against an openRate of 1.3500 is a gain of
							// 0.0012 per unit, so vol1 10000 gives profitLoss2 of 12 before
							// Common.roundVolume is applied; the pip count scales the same 0.0012
							// by Common.pow10i(decDigCount).
							e.profitLoss2 = Common.roundVolume(e.vol1*Common.round(bid - e.openRate, decDigCount));
							e.profitLossPips = (int)Common.round( (bid - e.openRate)*Common.pow10i(decDigCount), 0);
						}
					}
					else
					{
						if ( !Common.Is_NL(ask) )
						{
							// The sign works out because vol1 is negative for a short: vol1 of
							// −10000, openRate 1.3500 and ask 1.3490 give −10000 × −0.0010 = +10.
							// The pip line uses openRate − ask, so it is positive too.
							e.profitLoss2 = Common.roundVolume(e.vol1*Common.round(ask - e.openRate, decDigCount));
							e.profitLossPips = (int)Common.round( (e.openRate - ask)*Common.pow10i(decDigCount), 0);
						}
					}
				}
			}
			spread = a_rec.Spread;
			minOrderDist = a_rec.MinOrderDist;
			swapBuy = a_rec.SwapBuy;
			swapSell = a_rec.SwapSell;
		}

		/**
		 * Applies one tick and builds quoteState as a bit set of what changed: 0x01 or 0x02 when
		 * the bid rose or fell, 0x04 or 0x08 when the ask rose or fell, 0x10 for a new high, 0x40
		 * for a new low and 0x200 for a new quote time. BidAskTime moves only when bid or ask
		 * actually changes.
		 */
		public void set(TranTTQuote a_rec)
		{
			id = a_rec.CurID;
			quoteState = 0;
			long cur_time = System.currentTimeMillis();
			// The high is tested only when the bid rises and the low only when it falls. Both
			// track the bid, never the ask.
			if ( a_rec.Bid > bid )
			{
				quoteState |= 0x01;
				bid = a_rec.Bid;
				BidAskTime = cur_time;
				if ( a_rec.Bid > todayHigh )
				{
					todayHigh = a_rec.Bid;
					quoteState |= 0x10;
				}
			} else if ( a_rec.Bid < bid )
			{
				quoteState |= 0x02;
				bid = a_rec.Bid;
				BidAskTime = cur_time;
				if ( a_rec.Bid < todayLow )
				{
					todayLow = a_rec.Bid;
					quoteState |= 0x40;
				}
			}
			if ( a_rec.Ask > ask )
			{
				quoteState |= 0x04;
				ask = a_rec.Ask;
				BidAskTime = cur_time;
			} else if ( a_rec.Ask < ask )
			{
				quoteState |= 0x08;
				ask = a_rec.Ask;
				BidAskTime = cur_time;
			}
			// The previous time is copied before tm is replaced, so the day check below compares
			// against the last quote's day and not the new one.
			CTTime prev_quote_time = new CTTime(tm);
			// This compares CTTime references, not their values; after it, tm refers to the
			// record's own object.
			if ( a_rec.tmQuote != tm )
			{
				tm = a_rec.tmQuote;
				quoteState |= 0x200;
			}
			// GetCurTTime sets the copy to the server's current time (the clock less
			// kernel.time_offset). Its day of month is compared with that of this currency's
			// previous quote, so each currency starts its own new day. kernel.trade_time follows
			// the latest new day. 0x50 sets both the new-high and the new-low bits.
			CTTime new_quote_time = new CTTime(a_rec.tmQuote);
			new_quote_time.GetCurTTime(kernel.time_offset);
			if ( new_quote_time.GetMDay() != prev_quote_time.GetMDay() )
			{
				kernel.trade_time.put(new_quote_time.get());
				todayHigh = a_rec.Bid;
				todayLow = a_rec.Bid;
				quoteState |= 0x50;
			}
		}

		/**
		 * Only state 4 counts as subscribed. The loaders store 1 for any saved nonzero state, so a
		 * currency read from file reports false here.
		 */
		public boolean isSubscribed()
		{
			return subscrState == 4;
		}

		/**
		 * Builds a position from the server record and fills in what the record lacks. Profit is
		 * valued at the current bid or ask as in set(TranTTSubscrInit), and skipped while that
		 * side still holds the Set_NL marker. Returns true for a new deal id; an existing entry is
		 * replaced as well but reports false.
		 */
		public boolean addPosition(TrRec_CurrentOP2 a_rec)
		{
			TPosition new_op = new TPosition();
			new_op.set(a_rec);
			new_op.idCurrency = id;
			// The open rate is the average price −vol2/vol1, rounded at decDigCount. Example:
			// buying 10000 (vol1) for −13500 (vol2) gives 1.35.
			new_op.openRate = Common.round( (float)(-new_op.vol2/new_op.vol1), decDigCount );
			if ( new_op.vol1 > 0 )
			{
				if ( !Common.Is_NL(bid) )
				{
					new_op.profitLoss2 = Common.roundVolume(new_op.vol1*Common.round(bid - new_op.openRate, decDigCount));
					new_op.profitLossPips = (int)Common.round( (bid - new_op.openRate)*Common.pow10i(decDigCount), 0);
				}
			}
			else
			{
				if ( !Common.Is_NL(ask) )
				{
					new_op.profitLoss2 = Common.roundVolume(new_op.vol1*Common.round(ask - new_op.openRate, decDigCount));
					new_op.profitLossPips = (int)Common.round( (new_op.openRate - ask)*Common.pow10i(decDigCount), 0);
				}
			}
			// Both branches store the new position; the containsKey test only decides what the
			// method returns.
			synchronized (positions)
			{
				if ( !positions.containsKey(new_op.idDeal) )
				{
					positions.put(new_op.idDeal, new_op);
					return true;
				}
				positions.put(new_op.idDeal, new_op);
			}
			return false;
		}

		/**
		 * Same derivation as the record overload. Here the caller's object is itself modified and
		 * stored, not copied.
		 */
		public boolean addPosition(TPosition a_rec)
		{
			a_rec.idCurrency = id;
			a_rec.openRate = Common.round( (float)(-a_rec.vol2/a_rec.vol1), decDigCount );
			if ( a_rec.vol1 > 0 )
			{
				if ( !Common.Is_NL(bid) )
				{
					a_rec.profitLoss2 = Common.roundVolume(a_rec.vol1*Common.round(bid - a_rec.openRate, decDigCount));
					a_rec.profitLossPips = (int)Common.round( (bid - a_rec.openRate)*Common.pow10i(decDigCount), 0);
				}
			}
			else if ( !Common.Is_NL(ask) )
			{
				a_rec.profitLoss2 = Common.roundVolume(a_rec.vol1*Common.round(ask - a_rec.openRate, decDigCount));
				a_rec.profitLossPips = (int)Common.round( (a_rec.openRate - ask)*Common.pow10i(decDigCount), 0);
			}
			synchronized (positions)
			{
				if ( !positions.containsKey(a_rec.idDeal) )
				{
					positions.put(a_rec.idDeal, a_rec);
					return true;
				}
				positions.put(a_rec.idDeal, a_rec);
			}
			return false;
		}

		/**
		 * A miss returns the outer shared emptyPosition, whose valid() is false, rather than null.
		 */
		public TPosition getPosition(long op_id)
		{
			synchronized (positions)
			{
				if ( !positions.containsKey(op_id) )
					return emptyPosition;
				return positions.get(op_id);
			}
		}

		public boolean deletePosition(long op_id)
		{
			synchronized (positions)
			{
				if ( !positions.containsKey(op_id) )
					return false;
				positions.remove(op_id);
				return true;
			}
		}

		public void clearPositions()
		{
			synchronized (positions)
			{
				positions.clear();
			}
		}

		public int getPositionSize()
		{
			synchronized (positions)
			{
				return positions.size();
			}
		}
	}

	/**
	 * A pending or closed order. empty() creates fresh CTTime objects and marks the id fields with
	 * Set_NL, so valid() stays false until IdOrder is set.
	 */
	public class TOrder
	{
		public	long IdOrder;		// ID ордера
		public  int IdCurrency;		// ID Currency
		public	float PriceABS;		// Абсолютная цена ордера
		public	double Vol1ABS;		// абсолютный объем совершаемой сделки в текущей валюте
		public	boolean Buy;			// покупка/продажа (true/false)
		public	boolean Stop;			// Stop Mode  (true/false)
		public	boolean Active;		// активен/не активен (для отложенного). (true/false)
		public	byte Type; 			// Тип ордера
		public	byte SubType;		// подтип
		public	byte State;			// состояние
		public	byte Duration;		// Duration
		public	CTTime tmSet;			// время постановки ордера
		public	boolean Lock;			// Lock state
		public	int IdBroker;			// IdBroker
		public	byte optMask;
		public	String pszLogin;	 // login
		public long	IdRefOrder1; 	// linked order ID
		public long IdRefOrder2; 	// linked order ID
		public	CTTime tmAct;			// Time of Activation

		public	CTTime tmClose;			// время закрытия ордера
		public	long IdDeal;		// Id сделки, в случае закрытия
		public	long BoundDealId;

		public	int TSDistance;						// trailing stop distance
		public	boolean TSActive;					// is trailing stop active

		public	TOrder()
		{
			empty();
		}

		/**
		 * empty() runs first to create the CTTime objects that set() then fills with put().
		 */
		public	TOrder(TOrder a_rec)
		{
			empty();
			set(a_rec);
		}

		void empty()
		{
			tmSet = new CTTime();
			tmAct = new CTTime();
			tmClose = new CTTime();
			pszLogin = "";
			IdCurrency = Common.Set_NL(IdCurrency);
			IdOrder = Common.Set_NL(IdOrder);
			IdRefOrder1 = Common.Set_NL(IdRefOrder1);
			IdRefOrder2 = Common.Set_NL(IdRefOrder2);
			tmAct.put(Common.Set_NL(tmAct));
			tmClose.put(Common.Set_NL(tmClose));
			IdDeal = Common.Set_NL(IdDeal);
			BoundDealId = Common.Set_NL(BoundDealId);
			TSDistance = Common.Set_NL(TSDistance);
		}

		public boolean valid()
		{
			return !Common.Is_NL(IdOrder);
		}

		/**
		 * Copies the three times by value into this order's own CTTime objects and the login into
		 * a new String, so the stored order keeps its own time objects.
		 */
		public void set(TOrder a_rec)
		{
			IdOrder = a_rec.IdOrder;
			IdCurrency = a_rec.IdCurrency;
			PriceABS = a_rec.PriceABS;
			Vol1ABS = a_rec.Vol1ABS;
			Buy = a_rec.Buy;
			Stop = a_rec.Stop;
			Active = a_rec.Active;
			Type = a_rec.Type;
			SubType = a_rec.SubType;
			State = a_rec.State;
			Duration = a_rec.Duration;
			tmSet.put(a_rec.tmSet.get());
			Lock = a_rec.Lock;
			IdBroker = a_rec.IdBroker;
			optMask = a_rec.optMask;
			pszLogin = new String(a_rec.pszLogin);
			IdRefOrder1 = a_rec.IdRefOrder1;
			IdRefOrder2 = a_rec.IdRefOrder2;
			tmAct.put(a_rec.tmAct.get());
			tmClose.put(a_rec.tmClose.get());
			IdDeal = a_rec.IdDeal;
			BoundDealId = a_rec.BoundDealId;
			TSDistance = a_rec.TSDistance;
			TSActive = a_rec.TSActive;
		}

		/**
		 * Maps a trade result onto the order. IdCurrency, Type, Duration and pszLogin are not part
		 * of this mapping and keep their previous values, and the three times take the record's
		 * CTTime objects instead of copies.
		 */
		public	void set(TranOrderRes.TOrder a_rec)
		{
			IdOrder = a_rec.Id;
			PriceABS = a_rec.PriceABS;
			Vol1ABS = a_rec.Vol1ABS;
			Buy = a_rec.Buy;
			// The result record carries a Limit flag, and Stop is set to its inverse.
			Stop = !a_rec.Limit;
			Active = a_rec.Active;
			SubType = a_rec.SubType;
			State = a_rec.State;
			Lock = a_rec.Lock;
			BoundDealId = a_rec.BoundDealId;
			IdBroker = a_rec.IdBroker;
			optMask = a_rec.optMask;
			tmSet = a_rec.ttmSet;
			tmAct = a_rec.ttmAct;
			tmClose = a_rec.ttmClose;
			IdDeal = a_rec.IdDeal;
			IdRefOrder1 = a_rec.Id1;
			IdRefOrder2 = a_rec.Id2;
			TSDistance = a_rec.TrlStopDist;
			TSActive = a_rec.IsTrlStopActive;
		}

		/**
		 * History records carry no option mask, so optMask is set to 0. The times are copied by
		 * value into this order's own objects.
		 */
		public	void set(TrRec_OrdHist4 a_rec)
		{
			IdOrder = a_rec.Id;
			IdCurrency = a_rec.CurId;
			PriceABS = a_rec.PriceABS;
			Vol1ABS = a_rec.Vol1ABS;
			Buy = a_rec.Buy;
			Stop = a_rec.Stop;
			Active = a_rec.Active;
			Type = a_rec.Type;
			SubType = a_rec.SubType;
			State = a_rec.State;
			Duration = a_rec.Duration;
			tmSet.put(a_rec.timeSet.get());
			Lock = a_rec.Lock;
			IdBroker = a_rec.IdBroker;
			optMask = 0;
			IdRefOrder1 = a_rec.LinkedOrderId1;
			IdRefOrder2 = a_rec.LinkedOrderId2;
			tmAct.put(a_rec.timeAct.get());
			tmClose.put(a_rec.timeClose.get());
			IdDeal = a_rec.IdDeal;
			BoundDealId = a_rec.BoundDealId;
			TSDistance = a_rec.TrlStopDist;
			TSActive = a_rec.IsTrlStopActive;
			pszLogin = new String(a_rec.Login);
		}
	}

	/**
	 * One field value of a PMS entry. Storage keys it by IdPMS and IdField only.
	 */
	public class TPMSValue
	{
		public	short	IdPMS;		// ID PMS
		public	int	IdField;	// ID поля
		public	int		IdAccount;	// ID аккаунта
		public	String		Value;		// Значение поля

		public	TPMSValue()
		{
			IdPMS = 0;
			IdField = 0;
			IdAccount = 0;
			Value = "";
		}

		public	TPMSValue(TPMSValue a_rec)
		{
			IdPMS = a_rec.IdPMS;
			IdField = a_rec.IdField;
			IdAccount = a_rec.IdAccount;
			Value = a_rec.Value;
		}

		public void set(TrRec_PMSValue a_rec)
		{
			IdPMS = a_rec.IdPMS;
			IdField = a_rec.IdField;
			IdAccount = a_rec.IdAccount;
			Value = new String(a_rec.Value);
		}
	}

	/**
	 * A request to pay money back from the account, with its state, times, amount and comments.
	 */
	public class TMoneyBack
	{
		public long	id;				// ID
		public short	state;			// _TT_MONEY_BACK_STATE
		public CTTime		ttmCreate;		// время создания
		public CTTime		ttmClose;		// время отработки
		public double	amount;			// запрашиваемая сумма
		public int	idBalVal;		// ID валюты
		public short	destType;		// тип селектора
		public String		manComment;		// Manager comment
		public String		cliComment;		// Client comment

		public	TMoneyBack()
		{
			empty();
		}

		/**
		 * Creates new CTTime objects on each call, so a later set() puts values into this record's
		 * own times and not into another record's.
		 */
		public void empty()
		{
			id = Common.Set_NL(id);
			state = 0;
			ttmCreate = new CTTime();
			ttmClose = new CTTime();
			amount = 0;
			idBalVal = 0;
			destType = 0;
			manComment = "";
			cliComment = "";
		}

		public void set(TMoneyBack a_rec)
		{
			id = a_rec.id;
			state = a_rec.state;
			ttmCreate.put(a_rec.ttmCreate.get());
			ttmClose.put(a_rec.ttmClose.get());
			amount = a_rec.amount;
			idBalVal = a_rec.idBalVal;
			destType = a_rec.destType;
			manComment = a_rec.manComment;
			cliComment = a_rec.cliComment;
		}

		public void set(TrRec_TTMoneyBackReq a_rec)
		{
			id = a_rec.id;
			state = a_rec.state;
			ttmCreate.put(a_rec.ttmCreate.get());
			ttmClose.put(a_rec.ttmClose.get());
			amount = a_rec.amount;
			idBalVal = a_rec.idBalVal;
			destType = a_rec.destType;
			manComment = new String(a_rec.manComment);
			cliComment = new String(a_rec.cliComment);
		}

		public boolean valid()
		{
			return !Common.Is_NL(id);
		}

	}

	/**
	 * One account history event. index is a local sequence number assigned by Storage, not a value
	 * from the server.
	 */
	public class TAccHistory
	{
		public long index;	// Номер события в истории
		public CTTime dttm;		    // Момент совершения операции
		public byte type;		    // Тип операции
		public int idCurrency;		// ID Currency
		public int idValuta;		// ID валюты, в которой изменяется баланс
		public double volume1;		    // Объем изменения баланса в валюте счета
		public double volume2;	        // Объем изменения баланса в базовой валюте счета
		public boolean bybroker;   	    // выполнена ли операция брокером
		public boolean lock;
		public long idOrder;	    // ID ордера
		public long idDeal;	    // ID сделки
		public String reference;	    // Ссылка
		public String login;		    // Логин

		public String descr;		    // Описание операции

		public TAccHistory()
		{
			empty();
		}

		/**
		 * The index given here is kept; addAccHistory uses the no-argument form and assigns the
		 * index itself.
		 */
		public TAccHistory(int a_index)
		{
			empty();
			index = a_index;
		}


		/**
		 * Only the time, idCurrency, index and idDeal are reset. Other fields keep their Java
		 * defaults, or their previous values if it is called again.
		 */
		void empty()
		{
			dttm  = new CTTime();
			idCurrency = Common.Set_NL(idCurrency);
			index = Common.Set_NL(index);
			idDeal = Common.Set_NL(idDeal);
		}

		public boolean valid()
		{
			return !Common.Is_NL(index);
		}

		/**
		 * Copies the event data but not index, which the caller assigns.
		 */
		public void set(TrRec_TTAccHist4 a_rec)
		{
			idDeal = a_rec.iddeal;
			dttm.put(a_rec.dttm.get());
			type = a_rec.type;
			idCurrency = a_rec.idcurrency;
			idValuta = a_rec.idvaluta;
			volume1 = a_rec.volume1;
			volume2 = a_rec.volume2;
			// Set to true whenever the record's broker id is anything other than the Set_NL
			// marker.
			bybroker = !Common.Is_NL(a_rec.idbroker);
			lock = a_rec.lock;
			idOrder = a_rec.idorder;
			reference = new String(a_rec.reference);
			login = new String(a_rec.login);
			descr = new String(a_rec.descr);
		}

	}

	public class TOrdHistory
	{
		public long index;	// Номер события в истории
		public long idOrder;	    // ID ордера
		public int idCurrency;	    // ID Currency
		public float priceABS;		    // Абсолютная цена ордера
		public double vol1ABS;		// абсолютный объем совершаемой сделки в текущей валюте
		public boolean buy;		    // покупка/продажа (true/false)
		public boolean stop;		    // Stop Mode  (true/false)
		public boolean active;		    // активен/не активен (для отложенного). (true/false)
		public byte type; 			// Тип ордера
		public byte subType;		    // подтип
		public byte state;			// состояние
		public byte duration;		    // Duration
		public CTTime timeSet;		// время постановки ордера
		public boolean lock;		    // Lock state
		public CTTime timeAct;			// время активации
		public CTTime timeClose;		// время окончания
		public long idDeal;    		// Id сделки, в случае закрытия
		public long linkedOrderId1;
		public long linkedOrderId2;
		public long boundDealId;

		public int trlStopDist;						// trailing stop distance
		public boolean isTrlStopActive;					// is trailing stop active

		public int idBroker;
		public String login;

		public TOrdHistory()
		{
			empty();
		}

		void empty()
		{
			timeSet = new CTTime();
			timeAct = new CTTime();
			timeClose = new CTTime();
			idOrder = Common.Set_NL(idOrder);
			index = Common.Set_NL(index);
			idCurrency = Common.Set_NL(idCurrency);
		}

		public boolean valid()
		{
			return !Common.Is_NL(index);
		}


		public void set(TrRec_OrdHist4 a_rec)
		{
			idOrder = a_rec.Id;
			idCurrency = a_rec.CurId;
			priceABS = a_rec.PriceABS;
			vol1ABS = a_rec.Vol1ABS;
			buy = a_rec.Buy;
			stop = a_rec.Stop;
			active = a_rec.Active;
			type = a_rec.Type;
			subType = a_rec.SubType;
			state = a_rec.State;
			duration = a_rec.Duration;
			timeSet.put(a_rec.timeSet.get());
			lock = a_rec.Lock;
			linkedOrderId1 = a_rec.LinkedOrderId1;
			linkedOrderId2 = a_rec.LinkedOrderId2;
			timeAct.put(a_rec.timeAct.get());
			timeClose.put(a_rec.timeClose.get());
			idDeal = a_rec.IdDeal;
			boundDealId = a_rec.BoundDealId;
			trlStopDist = a_rec.TrlStopDist;
			isTrlStopActive = a_rec.IsTrlStopActive;
			idBroker = a_rec.IdBroker;
			login = new String(a_rec.Login);
		}

	}

	/**
	 * An open position of one currency. openRate, profitLoss2 and profitLossPips are derived by
	 * TCurrency.addPosition rather than received from the server.
	 */
	public class TPosition
	{
		public	int idCurrency;				// ID Currency
		public	CTTime openTime;						// время открытия позиции
		public	double vol1, vol2;					// Общий объем сделки в базовой/котируемой валюте
		public  long idOrder_StopLoss;             // ID ордера StopLoss
		public  long idOrder_TakeProfit;           // ID ордера TakeProfit
		public	long idDeal;						// Id сделки
		public	float openRate;						// Средняя цена открытия
		public	double lastSwap;						// величина последнего свопа, произведенного по позиции
		public	double profitLoss2;					// текущая накопленная прибыль или убыток по выбранной позиции в случае ее закрытия сейчас
		public	int profitLossPips;					// текущая накопленная прибыль или убыток по выбранной позиции в пипсах

		/**
		 * openTime must exist before empty(), which calls openTime.put.
		 */
		public	TPosition()
		{
			openTime = new CTTime();
			empty();
		}

		/**
		 * The copy gets its own openTime holding the same value; all other fields are plain
		 * values.
		 */
		public	TPosition(TPosition a_rec)
		{
			idCurrency = a_rec.idCurrency;
			vol1 = a_rec.vol1;
			vol2 = a_rec.vol2;
			idOrder_StopLoss = a_rec.idOrder_StopLoss;
			idOrder_TakeProfit = a_rec.idOrder_TakeProfit;
			lastSwap = a_rec.lastSwap;
			openTime = new CTTime(a_rec.openTime);
			idDeal = a_rec.idDeal;
			openRate = a_rec.openRate;
			profitLoss2 = a_rec.profitLoss2;
			profitLossPips = a_rec.profitLossPips;
		}

		void empty()
		{
			idCurrency = Common.Set_NL(idCurrency);
			vol1 = Common.Set_NL(vol1);
			vol2 = Common.Set_NL(vol2);
			idOrder_StopLoss = Common.Set_NL(idOrder_StopLoss);
			idOrder_TakeProfit = Common.Set_NL(idOrder_TakeProfit);
			lastSwap = Common.Set_NL(lastSwap);
			openTime.put(Common.Set_NL(openTime));
			idDeal = Common.Set_NL(idDeal);
			openRate = Common.Set_NL(openRate);
			profitLoss2 = Common.Set_NL(profitLoss2);
			profitLossPips = Common.Set_NL(profitLossPips);
		}

		public boolean valid()
		{
			return !Common.Is_NL(idDeal);
		}

		/**
		 * Takes only the raw deal data, and openTime becomes the record's own CTTime object. The
		 * derived price and profit fields keep their previous contents until addPosition fills
		 * them.
		 */
		public void set(TrRec_CurrentOP2 a_rec)
		{
			idCurrency = a_rec.currency;
			vol1 = a_rec.vol1;
			vol2 = a_rec.vol2;
			idOrder_StopLoss = a_rec.idOrder_StopLoss;
			idOrder_TakeProfit = a_rec.idOrder_TakeProfit;
			lastSwap = a_rec.lastSwap;
			openTime = a_rec.ttmOpenTime;
			idDeal = a_rec.idDeal;
		}

	}

	/**
	 * A bar of bid prices with a volume, and an Interval that forms part of the current_bars key.
	 */
	public class TBar {
		public CTTime Time;
		public int IdCurrency;
		public float OpenPrice;		// #Цена открытия.
		public float ClosePrice;		// #Цена закрытия.
		public float HighPrice;		// #Максимальная цена.
		public float LowPrice;		// #Минимальная цена.
		public double Volume;		// #Объем.
		public int Interval;

		public TBar()
		{
			Time = new CTTime();
			init();
		}

		/**
		 * The copy gets its own Time object with the value copied in, so later onQuote calls on
		 * one bar do not move the other's time.
		 */
		public TBar(TBar a_bar)
		{
			Time = new CTTime();
			IdCurrency = a_bar.IdCurrency;
			OpenPrice = a_bar.OpenPrice;
			ClosePrice = a_bar.ClosePrice;
			HighPrice = a_bar.HighPrice;
			LowPrice = a_bar.LowPrice;
			Time.put(a_bar.Time.get());
			Volume = a_bar.Volume;
			Interval = a_bar.Interval;
		}

		/**
		 * Interval defaults to 1. Prices, volume and time carry the Set_NL marker until data
		 * arrives.
		 */
		public void init()
		{
			IdCurrency = Common.Set_NL(IdCurrency);
			OpenPrice = Common.Set_NL(OpenPrice);
			ClosePrice = Common.Set_NL(ClosePrice);
			HighPrice = Common.Set_NL(HighPrice);
			LowPrice = Common.Set_NL(LowPrice);
			Time.Set_NL();
			Volume = Common.Set_NL(Volume);
			Interval = 1;
		}

		public boolean valid()
		{
			return !Common.Is_NL(IdCurrency);
		}

		/**
		 * IdCurrency and Interval are left unchanged and must be set by the caller.
		 */
		public void set(TrRec_GraphBar a_bar)
		{
			OpenPrice = a_bar.OpenBid;
			ClosePrice = a_bar.CloseBid;
			HighPrice = a_bar.HighBid;
			LowPrice = a_bar.LowBid;
			Time.put(a_bar.Tm.get());
			// A volume that arrives as the Set_NL marker is stored as 0.
			if ( Common.Is_NL(Volume = a_bar.Volume) )
				Volume = 0;
		}

		/**
		 * Folds one price into the bar. Example: prices 1.30, 1.32 and 1.29 in turn give open
		 * 1.30, high 1.32, low 1.29 and close 1.29.
		 */
		void onQuote(float a_price, CTTime a_time)
		{
			// The first price after init() opens the bar and sets high, low and close all to that
			// price.
			if ( Common.Is_NL(OpenPrice) )
			{
				OpenPrice = a_price;
				HighPrice = a_price;
				LowPrice = a_price;
				ClosePrice = a_price;
			}
			ClosePrice = a_price;
			if ( a_price > HighPrice )
				HighPrice = a_price;
			if ( a_price < LowPrice )
				LowPrice = a_price;
			// Volume grows by one for each quote, and Time follows the latest quote.
			Volume += 1.0;
			Time.put(a_time.get());
		}

	}

	/**
	 * Instrument category with the id of its parent category, stored as given.
	 */
	public class TCatInstr {
		public int Id;
		public int parentId;
		public String name;
		public String descr;
		public String descrURL;

		public TCatInstr()
		{
			empty();
		}

		public void empty()
		{
			Id = Common.Set_NL(Id);
			parentId = Common.Set_NL(parentId);
			name = "";
			descr = "";
			descrURL = "";
		}

		public boolean valid()
		{
			return !Common.Is_NL(Id);
		}

		public void set(TCatInstr a_rec)
		{
			Id = a_rec.Id;
			parentId = a_rec.parentId;
			name = a_rec.name;
			descr = a_rec.descr;
			descrURL = a_rec.descrURL;
		}
		
		public void set(TrRec_CatInstrDict a_rec)
		{
			Id = a_rec.Id;
			parentId = a_rec.ParentId;
			name = new String(a_rec.Name);
			descr = new String(a_rec.Descr);
			descrURL = new String(a_rec.DescrURL);
		}
		
		/**
		 * Unlike TValuta.load, an empty name is accepted here.
		 */
		void load( DataInputStream s )
			throws IOException
		{
			Id = s.readInt();
			parentId = s.readInt();
			name = s.readUTF();
			descr = s.readUTF();
			descrURL = s.readUTF();
		}

		void save( DataOutputStream s )
			throws IOException
		{
			s.writeInt(Id);
			s.writeInt(parentId);
			s.writeUTF(name);
			s.writeUTF(descr);
			s.writeUTF(descrURL);
		}
	}

	/**
	 * Links object ObjId to category CategoryId. valid() checks only ObjId.
	 */
	public class TCatInstrLink {
		public int ObjId;
		public int CategoryId;

		public TCatInstrLink()
		{
			empty();
		}

		public void empty()
		{
			ObjId = Common.Set_NL(ObjId);
			CategoryId = Common.Set_NL(CategoryId);
		}

		public boolean valid()
		{
			return !Common.Is_NL(ObjId);
		}

		public void set(TCatInstrLink a_rec)
		{
			ObjId = a_rec.ObjId;
			CategoryId = a_rec.CategoryId;
		}

		public void set(TrRec_CatInstrLink a_rec)
		{
			ObjId = a_rec.ObjId;
			CategoryId = a_rec.CategoryId;
		}

		void load( DataInputStream s )
			throws IOException
		{
			ObjId = s.readInt();
			CategoryId = s.readInt();
		}

		void save( DataOutputStream s )
			throws IOException
		{
			s.writeInt(ObjId);
			s.writeInt(CategoryId);
		}
	}


	//------------------------------
	// Account History Types
	//------------------------------
	TAHType emptyAHType;

	/**
	 * Account history operation type from the server dictionary, keyed by Id.
	 */
	public class TAHType
	{
		public int Id;	 // Уникальный идентификатор операции в account history
		public int FilterMask;	 // битовая маска которая определяет для каких фильтров может использоваться данная операция
		public int Attributes;	 // атрибуты типа операции
		public int IconNum;	 // номер пиктограммы для данного типа операции
		public String strName;	 // текстовое описание операции

		public TAHType()
		{
			Id = 0;
			FilterMask = 0;
			Attributes = 0;
			IconNum = 0;
			strName = "";
		}

		public void set(TranTTAnswer5.TAHType a_ht)
		{
			Id = a_ht.Id;
			FilterMask = a_ht.FilterMask;
			Attributes = a_ht.Attributes;
			IconNum = a_ht.IconNum;
			strName = new String(a_ht.strName);
		}

		/**
		 * The field order must match save() exactly: four ints, then the name.
		 */
		void load( DataInputStream s )
				throws IOException
		{
			Id = s.readInt();
			FilterMask = s.readInt();
			Attributes = s.readInt();
			IconNum = s.readInt();
			strName = s.readUTF();
		}

		void save( DataOutputStream s )
				throws IOException
		{
			s.writeInt(Id);
			s.writeInt(FilterMask);
			s.writeInt(Attributes);
			s.writeInt(IconNum);
			s.writeUTF(strName);
		}
	}

	/**
	 * Reads a file made of a version int, an LCID int, a count and count records, replacing
	 * ah_types. Any read error empties the map and sets the version to 0. Returns the live
	 * ah_types_ver object.
	 */
	public TVersion loadAccountHistoryTypes(String a_filename)
	{
		FileInputStream f = null;
		DataInputStream s;
		ah_types.clear();
		int count = 0;
		try
		{
			f = new FileInputStream(new File(kernel.getFilesDir(),a_filename));
			s = new DataInputStream(f);
			// The version and LCID are set before the records are read, so a failure part way
			// through relies on the catch blocks to put the version back to 0.
			ah_types_ver.put(s.readInt());
			ah_types_LCID = s.readInt();
			count = s.readInt();
			try
			{
				for( int i = 0; i<count; i++ )
				{
					TAHType ht = new TAHType();
					ht.load(s);
					ah_types.put(ht.Id,ht);
				}
				s.close();
			} catch ( FileNotFoundException e )
			{
				ah_types.clear();
				ah_types_ver.put(0L);
			} catch ( IOException e )
			{
				ah_types.clear();
				ah_types_ver.put(0L);
			}
		} catch ( FileNotFoundException e )
		{
			ah_types.clear();
			ah_types_ver.put(0L);
		} catch ( IOException e )
		{
			ah_types.clear();
			ah_types_ver.put(0L);
		} finally
		{
			closeQuietly(f);
		}
		// Two records with the same Id collapse into one key, so a file of 3 records with a
		// repeated Id ends with size 2 and is discarded. A missing file leaves count 0 and an
		// empty map, which passes with version 0.
		if ( ah_types.size() != count )
		{
			ah_types.clear();
			ah_types_ver.put(0L);
		}
		return ah_types_ver;
	}

	/**
	 * Writes the layout that loadAccountHistoryTypes reads, holding the ah_types lock while it
	 * writes.
	 */
	public TVersion saveAccountHistoryTypes(String a_filename)
	{
		synchronized (ah_types)
		{
			FileOutputStream f = null;
			DataOutputStream s;
			File fs = new File(kernel.getFilesDir(), a_filename);
			try
			{
				f = new FileOutputStream(fs);
				s = new DataOutputStream(f);
				s.writeInt(ah_types_ver.getInt());
				s.writeInt(ah_types_LCID);
				s.writeInt(ah_types.size());
				for (TAHType ht : ah_types.values())
					ht.save(s);
				s.flush();
				s.close();
			} catch (FileNotFoundException e)
			{
				closeQuietly(f);
				// A file that failed part way is deleted, so the next load finds no file rather
				// than a truncated one.
				fs.delete();
			} catch (IOException e)
			{
				closeQuietly(f);
				fs.delete();
			}
		}
		return ah_types_ver;
	}

	/**
	 * A type with an Id already present replaces the stored one.
	 */
	public void addAHType(TranTTAnswer5.TAHType a_data)
	{
		TAHType ah_type = new TAHType();
		ah_type.set(a_data);
		ah_types.put(ah_type.Id, ah_type);
	}

	/**
	 * A miss returns the shared emptyAHType, with Id 0 and an empty name.
	 */
	public TAHType getAHType(int id)
	{
		if ( !ah_types.containsKey(id) )
			return emptyAHType;
		return ah_types.get(id);
	}

	//------------------------------
	// Orders History Types
	//------------------------------
	TOHTypeEx emptyOHType;

	public class TOHTypeEx
	{
		public int Id;	 // Уникальный идентификатор операции в orders history
		public int Attributes;	 // атрибуты типа операции
		public String strName;	 // текстовое описание операции

		public TOHTypeEx()
		{
			Id = 0;
			Attributes = 0;
			strName = "";
		}

		public void set(TranTTAnswer5.TOHTypeEx a_ht)
		{
			Id = a_ht.Id;
			Attributes = a_ht.Attributes;
			strName = new String(a_ht.strName);
		}

		void load( DataInputStream s )
				throws IOException
		{
			Id = s.readInt();
			Attributes = s.readInt();
			strName = s.readUTF();
		}

		void save( DataOutputStream s )
				throws IOException
		{
			s.writeInt(Id);
			s.writeInt(Attributes);
			s.writeUTF(strName);
		}
	}

	/**
	 * Same scheme as loadAccountHistoryTypes, applied to oh_types with its own version and LCID.
	 */
	public TVersion loadOrdersHistoryTypes(String a_filename)
	{
		FileInputStream f = null;
		DataInputStream s;
		oh_types.clear();
		int count = 0;
		try
		{
			f = new FileInputStream(new File(kernel.getFilesDir(),a_filename));
			s = new DataInputStream(f);
			oh_types_ver.put(s.readInt());
			oh_types_LCID = s.readInt();
			count = s.readInt();
			try
			{
				for( int i = 0; i<count; i++ )
				{
					TOHTypeEx ht = new TOHTypeEx();
					ht.load(s);
					oh_types.put(ht.Id,ht);
				}
				s.close();
			} catch ( FileNotFoundException e )
			{
				oh_types.clear();
				oh_types_ver.put(0L);
			} catch ( IOException e )
			{
				oh_types.clear();
				oh_types_ver.put(0L);
			}
		} catch ( FileNotFoundException e )
		{
			oh_types.clear();
			oh_types_ver.put(0L);
		} catch ( IOException e )
		{
			oh_types.clear();
			oh_types_ver.put(0L);
		} finally
		{
			closeQuietly(f);
		}
		if ( oh_types.size() != count )
		{
			oh_types.clear();
			oh_types_ver.put(0L);
		}
		return oh_types_ver;
	}

	/**
	 * Writes the layout loadOrdersHistoryTypes reads; a failed write deletes the file.
	 */
	public TVersion saveOrdersHistoryTypes(String a_filename)
	{
		synchronized (oh_types)
		{
			FileOutputStream f = null;
			DataOutputStream s;
			File fs = new File(kernel.getFilesDir(), a_filename);
			try
			{
				f = new FileOutputStream(fs);
				s = new DataOutputStream(f);
				s.writeInt(oh_types_ver.getInt());
				s.writeInt(oh_types_LCID);
				s.writeInt(oh_types.size());
				for (TOHTypeEx ht : oh_types.values())
					ht.save(s);
				s.flush();
				s.close();
			} catch (FileNotFoundException e)
			{
				closeQuietly(f);
				fs.delete();
			} catch (IOException e)
			{
				closeQuietly(f);
				fs.delete();
			}
		}
		return oh_types_ver;
	}

	public void addOHTypeEx(TranTTAnswer5.TOHTypeEx a_data)
	{
		TOHTypeEx oh_type = new TOHTypeEx();
		oh_type.set(a_data);
		oh_types.put(oh_type.Id, oh_type);
	}

	public TOHTypeEx getOHType(int id)
	{
		if ( !oh_types.containsKey(id) )
			return emptyOHType;
		return oh_types.get(id);
	}

	//------------------------------
	// Valutas
	//------------------------------
	TValuta emptyValuta;

	/**
	 * For a new Id, the caller's object itself is stored and true is returned. For a known Id, its
	 * fields are copied into the stored object and false is returned, so the caller's instance is
	 * not kept.
	 */
	boolean addValuta(TValuta a_rec)
	{
		if ( !valutas.containsKey(a_rec.Id) )
		{
			valutas.put(a_rec.Id, a_rec);
			return true;
		}
		TValuta val = valutas.get(a_rec.Id);
		val.set(a_rec);
		valutas.put(val.Id, val);
		return false;
	}

	/**
	 * Always builds a new object and replaces whatever was stored under that Id.
	 */
	void addValuta(TrRec_ValDict2 a_rec)
	{
		TValuta val = new TValuta();
		val.set(a_rec);
		valutas.put(val.Id, val);
	}

	public TValuta getValuta(int id)
	{
		if ( !valutas.containsKey(id) )
			return emptyValuta;
		return valutas.get(id);
	}

	boolean DeleteValuta(int id, TValuta a_rec)
	{
		if ( !valutas.containsKey(id) )
			return false;
		TValuta val = valutas.get(id);
		valutas.remove(id);
		return true;
	}


	boolean DeleteValuta(int id)
	{
		if ( !valutas.containsKey(id) )
			return false;
		valutas.remove(id);
		return true;
	}

	/**
	 * Returns an empty string when the id is unknown; getValutaShortName does the same.
	 */
	public String getValutaName(int id)
	{
		if ( !valutas.containsKey(id) )
			return "";
		return valutas.get(id).Name;
	}

	public String getValutaShortName(int id)
	{
		if ( !valutas.containsKey(id) )
			return "";
		return valutas.get(id).ShortName;
	}

	int getValutaCount()
	{
		return valutas.size();
	}

	void clearValutas()
	{
		synchronized (valutas)
		{
			valutas.clear();
		}
	}

	/**
	 * Same scheme as the history type loaders, without an LCID: version, count, then TValuta
	 * records. A record with an empty name aborts the whole load through the IOException thrown by
	 * TValuta.load.
	 */
	public TVersion loadValutaDictionary( String a_filename )
	{
		FileInputStream f = null;
		DataInputStream s;
		valutas.clear();
		int count = 0;

		try
		{
			f = new FileInputStream(new File(kernel.getFilesDir(),a_filename));
			s = new DataInputStream(f);
			valutas_ver.put(s.readInt());
			count = s.readInt();
			try
			{
				for( int i = 0; i<count; i++ )
				{
					TValuta val = new TValuta();
					val.load(s);
					valutas.put(val.Id,val);
				}
				s.close();
			} catch ( FileNotFoundException e )
			{
				valutas.clear();
				valutas_ver.put(0L);
			} catch ( IOException e )
			{
				valutas.clear();
				valutas_ver.put(0L);
			}
		} catch ( FileNotFoundException e )
		{
			valutas.clear();
			valutas_ver.put(0L);
		} catch ( IOException e )
		{
			valutas.clear();
			valutas_ver.put(0L);
		} finally
		{
			closeQuietly(f);
		}
		if ( valutas.size() != count )
		{
			valutas.clear();
			valutas_ver.put(0L);
		}
		return valutas_ver;
	}

	public TVersion saveValutaDictionary( String a_filename )
	{
		synchronized (valutas)
		{
			FileOutputStream f = null;
			DataOutputStream s;
			File fs = new File(kernel.getFilesDir(), a_filename);
			try
			{
				f = new FileOutputStream(fs);
				s = new DataOutputStream(f);
				s.writeInt(valutas_ver.getInt());
				s.writeInt(valutas.size());
				for (TValuta val : valutas.values())
					val.save(s);
				s.flush();
				s.close();
			} catch (FileNotFoundException e)
			{
				closeQuietly(f);
				fs.delete();
			} catch (IOException e)
			{
				closeQuietly(f);
				fs.delete();
			}
		}
		return valutas_ver;
	}

	//------------------------------
	// Currencies
	//------------------------------
	TCurrency emptyCurrency;

	/**
	 * For a known currency only the dictionary fields are updated, so its quotes and positions
	 * keep their values. Returns true only when a new currency was created.
	 */
	public boolean addCurrency(TrRec_CurDict3 a_rec)
	{
		if ( !currencies.containsKey(a_rec.IdCurrency) )
		{
			TCurrency curr = new TCurrency();
			curr.set(a_rec);
			currencies.put(curr.id, curr);
			return true;
		}
		TCurrency curr = currencies.get(a_rec.IdCurrency);
		curr.set(a_rec);
		return false;
	}

	/**
	 * Under the currencies lock, the map always receives a Storage-owned TCurrency, new or
	 * existing, filled by set(TCurrency); the caller's object is not stored.
	 */
	public boolean addCurrency(TCurrency a_rec)
	{
		synchronized (currencies)
		{
			if ( !currencies.containsKey(a_rec.id) )
			{
				TCurrency curr = new TCurrency();
				curr.set(a_rec);
				currencies.put(curr.id, curr);
				return true;
			}
			TCurrency curr = currencies.get(a_rec.id);
			curr.set(a_rec);
			return false;
		}
	}

	public boolean isCurrencyExists(int id)
	{
		synchronized (currencies)
		{
			return currencies.containsKey(id);
		}
	}

	/**
	 * A miss returns the shared emptyCurrency, whose id of 0 makes valid() false.
	 */
	public TCurrency getCurrency( int id )
	{
		synchronized (currencies)
		{
			if (!currencies.containsKey(id))
				return emptyCurrency;
			return currencies.get(id);
		}
	}

	/**
	 * An unknown id gives 0 digits; the big and small digit getters below do the same.
	 */
	public int getCurrencyDecDigCount(int id)
	{
		synchronized (currencies)
		{
			if (!currencies.containsKey(id))
				return 0;
			return currencies.get(id).decDigCount;
		}
	}

	public int getCurrencyBigDigCount(int id)
	{
		synchronized (currencies)
		{
			if ( !currencies.containsKey(id) )
				return 0;
			return currencies.get(id).bigDigCount;
		}
	}

	public int getCurrencySmallDigCount(int id)
	{
		synchronized (currencies)
		{
			if (!currencies.containsKey(id))
				return 0;
			return currencies.get(id).smallDigCount;
		}
	}

	/**
	 * The stored name passes through Common.toStringEx; an unknown id gives an empty string.
	 */
	public String getCurrencyName(int id)
	{
		synchronized (currencies)
		{
			if (!currencies.containsKey(id))
				return "";
			return Common.toStringEx(currencies.get(id).name);
		}
	}

	public boolean deleteCurrency(int id)
	{
		synchronized (currencies)
		{
			if (!currencies.containsKey(id))
				return false;
			currencies.remove(id);
			return true;
		}
	}

	public int getCurrencyCount()
	{
		synchronized (currencies)
		{
			return currencies.size();
		}
	}

	public void clearCurrencies()
	{
		synchronized (currencies)
		{
			currencies.clear();
		}
	}

	/**
	 * Takes the currencies lock and then each positions lock inside TCurrency.clearPositions, the
	 * same order used by getPosition(long).
	 */
	public void clearPositions()
	{
		synchronized (currencies)
		{
			for (TCurrency e : currencies.values())
				e.clearPositions();
		}
	}

	/**
	 * Reads a currency file whose first int is a format number, opening a_filename as given rather
	 * than under kernel.getFilesDir(). Format 2 goes through load2, 4 through load4, and 5 or
	 * above through load; any other number reads no records. Each currency saved with a nonzero
	 * subscription state is added back to kernel.subscribeList.
	 */
	public TVersion loadCurrencyDictionaryEx( String a_filename )
	{
			FileInputStream f = null;
			DataInputStream s;
			int ver;
			currencies.clear();
			// subscribeList is rebuilt from the file, so it is cleared together with the map and
			// every failure path clears both.
			kernel.subscribeList.clear();
			currencies_ver.put(0L);
			int count = 0;

			try
			{
				f = new FileInputStream(a_filename);
				s = new DataInputStream(f);
				ver = s.readInt();
				if ( ver == 2 ) {
					currencies_ver.put(s.readInt());
					count = s.readInt();
					try {
						for (int i = 0; i < count; i++) {
							TCurrency curr = new TCurrency();
							curr.load2(s);
							if (curr.subscrState != 0) {
								curr.subscrState = 1;
								kernel.subscribeList.add(curr.id);
							}
							currencies.put(curr.id, curr);
						}
					} catch (FileNotFoundException e) {
						kernel.subscribeList.clear();
						currencies.clear();
						currencies_ver.put(0L);
					} catch (IOException e) {
						kernel.subscribeList.clear();
						currencies.clear();
						currencies_ver.put(0L);
					}
				} else if ( ver == 4 ) {
					currencies_ver.put(s.readInt());
					count = s.readInt();
					try
					{
						for( int i = 0; i<count; i++ )
						{
							TCurrency curr = new TCurrency();
							curr.load4(s);
							if ( curr.subscrState != 0 )
							{
								curr.subscrState = 1;
								kernel.subscribeList.add(curr.id);
							}
							currencies.put(curr.id,curr);
						}
					} catch ( FileNotFoundException e )
					{
						kernel.subscribeList.clear();
						currencies.clear();
						currencies_ver.put(0L);
					} catch ( IOException e )
					{
						kernel.subscribeList.clear();
						currencies.clear();
						currencies_ver.put(0L);
					}
				} else if ( ver >= 5 ) {
					currencies_ver.put(s.readInt());
					count = s.readInt();
				}
				// For formats 2 and 4 the records were already read above, so this block only
				// applies the version rule and closes the stream.
				try
				{
					if ( ver >= 5 )
					{
						for (int i = 0; i < count; i++)
						{
							TCurrency val = new TCurrency();
							val.load(s);
							if (val.subscrState != 0)
							{
								val.subscrState = 1;
								kernel.subscribeList.add(val.id);
							}
							currencies.put(val.id, val);
						}
					}
					// formats older than 6 do not keep the dictionary version
					if ( ver < 6 )
						currencies_ver.put(0L);
					s.close();
				} catch ( FileNotFoundException e )
				{
					kernel.subscribeList.clear();
					currencies.clear();
					currencies_ver.put(0L);
				} catch ( IOException e )
				{
					kernel.subscribeList.clear();
					currencies.clear();
					currencies_ver.put(0L);
				}
			} catch ( FileNotFoundException e )
			{
				kernel.subscribeList.clear();
				currencies.clear();
				currencies_ver.put(0L);
			} catch ( IOException e )
			{
				kernel.subscribeList.clear();
				currencies.clear();
				currencies_ver.put(0L);
			} finally
			{
				closeQuietly(f);
			}
			// An empty dictionary is rejected along with a count mismatch. An unknown format
			// leaves count 0 and no records, so it ends here with everything cleared and version
			// 0.
			if ( currencies.size() == 0 || currencies.size() != count )
			{
				kernel.subscribeList.clear();
				currencies.clear();
				currencies_ver.put(0L);
			}
		return currencies_ver;
	}

	/**
	 * Reads from kernel.getFilesDir(), skipping the leading format int and parsing every record
	 * with TCurrency.load. Subscribed ids are rebuilt into kernel.subscribeList, and an empty,
	 * short or failed result leaves the map and list empty with version 0.
	 */
	public TVersion loadCurrencyDictionary( String a_filename )
	{
			FileInputStream f = null;
			DataInputStream s;
			currencies.clear();
			kernel.subscribeList.clear();
			currencies_ver.put(0L);
			int count = 0;

			try
			{
				f = new FileInputStream(new File(kernel.getFilesDir(),a_filename));
				s = new DataInputStream(f);
				s.readInt(); // format version, not checked here
				currencies_ver.put(s.readInt());
				count = s.readInt();
				try
				{
					for( int i = 0; i<count; i++ )
					{
						TCurrency val = new TCurrency();
						val.load(s);
						if ( val.subscrState != 0 )
						{
							val.subscrState = 1;
							kernel.subscribeList.add(val.id);
						}
						currencies.put(val.id,val);
					}
					s.close();
				} catch ( FileNotFoundException e )
				{
					kernel.subscribeList.clear();
					currencies.clear();
					currencies_ver.put(0L);
				} catch ( IOException e )
				{
					kernel.subscribeList.clear();
					currencies.clear();
					currencies_ver.put(0L);
				}
			} catch ( FileNotFoundException e )
			{
				kernel.subscribeList.clear();
				currencies.clear();
				currencies_ver.put(0L);
			} catch ( IOException e )
			{
				kernel.subscribeList.clear();
				currencies.clear();
				currencies_ver.put(0L);
			} finally
			{
				closeQuietly(f);
			}
			if ( currencies.size() == 0 || currencies.size() != count )
			{
				kernel.subscribeList.clear();
				currencies.clear();
				currencies_ver.put(0L);
			}
		return currencies_ver;
	}

	/**
	 * Writes format 6, a layout both loaders parse with TCurrency.load, under the currencies lock.
	 */
	public TVersion saveCurrencyDictionary( String a_filename )
	{
		synchronized (currencies)
		{
			FileOutputStream f = null;
			DataOutputStream s;
			File fs = new File(kernel.getFilesDir(), a_filename);
			// With no currencies the file is deleted instead of written; the loaders would reject
			// an empty dictionary anyway.
			if ( currencies.size() == 0 ) {
				fs.delete();
				return currencies_ver;
			}
			try
			{
				f = new FileOutputStream(fs);
				s = new DataOutputStream(f);
				s.writeInt(6);
				s.writeInt(currencies_ver.getInt());
				s.writeInt(currencies.size());
				for (TCurrency val : kernel.storage.currencies.values())
					val.save(s);
				s.flush();
				s.close();
			} catch (FileNotFoundException e)
			{
				closeQuietly(f);
				fs.delete();
				return currencies_ver;
			} catch (IOException e)
			{
				closeQuietly(f);
				fs.delete();
				return currencies_ver;
			}
		}
		return currencies_ver;
	}

	/**
	 * Same scheme as loadValutaDictionary for categories keyed by Id. Duplicate Ids trip the count
	 * check and empty the dictionary.
	 */
	public TVersion loadCatInstrDictionary( String a_filename )
	{
		FileInputStream f = null;
		DataInputStream s;
		instr_categories.clear();
		int count = 0;

		try
		{
			f = new FileInputStream(new File(kernel.getFilesDir(),a_filename));
			s = new DataInputStream(f);
			instr_categories_ver.put(s.readInt());
			count = s.readInt();
			try
			{
				for( int i = 0; i<count; i++ )
				{
					TCatInstr val = new TCatInstr();
					val.load(s);
					instr_categories.put(val.Id,val);
				}
				s.close();
			} catch ( FileNotFoundException e )
			{
				instr_categories.clear();
				instr_categories_ver.put(0L);
			} catch ( IOException e )
			{
				instr_categories.clear();
				instr_categories_ver.put(0L);
			}
		} catch ( FileNotFoundException e )
		{
			instr_categories.clear();
			instr_categories_ver.put(0L);
		} catch ( IOException e )
		{
			instr_categories.clear();
			instr_categories_ver.put(0L);
		} finally
		{
			closeQuietly(f);
		}
		if ( instr_categories.size() != count )
		{
			instr_categories.clear();
			instr_categories_ver.put(0L);
		}
		return instr_categories_ver;
	}

	/**
	 * Writes the layout loadCatInstrDictionary reads; a failed write deletes the file.
	 */
	public TVersion saveCatInstrDictionary( String a_filename )
	{
		synchronized (instr_categories)
		{
			FileOutputStream f = null;
			DataOutputStream s;
			File fs = new File(kernel.getFilesDir(), a_filename);
			try
			{
				f = new FileOutputStream(fs);
				s = new DataOutputStream(f);
				s.writeInt(instr_categories_ver.getInt());
				s.writeInt(instr_categories.size());
				for (TCatInstr val : instr_categories.values())
					val.save(s);
				s.flush();
				s.close();
			} catch (FileNotFoundException e)
			{
				closeQuietly(f);
				fs.delete();
			} catch (IOException e)
			{
				closeQuietly(f);
				fs.delete();
			}
		}
		return instr_categories_ver;
	}

	/**
	 * Same rules as addValuta(TValuta): a new Id keeps the caller's object, while a known Id
	 * copies into the stored one and returns false.
	 */
	boolean addCatInstr(TCatInstr a_rec)
	{
		if ( !instr_categories.containsKey(a_rec.Id) )
		{
			instr_categories.put(a_rec.Id, a_rec);
			return true;
		}
		TCatInstr instr = instr_categories.get(a_rec.Id);
		instr.set(a_rec);
		instr_categories.put(instr.Id, instr);
		return false;
	}

	void addCatInstr(TrRec_CatInstrDict a_rec)
	{
		TCatInstr instr = new TCatInstr();
		instr.set(a_rec);
		instr_categories.put(instr.Id, instr);
	}

	public TCatInstr getCatInstr(int id)
	{
		if ( !instr_categories.containsKey(id) )
			return emptyCatInstr;
		return instr_categories.get(id);
	}

	String getCatInstrName(int id)
	{
		if ( !instr_categories.containsKey(id) )
			return "";
		return instr_categories.get(id).name;
	}

	int getCatInstrCount()
	{
		return instr_categories.size();
	}

	void clearCatInstrs()
	{
		synchronized (instr_categories)
		{
			instr_categories.clear();
		}
	}

	TCatInstr emptyCatInstr;

	/**
	 * Links go into a Vector, so repeated pairs are all kept and cannot trip the count check. Only
	 * a read error empties the list and sets version 0.
	 */
	public TVersion loadCatInstrLinks( String a_filename )
	{
		FileInputStream f = null;
		DataInputStream s;
		instr_category_links.clear();
		int count = 0;

		try
		{
			f = new FileInputStream(new File(kernel.getFilesDir(),a_filename));
			s = new DataInputStream(f);
			instr_category_links_ver.put(s.readInt());
			count = s.readInt();
			try
			{
				for( int i = 0; i<count; i++ )
				{
					TCatInstrLink val = new TCatInstrLink();
					val.load(s);
					instr_category_links.add(val);
				}
				s.close();
			} catch ( FileNotFoundException e )
			{
				instr_category_links.clear();
				instr_category_links_ver.put(0L);
			} catch ( IOException e )
			{
				instr_category_links.clear();
				instr_category_links_ver.put(0L);
			}
		} catch ( FileNotFoundException e )
		{
			instr_category_links.clear();
			instr_category_links_ver.put(0L);
		} catch ( IOException e )
		{
			instr_category_links.clear();
			instr_category_links_ver.put(0L);
		} finally
		{
			closeQuietly(f);
		}
		if ( instr_category_links.size() != count )
		{
			instr_category_links.clear();
			instr_category_links_ver.put(0L);
		}
		return instr_category_links_ver;
	}

	/**
	 * Writes the links in Vector order under their lock; a failed write deletes the file.
	 */
	public TVersion saveCatInstrLinks( String a_filename )
	{
		synchronized (instr_category_links)
		{
			FileOutputStream f = null;
			DataOutputStream s;
			File fs = new File(kernel.getFilesDir(), a_filename);
			try
			{
				f = new FileOutputStream(fs);
				s = new DataOutputStream(f);
				s.writeInt(instr_category_links_ver.getInt());
				s.writeInt(instr_category_links.size());
				for (int i = 0; i < instr_category_links.size(); i++)
					instr_category_links.get(i).save(s);
				s.flush();
				s.close();
			} catch (FileNotFoundException e)
			{
				closeQuietly(f);
				fs.delete();
			} catch (IOException e)
			{
				closeQuietly(f);
				fs.delete();
			}
		}
		return instr_category_links_ver;
	}

	/**
	 * Always appends without any duplicate check and always returns true.
	 */
	boolean addCatInstrLink(TCatInstrLink a_rec)
	{
		instr_category_links.add(a_rec);
		return true;
	}

	void addCatInstrLink(TrRec_CatInstrLink a_rec)
	{
		TCatInstrLink instr = new TCatInstrLink();
		instr.set(a_rec);
		instr_category_links.add(instr);
	}

	void clearCatInstrLinks()
	{
		synchronized (instr_category_links)
		{
			instr_category_links.clear();
		}
	}

	//------------------------------
	// Orders
	//------------------------------
	public boolean addOrder(TOrder a_rec)
	{
		// Under the orders lock, stores a Storage-owned copy for a new IdOrder and returns true,
		// or copies into the existing order and returns false; the caller's object is never kept.
		synchronized(orders)
		{
			if ( !orders.containsKey(a_rec.IdOrder) )
			{
				TOrder order = new TOrder();
				order.set(a_rec);
				orders.put(order.IdOrder, order);
				return true;
			}
			TOrder order = orders.get(a_rec.IdOrder);
			order.set(a_rec);
			orders.put(order.IdOrder, order);
			return false;
		}
	}

	/**
	 * Same insert-or-refresh rule for a history record, keyed by the record's Id.
	 */
	public boolean addOrder(TrRec_OrdHist4 a_rec)
	{
		synchronized(orders)
		{
			if ( !orders.containsKey(a_rec.Id) )
			{
				TOrder order = new TOrder();
				order.set(a_rec);
				orders.put(order.IdOrder, order);
				return true;
			}
			TOrder order = orders.get(a_rec.Id);
			order.set(a_rec);
			orders.put(order.IdOrder, order);
			return false;
		}
	}

	TOrder emptyOrder;

	/**
	 * A miss returns the shared emptyOrder, whose IdOrder holds the Set_NL marker, so valid() is
	 * false.
	 */
	public TOrder getOrder(long order_id)
	{
		synchronized(orders)
		{
			if (!orders.containsKey(order_id))
				return emptyOrder;
			return orders.get(order_id);
		}
	}

	/**
	 * An unknown order yields Common._TRATE_NULL_ instead of a price.
	 */
	public float getOrderPrice(long order_id)
	{
		synchronized(orders)
		{
			if ( !orders.containsKey(order_id) )
				return Common._TRATE_NULL_;
			return orders.get(order_id).PriceABS;
		}
	}

	public boolean deleteOrder(long order_id)
	{
		synchronized(orders)
		{
			if (!orders.containsKey(order_id))
				return false;
			orders.remove(order_id);
			return true;
		}
	}

	public int getOrderCount()
	{
		synchronized(orders)
		{
			return orders.size();
		}
	}

	public void clearOrders()
	{
		synchronized(orders)
		{
			orders.clear();
		}
	}

	//------------------------------
	// PMSValues
	//------------------------------
	public boolean addPMSValue(TrRec_PMSValue a_rec)
	{
		// The key combines IdPMS and IdField through Common.ComposeBigID; IdAccount is not part of
		// it, so a value for the same field from another account replaces the stored one.
		long id = Common.ComposeBigID(a_rec.IdPMS, a_rec.IdField);
		if ( !pms_values.containsKey(id) )
		{
			TPMSValue pms_value = new TPMSValue();
			pms_value.set(a_rec);
			pms_values.put(id, pms_value);
			return true;
		}
		TPMSValue pms_value = pms_values.get(id);
		pms_value.set(a_rec);
		pms_values.put(id, pms_value);
		return false;
	}

	TPMSValue emptyPMSValue;

	/**
	 * Builds the same key as addPMSValue; a miss returns the shared emptyPMSValue with an empty
	 * Value.
	 */
	public TPMSValue getPMSValue(int idPMS, int idField)
	{
		long id = Common.ComposeBigID(idPMS, idField);
		if ( !pms_values.containsKey(id) )
			return emptyPMSValue;
		return pms_values.get(id);
	}

	int getPMSValueCount()
	{
		return pms_values.size();
	}

	void clearPMSValues()
	{
		synchronized (pms_values)
		{
			pms_values.clear();
		}
	}

	//------------------------------
	// MoneyBacks
	//------------------------------
	public boolean addMoneyBack(TrRec_TTMoneyBackReq a_rec)
	{
		// Always replaces any request with the same id and returns true, making no distinction
		// between a new request and an update.
		TMoneyBack moneyback = new TMoneyBack();
		moneyback.set(a_rec);
		moneybacks.put(moneyback.id, moneyback);
		return true;
	}

	TMoneyBack emptyMoneyBack;

	/**
	 * A miss returns the shared emptyMoneyBack, whose id holds the Set_NL marker.
	 */
	public TMoneyBack getMoneyBack(long id)
	{
		if ( !moneybacks.containsKey(id) )
			return emptyMoneyBack;
		return moneybacks.get(id);
	}

	public boolean deleteMoneyBack(long id)
	{
		if (!moneybacks.containsKey(id))
			return false;
		moneybacks.remove(id);
		return true;
	}

	public int getMoneyBackCount()
	{
		return moneybacks.size();
	}

	public void clearMoneyBacks()
	{
		moneybacks.clear();
	}

	//------------------------------
	// AccHistories
	//------------------------------
	public boolean addAccHistory(TrRec_TTAccHist4 a_rec)
	{
		// Entries are numbered in arrival order: after a clear the first three get indices 1, 2
		// and 3, and getAccHistory takes that index, not a server id.
		TAccHistory acchist = new TAccHistory();
		acchist.set(a_rec);
		acchist.index = next_acchist_index++;
		acchistories.put(acchist.index, acchist);
		return true;
	}

	TAccHistory emptyAccHistory;

	public TAccHistory getAccHistory(long id)
	{
		if (!acchistories.containsKey(id))
			return emptyAccHistory;
		return acchistories.get(id);
	}

	public int getAccHistoryCount()
	{
		return acchistories.size();
	}

	/**
	 * Resetting next_acchist_index under the same lock makes numbering start at 1 again after a
	 * clear.
	 */
	public void clearAccHistories()
	{
		synchronized (acchistories)
		{
			acchistories.clear();
			next_acchist_index = 1;
		}
	}

	//------------------------------
	// OrdHistories
	//------------------------------
	public boolean addOrdHistory(TrRec_OrdHist4 a_rec)
	{
		// Numbered in arrival order exactly like addAccHistory, using next_ordhist_index.
		TOrdHistory ord_hist = new TOrdHistory();
		ord_hist.set(a_rec);
		ord_hist.index = next_ordhist_index++;
		ordhistories.put(ord_hist.index, ord_hist);
		return true;
	}

	TOrdHistory emptyOrdHistory;

	/**
	 * Takes the local index assigned by addOrdHistory; a miss returns the shared emptyOrdHistory.
	 */
	public TOrdHistory getOrdHistory(long id)
	{
		if (!ordhistories.containsKey(id))
			return emptyOrdHistory;
		return ordhistories.get(id);
	}

	public int getOrdHistoryCount()
	{
		return ordhistories.size();
	}

	public void clearOrdHistories()
	{
		synchronized (ordhistories)
		{
			ordhistories.clear();
			next_ordhist_index = 1;
		}
	}

	//------------------------------
	// GraphBars
	//------------------------------
	public boolean addGraphBar(int idCurrency, TrRec_GraphBar a_bar, boolean insert_to_begin)
	{
		// Builds the bar straight from the record's bid prices. Unlike TBar.set, the volume is
		// copied even when it is the Set_NL marker, and Interval keeps its default of 1.
		TBar bar = new TBar();
		bar.IdCurrency = idCurrency;
		bar.OpenPrice = a_bar.OpenBid;
		bar.ClosePrice = a_bar.CloseBid;
		bar.HighPrice = a_bar.HighBid;
		bar.LowPrice = a_bar.LowBid;
		bar.Time.put(a_bar.Tm.get());
		bar.Volume = a_bar.Volume;
		// Appending stops once kernel.chart_depths bars are held and then returns false, dropping
		// the bar.
		if ( !insert_to_begin )
		{
			if ( graph_bars.size() < kernel.chart_depths )
			{
				graph_bars.add(bar);
				return true;
			}
		} else
		{
			// Inserting at the front always succeeds and trims the last bar instead: with a depth
			// of 3 and three bars, a front insert makes four and removes index 3.
			graph_bars.insertElementAt(bar, 0);
			if ( graph_bars.size() > kernel.chart_depths )
				graph_bars.remove(graph_bars.size() - 1);
			return true;
		}
		return false;
	}

	public boolean addGraphBar(int idCurrency, TrRec_GraphBar a_bar)
	{
		return addGraphBar(idCurrency, a_bar, false);
	}

	/**
	 * Same depth rules as the record overload, storing a copy of the caller's bar.
	 */
	public boolean addGraphBar(TBar a_bar, boolean insert_to_begin)
	{
		if ( !insert_to_begin )
		{
			if ( graph_bars.size() < kernel.chart_depths )
			{
				graph_bars.add(new TBar(a_bar));
				return true;
			}
		} else
		{
			graph_bars.insertElementAt(new TBar(a_bar), 0);
			if ( graph_bars.size() > kernel.chart_depths )
				graph_bars.remove(graph_bars.size() - 1);
			return true;
		}
		return false;
	}

	/**
	 * Overwrites element 0 field by field, the slot that front inserts fill. With an empty list a
	 * copy is appended instead. Always returns true.
	 */
	public boolean setCurrGraphBar(TBar a_bar)
	{
		if ( graph_bars.size() == 0 )
			graph_bars.add(new TBar(a_bar));
		else
		{
			TBar bar = graph_bars.get(0);
			bar.IdCurrency = a_bar.IdCurrency;
			bar.OpenPrice = a_bar.OpenPrice;
			bar.ClosePrice = a_bar.ClosePrice;
			bar.HighPrice = a_bar.HighPrice;
			bar.LowPrice = a_bar.LowPrice;
			bar.Time.put(a_bar.Time.get());
			bar.Volume = a_bar.Volume;
			bar.Interval = a_bar.Interval;
		}
		return true;
	}

	/**
	 * A new key stores the caller's bar itself, while a known key copies its fields into the
	 * stored bar. After a first call, later changes the caller makes to that object also show in
	 * current_bars.
	 */
	public boolean setCurrentBar(TBar a_bar)
	{
		long id = Common.ComposeBigID(a_bar.IdCurrency, a_bar.Interval);
		if ( current_bars.containsKey(id) )
		{
			TBar bar = current_bars.get(id);
			bar.IdCurrency = a_bar.IdCurrency;
			bar.OpenPrice = a_bar.OpenPrice;
			bar.ClosePrice = a_bar.ClosePrice;
			bar.HighPrice = a_bar.HighPrice;
			bar.LowPrice = a_bar.LowPrice;
			bar.Time.put(a_bar.Time.get());
			bar.Volume = a_bar.Volume;
			bar.Interval = a_bar.Interval;
		}
		else
			current_bars.put(id, a_bar);
		return true;
	}

	TBar emptyBar;

	/**
	 * periodId must match the Interval of the stored bar, since both form the key; a miss returns
	 * the shared emptyBar.
	 */
	public TBar getCurrentBar(int currencyId, int periodId)
	{
		long id = Common.ComposeBigID(currencyId, periodId);
		if ( current_bars.containsKey(id) )
			return current_bars.get(id);
		return emptyBar;
	}

	/**
	 * Only the chart list is cleared; current_bars keeps its entries.
	 */
	public void clearGraphBars()
	{
		graph_bars.clear();
	}

	//------------------------------
	// Positions
	//------------------------------
	public TPosition getPosition(int currencyId, long dealId)
	{
		// An unknown currency gives emptyCurrency, whose id of 0 fails valid(), so the lookup
		// falls back to emptyPosition.
		TCurrency currency = getCurrency(currencyId);
		if ( currency.valid() )
			return currency.getPosition(dealId);
		return emptyPosition;
	}

	TPosition emptyPosition;
	/**
	 * Searches every currency in ascending id order under the currencies lock and returns the
	 * first valid position with that deal id. The lock order, currencies then positions, matches
	 * clearPositions().
	 */
	public TPosition getPosition(long dealId)
	{
		synchronized (currencies)
		{
			for( TCurrency res : currencies.values() )
			{
				TPosition op_info = res.getPosition(dealId);
				if ( op_info.valid() )
					return op_info;
			}
		}
		return emptyPosition;
	}

}
