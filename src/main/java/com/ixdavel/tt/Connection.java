/*
 * Keeps a client's TCP link to one server, chosen from a real and a demo address list, and stores
 * the connection settings, logins and address lists in SharedPreferences. connect() picks the
 * current address and builds an unconnected socket, which is a SOCKS socket in mode 1. It then
 * starts a ConnectionThread, which connects (to the proxy host in mode 2), runs onConnect and
 * loops onReadyRead. onReadyRead reads an 8-byte header and then the body, checks the CRC, hands
 * each transaction to kernel.onReceive, and between reads flushes the queue that sendTran fills.
 * Failures end in onClose, which tears the socket down and, while still connecting or authorizing,
 * moves to the next active address and reconnects. UdpConnThread probes measure each address's
 * round trip so that sortAddresses can order the lists.
 */
package com.ixdavel.tt;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.ixdavel.tt.trans.Base64;
import com.ixdavel.tt.trans.Common;
import com.ixdavel.tt.trans.Common.ClOperType;
import com.ixdavel.tt.trans.TRAN_HDR;
import com.ixdavel.tt.trans.TranAddrList;
import com.ixdavel.tt.trans.Transaction;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Authenticator;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.TreeMap;
import java.util.Vector;
import java.util.concurrent.Semaphore;

public class Connection {

	public TTMain kernel;

	/**
	 * Working address lists that connect() and nextAddress walk; an entry may be inactive, and
	 * with auto-sort on they are ordered by rtt.
	 */
	public Vector<ConnAddr> srv_real;
	public Vector<ConnAddr> srv_demo;

	/**
	 * Default lists, filled from resource strings or stored preferences, and replaced by
	 * onTr_AddrList with the list the server sends.
	 */
	public Vector<ConnAddr> srv_real_def;
	public Vector<ConnAddr> srv_demo_def;

	/**
	 * Index of the current address in srv_real / srv_demo. A value equal to the list size means
	 * none is chosen, and connect() then restarts from the first active entry.
	 */
	public int conn_addr_r_it;
	public int conn_addr_d_it;

	public Vector<ConnLogin> logins;

	/**
	 * The current login, held as a copy of a matching entry in logins rather than as a reference
	 * into that list.
	 */
	public ConnLogin login;
	
	/**
	 * A null socket is what isClosed() reports as closed; onClose and disconnect set it back to
	 * null.
	 */
	public Socket socket = null;
	public boolean isConnected;
	public int port;
	public String host;
	public ProxyLogin proxy;
	public ProxyLogin http_proxy;
	public long lastConnect;

	public String server;
	
	/**
	 * Two permits, fair; acquired around sendQueue access in sendTran and onSend.
	 */
	private Semaphore semaphore;
	public ConnectionThread thread;
	
	public Common.ConnState state;

	/**
	 * 1 makes connect() build a SOCKS socket; 2 makes the connection thread connect to proxy.host
	 * and open an HTTP CONNECT tunnel; other values connect to host:port directly.
	 */
	public int mode;
	public int http_mode;
	public int reconnect;
	public boolean auto_sort_addresses;
	/**
	 * Milliseconds at which the last probe round began; 0 means no round has run yet.
	 */
	public long auto_sort_start;

	public BufferedInputStream read_buffer;
	public BufferedOutputStream write_buffer;

	public int lastOperId;
	
	public TreeMap<Integer, TRequest> requests;
	public boolean isReal;

	public ConnAddrComparator addrComparator;

	/**
	 * Receive state: recvRead counts bytes already in recvData, and recvRemain counts bytes still
	 * needed before the current header or body is complete.
	 */
	TRAN_HDR recvHdr;
	int recvRead, recvRemain;
	ByteBuffer recvData; // short len, short type, int crc; data[len]
	
	/**
	 * Encoded transactions waiting to be written; the first short of each buffer is the body
	 * length, so a frame is 8 + that many bytes.
	 */
	Vector<ByteBuffer> sendQueue; // short len, short type, int crc; data[len]
	ByteBuffer sendData;
	int sendRemain;
	
	int sendSize;
	
	/**
	 * Shared counter that each UdpConnThread increments, so every probe carries a fresh id to
	 * match against its reply.
	 */
	public short udpOperId;
	public boolean auto_sort_started;

	/**
	 * Lists and buffers start empty; settings are filled in by init() or resetSettings(), and
	 * requests exists only after init(), so send() and onClose() need init() first.
	 */
	public Connection(TTMain parent)
	{
		kernel = parent;
		
		semaphore = new Semaphore(2, true);
		
		isConnected = false;
		socket = null;
		server = "";
		host = "";
		proxy = new ProxyLogin();
		http_proxy = new ProxyLogin();
		
		srv_real = new Vector<ConnAddr>();
		srv_demo = new Vector<ConnAddr>();

		srv_real_def = new Vector<ConnAddr>();
		srv_demo_def = new Vector<ConnAddr>();
		
		conn_addr_r_it = 0;
		conn_addr_d_it = 0;
		
		logins = new Vector<ConnLogin>();
		
		login = new ConnLogin();
		
		addrComparator = new ConnAddrComparator();
		
		recvHdr = new TRAN_HDR();
		// Zero-length placeholders. onReadyRead allocates a fresh recvData before the first read,
		// and sendCurTran treats a zero-capacity sendData as nothing to send.
		recvData = ByteBuffer.allocate(0);
		recvData.order(ByteOrder.nativeOrder());
		
		sendQueue = new Vector<ByteBuffer>();
		sendData = ByteBuffer.allocate(0);
		sendData.order(ByteOrder.nativeOrder());
	}
	
	/**
	 * Restores default values in memory without writing preferences; logins and the current login
	 * are left alone. The resource strings hold entries like "hostA:443|hostB:80", split on '|'
	 * and then on ':'; an entry without exactly one colon is skipped, and a non-numeric port makes
	 * Integer.parseInt throw.
	 */
	public void resetSettings()
	{
		mode = 0;
		http_mode = 0;
		reconnect = 10;
		proxy.empty();
		auto_sort_addresses = true;
		auto_sort_start = 0;
		http_proxy.empty();

		srv_real_def.clear();
		String addr_list = kernel.getString(R.string.def_addr_list_real);
		String addr[] = addr_list.split("\\|");
		for (int i = 0; i < addr.length; i++)
		{
			String str[] = addr[i].split("\\:");
			if (str.length == 2)
			{
				srv_real_def.add( new ConnAddr(str[0], Integer.parseInt(str[1]), true, true) );
			}
		}
		srv_demo_def.clear();
		addr_list = kernel.getString(R.string.def_addr_list_demo);
		addr = addr_list.split("\\|");
		for (int i = 0; i < addr.length; i++)
		{
			String str[] = addr[i].split("\\:");
			if (str.length == 2)
			{
				srv_demo_def.add( new ConnAddr(str[0], Integer.parseInt(str[1]), true, true) );
			}
		}
		
		// Both lists were just cleared, so the size checks below pass and each working list
		// becomes fresh ConnAddr copies of the defaults; later edits to a working entry leave the
		// default untouched.
		srv_real.clear();
		srv_demo.clear();
		
		if (srv_real.size() == 0) {
			for (int i = 0; i < srv_real_def.size(); i++) {
				srv_real.add(new ConnAddr(srv_real_def.get(i)));
			}
		}
		if (srv_demo.size() == 0) {
			for (int i = 0; i < srv_demo_def.size(); i++) {
				srv_demo.add(new ConnAddr(srv_demo_def.get(i)));
			}
		}
	}

