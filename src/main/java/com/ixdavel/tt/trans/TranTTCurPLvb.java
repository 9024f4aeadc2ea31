/*
 * Receives message 1045; after the base parse succeeds, it reads an int identifier followed by a
 * double into public fields.
 */
package com.ixdavel.tt.trans;

import java.nio.ByteBuffer;

public class TranTTCurPLvb extends Transaction{

	public int curID = 0;
	public double fPL_VB_cur = 0;
	
	public TranTTCurPLvb()
	{
		super((char) 1045);
	}
	
	public boolean parseRecv(ByteBuffer dataBuff)
	{
		if(!super.parseRecv(dataBuff)) return false;
		curID = dataBuff.getInt();
		fPL_VB_cur = dataBuff.getDouble();
		return true;
	}
}
