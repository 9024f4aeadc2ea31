// Stand-in for the real trading server, written for this project's tests.
// One client connection: reads its requests, applies them under the server's lock and answers
// with the packets the client parses (byte layouts follow the client's trans/* classes).
package stub;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A stub server session for one client socket: run reads framed packets through Wire until the
 * stream ends or fails, handles each one while holding the TradingServer's monitor, and on exit
 * removes itself from srv.sessions and closes the socket. Until login (1006) or a new account
 * (1096) succeeds, any packet other than 1042, 1023, 1006 and 1096 is logged and dropped. Each
 * trade request either runs at once and is reported through encode, or is stored as a Requote with
 * a ten-second deadline that a later 1037 cmd 20 runs. A TradeError is answered with a 1009 packet
 * that carries the request's operId.
 */
final class Session implements Runnable {
	private static final int REQUOTE_SECONDS = 10;
	/** Instrument trade state: session started (0x08), trading allowed (no 0x01). */
	private static final int TRADE_STATE = 0x08;

	private final TradingServer srv;
	private final Market market;
	private final Socket socket;
	private final OutputStream out;
	volatile Account account;
	final Set<Integer> subscribed = Collections.synchronizedSet(new LinkedHashSet<>());
	/** Requotes waiting for the client's accept (1037 cmd 20), by requote id. */
	private final Map<Long, Requote> requotes = new HashMap<>();
	private long nextRequote = 1;

	Session(TradingServer srv, Socket socket) throws IOException {
		this.srv = srv;
		this.market = srv.market;
		this.socket = socket;
		this.out = socket.getOutputStream();
	}

	@Override
	public void run() {
		try {
			Wire.Packet p;
			while ((p = Wire.read(socket.getInputStream())) != null) {
				synchronized (srv) {
					try {
						handle(p.type, p.in);
					} catch (RuntimeException e) {
						System.err.println("stub: bad packet " + p.type + ": " + e);
					}
				}
			}
		} catch (IOException e) {
			// connection gone
		} finally {
			close();
		}
	}

	void close() {
		srv.sessions.remove(this);
		try { socket.close(); } catch (IOException e) { /* closing anyway */ }
	}

	void send(int type, Wire.Out body) {
		byte[] f = Wire.frame(type, body.array());
		try {
			synchronized (out) { out.write(f); out.flush(); }
		} catch (IOException e) {
			close();
		}
	}

	private static long now() { return System.currentTimeMillis() / 1000; }

	private void error(int operId, int code, String detail) {
		send(1009, new Wire.Out().i32(operId).i16(code).str(detail));
	}

	// ---- dispatch ----

	private void handle(int type, Wire.In in) {
		switch (type) {
			case 1042: send(1042, new Wire.Out().i32(in.i32()).i32(in.i32())); return;
			case 1023: return; // the client's confirmation of a non-last chunk
			case 1006: login(in); return;
			case 1096: newAccount(in); return;
			default: break;
		}
		if (account == null) {
			System.err.println("stub: packet " + type + " before login ignored");
			return;
		}
		if (type == 1039) { command32(in); return; }
		if (type == 1037) { command64(in); return; }
		int operId = in.i32();
		try {
			switch (type) {
				case 1018: subscribe(operId, in); break;
				case 1101: deal(operId, in); break;
				case 1065: closePosition(operId, in); break;
				case 1066: closeSummed(operId, in); break;
				case 1067: unlock(operId, in); break;
				case 1102: pending(operId, in); break;
				case 1061: oco(operId, in); break;
				case 1062: activation(operId, in); break;
				case 1104: changeOrders(operId, in); break;
				case 1103: positionOrders(operId, in); break;
				case 1020: deleteOrder(operId, in); break;
				case 1126: accountHistory(operId, in); break;
				case 1019: orderHistory(operId, in); break;
				case 1049: chart(operId, in); break;
				default: System.err.println("stub: packet type " + type + " not handled"); break;
			}
		} catch (Account.TradeError e) {
			error(operId, e.code, e.getMessage());
		}
	}

	// ---- login and accounts ----

