/*
 * Carries a single int error code after the base header; parseRecv reads it, prepareSend writes it
 * and getSendDataSize adds its 4 bytes. The ERR_ constants name the values 0 to 3.
 */
package com.ixdavel.tt.trans;

import java.nio.ByteBuffer;

public class TranConnectErr extends Transaction {
    public int   error;

    public static final int ERR_WRONG_LOGIN_OR_PWD   = 0;
    public static final int ERR_NOT_SUPPORTED_VERSION = 1;
    public static final int ERR_LOGIN_DISABLED   = 2;
    public static final int ERR_CANT_CREATE_SUCH_TYPE_ACCOUNT = 3;
    public boolean parseRecv(ByteBuffer  bbb) {
        if (!super.parseRecv(bbb))
            return false;

        error = bbb.getInt();
        return true;
    }
    public boolean prepareSend() {
        if (!super.prepareSend())
            return false;

        data.putInt(error);
        // The CRC step runs only after the last payload field is written.
        super.setSendCRC();
        return true;
    }
    public short getSendDataSize() {
        short size = super.getSendDataSize();
        size += 4;
        return size;
    }

    public TranConnectErr() {
        super('\u043d');
    }
}
