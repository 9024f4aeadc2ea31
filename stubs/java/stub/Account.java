// Stand-in for the real trading server, written for this project's tests.
// One trading account: balance, positions, orders and history, and the trading rules applied
// to them (deals, closes, unlocks, orders and their execution). All changes run under the
// server's lock.
package stub;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

public final class Account {
	// account history types (the 1012 dictionary)
	static final int AH_OPEN = 1, AH_CLOSE = 2, AH_UNLOCK = 3, AH_DEPOSIT = 8, AH_PNL = 9;
	/** {id, filter mask, attributes (0x02: balance operation)} and names. */
	static final int[][] AH_TYPES = {{AH_OPEN, 0x01, 1}, {AH_CLOSE, 0x02, 1}, {AH_UNLOCK, 0x04, 1},
			{AH_DEPOSIT, 0x08, 2}, {AH_PNL, 0x10, 2}};
	static final String[] AH_NAMES = {"Open", "Close", "Unlock", "Deposit", "Profit/Loss"};
	// order types, states and per-order operations of 1106
	public static final int OT_PENDING = 2, OT_OCO = 4, OT_ACTIVATION = 8, OT_POSITION = 16;
	public static final int OS_WAIT = 1, OS_DONE = 2, OS_CANCELLED = 4, OS_DELETED = 8, OS_MARGIN = 64;
	static final int SOT_ADD = 0, SOT_EXEC = 1, SOT_DEL = 2, SOT_CHANGE = 3, SOT_ACTIVATE = 4;
	// error codes of 1009 (texts go to the client in the 1012 results dictionary)
	static final int E_INSTRUMENT = 1, E_VOLUME = 2, E_PRICE = 3, E_MARGIN = 4, E_DEAL = 5, E_ORDER = 6,
			E_PASSWORD = 7, E_REQUEST = 8;
	static final String[] ERROR_TEXTS = {"", "Unknown instrument", "Invalid volume", "Price has changed",
			"Not enough money", "Unknown position", "Unknown order", "Invalid password", "Invalid request"};

	static final AtomicLong DEALS = new AtomicLong(100000), ORDERS = new AtomicLong(500000);

	public static final class Position {
		public final long deal;
		public final int instrument;
		public final double openPrice;
		public final long openTime;
		public final boolean lock;
		public double vol1;
		public long slOrder = -1, tpOrder = -1;
		Position(long deal, int instrument, double vol1, double openPrice, long openTime, boolean lock) {
			this.deal = deal; this.instrument = instrument; this.vol1 = vol1; this.openPrice = openPrice;
			this.openTime = openTime; this.lock = lock;
		}
		public double vol2() { return -vol1 * openPrice; }
	}

	public static final class Order {
		public final long id;
		public final int instrument;
		public int type, subType, state = OS_WAIT, duration, trl = -1;
		public float price;
		public double vol;
		public boolean buy, limit, lock, active, trlOn;
		public long ref1 = -1, ref2 = -1, boundDeal = -1, idDeal = -1;
		public long timeSet, timeAct = -1, timeClose = -1;
		Order(int instrument, int type, int subType, int duration, long now) {
			this.id = ORDERS.incrementAndGet(); this.instrument = instrument; this.type = type;
			this.subType = subType; this.duration = duration; this.timeSet = now;
		}
		public boolean isActive() { return state == OS_WAIT; }
	}

	/** One account history record. */
	public static final class Hist {
		public final long deal, time, idOrder;
		public final int type, instrument, valuta;
		public final double vol1, vol2;
		public final boolean lock;
		Hist(long deal, long time, int type, int instrument, int valuta, double vol1, double vol2, boolean lock, long idOrder) {
			this.deal = deal; this.time = time; this.type = type; this.instrument = instrument; this.valuta = valuta;
			this.vol1 = vol1; this.vol2 = vol2; this.lock = lock; this.idOrder = idOrder;
		}
	}

	static final class TradeError extends Exception {
		private static final long serialVersionUID = 1L;
		final int code;
		TradeError(int code, String detail) { super(detail); this.code = code; }
	}

	/** A closed (part of a) position, as record 52 reports it. */
	static final class Closed {
		final Position pos;
		final long deal, idOrder, time;
		final double vol1, price;
		final int ahType;
		Closed(Position pos, long deal, double vol1, double price, long idOrder, int ahType, long time) {
			this.pos = pos; this.deal = deal; this.vol1 = vol1; this.price = price; this.idOrder = idOrder;
			this.ahType = ahType; this.time = time;
		}
	}