	/**
	 * Indexed keys (Login0, Srv0, Srv1, …) are read until the first missing index, so a gap ends
	 * the read, and empty values are skipped. Defaults come from the resource strings when none
	 * are stored, and working lists are copied from the defaults when none are stored.
	 */
	public void loadSettings()
	{
		String str = null;

		mode = 0;
		http_mode = 0;
		reconnect = 10;
		proxy.empty();
		auto_sort_addresses = true;
		auto_sort_start = 0;
		http_proxy.empty();
		srv_real.clear();
		srv_demo.clear();
		logins.clear();
		
		SharedPreferences prefs = kernel.getSharedPreferences("CONNECT", 0);
		mode = prefs.getInt("Mode", 0);
		// The stored HTTPMode falls back to 2 here, while resetSettings and the lines above use 0.
		http_mode = prefs.getInt("HTTPMode", 2);
		reconnect = prefs.getInt("Reconnect", reconnect);
		proxy.load( prefs.getString("Proxy", "") );
		http_proxy.load(prefs.getString("HTTPProxy", ""));
		auto_sort_addresses = prefs.getBoolean("AutoSort", auto_sort_addresses);
		
		prefs = kernel.getSharedPreferences("LOGINS", 0);
		// Only the user name comes from current_login; the rest of login is replaced below only if
		// a stored entry has the same user.
		login.user = prefs.getString("current_login", "");
		for (int i=0;;i++) {
			str = String.format(Locale.ENGLISH, "Login%d", i);
			if (!prefs.contains(str))
				break;
			str = prefs.getString(str, "");
			if (str.length() > 0) {
				ConnLogin login_ = new ConnLogin();
				login_.load(str);
				logins.add(login_);
				// No break, so if several entries share the user name the last one becomes
				// current.
				if (login.user.equals(login_.user)) {
					login = new ConnLogin(login_);
				}
			}
		}
		
		prefs = kernel.getSharedPreferences("REAL_SERVERS", 0);
		for (int i=0;;i++) {
			str = String.format(Locale.ENGLISH, "Srv%d", i);
			if (!prefs.contains(str))
				break;
			str = prefs.getString(str, "");
			if (str.length() > 0) {
				ConnAddr addr = new ConnAddr();
				addr.load(str);
				srv_real.add(addr);
			}
		}
		
		prefs = kernel.getSharedPreferences("DEMO_SERVERS", 0);
		for (int i=0;;i++) {
			str = String.format(Locale.ENGLISH, "Srv%d", i);
			if (!prefs.contains(str))
				break;
			str = prefs.getString(str, "");
			if (str.length() > 0) {
				ConnAddr addr = new ConnAddr();
				addr.load(str);
				srv_demo.add(addr);
			}
		}
		
		prefs = kernel.getSharedPreferences("REAL_DEF_SERVERS", 0);
		for (int i=0;;i++) {
			str = String.format(Locale.ENGLISH, "Srv%d", i);
			if (!prefs.contains(str))
				break;
			str = prefs.getString(str, "");
			if (str.length() > 0) {
				ConnAddr addr = new ConnAddr();
				addr.load(str);
				srv_real_def.add(addr);
			}
		}
		
		prefs = kernel.getSharedPreferences("DEMO_DEF_SERVERS", 0);
		for (int i=0;;i++) {
			str = String.format(Locale.ENGLISH, "Srv%d", i);
			if (!prefs.contains(str))
				break;
			str = prefs.getString(str, "");
			if (str.length() > 0) {
				ConnAddr addr = new ConnAddr();
				addr.load(str);
				srv_demo_def.add(addr);
			}
		}
		
		if (srv_real_def.size() == 0)
		{
			String addr_list = kernel.getString(R.string.def_addr_list_real);
			String addr[] = addr_list.split("\\|");
			for (int i = 0; i < addr.length; i++)
			{
				String s[] = addr[i].split("\\:");
				if (s.length == 2)
				{
					srv_real_def.add( new ConnAddr(s[0], Integer.parseInt(s[1]), true, true) );
				}
			}
		}
		if (srv_demo_def.size() == 0)
		{
			String addr_list = kernel.getString(R.string.def_addr_list_demo);
			String addr[] = addr_list.split("\\|");
			for (int i = 0; i < addr.length; i++)
			{
				String s[] = addr[i].split("\\:");
				if (s.length == 2)
				{
					srv_demo_def.add( new ConnAddr(s[0], Integer.parseInt(s[1]), true, true) );
				}
			}
		}
		
		if (srv_real.size() == 0) {
			for (int i = 0; i < srv_real_def.size(); i++) {
				srv_real.add(new ConnAddr(srv_real_def.get(i)));
			}
		}
		if (srv_demo.size() == 0) {
			for (int i = 0; i < srv_demo_def.size(); i++) {
				srv_demo.add(new ConnAddr(srv_demo_def.get(i)));
			}
		}
	}
	
	/**
	 * Each preference file is cleared before it is rewritten with indices 0..n-1, so stale keys at
	 * higher indices cannot reappear through the read-until-missing loops of loadSettings.
	 * ConnLogin.save writes the password only when its save flag is set.
	 */
	public void saveSettings()
	{
		SharedPreferences prefs = kernel.getSharedPreferences("CONNECT", 0);
		SharedPreferences.Editor ed = prefs.edit();
		
		ed.putInt("Mode", mode);
		ed.putInt("HTTPMode", http_mode);
		ed.putInt("Reconnect", reconnect);
		ed.putString("Proxy", proxy.save());
		ed.putString("HTTPProxy", http_proxy.save());
		ed.putBoolean("AutoSort", auto_sort_addresses);
		ed.commit();
		
		prefs = kernel.getSharedPreferences("LOGINS", 0);
		ed = prefs.edit();
		
		ed.clear();
		for(int i=0; i<logins.size(); ++i) {
			ConnLogin login_ = logins.get(i);
			String s_key = String.format(Locale.ENGLISH, "Login%d", i);
			ed.putString(s_key, login_.save());
		}
		
		ed.putString("current_login", login.user);
		ed.commit();
		prefs = kernel.getSharedPreferences("REAL_SERVERS", 0);
		ed = prefs.edit();
		ed.clear();
		
		for (int i = 0; i < srv_real.size(); i++) {
			ConnAddr addr = srv_real.get(i);
			String s_key = String.format(Locale.ENGLISH, "Srv%d", i);
			ed.putString(s_key, addr.save());
		}
		ed.commit();
		prefs = kernel.getSharedPreferences("DEMO_SERVERS", 0);
		ed = prefs.edit();
		ed.clear();
		
		for (int i = 0; i < srv_demo.size(); i++) {
			ConnAddr addr = srv_demo.get(i);
			String s_key = String.format(Locale.ENGLISH, "Srv%d", i);
			ed.putString(s_key, addr.save());
		}
		ed.commit();
		
		prefs = kernel.getSharedPreferences("REAL_DEF_SERVERS", 0);
		ed = prefs.edit();
		ed.clear();
		
		for (int i = 0; i < srv_real_def.size(); i++) {
			ConnAddr addr = srv_real_def.get(i);
			String s_key = String.format(Locale.ENGLISH, "Srv%d", i);
			ed.putString(s_key, addr.save());
		}
		ed.commit();
		prefs = kernel.getSharedPreferences("DEMO_DEF_SERVERS", 0);
		ed = prefs.edit();
		ed.clear();
		
		for (int i = 0; i < srv_demo_def.size(); i++) {
			ConnAddr addr = srv_demo_def.get(i);
			String s_key = String.format(Locale.ENGLISH, "Srv%d", i);
			ed.putString(s_key, addr.save());
		}
		ed.commit();
	}
	
