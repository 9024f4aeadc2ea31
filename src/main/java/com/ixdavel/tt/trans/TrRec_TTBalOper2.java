/*
 * Decodes the TrRec_TTBalOper layout plus a second string, descr, after reference. Both strings
 * are a halved byte-count prefix followed by UTF-16 units.
 */
package com.ixdavel.tt.trans;

import java.nio.ByteBuffer;

public class TrRec_TTBalOper2 extends Transaction {

	public long balOperId;
	public CTTime ttmBalOper = new CTTime();
	public byte ahType;
	public int valId;
	public double volume;
	public int idBroker;
	public String reference;
	public String descr;
	public TrRec_TTBalOper2() {
		super('\0');
	}

	public boolean parseRecv(ByteBuffer data)
	{
		// super.parseRecv is not called, so the id is read from the buffer's current position.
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
		// cc is reallocated for descr, so reference keeps the copy already made by new String.
		len = (short) (data.getShort() / 2);
		cc = new char[len];
		for(int i=0;i<len;i++){
			cc[i] = (char)data.getShort();
		}
		descr = new String(cc);
		
		return true;
	}
}