	/** 1006 TranTTConnect3. */
	private void login(Wire.In in) {
		for (int i = 0; i < 10; i++) in.i32();
		String login = in.str();
		String password = decodePassword(in.bytes(in.i32()));
		Account a = srv.accounts.get(login);
		if (a == null || !a.password.equals(password)) {
			send(1085, new Wire.Out().i32(0));
			return;
		}
		start(a);
	}

	/**
	 * Reads back the password blob of TranTTConnect3.hash_password: the whole blob is byte
	 * reversed; then i32 time, i32 ~time ^ length, then filler ints (0x02080104 | time ^ s) with
	 * the password's UTF-16 units XORed over them from byte 8.
	 */
	static String decodePassword(byte[] blob) {
		byte[] r = new byte[blob.length];
		for (int i = 0; i < blob.length; i++) r[i] = blob[blob.length - 1 - i];
		if (r.length < 8) return "";
		ByteBuffer b = ByteBuffer.wrap(r).order(ByteOrder.LITTLE_ENDIAN);
		int zid = b.getInt(0), n = b.getInt(4) ^ ~zid;
		if (n < 0 || 8 + 2 * n > r.length) return "";
		ByteBuffer fill = ByteBuffer.allocate(r.length).order(ByteOrder.LITTLE_ENDIAN);
		int s = 11;
		for (int k = 8; k + 4 <= r.length; k += 4) {
			fill.putInt(k, 0x02080104 | (zid ^ s));
			s = s * 100 + 11801;
		}
		char[] c = new char[n];
		for (int i = 0; i < n; i++) c[i] = (char) (b.getShort(8 + 2 * i) ^ fill.getShort(8 + 2 * i));
		return new String(c);
	}

	/** 1096 TranTTConnectNew4: a new demo or real account, then the normal login answer. */
	private void newAccount(Wire.In in) {
		for (int i = 0; i < 4; i++) in.i32();
		boolean real = in.bool();
		int leverage = in.i32();
		double balance = in.f64();
		int emailType = in.u8(), dob = in.i32(), gender = in.u8(), marital = in.u8();
		in.u8();
		in.i32();
		String[] s = new String[16];
		for (int i = 0; i < 16; i++) s[i] = in.str();
		int pms = in.u8();
		for (int i = 0; i < pms; i++) { in.i16(); in.i32(); in.i32(); in.str(); }
		in.i16();
		in.i32();
		int valuta = in.i32();
		Account a = srv.createAccount(real, leverage > 0 ? leverage : 100,
				market.valutas.containsKey(valuta) ? valuta : Market.USD, real ? 0 : Math.max(0, balance));
		// request: Title..Street (0-11), Apartment, Phones, Email; settings also have House (12)
		for (int i = 0; i < 12; i++) a.person[i] = s[i];
		a.person[13] = s[12];
		a.person[14] = s[13];
		a.person[15] = s[14];
		a.emailType = emailType; a.dateOfBirth = dob; a.gender = gender; a.marital = marital;
		send(1027, new Wire.Out().i32(a.id).str(a.login).str(a.password).str(a.phonePassword));
		start(a);
	}

