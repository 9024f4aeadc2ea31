/*
 * Requests a history series made of operId, curID, interval, a maximum count, a sort-order byte, a
 * time range and a list of excluded time intervals. prepareSend writes these in the order that
 * parseRecv reads them, ending with a short count and then a from/to int pair for each excluded
 * interval. The three-argument sending constructor fills a default request (ANY_COUNT, ascending,
 * both times through Set_NL), while the seven-argument one takes explicit values.
 */
package com.ixdavel.tt.trans;

import java.nio.ByteBuffer;
import java.util.Vector;

public class TranGraphHistReq extends Transaction {
    public int      operId;
    public int      curID;
    public int      interval;
    public int      maxCount32;
    public byte     timeOrderASC;
    public CTTime   tmFrom = new CTTime();
    public CTTime   tmTo = new CTTime();
    public Vector<TTimeInterval> excludes = new Vector<TTimeInterval>();

    /**
     * This is the maxCount32 value set by the three-argument constructor.
     */
    public static final int ANY_COUNT = 1000000000;


    public boolean parseRecv(ByteBuffer  bbb) {
        if (!super.parseRecv(bbb))
            return false;

        operId = bbb.getInt();
        curID = bbb.getInt();
        interval = bbb.getInt();

        maxCount32 = bbb.getInt();
        timeOrderASC = bbb.get();
        tmFrom.put(bbb.getInt());
        tmTo.put(bbb.getInt());

        short exclSize = bbb.getShort();

        // Each excluded interval is two ints, and a count of 0 or below reads none. Entries are
        // appended without clearing excludes, so a reused object keeps its earlier entries.
        for(int i=0; i<(int)exclSize;i++) {
            TTimeInterval TI = new TTimeInterval(new CTTime(bbb.getInt()), new CTTime(bbb.getInt()));
            excludes.add(TI);
        }
        return true;
    }
    public boolean prepareSend() {
        if (!super.prepareSend())
            return false;

        data.putInt(operId);
        data.putInt(curID);
        data.putInt(interval);
         
        data.putInt(maxCount32);
        data.put(timeOrderASC);
        data.putInt(tmFrom.get());
        data.putInt(tmTo.get());

        // The count is written as a short, and the loop runs over that same truncated value.
        short exclSize = (short)excludes.size();
        data.putShort(exclSize);

        for(int i=0; i<exclSize;i++) {
            TTimeInterval TI = excludes.get(i);
            data.putInt ( TI.tmFrom.get());
            data.putInt ( TI.tmTo.get());
        }

        super.setSendCRC();
        return true;
    }
    public short getSendDataSize() {
        short size = super.getSendDataSize();
        size += 4;
        size += 4;
        size += 4;
        size += 4;
        size += 1;
        size += 4;
        size += 4;
        size += 2;
        // Each excluded interval adds 8 bytes, so three intervals add 24.
        size += (short)excludes.size()*8;
        size += 2;
        return size;
    }

    public TranGraphHistReq() {
        super('\u0419');
    }

    // send
    public  TranGraphHistReq(int  operId_, int _curId, int  _interval) {
        super('\u0419');
        operId = operId_;
        curID = _curId;
        interval = _interval;

        maxCount32 = ANY_COUNT;
        timeOrderASC = 1;
        tmFrom.Set_NL(); //ALL
        tmTo.Set_NL();
    }
    // send
    public  TranGraphHistReq(int  operId_, int  _curID, int  _interval, int _maxCount32, boolean _timeOrderASC, CTTime _tmFrom, CTTime _tmTo) {
        // The times are copied by value, so later changes to _tmFrom or _tmTo do not reach this
        // request.
        super('\u0419');
        operId = operId_;
        curID = _curID;
        interval = _interval;
    
        maxCount32 = _maxCount32;
        timeOrderASC = (byte)(_timeOrderASC ? 1 : 0);
        tmFrom.put(_tmFrom.get());
        tmTo.put(_tmTo.get());
    }

    /**
     * This is an inner class, so each instance needs an enclosing TranGraphHistReq. The
     * two-argument constructor copies both times into new CTTime objects instead of keeping the
     * caller's.
     */
    public class TTimeInterval {
        public CTTime tmFrom;
        public CTTime tmTo;

        public TTimeInterval(){};
        public TTimeInterval(CTTime tmFrom_, CTTime tmTo_) {
            tmFrom = new CTTime(tmFrom_.get());
            tmTo = new CTTime(tmTo_.get());
        }
    };
}
