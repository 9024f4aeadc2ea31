/*
 * Decodes an incoming quote. After the base parse it reads an int CurID, the Bid and Ask floats,
 * and an int time that is written into the existing tmQuote object.
 */
package com.ixdavel.tt.trans;

import java.nio.ByteBuffer;

public class TranTTQuote extends Transaction
{
	public int CurID;
	public float Bid;
	public float Ask;
	public CTTime tmQuote = new CTTime();

	public TranTTQuote()
	{
		super((char)0);
	}
	
	@Override
	public boolean parseRecv(ByteBuffer data)
	{
		if (!super.parseRecv(data))
			return false;
		this.CurID = data.getInt();
		this.Bid = data.getFloat();
		this.Ask = data.getFloat();
		this.tmQuote.put(data.getInt());
		
		return true;
	}

}
