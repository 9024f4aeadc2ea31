// Stand-in for the real trading server, written for this project's tests.
// Deposit currencies, instruments and their categories, prices moving by a seeded bounded
// random walk, and chart bars built from that price path.
package stub;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

public final class Market {
	public static final int USD = 1, EUR = 2, GBP = 3, JPY = 4, XAU = 5;
	public static final int EURUSD = 1, GBPUSD = 2, USDJPY = 3, XAUUSD = 4;
	static final int CAT_FOREX = 1, CAT_METALS = 2;
	/** Bar intervals (minutes) of the eight current bars in 1063. */
	static final int[] INTERVALS = {1, 5, 15, 30, 60, 240, 1440, 10080};
	/** Furthest the chart path is generated back from the start, in minutes (about 10 years). */
	private static final long MAX_BACK = 10L * 366 * 1440;

	static final class Valuta {
		final int id;
		final String name, full;
		Valuta(int id, String name, String full) { this.id = id; this.name = name; this.full = full; }
	}

	public static final class Instrument {
		public final int id, val1, val2, digits, category;
		public final String name, full;
		final int big, small, spread, attributes;
		final float leverage;
		final double min, max, lot, base;
		final Random rnd;
		volatile double bid;
		/** Minute -> {open, high, low, close} of the live path since the server started. */
		final TreeMap<Long, double[]> live = new TreeMap<>();
		final long startMinute;
		final double startBid;

		Instrument(int id, String name, String full, int val1, int val2, int digits, int small, int spread,
				float leverage, double min, double max, double lot, int attributes, int category, double base,
				long seed, long startMinute) {
			this.id = id; this.name = name; this.full = full; this.val1 = val1; this.val2 = val2;
			this.digits = digits; this.big = 2; this.small = small; this.spread = spread;
			this.leverage = leverage; this.min = min; this.max = max; this.lot = lot;
			this.attributes = attributes; this.category = category; this.base = base;
			this.rnd = new Random(seed * 31 + id);
			this.startMinute = startMinute;
			this.bid = this.startBid = round(base * (1 + (rnd.nextDouble() - 0.5) * 0.004));
		}

		public double point() { return Math.pow(10, -digits); }
		double round(double price) { double p = Math.pow(10, digits); return Math.round(price * p) / p; }
		public double bid() { return bid; }
		public double ask() { return round(bid + spread * point()); }
		/** Pips between two prices. */
		double pips(double a, double b) { return Math.abs(a - b) / point(); }
	}

	final Map<Integer, Valuta> valutas = new LinkedHashMap<>();
	final Map<Integer, Instrument> instruments = new LinkedHashMap<>();
	final long seed;

	Market(long seed, long nowMs) {
		this.seed = seed;
		valutas.put(USD, new Valuta(USD, "USD", "US Dollar"));
		valutas.put(EUR, new Valuta(EUR, "EUR", "Euro"));
		valutas.put(GBP, new Valuta(GBP, "GBP", "British Pound"));
		valutas.put(JPY, new Valuta(JPY, "JPY", "Japanese Yen"));
		valutas.put(XAU, new Valuta(XAU, "XAU", "Gold (troy ounce)"));
		long m = nowMs / 60000;
		add(new Instrument(EURUSD, "EURUSD", "Euro vs US Dollar", EUR, USD, 5, 1, 12, 100, 1000, 10000000, 100000, 2, CAT_FOREX, 1.0850, seed, m));
		add(new Instrument(GBPUSD, "GBPUSD", "British Pound vs US Dollar", GBP, USD, 5, 1, 18, 100, 1000, 10000000, 100000, 2, CAT_FOREX, 1.2650, seed, m));
		add(new Instrument(USDJPY, "USDJPY", "US Dollar vs Japanese Yen", USD, JPY, 3, 1, 15, 100, 1000, 10000000, 100000, 2, CAT_FOREX, 151.20, seed, m));
		add(new Instrument(XAUUSD, "XAUUSD", "Gold vs US Dollar", XAU, USD, 2, 0, 40, 50, 1, 100000, 100, 0, CAT_METALS, 2330.00, seed, m));
		for (Instrument i : instruments.values()) record(i, nowMs);
	}

	private void add(Instrument i) { instruments.put(i.id, i); }

	Instrument get(int id) { return instruments.get(id); }

	static String categoryName(int id) { return id == CAT_FOREX ? "Forex" : "Metals"; }

	/** One step of the bounded random walk for every instrument. */
	void tick(long nowMs) {
		for (Instrument i : instruments.values()) {
			double step = i.rnd.nextGaussian() * 1.5 * i.point() - (i.bid - i.base) * 0.002;
			i.bid = i.round(Math.max(i.base * 0.95, Math.min(i.base * 1.05, i.bid + step)));
			record(i, nowMs);
		}
	}

	/** Sets an instrument's bid (tests use it to reach order levels). */
	void setBid(Instrument i, double bid, long nowMs) {
		i.bid = i.round(bid);
		record(i, nowMs);
	}

