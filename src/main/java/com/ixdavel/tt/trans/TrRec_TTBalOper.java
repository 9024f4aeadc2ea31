/*
 * Decodes a balance-operation record: an id, a timestamp, a type byte, a currency id, a volume, a
 * broker id, and one length-prefixed UTF-16 reference string turned into a String.
 */
package com.ixdavel.tt.trans;

import java.nio.ByteBuffer;

public class TrRec_TTBalOper extends Transaction {

	public long balOperId;
	public CTTime ttmBalOper = new CTTime();
	public byte ahType;
	public int valId;
	public double volume;
	public int idBroker;
	public String reference;
	public TrRec_TTBalOper() {
		super('\0');
	}

	public boolean parseRecv(ByteBuffer data)
	{
		// No base-class parse runs first, so reading starts wherever the buffer's position
		// currently is.
		balOperId = data.getLong();
		ttmBalOper.put(data.getInt());
		ahType = data.get();
		valId = data.getInt();
		volume = data.getDouble();
		idBroker = data.getInt();
		short len = (short) (data.getShort() / 2);
		char[] cc = new char[len];
		for(int i=0;i<len;i++){
			cc[i] = (char)data.getShort();
		}
		reference = new String(cc);
		return true;
	}
}