	/** Orders of one 1106 packet. */
	static final class OrderMsg {
		final int operType, type, instrument, duration;
		final List<Order> orders = new ArrayList<>();
		final List<Integer> ops = new ArrayList<>();
		OrderMsg(int operType, Order first) {
			this.operType = operType; this.type = first.type; this.instrument = first.instrument; this.duration = first.duration;
		}
		OrderMsg add(Order o, int op) { orders.add(o); ops.add(op); return this; }
	}

	/** What an operation changed: the 1044 records and 1106 packets that report it. */
	static final class Result {
		final List<Closed> closed = new ArrayList<>();
		/** Positions to report as open: new ones and what is left of partly closed ones. */
		final List<Position> opened = new ArrayList<>();
		Position newPosition;
		long newPositionOrder = -1;
		final Set<Integer> instruments = new LinkedHashSet<>();
		final List<OrderMsg> orderMsgs = new ArrayList<>();
		/** Balance operations (each close's profit or loss), as records 12 report them. */
		final List<Hist> balanceOps = new ArrayList<>();
		boolean hasDeals() { return !closed.isEmpty() || !opened.isEmpty(); }
	}

	public final int id;
	public final String login;
	public final boolean real;
	final Object lock;
	String password, phonePassword;
	int leverage, valuta;
	double balance;
	final long openTime;
	/** Personal data from the account request, in TranTTAccSettings order. */
	final String[] person = new String[16];
	int emailType, dateOfBirth = -1, gender, marital;
	final Map<Long, Position> positions = new LinkedHashMap<>();
	final Map<Long, Order> orders = new LinkedHashMap<>();
	final List<Hist> history = new ArrayList<>();

	Account(Object lock, int id, String login, String password, String phonePassword, boolean real,
			int leverage, int valuta, double deposit, long now) {
		this.lock = lock; this.id = id; this.login = login; this.password = password;
		this.phonePassword = phonePassword; this.real = real; this.leverage = leverage; this.valuta = valuta;
		this.openTime = now;
		java.util.Arrays.fill(person, "");
		if (deposit > 0) {
			balance = deposit;
			history.add(new Hist(DEALS.incrementAndGet(), now, AH_DEPOSIT, -1, valuta, deposit, 0, false, -1));
		}
	}

	// ---- accessors for tests ----
	public String password() { synchronized (lock) { return password; } }
	public String phonePassword() { synchronized (lock) { return phonePassword; } }
	public double balance() { synchronized (lock) { return balance; } }
	public int leverage() { synchronized (lock) { return leverage; } }
	/** Deposit currency id (Market.USD, Market.EUR, ...). */
	public int currency() { synchronized (lock) { return valuta; } }
	public String firstName() { synchronized (lock) { return person[1]; } }
	public String lastName() { synchronized (lock) { return person[3]; } }
	public List<Position> positions() { synchronized (lock) { return new ArrayList<>(positions.values()); } }
	/** Orders waiting for execution. */
	public List<Order> activeOrders() {
		synchronized (lock) {
			List<Order> res = new ArrayList<>();
			for (Order o : orders.values()) if (o.isActive()) res.add(o);
			return res;
		}
	}
	/** Every order ever placed, with its final state. */
	public List<Order> allOrders() { synchronized (lock) { return new ArrayList<>(orders.values()); } }
	public List<Hist> history() { synchronized (lock) { return new ArrayList<>(history); } }

	// ---- money ----

	private static double sign(double v) { return v >= 0 ? 1 : -1; }

	/** P/L of a position at the current prices, in the deposit currency. */
	double pnl(Position p, Market m) {
		Market.Instrument in = m.get(p.instrument);
		double close = p.vol1 > 0 ? in.bid() : in.ask();
		return m.convert((close - p.openPrice) * p.vol1, in.val2, valuta);
	}

	double instrumentPnl(int instrument, Market m) {
		double s = 0;
		for (Position p : positions.values()) if (p.instrument == instrument) s += pnl(p, m);
		return s;
	}

	private double effectiveLeverage(Market.Instrument in) { return Math.max(1, Math.min(leverage, in.leverage)); }

