/*
 * Decodes an open-position record: deal id, currency id, a 32-bit deal time given to ttmDeal, two
 * volumes, a type byte, a lock flag byte, broker id and order id, then reference and login as
 * byte-length-prefixed UTF-16 strings.
 */
package com.ixdavel.tt.trans;

import java.nio.ByteBuffer;

public class TrRec_OpenPosition extends Transaction
{
	public long dealId;
	public int curId;
	public CTTime ttmDeal = new CTTime();
	public double vol1;
	public double vol2;
	public byte ahType;
	public boolean lock;
	public int idBroker;
	public long idOrder;
	public String reference;
	public String login;
	
	public TrRec_OpenPosition()
	{
		super('\0');
	};	
	
	@Override
	public boolean parseRecv(ByteBuffer bb_)
	{	
		if(!super.parseRecv(bb_))
		{
			return false;
		}
		
		dealId = bb_.getLong();

		curId = bb_.getInt();

		ttmDeal.put(bb_.getInt());

		vol1 = (bb_.getDouble());
		vol2 = (bb_.getDouble());

		ahType = bb_.get();

		// Any nonzero byte counts as locked, e.g. 0x01 or 0xFF.
		lock = bb_.get() != 0;

		idBroker = bb_.getInt();

		idOrder = bb_.getLong();

		// sTmp is reallocated for login, so reference keeps its own String built from the first
		// array.
		short sLen = (short) (bb_.getShort() / 2);
		
		char[] sTmp = new char[sLen];
		
		for(int i = 0 ; i < sLen; i++) {
			sTmp[i] = (char) bb_.getShort();
		}
		
		reference = new String(sTmp);

		sLen = (short) (bb_.getShort() / 2);
		
		sTmp = new char[sLen];
		
		for(int i = 0 ; i < sLen; i++) {
			sTmp[i] = (char) bb_.getShort();
		}
		
		login = new String(sTmp);
				
		return true;
	};
}