	/** 1012 TranTTAnswer5 and the initial data sets, in the order the client loads them. */
	private void start(Account a) {
		account = a;
		subscribed.clear();
		long now = now();
		Wire.Out o = new Wire.Out().i32(0x01000000).i32(Wire.time(now)).i32(0).i32(a.id).i32(1).i8(1)
				.f64(a.balance).f64(a.marginBase(market)).i32(a.leverage).i32(1).i32(0x409).i32(1).i32(0x409)
				.i32(0x1 | 0x4 | 0x8 | 0x10 | 0x40 | 0x80 | 0x100 | 0x2000 | 0x4000);
		o.i32(Account.AH_TYPES.length);
		for (int k = 0; k < Account.AH_TYPES.length; k++) {
			int[] t = Account.AH_TYPES[k];
			o.i32(t[0]).i32(t[1]).i32(t[2]).i32(0).str(Account.AH_NAMES[k]);
		}
		o.i32(1).i32(0x409).i16(Account.ERROR_TEXTS.length - 1);
		for (int i = 1; i < Account.ERROR_TEXTS.length; i++) o.i16(i).str(Account.ERROR_TEXTS[i]);
		send(1012, o);

		List<Wire.Out> recs = new ArrayList<>();
		for (Market.Valuta v : market.valutas.values())
			recs.add(new Wire.Out().i32(v.id).str(v.name).str(v.name).str(v.full).str(""));
		records(0, 41, recs);
		recs.clear();
		for (Market.Instrument i : market.instruments.values())
			recs.add(new Wire.Out().i32(i.id).i32(i.val1).i32(i.val2).i32(i.digits).i8(i.big).i8(i.small)
					.f32(i.leverage).f64(i.min).f64(i.max).i32(i.attributes).f64(i.lot)
					.str(i.name).str(i.full).str(i.full).str(""));
		records(0, 71, recs);
		recs.clear();
		for (int c : new int[] {Market.CAT_FOREX, Market.CAT_METALS})
			recs.add(new Wire.Out().i32(c).i32(0).str(Market.categoryName(c)).str("").str(""));
		records(0, 45, recs);
		recs.clear();
		for (Market.Instrument i : market.instruments.values()) recs.add(new Wire.Out().i32(i.id).i32(i.category));
		records(0, 46, recs);
		recs.clear();
		Set<Integer> held = new LinkedHashSet<>();
		for (Account.Position p : a.positions.values()) {
			held.add(p.instrument);
			recs.add(new Wire.Out().i32(p.instrument).i32(0).f64(p.vol1).f64(p.vol2()).i64(p.slOrder).i64(p.tpOrder)
					.f64(0).i32(Wire.time(p.openTime)).i32(0).i64(p.deal).i64(-1).i64(0));
		}
		records(0, 47, recs);
		recs.clear();
		for (int c : held) recs.add(new Wire.Out().i32(c).i32(0).f64(a.instrumentPnl(c, market)));
		records(0, 31, recs);
		recs.clear();
		for (Account.Order ord : a.orders.values()) if (ord.isActive()) recs.add(orderRecord(ord));
		records(0, 55, recs);
	}

	/** 1022 TranRecsPacket chunks: operId, recType, version, count, last. */
	private void records(int operId, int recType, List<Wire.Out> recs) {
		int i = 0;
		do {
			Wire.Out body = new Wire.Out();
			int count = 0;
			while (i < recs.size() && body.size() + recs.get(i).size() <= 60000) { body.bytes(recs.get(i++).array()); count++; }
			send(1022, new Wire.Out().i32(operId).i32(recType).i32(1).i16(count).i8(i >= recs.size() ? 1 : 0).bytes(body.array()));
		} while (i < recs.size());
	}

	// ---- quotes ----

	private void subscribe(int operId, Wire.In in) throws Account.TradeError {
		Market.Instrument i = Account.instrument(market, in.i32());
		subscribed.add(i.id);
		long nowMs = System.currentTimeMillis();
		List<Market.Bar> day = market.bars(i, 1440, -1, -1, 2, nowMs);
		Market.Bar today = day.get(0);
		double spread = i.ask() - i.bid();
		Wire.Out o = new Wire.Out().i32(operId).i32(i.id).f32((float) i.bid()).f32((float) i.ask()).i32(Wire.time(nowMs / 1000))
				.i32(TRADE_STATE).i32(i.spread).i32(10).f32((float) today.open).f32((float) today.high)
				.f32((float) today.low).f32((float) (day.size() > 1 ? day.get(1).close : today.open)).f64(-0.5).f64(0.2);
		for (int interval : Market.INTERVALS) {
			Market.Bar b = market.bars(i, interval, -1, -1, 1, nowMs).get(0);
			o.i32(Wire.time(b.time)).f32((float) b.open).f32((float) b.high).f32((float) b.low).f32((float) b.close)
					.f32((float) (b.open + spread)).f32((float) (b.high + spread)).f32((float) (b.low + spread))
					.f32((float) (b.close + spread)).f64(b.volume).i32(0);
		}
		send(1063, o);
	}

	void sendQuote(Market.Instrument i, long nowSec) {
		send(1029, new Wire.Out().i32(i.id).f32((float) i.bid()).f32((float) i.ask()).i32(Wire.time(nowSec)));
	}

	/** Per-instrument P/L (1045) and margin (1041) of the account's positions at the new prices. */
	void sendPnl() {
		Account a = account;
		if (a == null || a.positions.isEmpty()) return;
		Set<Integer> held = new LinkedHashSet<>();
		for (Account.Position p : a.positions.values()) held.add(p.instrument);
		for (int c : held) send(1045, new Wire.Out().i32(c).f64(a.instrumentPnl(c, market)));
		send(1041, new Wire.Out().f64(a.marginBase(market)));
	}

