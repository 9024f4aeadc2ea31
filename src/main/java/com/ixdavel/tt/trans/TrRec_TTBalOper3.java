/*
 * Decodes the TrRec_TTBalOper2 layout plus a 64-bit userTag. userTag is read right after idBroker
 * and before the two length-prefixed strings, reference and descr.
 */
package com.ixdavel.tt.trans;

import java.nio.ByteBuffer;

public class TrRec_TTBalOper3 extends Transaction {

	public long balOperId;
	public CTTime ttmBalOper = new CTTime();
	public byte ahType;
	public int valId;
	public double volume;
	public int idBroker;
	public String reference;
	public String descr;
	public long userTag;
	public TrRec_TTBalOper3() {
		super('\0');
	}

	public boolean parseRecv(ByteBuffer data)
	{
		balOperId = data.getLong();
		ttmBalOper.put(data.getInt());
		ahType = data.get();
		valId = data.getInt();
		volume = data.getDouble();
		idBroker = data.getInt();
		// On the wire userTag comes before the strings, although it is declared last; moving this
		// read would misalign both strings.
		userTag = data.getLong();
		
		short len = (short) (data.getShort() / 2);
		char[] cc = new char[len];
		for(int i=0;i<len;i++){
			cc[i] = (char)data.getShort();
		}
		reference = new String(cc);
		// An empty descr arrives as a zero prefix, which gives a zero-length array and an empty
		// String.
		len = (short) (data.getShort() / 2);
		cc = new char[len];
		for(int i=0;i<len;i++){
			cc[i] = (char)data.getShort();
		}
		descr = new String(cc);
		
		return true;
	}
}
