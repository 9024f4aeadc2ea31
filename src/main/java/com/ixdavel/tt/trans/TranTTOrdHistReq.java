/*
 * Builds an outgoing request with optional fields. Each Set_ method stores a value and sets that
 * field's bit in fldsMask. prepareSend writes operId and the mask, then only the fields whose bits
 * are set, in bit order, followed by a zero short. getSendDataSize adds the same widths under the
 * same tests. Absent fields take no bytes, so the write order in prepareSend, the bit tests and
 * the size sum must stay aligned. parseRecv adds nothing to the base parsing.
 */
package com.ixdavel.tt.trans;

import java.nio.ByteBuffer;

/**
 * Transaction(idTran=0x3fb)
 * 
 */
public class TranTTOrdHistReq extends Transaction
{
	/**
	 * Bits for fldsMask, one per optional field; their order from 0x0001 to 0x0100 is also the
	 * order in which prepareSend writes the matching fields.
	 */
	public static short fldTtmSetFrom = 0x0001;
	public static short fldTtmSetTo = 0x0002;
	public static short fldTtmActFrom = 0x0004;
	public static short fldTtmActTo = 0x0008;
	public static short fldTtmCloseFrom = 0x0010;
	public static short fldTtmCloseTo = 0x0020;
	public static short fldLastCount = 0x0040;
	public static short fldStates = 0x0080;
	public static short fldTypes = 0x0100;
	public int operId;
	public CTTime tmSetFrom;
	public CTTime tmSetTo;
	public CTTime tmActFrom;
	public CTTime tmActTo;
	public CTTime tmCloseFrom;
	public CTTime tmCloseTo;
	public int lastCount;
	public byte statesMask;
	public byte typesMask;
	public short fldsMask;
	
	boolean hasTtmSetFrom()
	{
		return (fldsMask & fldTtmSetFrom) != 0;
	}
	
	boolean hasTtmSetTo()
	{
		return (fldsMask & fldTtmSetTo) != 0;
	}
	
	boolean hasTtmActFrom()
	{
		return (fldsMask & fldTtmActFrom) != 0;
	}
	
	boolean hasTtmActTo()
	{
		return (fldsMask & fldTtmActTo) != 0;
	}
	
	boolean hasTtmCloseFrom()
	{
		return (fldsMask & fldTtmCloseFrom) != 0;
	}
	
	boolean hasTtmCloseTo()
	{
		return (fldsMask & fldTtmCloseTo) != 0;
	}
	
	boolean hasLastCount()
	{
		return (fldsMask & fldLastCount) != 0;
	}
	
	boolean hasStatesMask()
	{
		return (fldsMask & fldStates) != 0;
	}
	
	boolean hasTypesMask()
	{
		return (fldsMask & fldTypes) != 0;
	}
	
	
	/**
	 * Copies the time's value into the existing tmSetFrom object instead of keeping val, then
	 * marks the field present. None of the setters clears a bit, so a field once set is written on
	 * every later send.
	 */
	public void Set_TtmSetFrom( CTTime val)
	{
		this.tmSetFrom.put(val.get());
		fldsMask |= fldTtmSetFrom;
	}

	public void Set_TtmSetTo( CTTime val)
	{
		this.tmSetTo.put(val.get());
		fldsMask |= fldTtmSetTo;
	}

	public void Set_TtmActFrom( CTTime val)
	{
		this.tmActFrom.put(val.get());
		fldsMask |= fldTtmActFrom;
	}

	public void Set_TtmActTo( CTTime val)
	{
		this.tmActTo.put(val.get());
		fldsMask |= fldTtmActTo;
	}

	public void Set_TtmCloseFrom( CTTime val)
	{
		this.tmCloseFrom.put(val.get());
		fldsMask |= fldTtmCloseFrom;
	}

	public void Set_TtmCloseTo( CTTime val)
	{
		this.tmCloseTo.put(val.get());
		fldsMask |= fldTtmCloseTo;
	}

	public void Set_LastCount( int val)
	{
		this.lastCount = val;
		fldsMask |= fldLastCount;
	}

	public void Set_StatesMask( byte val)
	{
		this.statesMask = val;
		fldsMask |= fldStates;
	}

	public void Set_TypesMask( byte val)
	{
		this.typesMask = val;
		fldsMask |= fldTypes;
	}
	
	public TranTTOrdHistReq()
	{
		super((char)0x03fb);
		// The time objects are created up front because the Set_ methods write into them with put.
		this.tmSetFrom =  new CTTime();
		this.tmSetTo = new CTTime();
		this.tmActFrom = new CTTime();
		this.tmActTo = new CTTime();
		this.tmCloseFrom = new CTTime();
		this.tmCloseTo = new CTTime();
	}
	
	public TranTTOrdHistReq(int operId)
	{
		super((char)0x03fb);
		this.operId = operId;
		this.tmSetFrom =  new CTTime();
		this.tmSetTo = new CTTime();
		this.tmActFrom = new CTTime();
		this.tmActTo = new CTTime();
		this.tmCloseFrom = new CTTime();
		this.tmCloseTo = new CTTime();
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
		this.data.putShort(fldsMask);
		if (hasTtmSetFrom())
			this.data.putInt(tmSetFrom.get());
		if (hasTtmSetTo())
			this.data.putInt(tmSetTo.get());
		if (hasTtmActFrom())
			this.data.putInt(tmActFrom.get());
		if (hasTtmActTo())
			this.data.putInt(tmActTo.get());
		if (hasTtmCloseFrom())
			this.data.putInt(tmCloseFrom.get());
		if (hasTtmCloseTo())
			this.data.putInt(tmCloseTo.get());
		if (hasLastCount())
			this.data.putInt(lastCount);
		if (hasStatesMask())
			this.data.put(statesMask);
		if (hasTypesMask())
			this.data.put(typesMask);
		this.data.putShort((short) 0); // trailing zero short

		// finalize sending transaction
		super.setSendCRC();
		return true;
	}
	
	@Override
	public short getSendDataSize()
	{
		// Example: after Set_TtmSetFrom and Set_LastCount the mask is 0x0041, so the size is the
		// base + 4 + 2 + 4 + 4 + 2, which is the base + 16.
		int size = (short) (super.getSendDataSize() + 4          // operId
										+ 2);         // fldsMask
		if (hasTtmSetFrom())
			size += 4;
		if (hasTtmSetTo())
			size += 4;
		if (hasTtmActFrom())
			size += 4;
		if (hasTtmActTo())
			size += 4;
		if (hasTtmCloseFrom())
			size += 4;
		if (hasTtmCloseTo())
			size += 4;
		if (hasLastCount())
			size += 4;
		if (hasStatesMask())
			size += 1;
		if (hasTypesMask())
			size += 1;
		size += 2;  // trailing zero short
		return (short)size;
	}
}