	/** Margin needed for volume vol of an instrument at price, in the deposit currency. */
	private double margin(Market m, Market.Instrument in, double vol, double price) {
		return m.convert(Math.abs(vol) * price, in.val2, valuta) / effectiveLeverage(in);
	}

	double neededMargin(Market m) {
		double s = 0;
		for (Position p : positions.values()) s += margin(m, m.get(p.instrument), p.vol1, m.get(p.instrument).bid());
		return s;
	}

	/** The client's OPMarg_VB: the margin sum times the account leverage (it divides again). */
	double marginBase(Market m) { return neededMargin(m) * leverage; }

	double equity(Market m) {
		double e = balance;
		for (Position p : positions.values()) e += pnl(p, m);
		return e;
	}

	// ---- checks ----

	static Market.Instrument instrument(Market m, int id) throws TradeError {
		Market.Instrument in = m.get(id);
		if (in == null) throw new TradeError(E_INSTRUMENT, "instrument " + id);
		return in;
	}

	static void checkVolume(Market.Instrument in, double vol) throws TradeError {
		if (!(vol >= in.min && vol <= in.max))
			throw new TradeError(E_VOLUME, "volume " + vol + " outside " + in.min + " - " + in.max);
	}

	/**
	 * Deviation rule of the deal and close requests: devOn false wants the exact price, devOn
	 * with maxDev 0 takes any price, else the price may differ by at most maxDev points.
	 * Returns false when the price differs and no deviation was allowed (a requote).
	 */
	static boolean checkPrice(Market.Instrument in, double wanted, double current, boolean devOn, int maxDev) throws TradeError {
		double off = in.pips(wanted, current);
		if (!devOn) return off < 0.5;
		if (maxDev > 0 && off > maxDev + 0.5)
			throw new TradeError(E_PRICE, String.format(java.util.Locale.ROOT, "price off by %.0f points, allowed %d", off, maxDev));
		return true;
	}

	Position position(long deal) throws TradeError {
		Position p = positions.get(deal);
		if (p == null) throw new TradeError(E_DEAL, "position " + deal);
		return p;
	}

	Order activeOrder(long id) throws TradeError {
		Order o = orders.get(id);
		if (o == null || !o.isActive()) throw new TradeError(E_ORDER, "order " + id);
		return o;
	}

	// ---- deals and closes ----

	/**
	 * A market deal at price. Without lock it first closes opposite positions of the instrument
	 * (oldest first); what is left opens a new position with the given SL/TP orders.
	 */
	Result deal(Market m, Market.Instrument in, double vol, boolean buy, boolean lock, float sl, float tp, int trl,
			double price, long idOrder, long now) throws TradeError {
		double left = vol;
		List<Position> opposite = new ArrayList<>();
		if (!lock) {
			for (Position p : positions.values())
				if (p.instrument == in.id && (p.vol1 > 0) != buy && left > 1e-9) { opposite.add(p); left -= Math.abs(p.vol1); }
			left = Math.max(0, left);
		}
		if (left > 1e-9) {
			double need = margin(m, in, left, price);
			double free = equity(m) - neededMargin(m);
			if (need > free)
				throw new TradeError(E_MARGIN, String.format(java.util.Locale.ROOT, "margin %.2f, free %.2f", need, free));
		}
		Result r = new Result();
		double toClose = vol;
		for (Position p : opposite) {
			double part = Math.min(toClose, Math.abs(p.vol1));
			close(m, r, p, part, price, idOrder, AH_CLOSE, now);
			toClose -= part;
		}
		if (left > 1e-9) {
			Position p = new Position(DEALS.incrementAndGet(), in.id, buy ? left : -left, price, now, lock);
			positions.put(p.deal, p);
			history.add(new Hist(p.deal, now, AH_OPEN, in.id, in.val2, p.vol1, p.vol2(), lock, idOrder));
			if (!Wire.isNull(sl)) p.slOrder = protect(p, sl, false, trl, now).id;
			if (!Wire.isNull(tp)) p.tpOrder = protect(p, tp, true, -1, now).id;
			link(p);
			r.opened.add(p);
			r.newPosition = p;
			r.newPositionOrder = idOrder;
			r.instruments.add(in.id);
		}
		return r;
	}

