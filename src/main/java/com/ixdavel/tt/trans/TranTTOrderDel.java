/*
 * Builds an outgoing request holding operId, orderId and curId. prepareSend writes them after the
 * base part as an int, a long and an int, then sets the CRC. getSendDataSize adds 4+8+4 = 16
 * bytes, which is the DataSize in the class header. parseRecv adds nothing to the base parsing.
 */
package com.ixdavel.tt.trans;

import java.nio.ByteBuffer;

/**
 * Transaction(idTran=0x3fc, DataSize=16)
 * 
 */
public class TranTTOrderDel extends Transaction
{

	public int operId;
	public long orderId;
	public int curId;

	public TranTTOrderDel()
	{
		super((char)0x03fc);
	}
	
	public TranTTOrderDel(int operId, long orderId, int curId)
	{
		super((char)0x03fc);
		this.operId = operId;
		this.orderId = orderId;
		this.curId = curId; 
	}
	
	@Override
	public boolean parseRecv(ByteBuffer data)
	{
		if (!super.parseRecv(data))
			return false;
		
		return true;
	}
	
	@Override
	public boolean prepareSend()
	{
		if (!super.prepareSend())
			return false;
		
		// supply buffer with data to send
		this.data.putInt(operId);
		this.data.putLong(orderId);
		this.data.putInt(curId);

		// finalize sending transaction
		super.setSendCRC();
		return true;
	}
	
	@Override
	public short getSendDataSize()
	{
		return (short) (super.getSendDataSize() + 4          // operId
										+ 8          // orderId
										+ 4);        // curId
	}
}
