/*
 * Decodes an incoming transaction with id 0x41c. After the base parse it reads 42 bytes in
 * declared field order: int, long, two floats, int, double, float, two flag bytes and an int
 * timeout.
 */
package com.ixdavel.tt.trans;

import java.nio.ByteBuffer;

/**
 * Transaction(idTran=0x41c)
 * 
 */
public class TranTTNewDealPrice extends Transaction
{
	public int operId;
	public long reqId;
	public float priceBid;
	public float priceAsk;
	public int curId;
	public double vol1ABS;
	public float priceABS;
	public boolean buy;
	public boolean lock;
	public int timeout;

	@Override
	public boolean parseRecv(ByteBuffer data)
	{
		if (!super.parseRecv(data))
			return false;
		
		this.operId = data.getInt();
		this.reqId = data.getLong();
		this.priceBid = data.getFloat();
		this.priceAsk = data.getFloat();
		this.curId = data.getInt();
		this.vol1ABS = data.getDouble();
		this.priceABS = data.getFloat();
		// Any nonzero byte counts as true, not just 1.
		this.buy = (data.get() == 0) ? false : true;
		this.lock = (data.get() == 0) ? false : true;
		this.timeout = data.getInt();
		
		return true;
	}

	public TranTTNewDealPrice()
	{
		super((char)0x41c);
	}

}