	/** A new SL (limit false) or TP (limit true) order of a position. */
	private Order protect(Position p, float price, boolean limit, int trl, long now) {
		Order o = new Order(p.instrument, OT_POSITION, 1, 2, now);
		o.price = price; o.vol = Math.abs(p.vol1); o.buy = p.vol1 < 0; o.limit = limit; o.active = true;
		o.boundDeal = p.deal; o.timeAct = now;
		if (!limit && trl > 0) { o.trl = trl; o.trlOn = true; }
		orders.put(o.id, o);
		return o;
	}

	/** Cross-links a position's SL and TP orders. */
	private void link(Position p) {
		Order sl = orders.get(p.slOrder), tp = orders.get(p.tpOrder);
		if (sl != null) sl.ref2 = tp != null ? tp.id : -1;
		if (tp != null) tp.ref2 = sl != null ? sl.id : -1;
	}

	/** Closes part (or all) of a position at price; the P/L goes to the balance. */
	void close(Market m, Result r, Position p, double part, double price, long idOrder, int ahType, long now) {
		Market.Instrument in = m.get(p.instrument);
		double s = sign(p.vol1);
		double closeVol = -s * part;
		double pnl = m.convert((price - p.openPrice) * s * part, in.val2, valuta);
		long deal = DEALS.incrementAndGet();
		balance += pnl;
		history.add(new Hist(deal, now, ahType, in.id, in.val2, closeVol, -closeVol * price, p.lock, idOrder));
		if (Math.abs(pnl) > 1e-9) {
			Hist op = new Hist(DEALS.incrementAndGet(), now, AH_PNL, in.id, valuta, pnl, 0, false, -1);
			history.add(op);
			r.balanceOps.add(op);
		}
		r.closed.add(new Closed(p, deal, closeVol, price, idOrder, ahType, now));
		r.instruments.add(in.id);
		if (part >= Math.abs(p.vol1) - 1e-9) {
			positions.remove(p.deal);
			for (long oid : new long[] {p.slOrder, p.tpOrder}) {
				Order o = orders.get(oid);
				if (o != null && o.isActive()) finish(o, oid == idOrder ? OS_DONE : OS_CANCELLED, now);
			}
		} else {
			p.vol1 += s * -part;
			for (long oid : new long[] {p.slOrder, p.tpOrder}) {
				Order o = orders.get(oid);
				if (o != null) o.vol = Math.abs(p.vol1);
			}
			r.opened.add(p);
		}
	}

	static void finish(Order o, int state, long now) {
		o.state = state; o.active = false; o.timeClose = now;
	}

	/** Closes two opposite positions against each other by the smaller volume. */
	Result unlock(Market m, Position a, Position b, long now) throws TradeError {
		if (a.instrument != b.instrument || (a.vol1 > 0) == (b.vol1 > 0) || a == b)
			throw new TradeError(E_DEAL, "positions " + a.deal + " and " + b.deal + " are not locked");
		Position buy = a.vol1 > 0 ? a : b, sell = a.vol1 > 0 ? b : a;
		double part = Math.min(buy.vol1, -sell.vol1);
		Result r = new Result();
		// the long is closed at the short's price, the short at its own: the locked P/L is realised once
		double sellPrice = sell.openPrice;
		close(m, r, buy, part, sellPrice, -1, AH_UNLOCK, now);
		close(m, r, sell, part, sell.openPrice, -1, AH_UNLOCK, now);
		return r;
	}

	// ---- orders ----

	/** SL/TP/trailing of a position: a NL price removes that order. */
	Result setPositionOrders(Position p, float sl, float tp, int trl, long now) {
		Result r = new Result();
		OrderMsg msg = null;
		for (int k = 0; k < 2; k++) {
			boolean limit = k == 1;
			float price = limit ? tp : sl;
			long oid = limit ? p.tpOrder : p.slOrder;
			Order o = orders.get(oid);
			int op;
			if (Wire.isNull(price)) {
				if (o == null) continue;
				finish(o, OS_DELETED, now);
				oid = -1;
				op = SOT_DEL;
			} else {
				op = o == null ? SOT_ADD : SOT_CHANGE;
				if (o == null) { o = protect(p, price, limit, -1, now); oid = o.id; }
				o.price = price;
				if (!limit) { o.trl = trl > 0 ? trl : -1; o.trlOn = trl > 0; }
			}
			if (limit) p.tpOrder = oid; else p.slOrder = oid;
			if (msg == null) msg = new OrderMsg(1, o);
			msg.add(o, op);
		}
		link(p);
		if (msg != null) r.orderMsgs.add(msg);
		return r;
	}

