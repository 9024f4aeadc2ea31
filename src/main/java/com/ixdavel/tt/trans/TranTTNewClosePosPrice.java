/*
 * Decodes an incoming transaction with id 0x41c. After the base parse it reads 24 bytes: an int
 * operId, a long reqId, two floats for priceBid and priceAsk, and an int timeout.
 */
package com.ixdavel.tt.trans;

import java.nio.ByteBuffer;

/**
 * Transaction(idTran=0x41c)
 * 
 */
public class TranTTNewClosePosPrice extends Transaction
{
	public int operId;
	public long reqId;
	public float priceBid;
	public float priceAsk;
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
		this.timeout = data.getInt();
		
		return true;
	}

	public TranTTNewClosePosPrice()
	{
		super((char)0x41c);
	}

}
