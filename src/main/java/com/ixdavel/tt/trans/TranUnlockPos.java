/*
 * Encodes an unlock-position request as a 32-byte frame: the 8-byte header plus operId, two deal
 * ids and curId, giving 24 payload bytes so hdr.len is 24. Receiving adds nothing to the base
 * parse, so a parsed instance keeps its constructor values.
 */
package com.ixdavel.tt.trans;

import java.nio.ByteBuffer;

public class TranUnlockPos extends Transaction{
	public int operId;
	public long dealId1;
	public long dealId2;
	public int curId;
	public TranUnlockPos()
	{
		// With this constructor every field stays zero, and prepareSend sends those zeros.
		super(trtUnlockPos);
	}
	public TranUnlockPos(int iOperId, long lDealId1, long lDealId2, int iCurId)
	{
		super(trtUnlockPos);
		operId = iOperId;
		dealId1 = lDealId1;
		dealId2 = lDealId2;
		curId = iCurId;
	}
	@Override
	public boolean parseRecv(ByteBuffer data)
	{
		if (!super.parseRecv(data)) return false;
		return true;
	}
	@Override
	public boolean prepareSend()
	{
		if (!super.prepareSend()) return false;
		data.putInt(operId);
		data.putLong(dealId1);
		data.putLong(dealId2);
		data.putInt(curId);
		super.setSendCRC();
		return true;
	}
	@Override
	public short getSendDataSize()
	{
		short ln = super.getSendDataSize();
		ln += 4; // int operId 
		ln += 8; // long dealId1
		ln += 8; // long dealId2
		ln += 4; // int curId
		return ln;
	}
}