	/** A pending order with optional SL/TP orders that protect the position it opens. */
	Result placePending(Market.Instrument in, int duration, float price, double vol, boolean buy, boolean limit,
			boolean lock, float sl, float tp, int trl, long now) {
		Order main = newOrder(in, OT_PENDING, 1, duration, price, vol, buy, limit, lock, now);
		main.active = true;
		OrderMsg msg = new OrderMsg(0, main).add(main, SOT_ADD);
		Order s = null, t = null;
		if (!Wire.isNull(sl)) { s = secondary(main, sl, false, now); s.trl = trl; msg.add(s, SOT_ADD); }
		if (!Wire.isNull(tp)) { t = secondary(main, tp, true, now); msg.add(t, SOT_ADD); }
		main.ref1 = s != null ? s.id : -1;
		main.ref2 = t != null ? t.id : -1;
		if (s != null) s.ref2 = t != null ? t.id : -1;
		if (t != null) t.ref2 = s != null ? s.id : -1;
		Result r = new Result();
		r.orderMsgs.add(msg);
		return r;
	}

	private Order newOrder(Market.Instrument in, int type, int subType, int duration, float price, double vol,
			boolean buy, boolean limit, boolean lock, long now) {
		Order o = new Order(in.id, type, subType, duration, now);
		o.price = price; o.vol = vol; o.buy = buy; o.limit = limit; o.lock = lock;
		orders.put(o.id, o);
		return o;
	}

	/** An SL or TP waiting on a pending order (closes the opposite side once it executes). */
	private Order secondary(Order main, float price, boolean limit, long now) {
		Order o = new Order(main.instrument, main.type, 2, main.duration, now);
		o.price = price; o.vol = main.vol; o.buy = !main.buy; o.limit = limit; o.ref1 = main.id;
		orders.put(o.id, o);
		return o;
	}

	/** Two pending orders, each cancelling the other when it executes. */
	Result placeOco(Market.Instrument in, int duration, float[] price, double[] vol, boolean[] buy, boolean[] limit,
			boolean[] lock, long now) {
		Order a = newOrder(in, OT_OCO, 1, duration, price[0], vol[0], buy[0], limit[0], lock[0], now);
		Order b = newOrder(in, OT_OCO, 2, duration, price[1], vol[1], buy[1], limit[1], lock[1], now);
		a.active = b.active = true;
		a.ref2 = b.id;
		b.ref1 = a.id;
		Result r = new Result();
		r.orderMsgs.add(new OrderMsg(0, a).add(a, SOT_ADD).add(b, SOT_ADD));
		return r;
	}

	/** An activation price that, once reached, activates one or two orders (OCO with each other when oco). */
	Result placeActivation(Market.Instrument in, int duration, boolean oco, float price, boolean limit, boolean buy,
			List<Object[]> seconds, long now) {
		Order main = newOrder(in, OT_ACTIVATION, 1, duration, price, 0, buy, limit, false, now);
		main.active = true;
		OrderMsg msg = new OrderMsg(0, main).add(main, SOT_ADD);
		List<Order> sec = new ArrayList<>();
		for (Object[] s : seconds) {
			Order o = newOrder(in, OT_ACTIVATION, 2, duration, (Float) s[0], (Double) s[1], (Boolean) s[2],
					(Boolean) s[4], (Boolean) s[3], now);
			o.ref1 = main.id;
			sec.add(o);
			msg.add(o, SOT_ADD);
		}
		if (sec.size() > 0) main.ref1 = sec.get(0).id;
		if (sec.size() > 1) {
			main.ref2 = sec.get(1).id;
			if (oco) { sec.get(0).ref2 = sec.get(1).id; sec.get(1).ref2 = sec.get(0).id; }
		}
		Result r = new Result();
		r.orderMsgs.add(msg);
		return r;
	}