	/**
	 * Rewrites LOGINS and refreshes the current login from the last entry with the same user. If
	 * the user is no longer listed, for example after a removal, login is emptied and
	 * current_login is stored as "".
	 */
	public void saveLogins() {
		SharedPreferences prefs = kernel.getSharedPreferences("LOGINS", 0);
		SharedPreferences.Editor ed = prefs.edit();
		
		ed.clear();
		boolean b = false;
		for(int i=0; i<logins.size(); ++i) {
			ConnLogin login_ = logins.get(i);
			String s_key = String.format(Locale.ENGLISH, "Login%d", i);
			ed.putString(s_key, login_.save());
			if (login.user.equals(login_.user)) {
				login = new ConnLogin(login_);
				b = true;
			}
		}
		
		if (!b) {
			login.empty();
		}
		
		ed.putString("current_login", login.user);
		ed.commit();
	}
	
	/**
	 * Reads the committed name straight from preferences, not from the in-memory login.
	 */
	public String getSafeLoginName()
	{
		SharedPreferences prefs = kernel.getSharedPreferences("LOGINS", 0);
		
		return prefs.getString("current_login", "");
	}
	
	/**
	 * Unlike loadSettings, this leaves logins unchanged and stops at the first entry whose user
	 * matches.
	 */
	public void loadCurrentLogin()
	{
		SharedPreferences prefs = kernel.getSharedPreferences("LOGINS", 0);
		login.user = prefs.getString("current_login", "");
		for (int i=0;;i++) {
			String s_key = String.format(Locale.ENGLISH, "Login%d", i);
			if (!prefs.contains(s_key))
				break;
			String str = prefs.getString(s_key, "");
			if (str.length() > 0) {
				ConnLogin login_ = new ConnLogin();
				login_.load(str);
				if (login.user.equals(login_.user)) {
					login = new ConnLogin(login_);
					break;
				}
			}
		}
	}
	
	/**
	 * A new round starts when none has run or when an hour (3,600,000 ms) has passed; otherwise a
	 * running round that has lasted 10,000 ms is stopped and sorted. Example: a round started at
	 * S, a call at S+12,000 stops it, and a call at S+3,600,000 starts the next one. t is compared
	 * against a value taken from System.currentTimeMillis.
	 */
	public void startSortAddresses(long t)
	{
		if ( !auto_sort_addresses ) return;
		
		if (auto_sort_start == 0 || Math.abs(t - auto_sort_start) >= 3600000)
		{
			auto_sort_start = System.currentTimeMillis();
			
			// startRoundTrip skips inactive addresses and starts one UdpConnThread for each active
			// one.
			for (int i=0; i<srv_real.size(); ++i) {
				srv_real.get(i).startRoundTrip();
			}
			for (int i=0; i<srv_demo.size(); ++i) {
				srv_demo.get(i).startRoundTrip();
			}
			auto_sort_started = true;
		}
		else if (auto_sort_started && auto_sort_start != 0 && Math.abs(t - auto_sort_start) >= 10000)
		{
			stopSortAddresses(true);
		}
	}
	
	/**
	 * Closing each probe socket makes a receive still waiting in its UdpConnThread throw, which
	 * ends that thread. Settings are saved even when sort is false.
	 */
	public void stopSortAddresses(boolean sort)
	{
		if ( !auto_sort_addresses ) return;
		
		for (int i=0; i<srv_real.size(); ++i) {
			srv_real.get(i).stopRoundTrip();
		}
		for (int i=0; i<srv_demo.size(); ++i) {
			srv_demo.get(i).stopRoundTrip();
		}

		if (sort) {
			sortAddresses();
		}
		saveSettings();
		auto_sort_started = false;
	}
	
	/**
	 * The comparator puts active entries first, in ascending rtt; Collections.sort is stable, so
	 * ties keep their order. Setting the index to the size marks no current address, so the next
	 * connect() goes through nextAddress(true) and starts from the fastest active entry.
	 */
	public void sortAddresses()
	{
		if ( !auto_sort_addresses ) return;
		
		Collections.sort(srv_real, addrComparator);
		conn_addr_r_it = srv_real.size();
		
		Collections.sort(srv_demo, addrComparator);
		conn_addr_d_it = srv_demo.size();
		
		saveSettings();
	}
	
	/**
	 * Undoes the slow penalty on every entry; Math.max keeps rtt from going negative. Example: rtt
	 * 25,000 becomes 5,001, and rtt 12,000 becomes 0.
	 */
	public void resetAddressesSlow()
	{
		for (int i=0; i<srv_real.size(); ++i) {
			ConnAddr addr = srv_real.get(i);
			addr.slow = false;
			addr.rtt = Math.max(0, addr.rtt - 19999);
		}
		for (int i=0; i<srv_demo.size(); ++i) {
			ConnAddr addr = srv_demo.get(i);
			addr.slow = false;
			addr.rtt = Math.max(0, addr.rtt - 19999);
		}
	}
	
	/**
	 * Counts active addresses whose start_time is 0, meaning no probe is waiting on them, and
	 * stops counting at max. It is true only when both lists reach max, so a list with fewer than
	 * max active entries keeps it false. It is false whenever sorting is off or no round is
	 * running.
	 */
	public boolean isAddressesProcessed(int max)
	{
		if ( !auto_sort_addresses || !auto_sort_started )
			return false;
		
		int r = 0;
		for (int i=0; i<srv_real.size() && r < max; ++i) {
			ConnAddr addr = srv_real.get(i);
			if (addr.active && addr.start_time == 0)
				++r;
		}
		int d = 0;
		for (int i=0; i<srv_demo.size() && d < max; ++i) {
			ConnAddr addr = srv_demo.get(i);
			if (addr.active && addr.start_time == 0)
				++d;
		}
		
		return r >= max && d >= max;
	}
	
	/**
	 * Marks the current address slow, adds the 19999 penalty and moves it to the end. Example:
	 * [A,B,C] with index 0 becomes [B,C,A] with index -1, and nextAddress(false) then moves to 0,
	 * which is B. When the address was already last it returns to the same slot and the index
	 * stays.
	 */
	public void setAddressSlow()
	{
		if (isReal) {
			if (conn_addr_r_it < srv_real.size())
			{
				ConnAddr addr = srv_real.get(conn_addr_r_it);
				addr.slow = true;
				addr.rtt += 19999;

				srv_real.remove(conn_addr_r_it);
				srv_real.add(addr);
				saveSettings();

				if (conn_addr_r_it < srv_real.size() - 1) {
					conn_addr_r_it--;
				}
			}
		} else {
			if (conn_addr_d_it < srv_demo.size())
			{
				ConnAddr addr = srv_demo.get(conn_addr_d_it);
				addr.slow = true;
				addr.rtt += 19999;

				srv_demo.remove(conn_addr_d_it);
				srv_demo.add(addr);
				saveSettings();

				if (conn_addr_d_it < srv_demo.size() - 1)
					conn_addr_d_it--;
			}
		}
	}
	
	/**
	 * Removes the penalty only from a flagged address and leaves it where it is in the list.
	 */
	public void resetAddressSlow()
	{
		if (isReal) {
			if (conn_addr_r_it < srv_real.size())
			{
				ConnAddr addr = srv_real.get(conn_addr_r_it);
				if ( addr.slow ) {
					addr.slow = false;
					addr.rtt = Math.max(0, addr.rtt - 19999);
				}
			}
		} else {
			if (conn_addr_d_it < srv_demo.size())
			{
				ConnAddr addr = srv_demo.get(conn_addr_d_it);
				if ( addr.slow ) {
					addr.slow = false;
					addr.rtt = Math.max(0, addr.rtt - 19999);
				}
			}
		}
	}
	
