/*
 * Decodes the TrRec_TTDealRes layout followed by a trailing 64-bit userTag. It passes a zero char
 * code to Transaction.
 */
package com.ixdavel.tt.trans;

import java.nio.ByteBuffer;

public class TrRec_TTDealRes2  extends Transaction{
	public int curId;
	public int FUCKING_HOLE;
	public double PL_VB_sum_cur;
	// сумма-эквивалент маржинальных резервов на открытых маржинальных позициях
	// в валюте маржинального счёта
	public double OPMarg_VB_acc;
	public double Balance;
	public long userTag;
	
	public TrRec_TTDealRes2(){
		super('\0');
	}
	
	public boolean parseRecv(ByteBuffer data)
	{
		if(!super.parseRecv(data)) return false;
		curId = data.getInt();
		FUCKING_HOLE = data.getInt();
		PL_VB_sum_cur = data.getDouble();
		OPMarg_VB_acc = data.getDouble();
		Balance = data.getDouble();
		// userTag is the last field, which makes the payload after the header 40 bytes:
		// 4+4+8+8+8+8.
		userTag = data.getLong();
		return true;
	}
}
