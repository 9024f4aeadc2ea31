/*
 * Receive-only message: after the base header it reads operId, an int handed to progVer.put and a
 * crc int. It then reads a length-prefixed file URL whose byte count is halved into a char count.
 */
package com.ixdavel.tt.trans;

import java.nio.ByteBuffer;

public class TranNewTTVersion extends Transaction {

    public int operId;
    public TVersion progVer = new TVersion();
    public int crc;
    public char [] fileURL;

    public boolean parseRecv(ByteBuffer  bbb) {
        if (!super.parseRecv(bbb))
            return false;

        operId = bbb.getInt();
        progVer.put(bbb.getInt());
        crc = bbb.getInt();
        
        short sizeFileNam = (short)(bbb.getShort()/2);
        fileURL =new char[sizeFileNam];
        for(short i=0; i<sizeFileNam;i++) {
            fileURL[i] = (char)bbb.getShort();
        }
        return true;
    }

    public TranNewTTVersion() {
        super((char)0);
    }
}