	public ConnLogin getCurrentLogin()
	{
		return this.login;
	}
	
	/**
	 * Duplicates are not checked. When curr is set, the new login becomes current before
	 * saveLogins runs, so saveLogins keeps it current and isReal follows its real flag.
	 */
	public void appendLogin(ConnLogin value, boolean curr)
	{
		logins.add( value );
		
		if (curr) {
			login = new ConnLogin(value);
			saveLogins();
			isReal = login.real;
		} else {
			saveLogins();
		}
	}
	
	public void setState(Common.ConnState value)
	{
		state = value;
	}
	
	/**
	 * Copies the password and save flag into the first listed entry with the same user; the real
	 * flag is not copied into the list, though isReal still follows the current login.
	 */
	void saveCurrentLogin()
	{
		for (int i=0; i<logins.size(); ++i)
		{
			if (logins.get(i).user.equals(login.user))
			{
				logins.get(i).pass = login.pass;
				logins.get(i).save = login.save;
				break;
			}
		}
		
		saveLogins();
		
		isReal = login.real;
	}
	
	void initSend()
	{
		sendData.clear();
		sendRemain = sendSize = 0;
	}
	void releaseSendData()
	{
		sendData.clear();
		initSend();
	}
	
	/**
	 * Clearing recvIsBody makes the next read expect an 8-byte header.
	 */
	void initRecv()
	{
		recvIsBody = false;
		recvRemain = recvRead = 0;
		recvData.clear();
	}
	void releaseRecvData()
	{
		initRecv();
	}
	
	/**
	 * Reads into recvData's backing array at offset recvRead until recvRemain reaches 0. Bytes
	 * already read stay counted, so a timeout in the middle of a frame resumes at the same offset
	 * on the next call. It returns -2 when exit was requested, 0 on a read timeout, and -1 at end
	 * of stream or on any other IOException, because read is set to -1 before each attempt. It
	 * returns the last positive count once the buffer is full.
	 */
	int receiveData(ConnectionThread thm)
	{
		int read = 0;

		while (recvRemain > 0) {
			read = -1;
			try {
				// The socket's read timeout ends a wait without data; a closed stream gives -1.
				read = read_buffer.read(recvData.array(),
						recvRead, recvRemain);

				if (thm.isExit())
					return -2;
				if (read == 0) {
					return 0;
				}
				if (read == -1)
					return -1;

				recvRead += read;
				recvRemain -= read;
			} catch (SocketTimeoutException e) {
				return 0;
			} catch (IOException e) {
				break;
			}
		}

		return read;
	}
	
	/**
	 * Called in a loop by ConnectionThread.run. Each pass allocates a buffer for the next header
	 * (8 bytes) or body (recvHdr.len bytes), fills it, and dispatches complete transactions. On a
	 * timeout it calls onSend(0) so queued data goes out between reads, then returns false; it
	 * also returns false on close or exit.
	 */
	public boolean onReadyRead(ConnectionThread thm)
	{
		while (true) {
			if (recvRemain <= 0) {
				recvRead = 0;
				recvRemain = recvIsBody ? (int) recvHdr.len : 8;
				recvData.clear();
				recvData = ByteBuffer.allocate(recvRemain);
				recvData.order(ByteOrder.nativeOrder());
			}
			
			int res = receiveData(thm);
			if (res == -1) {
				onClose(2);
				return false;
			} else if (res == -2) {
				return false;
			} else if (res == 0) {
				onSend(0);
				return false;
			}
			
			// Header fields are read with getChar, which is unsigned, so len ranges from 0 to
			// 65535. In native order, a header whose len is 20 makes the next pass allocate a
			// 20-byte body.
			if (recvRemain <= 0)
			{
				if (!recvIsBody)
				{
					recvHdr.len = recvData.getChar();
					recvHdr.type = recvData.getChar();
					recvHdr.crc = recvData.getInt();
					// A header with len 0 is a whole transaction, passed on with the 8-byte header
					// buffer as its data.
					if (recvHdr.len == 0) {
						onReceive(recvHdr, recvData);
						onSend(0);
					}
					// releaseRecvData also clears recvIsBody, so the flag must be set after this
					// call.
					releaseRecvData();
					// a transaction without body is complete, the next read is a header again
					recvIsBody = recvHdr.len != 0;
				}
				else
				{
					// The CRC covers the len body bytes; a mismatch closes the connection with
					// code 5.
					if (!Transaction.checkCRC(recvHdr.crc, recvData.array(),
							recvHdr.len)) {
						onClose(5);
						return false;
					}
					onReceive(recvHdr, recvData);
					releaseRecvData();
					onSend(0);
				}
			}
		}
	}
	
	/**
	 * A non-zero error closes the connection instead of sending. Data that sendTran queues from
	 * another thread is written the next time the connection thread calls this, after a read
	 * timeout or a received transaction.
	 */
	void onSend(int error)
	{
		if (error != 0)
		{
			onClose(error);
			return;
		}
		
		// only the connection thread writes to the socket
		if (thread != Thread.currentThread()) {
			return;
		}
		
		try {
			semaphore.acquire();
			while( !sendQueue.isEmpty() )
			{
				// Buffers leave the queue in the order they were added; zero-capacity buffers are
				// skipped.
				sendData = sendQueue.remove(0);
				if (sendData.capacity() == 0)
					continue;
				
				sendData.position(0);
				// Absolute length read: the position is reset both before and after, so
				// sendCurTran sees the buffer from the start.
				short l = sendData.getShort();
				sendData.position(0);
				sendRemain = 8 + l;
				sendSize = 0;
				
				// error is 0 at this point, so a failed write closes the connection with code 0.
				if ( !sendCurTran(error) )
				{
					onClose(error);
					break;
				}
			}
			semaphore.release();
		} catch (InterruptedException e) {
		}
	}
	
	/**
	 * Writes the whole backing array to the socket's output stream in one call and subtracts its
	 * capacity from sendRemain. Example: a 20-byte body in a 28-byte buffer gives sendRemain 28,
	 * which becomes 0 after one write.
	 */
	boolean sendCurTran(int error)
	{
		if ( sendData.capacity() == 0) return true;
		
		while(sendRemain > 0)
		{
			try {
				int written = sendData.capacity();
				socket.getOutputStream().write(sendData.array());
				sendSize += written;
				sendRemain -= written;
			} catch (IOException e) {
				return false;
			}
		}
		releaseSendData();
		
		return true;
	}
	
	/**
	 * Order matters: the CRC table first, then settings, so isReal comes from the loaded current
	 * login. It also creates requests, which send() and onClose() use. lastOperId starts at 1, so
	 * the first id nextOperId hands out is 2, which passes TRequest.valid().
	 */
	public void init()
	{
		Transaction.initCRC32();

		loadSettings();

		state = Common.ConnState.stCreated;
		isReal = getCurrentLogin().real;
		
		lastOperId = 1;
		udpOperId = 0;
		conn_addr_r_it = 0;
		conn_addr_d_it = 0;
		
		requests = new TreeMap<Integer, TRequest>();
		
		initRecv();
		initSend();
	}
	
	public boolean nextAddress(boolean reset)
	{
		return nextAddress(reset, isReal);
	}
	
