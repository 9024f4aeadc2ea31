/*
 * Builds an outgoing request of fixed fields followed by a short count and that many short ids.
 * The fixed fields are operId, sort flag, states mask, four times, two amounts and topCount. The
 * fixed values come from the constructors and the id list from SetDestTypes. prepareSend writes
 * them after the base part and then sets the CRC. getSendDataSize must grow with the same id count
 * that prepareSend loops over, or the size and the bytes written disagree.
 */
package com.ixdavel.tt.trans;

import java.nio.ByteBuffer;

/**
 * Transaction(idTran=0x449)
 * 
 */
public class TranTTGetMoneyBackReqs extends Transaction
{
	public int operId;
	public byte sortASC;
	public short statesMask;
	public CTTime tmCreateFrom;
	public CTTime tmCreateTo;
	public CTTime tmCloseFrom;
	public CTTime tmCloseTo;
	public double amountFrom;
	public double amountTo;
	public int topCount;

	/**
	 * idPMSCount, not idsPMS.length, controls how many ids prepareSend writes and getSendDataSize
	 * counts.
	 */
	short idPMSCount;
	short[] idsPMS;
		
	/* FreeIdsPMS
	* Free PMS id list
	*/
	void FreeIdsPMS()
	{
	idPMSCount = 0; 
	idsPMS = null;
	}
	
	public TranTTGetMoneyBackReqs()
	{
		super((char)0x449);
		// The default constructor gives every time field an object rather than null, because
		// prepareSend calls get() on all four.
		tmCreateFrom = new CTTime(-1);
		tmCreateTo = new CTTime( -1);
		tmCloseFrom = new CTTime( -1);
		tmCloseTo = new CTTime(-1);
		idPMSCount = 0;
		idsPMS = null;
	}
	
	public TranTTGetMoneyBackReqs(int operId, boolean sortASC, short statesMask, CTTime tmCreateFrom, CTTime tmCreateTo, CTTime tmCloseFrom, CTTime tmCloseTo, double amountFrom, double amountTo, int topCount)
	{
		super((char)0x449);
		this.operId = operId;
		// The flag is kept as one byte, 1 or 0, which matches the single byte prepareSend writes.
		this.sortASC = (byte) (sortASC ? 1 : 0);
		this.statesMask = statesMask;
		this.tmCreateFrom = new CTTime(tmCreateFrom);
		this.tmCreateTo = new CTTime(tmCreateTo);
		this.tmCloseFrom = new CTTime(tmCloseFrom);
		this.tmCloseTo = new CTTime(tmCloseTo);
		this.amountFrom = amountFrom;
		this.amountTo = amountTo;
		this.topCount = topCount;
	}
	

	/**
	 * Replaces the id list with the first idPMSCount entries of idsPMS. A count of zero or less
	 * leaves the list empty after FreeIdsPMS. The array passed in must hold at least idPMSCount
	 * entries. Always returns true.
	 */
	public boolean SetDestTypes( short idPMSCount, short[] idsPMS)
	{
		FreeIdsPMS();
	
				if ( idPMSCount > 0)
				{
						this.idsPMS = new short[ idPMSCount];
				this.idPMSCount = idPMSCount;
	
						for ( short i = 0; i < this.idPMSCount; i++)
							this.idsPMS[ i] = idsPMS[ i];
				}
	
				return true;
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
		this.data.put(sortASC);
		this.data.putShort(statesMask);
		this.data.putInt(tmCreateFrom.get());
		this.data.putInt(tmCreateTo.get());
		this.data.putInt(tmCloseFrom.get());
		this.data.putInt(tmCloseTo.get());
		this.data.putDouble(amountFrom);
		this.data.putDouble(amountTo);
		this.data.putInt(topCount);
		this.data.putShort(idPMSCount);
		if ( idPMSCount > 0) 
		{
			for (short i = 0; i < idPMSCount; i++)
				this.data.putShort(idsPMS[ i]);		
		}

		// finalize sending transaction
		super.setSendCRC();
		return true;
	}
	
	@Override
	public short getSendDataSize()
	{
		// The fixed part is 4+1+2+4*4+8+8+4+2 = 45 bytes and each id adds 2, so three ids give
		// 45+6 = 51 bytes above the base size.
		return (short) (super.getSendDataSize() + 4          // operId
										+ 1          // sortASC
										+ 2          // statesMask
										+ 4          // tmCreateFrom
										+ 4          // tmCreateTo
										+ 4          // tmCloseFrom
										+ 4          // tmCloseTo
										+ 8          // amountFrom
										+ 8          // amountTo
										+ 4          // topCount
										+ 2          // idPMSCount
										+ (idPMSCount * 2));
	}
	
}
