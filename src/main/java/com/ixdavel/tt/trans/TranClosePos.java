/*
 * Builds a close-position request for one deal and serializes it. prepareSend writes, after the
 * base header, operId, dealId, curId, the two float targets, a byAnyPrice byte and maxDeviation,
 * then sets the CRC. getSendDataSize must count the same fields. parseRecv runs only the base
 * parse and reads none of these fields.
 */
package com.ixdavel.tt.trans;

import java.nio.ByteBuffer;

/**
 * <pre>
 * Закрытие позиции.
 * </pre>
 */
public class TranClosePos extends Transaction {
//======================================================================

	public int	operId; //номер заявки
	public long dealId;  // номер закрываемой сделки
	public int curId; // код котировки
	public float bidABS;//цель для Long
	public float askABS;//цель для Short
	public boolean byAnyPrice;//закрыть по любой цене
	public int maxDeviation; // макс отклонение цены

//======================================================================

	public TranClosePos()
	{
		// Both constructors pass the same char code to Transaction.
		super('\u0429');
	}

//----------------------------------------------------------------------

	
	public TranClosePos(
		int			operId,
		long		dealId,
		int			curId,
		float		bidABS,
		float		askABS,
		boolean		byAnyPrice,
		int			maxDeviation)
	{
		super('\u0429');
		
		this.operId       		= operId;
		this.dealId				= dealId;
		this.curId				= curId;
		this.bidABS				= bidABS;
		this.askABS				= askABS;
		this.byAnyPrice			= byAnyPrice;
		this.maxDeviation		= maxDeviation;
	}
	
//----------------------------------------------------------------------

	
	public boolean parseRecv(ByteBuffer data)
	{
		if(!super.parseRecv(data)) return false;
		return true;
	}
//----------------------------------------------------------------------
	
	public boolean prepareSend()
	{
		if (!super.prepareSend())
			return false;

		data.putInt(operId);
		data.putLong(dealId);
		data.putInt(curId);
		data.putFloat(bidABS);
		data.putFloat(askABS);
		// The boolean goes out as a single byte: 1 for true, 0 for false.
		data.put((byte)(byAnyPrice ? 1 : 0));
		data.putInt(maxDeviation);
		// setSendCRC comes last, so the checksum covers every field written above.
		super.setSendCRC();

		return true;
	}

//----------------------------------------------------------------------
	
	public short getSendDataSize()
	{
		// Adds 29 payload bytes: 4+8+4+4+4+1+4. Keep this in step with prepareSend when adding
		// fields.
		short size = (short)
		(
			super.getSendDataSize()+
			4+//operId
			8+//dealId
			4+//curId
			4+//bidABS
			4+//askABS
			1+//byAnyPrice
			4   // maxDeviation
		);
		return size;
	}
}