	// ---- commands ----

	/** 1039 TranCmd32Ex: i16 cmd, i32 param, i32 operId, string. */
	private void command32(Wire.In in) {
		int cmd = in.i16(), param = in.i32(), operId = in.i32();
		String text = in.str();
		Account a = account;
		try {
			switch (cmd) {
				case 6: accountSettings(operId); break;
				case 7:
				case 8: {
					// the dialog sends the current password; the new one is made here and sent back
					if (!text.equals(cmd == 7 ? a.password : a.phonePassword))
						throw new Account.TradeError(Account.E_PASSWORD, "wrong current password");
					String pass = cmd == 7 ? srv.newPassword() : srv.newPhonePassword();
					if (cmd == 7) a.password = pass; else a.phonePassword = pass;
					send(1039, new Wire.Out().i16(cmd).i32(0).i32(operId).str(pass));
					break;
				}
				case 23:
					subscribed.remove(param);
					send(1023, new Wire.Out().i32(operId).i32(cmd).i64(param));
					break;
				case 43: instrumentInfo(Account.instrument(market, param)); break;
				case 4: case 22: break; // stop loading / payment info: nothing to answer
				default: System.err.println("stub: command " + cmd + " not handled"); break;
			}
		} catch (Account.TradeError e) {
			error(operId, e.code, e.getMessage());
		}
	}

	/** 1081 TranTTAccSettings. */
	private void accountSettings(int operId) {
		Account a = account;
		Market.Instrument fx = market.get(Market.EURUSD);
		Wire.Out o = new Wire.Out().i32(operId).i32(a.id).i32(a.leverage).i32(50).i32(20).f64(fx.min).f64(fx.max)
				.i32(Wire.time(a.openTime)).bool(!a.real).i8(a.emailType).i32(a.dateOfBirth).i8(a.gender).i8(a.marital)
				.i32(a.valuta);
		for (String s : a.person) o.str(s);
		send(1081, o);
	}

	/** 1138 TranTTInstrInfo (carries no operId). */
	private void instrumentInfo(Market.Instrument i) {
		Wire.Out o = new Wire.Out().i32(i.id).i32(TRADE_STATE).i32(i.spread).i32(i.spread).i32(10).i32(0)
				.i32(-1).i32(-1).f64(-0.5).f64(0.2).f64(i.lot).i8(2);
		// no commission (type -1) and no dividends (NL amounts); the assets have no unit names
		o.i32(-1).f64(Wire.NL_DOUBLE).f64(Wire.NL_DOUBLE).f64(Wire.NL_DOUBLE).f64(Wire.NL_DOUBLE);
		for (int k = 0; k < 4; k++) o.f64(Wire.NL_DOUBLE).i32(-1).i32(-1);
		Market.Valuta v1 = market.valutas.get(i.val1), v2 = market.valutas.get(i.val2);
		o.str(String.format(java.util.Locale.ROOT, "%.0f %s", i.lot, v1.name)).str("").str("").str(v1.full).str(v2.full);
		o.i16(5);
		for (int wd = 0; wd < 5; wd++) o.i8(wd).i8(0).i8(0).i8(23).i8(59);
		send(1138, o);
	}

	/** 1037 TranCmd64: i16 cmd, i64 param, i32 operId, string. */
	private void command64(Wire.In in) {
		int cmd = in.i16();
		long param = in.i64();
		int operId = in.i32();
		try {
			switch (cmd) {
				case 44: closeAll(operId, (int) (param >> 32), (int) param != 0); break;
				case 20: {
					Requote q = requotes.remove(param);
					if (q == null || System.currentTimeMillis() > q.deadline())
						throw new Account.TradeError(Account.E_PRICE, "the price has expired");
					q.action().run();
					break;
				}
				case 21: requotes.remove(param); break;
				default: System.err.println("stub: command64 " + cmd + " not handled"); break;
			}
		} catch (Account.TradeError e) {
			error(operId, e.code, e.getMessage());
		}
	}

	// ---- trading ----

	private interface Trade { Account.Result run(double price) throws Account.TradeError; }

