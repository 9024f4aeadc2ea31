/*
 * Decodes an incoming transaction with id 0x411 whose only payload after the base part is one
 * double, stored in OP1MargABS_VB_acc.
 */
package com.ixdavel.tt.trans;

import java.nio.ByteBuffer;

public class TranTTMargOPvb extends Transaction
{
	public double OP1MargABS_VB_acc = 0;

	public TranTTMargOPvb()
	{
		super((char)0x411);
	}
	
	@Override
	public boolean parseRecv(ByteBuffer data)
	{
		if (!super.parseRecv(data))
			return false;
		OP1MargABS_VB_acc = data.getDouble();
		return true;
	}

}
