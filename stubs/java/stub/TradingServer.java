// Stand-in for the real trading server, written for this project's tests.
// Listens on a loopback address given to it (TCP, plus the UDP round-trip probe on the same
// port), keeps the accounts and the market, and moves the prices every 500 ms.
//
//   TradingServer s = new TradingServer(InetAddress.getLoopbackAddress(), 0);
//   s.start(); int port = s.port(); ... s.stop();
//
// Start command: java stub.TradingServer HOST PORT
package stub;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class TradingServer {
	/** The seeded demo account: balance 10000 USD, leverage 1:100. */
	public static final String DEMO_LOGIN = "demo1", DEMO_PASSWORD = "demo1pass";
	public static final long TICK_MS = 500;

	private final InetAddress address;
	private final int requestedPort;
	private final Random random;
	final Market market;
	final Map<String, Account> accounts = new LinkedHashMap<>();
	final List<Session> sessions = new CopyOnWriteArrayList<>();
	private int nextAccountId = 1000;
	private ServerSocket server;
	private DatagramSocket udp;
	private ScheduledExecutorService timer;

	public TradingServer(InetAddress address, int port) {
		this(address, port, 42);
	}

	/** The seed fixes the price walk, the chart history and generated passwords. */
	public TradingServer(InetAddress address, int port, long seed) {
		if (!address.isLoopbackAddress()) throw new IllegalArgumentException("not a loopback address: " + address);
		this.address = address;
		this.requestedPort = port;
		this.random = new Random(seed);
		this.market = new Market(seed, System.currentTimeMillis());
		Account seeded = new Account(this, ++nextAccountId, DEMO_LOGIN, DEMO_PASSWORD, "12345", false, 100, Market.USD,
				10000, System.currentTimeMillis() / 1000);
		seeded.person[1] = "Demo";
		seeded.person[3] = "Trader";
		accounts.put(DEMO_LOGIN, seeded);
	}

	public synchronized void start() throws IOException {
		server = new ServerSocket();
		server.bind(new InetSocketAddress(address, requestedPort));
		try {
			udp = new DatagramSocket(new InetSocketAddress(address, server.getLocalPort()));
			thread("stub-udp", this::probeLoop);
		} catch (IOException e) {
			System.err.println("stub: no UDP probe on port " + server.getLocalPort() + ": " + e.getMessage());
		}
		thread("stub-accept", this::acceptLoop);
		timer = Executors.newSingleThreadScheduledExecutor(r -> {
			Thread t = new Thread(r, "stub-ticks");
			t.setDaemon(true);
			return t;
		});
		timer.scheduleAtFixedRate(this::tick, TICK_MS, TICK_MS, TimeUnit.MILLISECONDS);
	}

	public void stop() {
		if (timer != null) timer.shutdownNow();
		try { if (server != null) server.close(); } catch (IOException e) { /* stopping */ }
		if (udp != null) udp.close();
		for (Session s : sessions) s.close();
	}

	public int port() { return server.getLocalPort(); }

	private static void thread(String name, Runnable r) {
		Thread t = new Thread(r, name);
		t.setDaemon(true);
		t.start();
	}

	private void acceptLoop() {
		while (!server.isClosed()) {
			try {
				Socket s = server.accept();
				s.setTcpNoDelay(true);
				Session session = new Session(this, s);
				sessions.add(session);
				thread("stub-client", session);
			} catch (IOException e) {
				if (!server.isClosed()) System.err.println("stub: accept failed: " + e);
			}
		}
	}

	/** The client's address-sorting probe: echoes the 8-byte request and adds an i32 round trip. */
	private void probeLoop() {
		byte[] buf = new byte[64];
		while (!udp.isClosed()) {
			try {
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				udp.receive(p);
				if (p.getLength() < 8 || buf[0] != 1) continue;
				byte[] reply = new byte[12];
				System.arraycopy(buf, 0, reply, 0, 8);
				udp.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
			} catch (IOException e) {
				if (!udp.isClosed()) System.err.println("stub: probe failed: " + e);
			}
		}
	}

	/** Moves the prices, executes reached orders, and pushes quotes and P/L to the clients. */
	private void tick() {
		try {
			synchronized (this) {
				long nowMs = System.currentTimeMillis();
				market.tick(nowMs);
				afterPriceChange(nowMs);
			}
		} catch (RuntimeException e) {
			System.err.println("stub: tick failed: " + e);
		}
	}

	private void afterPriceChange(long nowMs) {
		long now = nowMs / 1000;
		for (Account a : accounts.values())
			for (Account.Result r : a.checkOrders(market, now))
				for (Session s : sessions) if (s.account == a) Session.encode(a, 0, r, s);
		for (Session s : sessions) {
			if (s.account == null) continue;
			for (Integer id : s.subscribed.toArray(new Integer[0])) s.sendQuote(market.get(id), now);
			s.sendPnl();
		}
	}

	synchronized Account createAccount(boolean real, int leverage, int valuta, double deposit) {
		int id = ++nextAccountId;
		Account a = new Account(this, id, (real ? "real" : "demo") + id, newPassword(), newPhonePassword(), real,
				leverage, valuta, deposit, System.currentTimeMillis() / 1000);
		accounts.put(a.login, a);
		return a;
	}

	synchronized String newPassword() { return randomText("abcdefghijkmnpqrstuvwxyz23456789", 8); }

	synchronized String newPhonePassword() { return randomText("0123456789", 6); }

	private String randomText(String chars, int n) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < n; i++) b.append(chars.charAt(random.nextInt(chars.length())));
		return b.toString();
	}

	// ---- for tests ----

	public synchronized Account account(String login) { return accounts.get(login); }

	public synchronized List<Account> accounts() { return new ArrayList<>(accounts.values()); }

	/** Number of connections that have logged in. */
	public int clients() {
		int n = 0;
		for (Session s : sessions) if (s.account != null) n++;
		return n;
	}

	public double bid(int instrument) { return market.get(instrument).bid(); }

	public double ask(int instrument) { return market.get(instrument).ask(); }

	/** Sets an instrument's bid now (the walk goes on from there), executing any order it reaches. */
	public synchronized void setBid(int instrument, double bid) {
		long nowMs = System.currentTimeMillis();
		market.setBid(market.get(instrument), bid, nowMs);
		afterPriceChange(nowMs);
	}

	/** Instruments the logged-in clients of an account are subscribed to. */
	public Set<Integer> subscribed(String login) {
		Set<Integer> res = new TreeSet<>();
		for (Session s : sessions)
			if (s.account != null && s.account.login.equals(login)) synchronized (s.subscribed) { res.addAll(s.subscribed); }
		return res;
	}

	/** Opens a market position on an account at the current price, as a deal of its own would. */
	public synchronized void openPosition(String login, int instrument, double vol, boolean buy) throws Exception {
		Market.Instrument i = market.get(instrument);
		accounts.get(login).deal(market, i, vol, buy, false, Wire.NL_FLOAT, Wire.NL_FLOAT, -1, buy ? i.ask() : i.bid(), -1,
				System.currentTimeMillis() / 1000);
	}

	/** Places a pending buy limit order on an account, 100 points under the ask. */
	public synchronized void placeOrder(String login, int instrument, double vol) {
		Market.Instrument i = market.get(instrument);
		accounts.get(login).placePending(i, 0, (float) (i.ask() - 100 * i.point()), vol, true, true, false, Wire.NL_FLOAT,
				Wire.NL_FLOAT, -1, System.currentTimeMillis() / 1000);
	}

	/** Sends a system message (1004 cmd 16) to every logged-in client; returns how many got it. */
	public synchronized int pushSystemMessage(String text) {
		int n = 0;
		for (Session s : sessions) {
			if (s.account == null) continue;
			s.send(1004, new Wire.Out().i16(16).i32(0).str(text));
			n++;
		}
		return n;
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.err.println("usage: java stub.TradingServer HOST PORT");
			System.exit(2);
		}
		TradingServer s = new TradingServer(InetAddress.getByName(args[0]), Integer.parseInt(args[1]));
		s.start();
		System.out.println("stand-in trading server on " + args[0] + ":" + s.port() + ", login " + DEMO_LOGIN + " / " + DEMO_PASSWORD);
		Thread.currentThread().join();
	}
}