	/**
	 * host and port are cleared first and stay "" and 0 when false is returned. reset scans from
	 * index 0 for the first active entry; without reset the search moves forward past the current
	 * index and never wraps. Example: [A,B,C] with C inactive and index 1 returns false and leaves
	 * the index at 3, the list size, so connect() starts over.
	 */
	public boolean nextAddress(boolean reset, boolean real)
	{
		host = "";
		port = 0;

		if (real) {
			if ( !reset )
			{
				if (conn_addr_r_it < srv_real.size() - 1)
				{
					do
					{
						conn_addr_r_it++;
						if (conn_addr_r_it < srv_real.size())
						{
							ConnAddr addr = srv_real.get(conn_addr_r_it);
							if ( addr.active )
							{
								host = addr.host;
								port = addr.port;

								return true;
							}
						}
						else
							break;
					} while (true);
					
					return false;
				}
				else
				{
					return false;
				}
			} else {
				conn_addr_r_it = 0;
				while (conn_addr_r_it < srv_real.size()) {
					ConnAddr addr = srv_real.get(conn_addr_r_it);

					if (addr.active) {
						host = addr.host;
						port = addr.port;

						return true;
					} else {
						conn_addr_r_it++;
					}
				}
				return false;
			}
		} else {
			if ( !reset )
			{
				if (conn_addr_d_it < srv_demo.size() - 1)
				{
					do
					{
						conn_addr_d_it++;

						if (conn_addr_d_it < srv_demo.size())
						{
							ConnAddr addr = srv_demo.get(conn_addr_d_it);
							if ( addr.active )
							{
								host = addr.host;
								port = addr.port;

								return true;
							}
						}
						else
							break;
					} while (true);
					return false;
				}
				else
				{
					return false;
				}
			} else {
				conn_addr_d_it = 0;
				while (conn_addr_d_it < srv_demo.size()) {
					ConnAddr addr = srv_demo.get(conn_addr_d_it);

					if (addr.active) {
						host = addr.host;
						port = addr.port;

						return true;
					} else {
						conn_addr_d_it++;
					}
				}
				return false;
			}
		}
	}
	
	public void setIsReal(boolean value)
	{
		isReal = value;
	}
	
	public ConnAddr getCurrentAddress()
	{
		return getCurrentAddress(isReal);
	}
	
	/**
	 * Returns the list element itself, so changes to it change the list. When the index is past
	 * the end it returns a new ConnAddr with host "" and port 0.
	 */
	public ConnAddr getCurrentAddress(boolean real)
	{
		if (real) {
			if (conn_addr_r_it < srv_real.size())
				return srv_real.get(conn_addr_r_it);
		} else {
			if (conn_addr_d_it < srv_demo.size())
				return srv_demo.get(conn_addr_d_it);
		}
		
		ConnAddr link = new ConnAddr();
		return link;
	}
	
