/*
 * Builds a single-order request: ids and duration, one order with price, volume and buy, limit and
 * lock bytes, then slOrderPrice, tpOrderPrice and trlStopDist. prepareSend writes every field
 * unconditionally in that order, and parseRecv reads nothing past the base header.
 */
package com.ixdavel.tt.trans;

import java.nio.ByteBuffer;

public class TranOrderPend extends Transaction {

	public int		operId;
	public int		curId;
	public byte		duration;
	public float	priceABS;
	public double 	vol1ABS;
	public byte		buy;
	public byte		limit;
	public byte		lock;
	
	public float	slOrderPrice;
	public float	tpOrderPrice;
	public int		trlStopDist;

    public boolean parseRecv(ByteBuffer  bbb) {
        if (!super.parseRecv(bbb))
            return false;

        return true;
    }
    public boolean prepareSend() {
        if (!super.prepareSend())
            return false;

        data.putInt(operId);
        data.putInt(curId);
        data.put(duration);

        data.putFloat(priceABS);
        data.putDouble(vol1ABS);
        data.put(buy);
        data.put(limit);
        data.put(lock);

        // The three trailing fields are 4 bytes each: two floats and an int.
        data.putFloat(slOrderPrice);
        data.putFloat(tpOrderPrice);
        data.putInt(trlStopDist);
        
        super.setSendCRC();
        return true;
    }
    /**
     * 9 + 15 + 12 = 36 bytes beyond the base size, fixed for every instance and matching the
     * writes in prepareSend.
     */
    public short getSendDataSize() {
        short size = super.getSendDataSize();
        size += 4;
        size += 4;
        size += 1;

        size += 4;
        size += 8;
        size += 1;
        size += 1;
        size += 1;

        size += 4;
        size += 4;
        size += 4;

        return size;
    }

    public TranOrderPend() {
        super('\u044e');
    }

    // send
    public  TranOrderPend (int	operId_,int curId_, byte duration_, float priceABS_, double vol1ABS_, boolean buy_, boolean limit_, boolean lock_,
								float slOrderPrice_, float tpOrderPrice_, int trlStopDist_) {
        // Booleans become 1 or 0 bytes, and the other arguments are stored as given.
        super('\u044e');
        this.operId = operId_;
        this.curId = curId_;
        this.duration = duration_;
        this.priceABS		= priceABS_;
        this.vol1ABS		= vol1ABS_;
        this.buy			= (byte)(buy_ ? 1 : 0);;
        this.limit			= (byte)(limit_ ? 1 : 0);;
        this.lock			= (byte)(lock_ ? 1 : 0);;
	
        this.slOrderPrice		= slOrderPrice_;
        this.tpOrderPrice		= tpOrderPrice_;
        this.trlStopDist		= trlStopDist_;
    }
}
