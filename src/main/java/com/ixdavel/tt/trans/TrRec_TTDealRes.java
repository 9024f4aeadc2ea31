/*
 * Decodes, after the base header, a currency id, an int kept in FUCKING_HOLE, and then three
 * doubles ending with Balance.
 */
package com.ixdavel.tt.trans;

import java.nio.ByteBuffer;

public class TrRec_TTDealRes  extends Transaction{
	public int curId;
	public int FUCKING_HOLE;
	public double PL_VB_sum_cur;
	// сумма-эквивалент маржинальных резервов на открытых маржинальных позициях
	// в валюте маржинального счёта
	public double OPMarg_VB_acc;
	public double Balance;
	
	public TrRec_TTDealRes(){
		super('\u03f2');
	}
	
	public boolean parseRecv(ByteBuffer data)
	{
		if(!super.parseRecv(data)) return false;
		curId = data.getInt();
		// This int has to be consumed so that the three doubles after it start at the right
		// offset. The payload is 4+4+8+8+8 = 32 bytes.
		FUCKING_HOLE = data.getInt();
		PL_VB_sum_cur = data.getDouble();
		OPMarg_VB_acc = data.getDouble();
		Balance = data.getDouble();
		return true;
	}
}