	/**
	 * The list index is the loop variable, so a match leaves the current index on the matching
	 * entry and a miss leaves it at the list size. onTr_AddrList relies on this to point the index
	 * back at the address in use.
	 */
	public boolean isAddressExists(ConnAddr addr, boolean real)
	{
		if (real) {
			for (conn_addr_r_it = 0; conn_addr_r_it < srv_real.size(); conn_addr_r_it++)
			{
				ConnAddr link = srv_real.get(conn_addr_r_it);
				
				if (link.host.equals(addr.host) && link.port == addr.port)
					return true;
			}
		} else {
			for (conn_addr_d_it = 0; conn_addr_d_it < srv_demo.size(); conn_addr_d_it++)
			{
				ConnAddr link = srv_demo.get(conn_addr_d_it);
				
				if (link.host.equals(addr.host) && link.port == addr.port)
					return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Merges a server address list into the current mode's working list. Entries in the reply
	 * become system entries; earlier system entries missing from the reply are removed; user-added
	 * ones are kept. The defaults are rebuilt from the reply, and reply entries not yet present
	 * are appended. a.addr is turned into a String with the platform default charset.
	 */
	public void onTr_AddrList(TranAddrList tr)
	{
		ConnAddr curr = getCurrentAddress();
		boolean found = false;
		
		if (isReal) {
			srv_real_def.clear();
			for (int i = 0; i < srv_real.size(); i++) {
				ConnAddr addr = srv_real.get(i);
				found = false;
				for (byte j = 0; j < tr.getAddressCount(); j++) {
					TranAddrList.TAddr a = tr.getAddress(j);

					if (addr.host.equals(new String(a.addr))
							&& addr.port == a.port) {
						found = true;
						addr.system = true;
						break;
					}
				}

				if (!addr.system) {
					continue;
				} else if (!found) {
					srv_real.remove(i);
					--i;
				}
			}
			
			for (byte j = 0; j < tr.getAddressCount(); j++)
			{
				TranAddrList.TAddr a = tr.getAddress(j);
				
				boolean i_found = false;
				for (int i=0; i<srv_real.size(); ++i)
				{
					ConnAddr addr = srv_real.get(i);
					if (addr.host.equals(new String(a.addr)) && addr.port == a.port)
					{
						i_found = true;
						break;
					}
				}
				
				ConnAddr addr = new ConnAddr();
				addr.host = new String(a.addr);
				addr.port = a.port;
				addr.active = true;
				addr.system = true;
				// The same ConnAddr instance goes into both lists, so later rtt or slow changes on
				// the working entry show in the default list too.
				srv_real_def.add(addr);
				if ( !i_found )
					srv_real.add(addr);
			}
		} else {
			srv_demo_def.clear();
			for (int i = 0; i < srv_demo.size(); i++) {
				ConnAddr addr = srv_demo.get(i);
				found = false;
				for (byte j = 0; j < tr.getAddressCount(); j++) {
					TranAddrList.TAddr a = tr.getAddress(j);

					if (addr.host.equals(new String(a.addr))
							&& addr.port == a.port) {
						found = true;
						addr.system = true;
						break;
					}
				}

				if (!addr.system) {
					continue;
				} else if (!found) {
					srv_demo.remove(i);
					--i;
				}
			}
			
			for (byte j = 0; j < tr.getAddressCount(); j++)
			{
				TranAddrList.TAddr a = tr.getAddress(j);
				
				boolean i_found = false;
				for (int i=0; i<srv_demo.size(); ++i)
				{
					ConnAddr addr = srv_demo.get(i);
					if (addr.host.equals(new String(a.addr)) && addr.port == a.port)
					{
						i_found = true;
						break;
					}
				}
				
				ConnAddr addr = new ConnAddr();
				addr.host = new String(a.addr);
				addr.port = a.port;
				addr.active = true;
				addr.system = true;
				srv_demo_def.add(addr);
				if ( !i_found )
					srv_demo.add(addr);
			}
		}
		
		// If the address in use was removed, a non-system copy is appended. isAddressExists has
		// just set the index to the old size, so after the add the index points at that copy.
		if ( !isAddressExists(curr, isReal) )
		{
			curr.system = false;
			if (isReal) {
				srv_real.add(new ConnAddr(curr));
			} else {
				srv_demo.add(new ConnAddr(curr));
			}
		}
		
		saveSettings();
	}
	
	/**
	 * Returns false without queuing when the socket is null or prepareSend fails. onSend(0) writes
	 * at once only when called on the connection thread.
	 */
	public boolean sendTran(Transaction tr)
	{
		if (isClosed())
			return false;
		
		if ( !tr.prepareSend() )
			return false;

		try {
			semaphore.acquire();
			sendQueue.add(tr.data);
			semaphore.release();
		} catch (InterruptedException e) {
		}
		onSend(0);
		
		return true;
	}
	
	/**
	 * setNextOperId keeps ids between 1 and 0xFFFFFFFE by incrementing and skipping values outside
	 * that range; a start of 0 gives 1.
	 */
	public int nextOperId()
	{
		lastOperId = setNextOperId(lastOperId);
		
		return lastOperId;
	}
	
	/**
	 * Returns a copy, so callers cannot change the stored entry. An unknown id gives an empty
	 * TRequest whose OperId of 0 fails valid().
	 */
	public TRequest getRequest(int operId, boolean del)
	{
		if ( !requests.containsKey(operId) )
			return new TRequest();
		
		TRequest req = new TRequest( requests.get(operId) );
		
		if (del)
			requests.remove(operId);
		
		return req;
	}
	
	public TRequest getRequest(int operId)
	{
		return getRequest(operId, true);
	}
	
	public boolean isClosed() {
		return socket == null;
	}
	
	/**
	 * The request is stored before the data is queued. If sending fails, closeConnection runs
	 * onClose, which clears requests including this one, and 0 is returned. description must not
	 * be null, because new String(null) throws.
	 */
	public int send(final Transaction tr, final ClOperType type, final long reserved, final long reserved2, final String description, final int extended)
	{
		TRequest req = new TRequest();
		req.OperId = nextOperId();
		req.Type = type;
		req.Reserved = reserved;
		req.Reserved2 = reserved2;
		req.Description = new String(description);
		req.Extended = extended;
		
		requests.put(req.OperId, req);
		
		if (!sendTran(tr)) {
			closeConnection();
			return 0;
		}
		
		return req.OperId;
	}
	
	public void connect()
	{
		initSend();
		initRecv();
		
		host = "";
		port = 0;
		
		// An index equal to the size means none is chosen, so the list is rescanned from the
		// start. If still nothing is active, a dialog is shown and the method returns with no
		// socket and the state unchanged.
		if (isReal)
		{
			if (conn_addr_r_it == srv_real.size())
				nextAddress(true, true);
			if (conn_addr_r_it == srv_real.size()) {
				AlertDialog.Builder errorDialog = new AlertDialog.Builder(kernel);
				errorDialog.setMessage( kernel.loadString(R.string.IDS_NO_ACTIVE_ADDRESS) ).setCancelable(false)
				.setPositiveButton(kernel.loadString(R.string.IDS_OK), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
				AlertDialog alert = errorDialog.create();
				alert.show();
				return;
			}
			ConnAddr curr = srv_real.get(conn_addr_r_it);
			host = curr.host;
			port = curr.port;
			lastConnect = System.currentTimeMillis();
			
			state = Common.ConnState.stConnecting;
		}
		else
		{
			if (conn_addr_d_it == srv_demo.size())
				nextAddress(true, false);
			if (conn_addr_d_it == srv_demo.size()) {
				AlertDialog.Builder errorDialog = new AlertDialog.Builder(kernel);
				errorDialog.setMessage( kernel.loadString(R.string.IDS_NO_ACTIVE_ADDRESS) ).setCancelable(false)
				.setPositiveButton(kernel.loadString(R.string.IDS_OK), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
				AlertDialog alert = errorDialog.create();
				alert.show();
				return;
			}
			ConnAddr curr = srv_demo.get(conn_addr_d_it);
			host = curr.host;
			port = curr.port;
			lastConnect = System.currentTimeMillis();

			state = Common.ConnState.stConnecting;
		}
		
		// try connecting
		if (mode == 1)
		{
			// socks
			socket = new Socket(new java.net.Proxy(Proxy.Type.SOCKS, new InetSocketAddress(proxy.host, proxy.port)));
			// Authenticator.setDefault is process-wide, so these SOCKS credentials apply to every
			// connection in the process until they are reset.
			if (proxy.auth)
			{
				Authenticator.setDefault(new Authenticator() {
					@Override
				    protected PasswordAuthentication getPasswordAuthentication() {
				    	return new PasswordAuthentication(proxy.user, proxy.pass.toCharArray());
		            }
				});
			}
		}
		else 
		{
			// direct or through an HTTP proxy
			socket = new Socket();
			// Clears any SOCKS credentials a previous connect() installed.
			Authenticator.setDefault(null);
		}
		
		// The socket is connected on this new thread, not here.
		thread = new ConnectionThread(this);
		thread.start();
	}
	
	/**
	 * Does on the calling thread what ConnectionThread.run does: a blocking connect of up to
	 * 20,000 ms, then onConnect. An IOException closes with code 1 and an
	 * IllegalArgumentException, such as a port outside 0–65535, closes with code 3.
	 */
	public void connectDirectly()
	{
		try
		{
			if (mode == 2)
			{
				socket.connect( new InetSocketAddress(proxy.host, proxy.port), 20000 );
			}
			else
			{
				socket.connect( new InetSocketAddress(host, port), 20000);
			}
			write_buffer = new BufferedOutputStream(socket.getOutputStream());
			read_buffer = new BufferedInputStream(socket.getInputStream());
			
			onConnect();
		}
		catch (IOException e)
		{
			onClose(1);
		}
		catch (IllegalArgumentException e)
		{
			onClose(3);
		}
	}
	
	/**
	 * The state is set to closed first, so onClose takes its default branch and does not
	 * reconnect. The exit flag is set before the socket closes so the read loop ends, and
	 * shutdownInput ends a read that is still waiting.
	 */
	public void disconnect()
	{
		state = Common.ConnState.stClosed;
		try {
			if ( socket != null && socket.isConnected() )
			{
				isConnected = false;
				thread.setExit();
				socket.shutdownInput();
				socket.close();
				socket = null;
				onClose(0);
			}
			else 
			{
				onClose(0);
			}
		} catch (IOException e) {
			onClose(4);
		}
	}
	
	/**
	 * Keeps the current state, so a close while connecting still moves on to the next address.
	 */
	public void closeConnection()
	{
		onClose(0);
	}
	
	/**
	 * In mode 2 this sends a CONNECT request for host:port through the proxy, adding a Basic
	 * header with Base64 of "user:pass" when auth is set. Success needs the status line's second
	 * token to be "200", as in "HTTP/1.1 200 Connection established". Headers are then read up to
	 * the blank line.
	 */
	public void onConnect()
	{
		if (mode == 2)
		{
			try {
				state = Common.ConnState.stProxyConnecting;
				
				Writer w = new OutputStreamWriter(socket.getOutputStream(), "ISO-8859-1");
				String s = String.format(Locale.ENGLISH, "CONNECT %1$s:%2$d HTTP/1.1\r\n", host, port);
				w.write(s.toCharArray());
				
				s = String.format(Locale.ENGLISH, "Host: %1$s:%2$d\r\n", host, port);
				w.write(s.toCharArray());
				
				if (proxy.auth)
				{
					w.write("Proxy-Authorization: Basic " + new String(Base64.encode(new String(proxy.user+":"+proxy.pass))).trim() + "\r\n");
				}
				
				w.write("\r\n");
				w.flush();
				
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
				String str = in.readLine();
				boolean success = false;
				if (str != null)
				{
					String parts[] = str.split(" ");
					if (parts.length >= 2 && parts[1].equals("200"))
						success = true;
				}
				
				// skip the remaining response headers
				do
				{
					str = in.readLine();
				}
				while(str != null && str.length() > 0);
				
				if ( !success )
				{
					onClose(1);
					return;
				}
			} catch (IOException e) {
				onClose(1);
				return;
			}
		}
		
		// From here reads wait at most 10 ms, so the connection thread still sends promptly.
		try {
			socket.setSoTimeout(10);
		} catch (IOException e) {
		}
		kernel.onConnect();
	}
	
	/**
	 * Resets both buffers, closes the socket, and clears the send queue and pending requests.
	 * Then, by state: while connecting or authorizing it tries the next active address and
	 * reconnects, or else resets to the first active one and notifies eWaitingConnect without
	 * reconnecting. A started session notifies eDisconnected with the error code. Other states
	 * only end as closed.
	 */
	public void onClose(int error)
	{
		isConnected = false;
		kernel.lastTransactionTime = 0;

		try {
			releaseRecvData();
			releaseSendData();
			if (socket != null) {
				// The old thread is told to exit before connect() below replaces thread with a new
				// one.
				thread.setExit();
				if (socket.isConnected())
					socket.shutdownInput();
				socket.close();
				socket = null;
			}
			sendQueue.clear();
		} catch (IOException e) {
		}
		
		requests.clear();
		
		kernel.isTradeSessionOpened = false;
		
		switch(state)
		{
		case stConnecting:
		case stProxyConnecting:
			state = Common.ConnState.stClosed;
			lastConnect = System.currentTimeMillis();
			
			if (nextAddress(false))
			{
				kernel.sendNotify(ClOperType.eConnecting);
				connect();
				return;
			}
			else
			{
				if (nextAddress(true))
					kernel.sendNotify(ClOperType.eWaitingConnect);
			}
			break;
		case stAuthoriting:
			state = Common.ConnState.stClosed;
			lastConnect = System.currentTimeMillis();
			
			if (nextAddress(false))
			{
				kernel.sendNotify(ClOperType.eConnecting);
				connect();
				return;
			}
			else
			{
				if (nextAddress(true))
					kernel.sendNotify(ClOperType.eWaitingConnect);
			}
			break;
		case stStarted:
			state = Common.ConnState.stClosed;
			
			kernel.sendNotify(ClOperType.eDisconnected, 0, error);
			return;
		default: break;
		}
		state = Common.ConnState.stClosed;
	}
	
	/**
	 * Callers in this class pass recvHdr itself, so hdr and the field are the same object.
	 */
	public final void onReceive(TRAN_HDR hdr, ByteBuffer data)
	{
		// transaction type 0x3F4 marks the session as started
		if (recvHdr.type == 0x3F4)
		{
			state = Common.ConnState.stStarted;
		}
		
		kernel.onReceive(hdr, data);
	}
	
	
	public int getLoginCount()
	{
		return logins.size();
	}
	
	public boolean isAnyValidSrvAddress(boolean real)
	{
		if (real) {
			for (int i=0; i<srv_real.size(); ++i) {
				if (srv_real.get(i).active)
					return true;
			}
		} else {
			for (int i=0; i<srv_demo.size(); ++i) {
				if (srv_demo.get(i).active)
					return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Increments at least once and loops until the value is within 1..0xFFFFFFFE; values below 1
	 * step up to 1. The cast back to int keeps the low 32 bits.
	 */
	public int setNextOperId(long val) {
		do {
			val++;
		} while (val < 1 || val > 0xFFFFFFFEL);
		return (int) val;
	}
	
	/**
	 * rtt starts at 9999 and a slow address carries an extra 19999, so the comparator ranks it
	 * behind faster peers; start_time is non-zero while a probe waits for its reply.
	 */
	public class ConnAddr
	{
		public String host;
		public int port;
		public boolean active;
		public boolean system;
		public boolean slow;
		public short operId;
		DatagramSocket sock;
		UdpConnThread thread;
		
		long rtt;
		long start_time;
		
		public ConnAddr()
		{
			init("", 0, true, false, false);
		}
		public ConnAddr(String _host, int _port, boolean _active, boolean _system)
		{
			init(_host, _port, _active, _system, false);
		}
		public ConnAddr(String _host, int _port, boolean _active, boolean _system, boolean _slow)
		{
			init(_host, _port, _active, _system, _slow);
		}
		public void init(String _host, int _port, boolean _active, boolean _system, boolean _slow)
		{
			this.host = _host;
			this.port = _port;
			this.active = _active;
			this.system = _system;
			this.operId = 0;
			this.slow = _slow;
			this.rtt = 9999;
			if (this.slow) this.rtt += 19999;
			this.start_time = 0;
		}
		/**
		 * Parses "host:port". With fewer than two parts, host stays null and port stays 0 when
		 * passed to init.
		 */
		public ConnAddr(String str, boolean _system, boolean _active)
		{
			String s[] = str.split("\\:");
			if (s.length >= 2)
			{
				host = s[0];
				port = Integer.parseInt(s[1]);
			}
			init(host, port, _active, _system, false);
		}
		public ConnAddr(String str, boolean _system, boolean _active, boolean _slow)
		{
			String s[] = str.split("\\:");
			if (s.length >= 2)
			{
				host = s[0];
				port = Integer.parseInt(s[1]);
			}
			init(host, port, _active, _system, _slow);
		}
		public ConnAddr(ConnAddr addr)
		{
			init(addr.host, addr.port, addr.active, addr.system, addr.slow);
		}
		/**
		 * Format "host:port:flags", where bit 1 means active, 2 system and 4 slow. Applied to a
		 * default ConnAddr (active, not system, not slow), "h:443:5" gives an active, slow,
		 * non-system entry. Strings with fewer than three parts leave the fields unchanged.
		 */
		public void load(String str)
		{
			String s[] = str.split("\\:");
			if (s.length >= 3)
			{
				host = s[0];
				port = Integer.parseInt(s[1]);
				int b = Integer.parseInt(s[2]);
				if ( (b & 1) == 0 )
					active = false;
				if ( (b & 2) > 0 )
					system = true;
				if ( (b & 4) > 0 )
					slow = true;
			}
		}
		public String save()
		{
			int b = 0;
			// Inverse of load: active and slow give 1 | 4 = 5.
			b = ((active) ? 1 : 0);
			b |= ((system) ? 2 : 0);
			b |= ((slow) ? 4 : 0);
			return String.format(Locale.ENGLISH, "%s:%d:%d", host, port, b);
		}
		@Override
		public String toString()
		{
			return String.format(Locale.ENGLISH, "%1$s:%2$d", host, port);
		}

		/**
		 * Resets rtt to its base value, so an address whose probe gets no reply keeps 9999, or
		 * 29998 when slow.
		 */
		public void startRoundTrip()
		{
			if ( !active )
				return;
			
			rtt = 9999;
			if (slow) rtt += 19999;
			
			thread = new UdpConnThread(this);
			thread.start();
		}
		public void stopRoundTrip()
		{
			start_time = 0;
			if (sock != null)
			{
				sock.close();
				sock = null;
			}
		}
	}
	
	/**
	 * Active entries come before inactive ones, and two active entries compare by rtt difference
	 * cast to int; two inactive entries are equal.
	 */
	public class ConnAddrComparator implements Comparator<ConnAddr>
	{
		@Override
		public int compare(ConnAddr p1, ConnAddr p2)
		{
			if (p1.active && p2.active)
				return (int) (p1.rtt - p2.rtt);
			else if (p1.active)
				return -1;
			else if (p2.active)
				return 1;
			return 0;
		}
	}
	
	public class ConnLogin {
		public String user;
		public String pass;
		public boolean real;
		public boolean save;
		public ConnLogin()
		{
			empty();
		}
		public ConnLogin(String user,String pass, boolean real, boolean save)
		{
			this.user = user;
			this.pass = pass;
			this.real = real;
			this.save = save;
		}
		public ConnLogin(ConnLogin login)
		{
			this.user = login.user;
			this.pass = login.pass;
			this.real = login.real;
			this.save = login.save;
		}
		public void empty()
		{
			this.user = "";
			this.pass = "";
			this.real = false;
			this.save = false;
		}
		/**
		 * Format "user:pass:real:save". The password is the text between the first colon and the
		 * last two fields, so it may contain colons: "u1:p:q:1:0" gives user u1, pass "p:q", real
		 * true, save false. Fewer than four parts leaves the fields unchanged.
		 */
		public void load(String str)
		{
			String s[] = str.split("\\:");
			if (s.length >= 4)
			{
				user = s[0];
				pass = str.substring(s[0].length() + 1, str.length() - s[s.length - 2].length() - s[s.length - 1].length() - 2);
				real = (Integer.parseInt(s[s.length - 2]) != 0);
				save = (Integer.parseInt(s[s.length - 1]) != 0);
			}
		}
		public String save()
		{
			// The password is written only when save is set; otherwise that field is empty.
			return String.format(Locale.ENGLISH, "%1$s:%2$s:%3$d:%4$d", user, (save) ? pass : "", (real) ? 1 : 0, (save) ? 1 : 0);
		}
		@Override
		public String toString()
		{
			return user;
		}
	}
	
	public class ProxyLogin {
		public String host;
		public String user;
		public String pass;
		public int port;
		public boolean auth;
		public void empty()
		{
			host = "";
			user = "";
			pass = "";
			port = 0;
			auth = false;
		}
		/**
		 * Format "port:host:auth:user:pass". The -1 limit keeps empty fields, and the password is
		 * everything after the fourth colon, so "8080:h:1:u:p:q" gives pass "p:q".
		 */
		public void load(String str)
		{
			String s[] = str.split("\\:", -1);
			if (s.length >= 5)
			{
				port = Integer.parseInt(s[0]);
				host = s[1];
				auth = (Integer.parseInt(s[2]) != 0);
				user = s[3];
				pass = str.substring(s[0].length() + s[1].length() + s[2].length() + s[3].length() + 4);
			}
		}
		public String save()
		{
			return String.format(Locale.ENGLISH, "%d:%s:%d:%s:%s", port, host, (auth) ? 1 : 0, user, pass);
		}
	}
	
	public class TRequest {
		public int OperId;
		public ClOperType Type;
		public long Reserved;
		public long Reserved2;
		public String Description;
		public int Extended;

		void empty()
		{
			OperId = 0;
			Type = ClOperType.eNone;
			Reserved = 0;
			Reserved2 = 0;
			Description = "";
		}

		public boolean valid()
		{
			// Ids start at 2 (see init), so an OperId of 0 or 1 marks a missing request.
			return OperId > 1;
		}
		public TRequest()
		{
			empty();
		}
		public TRequest(TRequest req)
		{
			OperId = req.OperId;
			Type = req.Type;
			Reserved = req.Reserved;
			Reserved2 = req.Reserved2;
			Description = new String(req.Description);
			Extended = req.Extended;
		}
	};
	
	/**
	 * Sends an 8-byte probe (cmd 1, error 0, a fresh operId, the low 32 bits of the send time) and
	 * waits up to 4000 ms for the 12-byte reply. A reply counts only if it echoes this address's
	 * latest operId. Any failure, including DNS, timeout or the socket being closed by
	 * stopRoundTrip, closes the socket and leaves rtt at its base value.
	 */
	public class UdpConnThread extends Thread {
		ConnAddr cn;
		
		UdpConnThread(ConnAddr _cn)
		{
			cn = _cn;
		}
		
		@Override
		public void run()
		{
			try {
				++udpOperId;
				ByteBuffer data = ByteBuffer.allocate(8);
				data.order(ByteOrder.nativeOrder());
				data.put((byte)1); // cmd
				data.put((byte)0); // error code
				data.putShort(cn.operId = udpOperId);
				data.putInt((int)(cn.start_time = System.currentTimeMillis()));
				
				InetAddress addr = InetAddress.getByName(cn.host);
				
				cn.sock = new DatagramSocket();
				cn.sock.setSoTimeout(4000);

				DatagramPacket packet = new DatagramPacket(data.array(), data.capacity(), addr, cn.port);
				cn.sock.send(packet);
				
				/*
				 * Reply:
				 * byte: cmd
				 * byte: error code
				 * word: operation id of the request
				 * dword: time sent in the request
				 * dword: round trip time reported by the server
				 */
				byte[] recvData = new byte[12];
				packet = new DatagramPacket(recvData, recvData.length, addr, cn.port);
				cn.sock.receive(packet);

				data = ByteBuffer.wrap(recvData);
				data.order(ByteOrder.nativeOrder());
				data.position(2);
				short operId = data.getShort();
				int start_time = data.getInt();
				int rtt = data.getInt();
				if (operId == cn.operId) {
					int now = (int) System.currentTimeMillis();
					// Both times are truncated to int, so their difference holds across wrap.
					// Example: sent at …1000, received at …1150, with a server-reported 20, gives
					// rtt 170.
					cn.rtt = rtt + (now - start_time);
					if (cn.slow)
						cn.rtt += 19999;
					kernel.sendNotify(ClOperType.eUDPRecv);
				}
				cn.sock.close();
			} catch (Exception e) {
				DatagramSocket s = cn.sock;
				if (s != null)
					s.close();
			}

			// Clearing start_time marks the probe as finished for isAddressesProcessed.
			cn.start_time = 0;
		}
	}
	
	/**
	 * Connects with a 20,000 ms timeout, returns silently if exit was requested meanwhile, sends a
	 * failure to onClose, and otherwise runs onConnect and loops onReadyRead until exit. An
	 * IndexOutOfBoundsException or BufferUnderflowException ends the loop without closing.
	 */
	public class ConnectionThread extends Thread {
		
		Connection cn;
		
		boolean hasExit;
		
		public ConnectionThread(Connection conn) {
			super();
			cn = conn;
			hasExit = false;
		}
		
		@Override
		public void run() {
            int error = 3;

			try
			{
				if (cn.mode == 2)
				{
					cn.socket.connect( new InetSocketAddress(cn.proxy.host, cn.proxy.port), 20000);
				}
				else
				{
					cn.socket.connect( new InetSocketAddress(cn.host, cn.port), 20000);
				}
				cn.write_buffer = new BufferedOutputStream(cn.socket.getOutputStream());
				cn.read_buffer = new BufferedInputStream(cn.socket.getInputStream());
				
				error = 0;
			}
			catch (IOException e)
			{
				error = 1;
			}
			catch (IllegalArgumentException e)
			{
				error = 3;
			}

			if ( isExit() )
				return;
			
			if (error != 0) {
				cn.onClose(error);
				return;
			}
			
			cn.onConnect();
			
			try {
				do {
					cn.onReadyRead(this);
				} while( !isExit() );
			} catch (IndexOutOfBoundsException e) {
			} catch (BufferUnderflowException e) {
			}
		}
		
		/**
		 * hasExit is read and written under the thread's monitor because disconnect and onClose
		 * set it from other threads.
		 */
		void setExit() {
			synchronized(this) {
				hasExit = true;
			}
		}
		
		boolean isExit() {
			synchronized(this) {
				return hasExit;
			}
		}
	}

	/**
	 * True while the next bytes expected are a body of recvHdr.len bytes, false while a header is
	 * expected.
	 */
	boolean recvIsBody;
}
