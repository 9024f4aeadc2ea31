/*
 * Builds a two-leg order request: ids and a duration, then two legs each with price, volume and
 * buy, limit and lock bytes. The sending constructor turns every boolean into a 1 or 0 byte.
 * prepareSend writes the header and both legs unconditionally, and parseRecv reads nothing past
 * the base header.
 */
package com.ixdavel.tt.trans;

import java.nio.ByteBuffer;

public class TranOrderOCO extends Transaction {

	public int		operId;
	public int		curId;
	public byte		duration;
	public float	priceABS_1;
	public double vol1ABS_1;
	public byte	buy_1;
	public byte	limit_1;
	public byte	lock_1;
	
	public float	priceABS_2;
	public double vol1ABS_2;
	public byte	buy_2;
	public byte	limit_2;
	public byte	lock_2;

    public boolean parseRecv(ByteBuffer  bbb) {
        if (!super.parseRecv(bbb))
            return false;

        return true;
    }
    public boolean prepareSend() {
        if (!super.prepareSend())
            return false;

        // Leg 1 must precede leg 2. Within each leg, the order float, double, then three flag
        // bytes must stay in step with the sizes counted in getSendDataSize.
        data.putInt(operId);
        data.putInt(curId);
        data.put(duration);

        data.putFloat(priceABS_1);
        data.putDouble(vol1ABS_1);
        data.put(buy_1);
        data.put(limit_1);
        data.put(lock_1);

        data.putFloat(priceABS_2);
        data.putDouble(vol1ABS_2);
        data.put(buy_2);
        data.put(limit_2);
        data.put(lock_2);
        
        super.setSendCRC();
        return true;
    }
    /**
     * 9 header bytes plus two legs of 4 + 8 + 1 + 1 + 1 = 15 each give 39 bytes beyond the base
     * size, the same for every instance.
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
        size += 8;
        size += 1;
        size += 1;
        size += 1;

        return size;
    }

    public TranOrderOCO() {
        super('\u0425');
    }

    // send
    public  TranOrderOCO (int	operId_,int curId_, byte duration_, float priceABS_1_, double vol1ABS_1_, boolean buy_1_, boolean limit_1_, boolean lock_1_,
												float priceABS_2_, double vol1ABS_2_, boolean buy_2_, boolean limit_2_, boolean lock_2_ ) {
        super('\u0425');
        this.operId = operId_;
        this.curId = curId_;
        this.duration = duration_;
        this.priceABS_1		= priceABS_1_;
        this.vol1ABS_1		= vol1ABS_1_;
        this.buy_1			= (byte)(buy_1_ ? 1 : 0);;
        this.limit_1		= (byte)(limit_1_ ? 1 : 0);;
        this.lock_1		= (byte)(lock_1_ ? 1 : 0);;
	
        this.priceABS_2		= priceABS_2_;
        this.vol1ABS_2		= vol1ABS_2_;
        this.buy_2			= (byte)(buy_2_ ? 1 : 0);
        this.limit_2		= (byte)(limit_2_ ? 1 : 0);
        this.lock_2			= (byte)(lock_2_ ? 1 : 0);;
    }
}