	private record Requote(long deadline, Runnable action) {}

	/** Runs a trade now, or sends a requote (1052 / 1079) whose accept runs it at the quoted price. */
	private void trade(int operId, boolean ok, double price, Trade t, Wire.Out requote, int requoteType) throws Account.TradeError {
		if (ok) {
			report(operId, t.run(price));
			return;
		}
		long id = nextRequote++;
		requotes.put(id, new Requote(System.currentTimeMillis() + REQUOTE_SECONDS * 1000L, () -> {
			try {
				report(operId, t.run(price));
			} catch (Account.TradeError e) {
				error(operId, e.code, e.getMessage());
			}
		}));
		Wire.Out o = new Wire.Out().i32(operId).i64(id).bytes(requote.array()).i32(REQUOTE_SECONDS);
		send(requoteType, o);
	}

	/** 1101 TranTTDeal. */
	private void deal(int operId, Wire.In in) throws Account.TradeError {
		Market.Instrument i = Account.instrument(market, in.i32());
		double vol = in.f64();
		float price = in.f32();
		boolean buy = in.bool(), lock = in.bool();
		float sl = in.f32(), tp = in.f32();
		boolean devOn = in.bool();
		int maxDev = in.i32(), trl = in.i32();
		Account.checkVolume(i, vol);
		double current = buy ? i.ask() : i.bid();
		boolean ok = Account.checkPrice(i, price, current, devOn, maxDev);
		trade(operId, ok, current, p -> account.deal(market, i, vol, buy, lock, sl, tp, trl, p, -1, now()),
				new Wire.Out().f32((float) i.bid()).f32((float) i.ask()).i32(i.id).f64(vol).f32(price).bool(buy).bool(lock), 1052);
	}

	/** 1065 TranClosePos. */
	private void closePosition(int operId, Wire.In in) throws Account.TradeError {
		Account.Position p = account.position(in.i64());
		Market.Instrument i = Account.instrument(market, p.instrument);
		in.i32();
		float bid = in.f32(), ask = in.f32();
		boolean devOn = in.bool();
		int maxDev = in.i32();
		double current = p.vol1 > 0 ? i.bid() : i.ask();
		boolean ok = Account.checkPrice(i, p.vol1 > 0 ? bid : ask, current, devOn, maxDev);
		trade(operId, ok, current, price -> {
			Account.Result r = new Account.Result();
			account.close(market, r, account.position(p.deal), Math.abs(p.vol1), price, -1, Account.AH_CLOSE, now());
			return r;
		}, new Wire.Out().f32((float) i.bid()).f32((float) i.ask()), 1079);
	}

	/** 1066 TranCloseSumPos: every position of the instrument. */
	private void closeSummed(int operId, Wire.In in) throws Account.TradeError {
		Market.Instrument i = Account.instrument(market, in.i32());
		float bid = in.f32(), ask = in.f32();
		boolean devOn = in.bool();
		int maxDev = in.i32();
		List<Account.Position> ps = positionsOf(i.id, null);
		boolean ok = true;
		for (Account.Position p : ps)
			ok &= Account.checkPrice(i, p.vol1 > 0 ? bid : ask, p.vol1 > 0 ? i.bid() : i.ask(), devOn, maxDev);
		trade(operId, ok, 0, price -> closeAt(ps, i), new Wire.Out().f32((float) i.bid()).f32((float) i.ask()), 1079);
	}

	/** 1037 cmd 44: every position of one instrument on one side. */
	private void closeAll(int operId, int instrument, boolean buy) throws Account.TradeError {
		Market.Instrument i = Account.instrument(market, instrument);
		report(operId, closeAt(positionsOf(i.id, buy), i));
	}

	private List<Account.Position> positionsOf(int instrument, Boolean buy) throws Account.TradeError {
		List<Account.Position> ps = new ArrayList<>();
		for (Account.Position p : account.positions.values())
			if (p.instrument == instrument && (buy == null || (p.vol1 > 0) == buy)) ps.add(p);
		if (ps.isEmpty()) throw new Account.TradeError(Account.E_DEAL, "no positions to close");
		return ps;
	}

