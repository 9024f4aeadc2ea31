/*
 * Decodes an incoming instrument description. parseRecv runs the base parse and then reads numeric
 * settings, two times and the swap and commission values. It then reads one next dividend, exactly
 * DIV_LAST_MAX_COUNT past dividends, five length-prefixed 16-bit-char strings and a counted list
 * of sessions, all in a fixed order from the same buffer. The inner TDividend and TSes classes
 * each read their own fixed-size record from that buffer, so their read order is part of the
 * layout.
 */
package com.ixdavel.tt.trans;

import java.nio.ByteBuffer;
import java.util.Vector;

/**
 * Transaction(idTran=0x472)
 * 
 */
public class TranTTInstrInfo extends Transaction
{
	/**
	 * Number of past dividend records that are always read; the buffer carries no count for them.
	 */
	public static final int DIV_LAST_MAX_COUNT = 3;
	public int idCurrency;
	public int tradesState;
	public int spread;
	public int spreadMin;
	public int minOrderDist;
	public int attributes2;
	public CTTime firstTrade;
	public CTTime lastTrade;
	public double swapLong;
	public double swapShort;
	public double swapBaseVol;
	public byte swapTripleDay;
	public int commissType;
	public double commissParam1;
	public double commissParam2;
	public double commissParam3;
	public double commissParam4;
	public TDividend divNext;
	public TDividend[] divLast;
	public char[] contractSize;
	public char[] asset1UnitName;
	public char[] asset2UnitName;
	public char[] asset1FullName;
	public char[] asset2FullName;
	public Vector<TSes> sessions;

	public TranTTInstrInfo()
	{
		super((char)0x472);
	}
	
	@Override
	public boolean parseRecv(ByteBuffer data)
	{
		if (!super.parseRecv(data))
			return false;
		
		idCurrency = data.getInt();
		tradesState = data.getInt();
		spread = data.getInt();
		spreadMin = data.getInt();
		minOrderDist = data.getInt();
		attributes2 = data.getInt();
		int m_Time = data.getInt();
		firstTrade = new CTTime(m_Time);
		m_Time = data.getInt();
		lastTrade = new CTTime(m_Time);
		swapLong = data.getDouble();
		swapShort = data.getDouble();
		swapBaseVol = data.getDouble();
		swapTripleDay = data.get();
		commissType = data.getInt();
		commissParam1 = data.getDouble();
		commissParam2 = data.getDouble();
		commissParam3 = data.getDouble();
		commissParam4 = data.getDouble();
		divNext = new TDividend();
		divNext.parseRecv(data);
		divLast = new TDividend[ DIV_LAST_MAX_COUNT];
		for (int i = 0; i < DIV_LAST_MAX_COUNT; i++)
		{
			divLast[ i] = new TDividend();
			divLast[ i].parseRecv(data);	
		}
		// Each string is prefixed by a byte length that is halved to a char count, so a prefix of
		// 10 gives 5 chars, each read as a 16-bit unit.
		short len = (short) (data.getShort() / 2);
		this.contractSize = new char[len];
		for (int i = 0; i < len; i++)
			contractSize[i] = (char) data.getShort();
		len = (short) (data.getShort() / 2);
		this.asset1UnitName = new char[len];
		for (int i = 0; i < len; i++)
			asset1UnitName[i] = (char) data.getShort();
		len = (short) (data.getShort() / 2);
		this.asset2UnitName = new char[len];
		for (int i = 0; i < len; i++)
			asset2UnitName[i] = (char) data.getShort();
		len = (short) (data.getShort() / 2);
		this.asset1FullName = new char[len];
		for (int i = 0; i < len; i++)
			asset1FullName[i] = (char) data.getShort();
		len = (short) (data.getShort() / 2);
		this.asset2FullName = new char[len];
		for (int i = 0; i < len; i++)
			asset2FullName[i] = (char) data.getShort();
		
		this.sessions = new Vector<TSes>();
		// Unlike the strings, the session prefix is an item count, not a byte count. Each session
		// takes 5 bytes, and a count of zero or less leaves the vector empty.
		len = data.getShort();
		for (int i = 0; i < len; i++)
		{
			TSes ses = new TSes();
			ses.parseRecv(data);
			this.sessions.add(ses);
		}
				
		return true;
	}
	
	/**
	 * Holds one dividend record. The copy constructor builds a new CTTime from the other record's
	 * value instead of sharing its object.
	 */
	public class TDividend
	{
		public CTTime dttm = new CTTime();
		public double amount;
		public int id_val;
		
		public TDividend()
		{
			
		}
		
		public TDividend(TDividend other)
		{
			this.amount = other.amount;
			this.id_val = other.id_val;
			this.dttm = new CTTime(other.dttm.get());
		}

		/**
		 * Reads 16 bytes: amount, then id_val, then the time, which is not the order the fields
		 * are declared in.
		 */
		public void parseRecv(ByteBuffer data)
		{
			this.amount = data.getDouble();
			this.id_val = data.getInt();
			this.dttm = new CTTime(data.getInt());
		}
	}
	
	public class TSes
	{
		public byte wd;
		public byte h1;
		public byte m1;
		public byte h2;
		public byte m2;

		public TSes()
		{
		}
		
		public TSes(TSes other)
		{
			this.wd = other.wd;
			this.h1 = other.h1;
			this.m1 = other.m1;
			this.h2 = other.h2;
			this.m2 = other.m2;
		}
		public void parseRecv(ByteBuffer data)
		{
			this.wd = data.get();
			this.h1 = data.get();
			this.m1 = data.get();
			this.h2 = data.get();
			this.m2 = data.get();
		}		
	}
}