	/**
	 * Deletes an order. The first order of a pending or activation group and either OCO leg take
	 * their whole group with them; an SL/TP goes alone.
	 */
	Result deleteOrder(Order o, long now) {
		List<Order> gone = new ArrayList<>();
		gone.add(o);
		if (o.type == OT_OCO || (o.subType == 1 && o.type != OT_POSITION))
			for (Order x : orders.values())
				if (x != o && x.isActive() && (x.id == o.ref1 || x.id == o.ref2 || x.ref1 == o.id || x.ref2 == o.id)) gone.add(x);
		OrderMsg msg = new OrderMsg(4, o);
		for (Order x : gone) {
			finish(x, OS_DELETED, now);
			msg.add(x, SOT_DEL);
			for (Order y : orders.values()) {
				if (y.ref1 == x.id) y.ref1 = -1;
				if (y.ref2 == x.id) y.ref2 = -1;
			}
			Position p = positions.get(x.boundDeal);
			if (p != null) {
				if (p.slOrder == x.id) p.slOrder = -1;
				if (p.tpOrder == x.id) p.tpOrder = -1;
			}
		}
		Result r = new Result();
		r.orderMsgs.add(msg);
		return r;
	}

	/**
	 * 1104: slots {sot, price, vol, buy, limit, lock, id, trl}; sot 0-2 pending (main, SL, TP),
	 * 3-4 OCO legs, 5-7 activation (price, second 1, second 2). A slot without an id creates
	 * that order; dels lists orders to delete.
	 */
	Result changeOrders(Market.Instrument in, int type, int duration, boolean oco, Object[][] slots, long[] dels, long now)
			throws TradeError {
		Order main = null;
		for (Object[] s : slots) {
			int sot = (Integer) s[0];
			long id = (Long) s[6];
			double vol = (Double) s[2];
			if (sot >= 8) continue;
			if (id != -1) activeOrder(id);
			if ((sot == 0 || sot == 3 || sot == 5) && id != -1) main = orders.get(id);
			if (id == -1 && !Wire.isNull((Float) s[1]) && main == null) throw new TradeError(E_ORDER, "no order to attach to");
			if (sot != 1 && sot != 2 && sot != 5 && !Wire.isNull(vol) && vol > 0) checkVolume(in, vol);
		}
		for (long id : dels) if (id != -1) activeOrder(id);
		OrderMsg msg = null;
		Order secondOne = null, secondTwo = null;
		for (Object[] s : slots) {
			int sot = (Integer) s[0];
			if (sot >= 8) continue;
			float price = (Float) s[1];
			double vol = (Double) s[2];
			long id = (Long) s[6];
			if (id == -1 && Wire.isNull(price)) continue;
			Order o;
			int op = SOT_CHANGE;
			if (id != -1) o = orders.get(id);
			else if (sot == 1 || sot == 2) { o = secondary(main, price, sot == 2, now); op = SOT_ADD; }
			else {
				o = newOrder(in, type, 2, duration, price, vol, (Boolean) s[3], (Boolean) s[4], (Boolean) s[5], now);
				o.ref1 = main.id;
				op = SOT_ADD;
			}
			if (!Wire.isNull(price)) o.price = price;
			if (sot == 1 || sot == 2) {
				if (sot == 1) o.trl = (Integer) s[7];
				if (main != null) { if (sot == 1) main.ref1 = o.id; else main.ref2 = o.id; }
			} else {
				if (sot != 5 && !Wire.isNull(vol) && vol > 0) o.vol = vol;
				o.buy = (Boolean) s[3]; o.limit = (Boolean) s[4];
				if (sot != 5) o.lock = (Boolean) s[5];
			}
			o.duration = duration;
			if (sot == 6) secondOne = o;
			if (sot == 7) { secondTwo = o; if (main != null) main.ref2 = o.id; }
			if (msg == null) msg = new OrderMsg(1, main != null ? main : o);
			msg.add(o, op);
		}
		if (secondOne != null && secondTwo != null && oco) { secondOne.ref2 = secondTwo.id; secondTwo.ref2 = secondOne.id; }
		if (main != null && main.type == OT_PENDING) {
			Order s = orders.get(main.ref1), t = orders.get(main.ref2);
			if (s != null) s.ref2 = t != null ? t.id : -1;
			if (t != null) t.ref2 = s != null ? s.id : -1;
		}
		Result r = new Result();
		for (long id : dels) {
			if (id == -1) continue;
			Order o = orders.get(id);
			finish(o, OS_DELETED, now);
			for (Order y : orders.values()) { if (y.ref1 == id) y.ref1 = -1; if (y.ref2 == id) y.ref2 = -1; }
			if (msg == null) msg = new OrderMsg(1, o);
			msg.add(o, SOT_DEL);
		}
		if (msg != null) r.orderMsgs.add(msg);
		return r;
	}

	// ---- execution on price moves ----