	private Account.Result closeAt(List<Account.Position> ps, Market.Instrument i) throws Account.TradeError {
		Account.Result r = new Account.Result();
		for (Account.Position p : ps)
			account.close(market, r, account.position(p.deal), Math.abs(p.vol1), p.vol1 > 0 ? i.bid() : i.ask(), -1, Account.AH_CLOSE, now());
		return r;
	}

	/** 1067 TranUnlockPos. */
	private void unlock(int operId, Wire.In in) throws Account.TradeError {
		Account.Position a = account.position(in.i64()), b = account.position(in.i64());
		report(operId, account.unlock(market, a, b, now()));
	}

	/** 1102 TranOrderPend. */
	private void pending(int operId, Wire.In in) throws Account.TradeError {
		Market.Instrument i = Account.instrument(market, in.i32());
		int duration = in.u8();
		float price = in.f32();
		double vol = in.f64();
		boolean buy = in.bool(), limit = in.bool(), lock = in.bool();
		float sl = in.f32(), tp = in.f32();
		int trl = in.i32();
		Account.checkVolume(i, vol);
		checkPrice(price);
		report(operId, account.placePending(i, duration, price, vol, buy, limit, lock, sl, tp, trl, now()));
	}

	private static void checkPrice(float price) throws Account.TradeError {
		if (Wire.isNull(price) || !(price > 0)) throw new Account.TradeError(Account.E_REQUEST, "no order price");
	}

	/** 1061 TranOrderOCO. */
	private void oco(int operId, Wire.In in) throws Account.TradeError {
		Market.Instrument i = Account.instrument(market, in.i32());
		int duration = in.u8();
		float[] price = new float[2];
		double[] vol = new double[2];
		boolean[] buy = new boolean[2], limit = new boolean[2], lock = new boolean[2];
		for (int k = 0; k < 2; k++) {
			price[k] = in.f32(); vol[k] = in.f64(); buy[k] = in.bool(); limit[k] = in.bool(); lock[k] = in.bool();
			Account.checkVolume(i, vol[k]);
			checkPrice(price[k]);
		}
		report(operId, account.placeOco(i, duration, price, vol, buy, limit, lock, now()));
	}

	/** 1062 TranOrderAct: activation price, then up to two orders it activates. */
	private void activation(int operId, Wire.In in) throws Account.TradeError {
		Market.Instrument i = Account.instrument(market, in.i32());
		int duration = in.u8();
		boolean oco = in.bool();
		float price = in.f32();
		boolean limit = in.bool(), buy = in.bool();
		int mask = in.u8();
		checkPrice(price);
		List<Object[]> seconds = new ArrayList<>();
		for (int bit = 1; bit <= 2; bit <<= 1) {
			if ((mask & bit) == 0) continue;
			float p = in.f32();
			double vol = in.f64();
			boolean b = in.bool(), l = in.bool();
			Account.checkVolume(i, vol);
			checkPrice(p);
			// the request carries no limit flag for these: it follows from the price (as the dialog shows it)
			seconds.add(new Object[] {p, vol, b, l, b ? p < i.ask() : p > i.bid()});
		}
		report(operId, account.placeActivation(i, duration, oco, price, limit, buy, seconds, now()));
	}

	/** 1104 TranOrdersChange. */
	private void changeOrders(int operId, Wire.In in) throws Account.TradeError {
		Market.Instrument i = Account.instrument(market, in.i32());
		int type = in.u8(), duration = in.u8();
		boolean oco = in.bool();
		Object[][] slots = new Object[3][];
		for (int k = 0; k < 3; k++)
			slots[k] = new Object[] {in.i32(), in.f32(), in.f64(), in.bool(), in.bool(), in.bool(), in.i64(), in.i32()};
		long[] dels = {in.i64(), in.i64(), in.i64()};
		report(operId, account.changeOrders(i, type, duration, oco, slots, dels, now()));
	}

	/** 1103 TranSetPosOrders. */
	private void positionOrders(int operId, Wire.In in) throws Account.TradeError {
		Account.Position p = account.position(in.i64());
		in.i32();
		float sl = in.f32(), tp = in.f32();
		int trl = in.i32();
		report(operId, account.setPositionOrders(p, sl, tp, trl, now()));
	}

	/** 1020 TranTTOrderDel. */
	private void deleteOrder(int operId, Wire.In in) throws Account.TradeError {
		report(operId, account.deleteOrder(account.activeOrder(in.i64()), now()));
	}