	private static void record(Instrument i, long nowMs) {
		synchronized (i.live) {
			long m = nowMs / 60000;
			double[] b = i.live.get(m);
			if (b == null) i.live.put(m, new double[] {i.bid, i.bid, i.bid, i.bid});
			else { b[1] = Math.max(b[1], i.bid); b[2] = Math.min(b[2], i.bid); b[3] = i.bid; }
		}
	}

	/** Amount in valuta `from` expressed in valuta `to`, through USD at the current bids. */
	double convert(double amount, int from, int to) {
		return from == to ? amount : fromUsd(toUsd(amount, from), to);
	}

	private double toUsd(double amount, int val) {
		if (val == USD) return amount;
		for (Instrument i : instruments.values()) {
			if (i.val1 == val && i.val2 == USD) return amount * i.bid;
			if (i.val1 == USD && i.val2 == val) return amount / i.bid;
		}
		return amount;
	}

	private double fromUsd(double amount, int val) {
		return val == USD ? amount : amount / toUsd(1, val);
	}

	// ---- price path and bars ----

	/** Walks the seeded path backwards from the start price, one minute at a time. */
	private static final class Walker {
		final Instrument in;
		long m;
		double p;
		Walker(Instrument in) { this.in = in; m = in.startMinute; p = in.startBid; }

		double sigma() { return in.base * 0.00005; }

		/** Path price at minute t (t <= start, called with decreasing t). */
		double at(long t) {
			while (m > t) {
				p = in.round(p + sigma() * noise(in.id, m, 0) - (p - in.base) * 0.00002);
				p = Math.max(in.base * 0.95, Math.min(in.base * 1.05, p));
				m--;
			}
			return p;
		}

		/** {open, high, low, close} of minute t. */
		double[] minute(long t) {
			if (t >= in.startMinute) {
				synchronized (in.live) {
					Map.Entry<Long, double[]> e = in.live.floorEntry(t);
					if (e == null) { double s = in.startBid; return new double[] {s, s, s, s}; }
					if (e.getKey() == t) return e.getValue().clone();
					double c = e.getValue()[3];
					return new double[] {c, c, c, c};
				}
			}
			double c = at(t + 1), o = at(t);
			double hi = in.round(Math.max(o, c) + Math.abs(noise(in.id, t, 1)) * sigma() * 0.5);
			double lo = in.round(Math.min(o, c) - Math.abs(noise(in.id, t, 2)) * sigma() * 0.5);
			return new double[] {o, hi, lo, c};
		}
	}

	/** Deterministic value in [-1.7, 1.7] from (instrument, minute, salt). */
	private static double noise(int id, long m, int salt) {
		long x = m * 0x9E3779B97F4A7C15L + id * 0xC2B2AE3D27D4EB4FL + salt * 0x165667B19E3779F9L;
		x ^= x >>> 33; x *= 0xFF51AFD7ED558CCDL; x ^= x >>> 33; x *= 0xC4CEB9FE1A85EC53L; x ^= x >>> 33;
		return ((x >>> 11) * 0x1.0p-53 - 0.5) * 3.46;
	}

	/** Start minute of the bar of `interval` minutes holding minute m (weeks start on Monday). */
	static long align(long m, int interval) {
		long off = interval == 10080 ? 4 * 1440 : 0;
		return Math.floorDiv(m - off, interval) * interval + off;
	}

	/** A chart bar: start time (epoch s), bid OHLC, volume. */
	static final class Bar {
		final long time;
		final double open, high, low, close;
		final int volume;
		Bar(long time, double open, double high, double low, double close, int volume) {
			this.time = time; this.open = open; this.high = high; this.low = low; this.close = close; this.volume = volume;
		}
	}

	/**
	 * Bars of `interval` minutes, newest first: starting at or before toSec (now when -1), not
	 * before fromSec (no limit when -1), at most maxCount.
	 */
	List<Bar> bars(Instrument in, int interval, long fromSec, long toSec, int maxCount, long nowMs) {
		List<Bar> res = new ArrayList<>();
		if (interval <= 0) return res;
		long now = nowMs / 60000;
		long last = align(toSec < 0 ? now : Math.min(now, toSec / 60), interval);
		Walker w = new Walker(in);
		for (long bs = last; res.size() < maxCount; bs -= interval) {
			if (fromSec >= 0 && bs * 60 < fromSec) break;
			if (bs < in.startMinute - MAX_BACK) break;
			double o = 0, h = -Double.MAX_VALUE, l = Double.MAX_VALUE, c = 0;
			int n = 0;
			for (long t = Math.min(bs + interval - 1, now); t >= bs; t--, n++) {
				double[] b = w.minute(t);
				if (n == 0) c = b[3];
				o = b[0];
				h = Math.max(h, b[1]);
				l = Math.min(l, b[2]);
			}
			res.add(new Bar(bs * 60, o, h, l, c, n * 10 + (int) Math.abs(noise(in.id, bs, 3) * 5)));
		}
		return res;
	}
}