	/** True when the order's price has been reached at the current bid/ask. */
	private static boolean reached(Order o, Market.Instrument in) {
		double bid = in.bid(), ask = in.ask();
		if (o.buy) return o.limit ? ask <= o.price : ask >= o.price;
		return o.limit ? bid >= o.price : bid <= o.price;
	}

	/** Moves trailing stops and executes every order whose price was reached. */
	List<Result> checkOrders(Market m, long now) {
		List<Result> res = new ArrayList<>();
		for (Order o : new ArrayList<>(orders.values())) {
			if (!o.isActive() || !o.active) continue;
			Market.Instrument in = m.get(o.instrument);
			if (o.trlOn && o.trl > 0) {
				double dist = o.trl * in.point();
				if (o.buy && in.ask() + dist < o.price) o.price = (float) in.round(in.ask() + dist);
				if (!o.buy && in.bid() - dist > o.price) o.price = (float) in.round(in.bid() - dist);
			}
			if (!o.isActive() || !reached(o, in)) continue;
			res.add(execute(m, in, o, now));
		}
		return res;
	}

	private Result execute(Market m, Market.Instrument in, Order o, long now) {
		double price = o.buy ? in.ask() : in.bid();
		if (o.boundDeal != -1) {
			Result r = new Result();
			Position p = positions.get(o.boundDeal);
			if (p == null) { finish(o, OS_CANCELLED, now); return r; }
			close(m, r, p, Math.abs(p.vol1), price, o.id, AH_CLOSE, now);
			return r;
		}
		if (o.vol <= 0) {
			// activation price reached: its orders start waiting for their own prices
			finish(o, OS_DONE, now);
			o.timeAct = now;
			Result r = new Result();
			OrderMsg msg = new OrderMsg(2, o).add(o, SOT_EXEC);
			for (Order x : orders.values())
				if (x.isActive() && x.ref1 == o.id) { x.active = true; x.timeAct = now; msg.add(x, SOT_ACTIVATE); }
			r.orderMsgs.add(msg);
			return r;
		}
		Order sl = null, tp = null;
		if (o.type == OT_PENDING && o.subType == 1) { sl = orders.get(o.ref1); tp = orders.get(o.ref2); }
		Result r;
		try {
			r = deal(m, in, o.vol, o.buy, o.lock, Wire.NL_FLOAT, Wire.NL_FLOAT, -1, price, o.id, now);
		} catch (TradeError e) {
			finish(o, OS_MARGIN, now);
			r = new Result();
			OrderMsg msg = new OrderMsg(5, o).add(o, SOT_DEL);
			for (Order x : new Order[] {sl, tp}) if (x != null && x.isActive()) { finish(x, OS_MARGIN, now); msg.add(x, SOT_DEL); }
			r.orderMsgs.add(msg);
			return r;
		}
		finish(o, OS_DONE, now);
		o.timeAct = now;
		o.idDeal = r.newPosition != null ? r.newPosition.deal : r.closed.get(r.closed.size() - 1).deal;
		OrderMsg msg = new OrderMsg(2, o).add(o, SOT_EXEC);
		long sibling = o.type == OT_OCO ? (o.subType == 1 ? o.ref2 : o.ref1) : o.type == OT_ACTIVATION ? o.ref2 : -1;
		Order other = orders.get(sibling);
		if (other != null && other.isActive()) { finish(other, OS_CANCELLED, now); msg.add(other, SOT_DEL); }
		r.orderMsgs.add(msg);
		Position p = r.newPosition;
		if (sl != null || tp != null) {
			// the pending order's SL/TP now protect the new position (or go if nothing was opened)
			OrderMsg prot = null;
			for (Order x : new Order[] {sl, tp}) {
				if (x == null || !x.isActive()) continue;
				if (p == null) { finish(x, OS_CANCELLED, now); msg.add(x, SOT_DEL); continue; }
				x.type = OT_POSITION; x.subType = 1; x.active = true; x.boundDeal = p.deal; x.timeAct = now;
				x.vol = Math.abs(p.vol1); x.buy = p.vol1 < 0; x.ref1 = -1;
				if (x.limit) p.tpOrder = x.id; else { p.slOrder = x.id; x.trlOn = x.trl > 0; }
				if (prot == null) prot = new OrderMsg(2, x);
				prot.add(x, SOT_ACTIVATE);
			}
			if (p != null) link(p);
			if (prot != null) r.orderMsgs.add(prot);
		}
		return r;
	}
}