	// ---- results ----

	/** Sends the result of this client's request. */
	private void report(int operId, Account.Result r) {
		encode(account, operId, r, this);
	}

	/** 1044 TranRecsPacketEx with records 52 / 12 / 22 / 48-51 / 62, then 1106 TranOrderRes packets. */
	static void encode(Account a, int operId, Account.Result r, Session s) {
		Market m = s.market;
		if (r.hasDeals()) {
			Wire.Out recs = new Wire.Out();
			int n = 0;
			for (Account.Closed c : r.closed) {
				recs.i32(52).i64(c.pos.deal).i64(c.deal).i32(c.pos.instrument).i32(Wire.time(c.time)).f64(c.vol1)
						.f64(-c.vol1 * c.price).i8(c.ahType).i32(-1).i64(c.idOrder).i64(0).str("").str("");
				n++;
			}
			for (Account.Hist h : r.balanceOps) {
				recs.i32(12).i64(h.deal).i32(Wire.time(h.time)).i8(h.type).i32(h.valuta).f64(h.vol1).i32(-1).str("");
				n++;
			}
			if (!r.balanceOps.isEmpty()) {
				recs.i32(22).f64(a.balance);
				n++;
			}
			for (Account.Position p : r.opened) {
				Account.Order sl = a.orders.get(p.slOrder), tp = a.orders.get(p.tpOrder);
				recs.i32(sl != null ? (tp != null ? 51 : 49) : (tp != null ? 50 : 48));
				recs.i64(p.deal).i32(p.instrument).i32(Wire.time(p.openTime)).f64(p.vol1).f64(p.vol2()).i8(Account.AH_OPEN)
						.bool(p.lock).i32(-1).i64(p == r.newPosition ? r.newPositionOrder : -1);
				if (sl == null && tp == null) recs.i64(-1).i64(0);
				else {
					recs.i64(-1).i64(0);
					if (sl != null) recs.f32(sl.price).i64(sl.id);
					if (tp != null) recs.f32(tp.price).i64(tp.id);
					if (sl != null) recs.i32(sl.trl).bool(sl.trlOn);
				}
				recs.str("").str("");
				n++;
			}
			for (int c : r.instruments) {
				recs.i32(62).i32(c).i32(0).f64(a.instrumentPnl(c, m)).f64(a.marginBase(m)).f64(a.balance).i64(0);
				n++;
			}
			s.send(1044, new Wire.Out().i32(operId).i32(1).i32(0).i16(n).i8(1).i8(0).bytes(recs.array()));
		}
		for (Account.OrderMsg msg : r.orderMsgs) {
			for (int from = 0; from < msg.orders.size() || from == 0; from += 3) {
				Wire.Out o = new Wire.Out().i32(msg.operType).i32(operId).i32(msg.instrument).i8(msg.type).i8(msg.duration).i32(1);
				int to = Math.min(from + 3, msg.orders.size());
				o.i8((1 << (to - from)) - 1).str(a.login);
				for (int k = from; k < to; k++) {
					Account.Order x = msg.orders.get(k);
					o.i32(msg.ops.get(k)).i64(x.id).f32(x.price).f64(x.vol).bool(x.buy).bool(x.limit).bool(x.active)
							.i8(x.subType).i8(x.state).bool(x.lock).i64(x.boundDeal).i32(-1).i8(0x7F)
							.i64(x.ref1).i64(x.ref2).i32(Wire.time(x.timeSet)).i32(Wire.time(x.timeAct))
							.i32(Wire.time(x.timeClose)).i64(x.idDeal).i32(x.trl).bool(x.trlOn);
				}
				s.send(1106, o);
			}
		}
	}

	/** Record 55 TrRec_OrdHist4. */
	private Wire.Out orderRecord(Account.Order x) {
		return new Wire.Out().i64(x.id).i32(x.instrument).f32(x.price).f64(x.vol).bool(x.buy).bool(!x.limit).bool(x.active)
				.i8(x.type).i8(x.subType).i8(x.state).i8(x.duration).i32(Wire.time(x.timeSet)).bool(x.lock)
				.i64(x.ref1).i64(x.ref2).i32(Wire.time(x.timeAct)).i32(Wire.time(x.timeClose)).i64(x.idDeal)
				.i64(x.boundDeal).i32(x.trl).bool(x.trlOn).i32(-1).i64(0).str(account.login).str("");
	}

