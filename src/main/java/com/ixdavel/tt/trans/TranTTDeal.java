/*
 * Builds an outgoing deal request. The constructor fills the public fields. prepareSend appends
 * those fields after the base transaction's part of the inherited data buffer and then sets the
 * CRC. getSendDataSize reports the size of the same layout. parseRecv adds nothing to the base
 * parsing, so no reply fields are read here. prepareSend and getSendDataSize must list the same
 * fields with the same widths, or the declared size and the bytes written disagree.
 */
package com.ixdavel.tt.trans;

import java.nio.ByteBuffer;

/**
 * Transaction(idTran=0x44d, DataSize=40)
 * 
 */
public class TranTTDeal extends Transaction
{
	public int operId;
	public int curId;
	public double vol1ABS;
	public float priceABS;
	public boolean buy;
	public boolean lock;
	public float slOrderPrice;
	public float tpOrderPrice;
	public boolean byAnyPrice;
	public int maxDeviation;
	public int trlStopDist;
	public boolean byFixedPrice;
	
	/**
	 * Leaves every field at its Java default, so the caller sets the public fields before calling
	 * prepareSend.
	 */
	public TranTTDeal()
	{
		super((char)0x44d);
	}
	
	public TranTTDeal(int operId, int curId, double vol1ABS, float priceABS, boolean buy, boolean lock, float slOrderPrice, float tpOrderPrice, boolean byAnyPrice, int maxDeviation, int trlStopDist, boolean byFixedPrice)
	{
		super((char)0x44d);
		this.operId = operId;
		this.curId = curId;
		this.vol1ABS = vol1ABS;
		this.priceABS = priceABS;
		this.buy = buy;
		this.lock = lock;
		this.slOrderPrice = slOrderPrice;
		this.tpOrderPrice = tpOrderPrice;
		this.byAnyPrice = byAnyPrice;
		this.maxDeviation = maxDeviation;
		this.trlStopDist = trlStopDist;
		this.byFixedPrice = byFixedPrice;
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
		this.data.putInt(curId);
		this.data.putDouble(vol1ABS);
		this.data.putFloat(priceABS);
		// Each boolean goes out as one byte, 1 for true and 0 for false.
		this.data.put((byte) (buy ? 1 : 0));
		this.data.put((byte) (lock ? 1 : 0));
		this.data.putFloat(slOrderPrice);
		this.data.putFloat(tpOrderPrice);
		this.data.put((byte) (byAnyPrice ? 1 : 0));
		this.data.putInt(maxDeviation);
		this.data.putInt(trlStopDist);
		this.data.put((byte) (byFixedPrice ? 1 : 0));

		// finalize sending transaction
		super.setSendCRC();
		return true;
	}
	
	@Override
	public short getSendDataSize()
	{
		// Widths match the puts in prepareSend: 4+4+8+4+1+1+4+4+1+4+4+1 = 40 bytes added to the
		// base size, which is the DataSize in the class header.
		return (short) (super.getSendDataSize() + 4          // operId
										+ 4          // curId
										+ 8          // vol1ABS
										+ 4          // priceABS
										+ 1          // buy
										+ 1          // lock
										+ 4          // slOrderPrice
										+ 4          // tpOrderPrice
										+ 1          // byAnyPrice
										+ 4          // maxDeviation
										+ 4          // trlStopDist
										+ 1);        // byFixedPrice
	}
}
