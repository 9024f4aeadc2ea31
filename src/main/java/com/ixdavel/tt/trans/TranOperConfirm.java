/*
 * Confirms an operation with operId, objReq and a long objID. These make 16 bytes after the base
 * header, in the order that parseRecv and prepareSend share.
 */
package com.ixdavel.tt.trans;

import java.nio.ByteBuffer;

public class TranOperConfirm extends Transaction {
    public int	operId;
    public int	objReq;
    public long	objID;

    public boolean parseRecv(ByteBuffer  bbb) {
        if (!super.parseRecv(bbb))
            return false;

        operId = bbb.getInt();
        objReq = bbb.getInt();
        objID  = bbb.getLong();
        return true;
    }
    public boolean prepareSend() {
        if (!super.prepareSend())
            return false;

        data.putInt(operId);
        data.putInt(objReq);
        data.putLong(objID);

        super.setSendCRC();
        return true;
    }
    /**
     * 4 + 4 + 8 = 16 bytes, matching the three writes in prepareSend.
     */
    public short getSendDataSize() {
        short size = super.getSendDataSize();
        size += 4;
        size += 4;
        size += 8;
        return size;
    }

    public TranOperConfirm() {
        super('\u03ff');
    }
    // send
    public  TranOperConfirm(int  operId_, int  objReq_) {
        // The two-argument form has no object id, so it stores -1 in objID.
        super('\u03ff');
        operId = operId_;
        objReq = objReq_;
        objID = -1;
    }
    // send
    public  TranOperConfirm(int operId_, int objReq_, long  objID_) {
        super('\u03ff');
        operId = operId_;
        objReq = objReq_;
        objID = objID_;
    }
    public  TranOperConfirm(int operId_, int objReq_, int  brokerID_, int  orderID_) {
        // objID is built from a broker id and an order id through Common.ComposeBigID instead of
        // being taken directly.
        super('\u03ff');
        operId = operId_;
        objReq = objReq_;
        objID = Common.ComposeBigID(brokerID_, orderID_);
    }
}