	// ---- history and chart ----

	private static boolean within(long t, long from, long to) {
		return (from < 0 || (t >= 0 && t >= from)) && (to < 0 || (t >= 0 && t <= to));
	}

	private static <T> List<T> lastN(List<T> l, int n) {
		return n > 0 && l.size() > n ? new ArrayList<>(l.subList(l.size() - n, l.size())) : l;
	}

	/** 1126 TranTTAccHistReq2 -> records 54. */
	private void accountHistory(int operId, Wire.In in) {
		long from = Wire.epoch(in.i32()), to = Wire.epoch(in.i32());
		int types = in.i32(), last = in.i32();
		List<Account.Hist> hs = new ArrayList<>();
		for (Account.Hist h : account.history) {
			int mask = 0;
			for (int[] t : Account.AH_TYPES) if (t[0] == h.type) mask = t[1];
			if (within(h.time, from, to) && (types == -1 || (types & mask) != 0)) hs.add(h);
		}
		List<Wire.Out> recs = new ArrayList<>();
		for (Account.Hist h : lastN(hs, last)) {
			Market.Instrument i = market.get(h.instrument);
			recs.add(new Wire.Out().i64(h.deal).i32(Wire.time(h.time)).i32(account.id).i8(h.type).i32(h.instrument)
					.i32(h.valuta).f64(h.vol1).f64(h.vol2).i16(i != null ? i.digits : 2).i32(-1).bool(h.lock)
					.i64(h.idOrder).i64(-1).i64(0).str("").str(account.login).str("").str(""));
		}
		records(operId, 54, recs);
	}

	/** 1019 TranTTOrdHistReq -> records 55. */
	private void orderHistory(int operId, Wire.In in) {
		int fields = in.i16();
		long[] t = {-1, -1, -1, -1, -1, -1};
		for (int k = 0; k < 6; k++) if ((fields & (1 << k)) != 0) t[k] = Wire.epoch(in.i32());
		int last = (fields & 0x40) != 0 ? in.i32() : 0;
		int states = (fields & 0x80) != 0 ? in.u8() : 0xFF;
		int types = (fields & 0x100) != 0 ? in.u8() : 0xFF;
		List<Account.Order> os = new ArrayList<>();
		for (Account.Order o : account.orders.values())
			if ((o.state & states) != 0 && (o.type & types) != 0 && within(o.timeSet, t[0], t[1])
					&& within(o.timeAct, t[2], t[3]) && within(o.timeClose, t[4], t[5])) os.add(o);
		List<Wire.Out> recs = new ArrayList<>();
		for (Account.Order o : lastN(os, last)) recs.add(orderRecord(o));
		records(operId, 55, recs);
	}

	/** 1049 TranGraphHistReq -> records 4 (GraphBar), newest first unless asc. */
	private void chart(int operId, Wire.In in) throws Account.TradeError {
		Market.Instrument i = Account.instrument(market, in.i32());
		int interval = in.i32(), max = in.i32();
		boolean asc = in.bool();
		long from = Wire.epoch(in.i32()), to = Wire.epoch(in.i32());
		int n = in.i16();
		long[][] excl = new long[n][];
		for (int k = 0; k < n; k++) excl[k] = new long[] {Wire.epoch(in.i32()), Wire.epoch(in.i32())};
		List<Market.Bar> bars = market.bars(i, interval, from, to, Math.min(Math.max(max, 0), 5000), System.currentTimeMillis());
		if (asc) Collections.reverse(bars);
		double half = (i.ask() - i.bid()) / 2;
		List<Wire.Out> recs = new ArrayList<>();
		next:
		for (Market.Bar b : bars) {
			for (long[] e : excl) if (within(b.time, e[0], e[1])) continue next;
			recs.add(new Wire.Out().i32(Wire.time(b.time)).f32((float) b.open).f32((float) b.high).f32((float) b.low)
					.f32((float) b.close).f32((float) (b.open + half)).f32((float) (b.high + half))
					.f32((float) (b.low + half)).f32((float) (b.close + half)).i32(0).f64(b.volume));
		}
		records(operId, 4, recs);
	}
}
