/*
 * Builds an order-action request for sending. It has a fixed header of ids, duration, oco, price,
 * limit and buy bytes, then an optMask byte followed by zero, one or two optional blocks of price,
 * volume, buy and lock. SetSecOrd fills a block and sets its bit. prepareSend and getSendDataSize
 * test the same bits, so the counted size follows the blocks written. parseRecv reads nothing past
 * the base header.
 */
package com.ixdavel.tt.trans;

import java.nio.ByteBuffer;

public class TranOrderAct extends Transaction {

    public int		operId;
    public int		curId;
    public byte		duration;
    public byte		oco;
    public float	priceABS;
    public byte		limit;
    public byte		buy;
    public byte 	optMask;
    public float	priceABS_1;
    public double 	vol1ABS_1;
    public byte		buy_1;
    public byte		lock_1;
    public byte		lock;
    public float 	priceABS_2;
    public double 	vol1ABS_2;
    public byte		buy_2;
    public byte		lock_2;

    /**
     * Bits of optMask: bit 1 selects the _1 block and bit 2 the _2 block, written in that order.
     */
    static byte		fldFirst = 1;
    static byte		fldSecond = 2;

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
        data.put(oco);
        data.putFloat(priceABS);
        data.put(limit);
        data.put(buy);
        data.put(optMask);

       if ( (optMask& fldFirst)>0 ) {
            data.putFloat(priceABS_1);
            data.putDouble(vol1ABS_1);
            data.put(buy_1);
            data.put(lock_1);
        }
       if ( (optMask& fldSecond)>0 ) {
            data.putFloat(priceABS_2);
            data.putDouble(vol1ABS_2);
            data.put(buy_2);
            data.put(lock_2);
        }
        super.setSendCRC();
        return true;
    }
    /**
     * The fixed part is 17 bytes, and each optional block is 4 + 8 + 1 + 1 = 14. So optMask 3
     * gives 17 + 28 = 45 bytes beyond the base size.
     */
    public short getSendDataSize() {
        short size = super.getSendDataSize();
        size += 4;
        size += 4;
        size += 1;
        size += 1;
        size += 4;
        size += 1;
        size += 1;
        size += 1;
       if ( (optMask& fldFirst)>0 ) {
           size += 14;
        }
       if ( (optMask& fldSecond)>0 ) {
           size += 14;
        }

        return size;
    }

    public TranOrderAct() {
        super('\u0426');
    }

    // send
    public  TranOrderAct (int	operId_,int curId_, byte duration_, boolean oco_, float priceABS_, boolean limit_, boolean buy_ ) {
        super('\u0426');
        operId = operId_;
        curId = curId_;
        duration = duration_;
        oco = (byte)(oco_ ? 1 :0);
        priceABS = priceABS_;
        limit = (byte)(limit_ ? 1 : 0);
        buy =  (byte)(buy_ ? 1 : 0);
        optMask = 0;
    }
    /**
     * A true SecondOrder fills the _1 fields and sets fldFirst; false fills the _2 fields and sets
     * fldSecond. Bits are only ever OR-ed in, so a block once set is in every later send. A
     * repeated call only overwrites that block's values.
     */
    public void SetSecOrd( boolean SecondOrder, float priceABS_, double vol1ABS_, boolean buy_, boolean lock_ ) {
        if(SecondOrder) {
            optMask |= fldFirst;
            priceABS_1		= priceABS_;
            vol1ABS_1		= vol1ABS_;
            buy_1			= (byte)(buy_ ? 1 : 0);
            lock_1			= (byte)(lock_ ? 1 : 0);
        } else {
            optMask |= fldSecond;
            priceABS_2		= priceABS_;
            vol1ABS_2		= vol1ABS_;
            buy_2			= (byte)(buy_ ? 1 : 0);
            lock_2			= (byte)(lock_ ? 1 : 0);
        }

    }
}
