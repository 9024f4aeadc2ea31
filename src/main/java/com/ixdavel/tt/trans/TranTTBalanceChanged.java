/*
 * Decodes a balance-change notice. An operation id and a new balance are always read; when the
 * following flag byte is nonzero, an extended block follows with operation details and two
 * length-prefixed strings. When the flag is zero, the extended fields keep their earlier values,
 * with login and ref starting as empty arrays.
 */
package com.ixdavel.tt.trans;

import java.nio.ByteBuffer;

public class TranTTBalanceChanged extends Transaction {

    public int operId;
    public double balance;

    // extended
    public boolean extData;
    // long
    public long balOperId;
    //TAHType
    public int ahType;
    //VDesc
    public int valId;
    public double volume;
    // Broker
    public int idBroker;
    public char[] login;
    public char[] ref;

    public CTTime ttmBalOper;
    public TVersion dvAccHist;

    public TranTTBalanceChanged() {
        super('\u040e');

        ttmBalOper = new CTTime();
        dvAccHist = new TVersion();

        login = new char[]{};
        ref = new char[]{};
    }

    public boolean parseRecv(ByteBuffer data) {

        if (!super.parseRecv(data))
            return false;

        operId = data.getInt();
        balance = data.getDouble();

        // Any nonzero byte selects the extended block.
        short ext = data.get();
        extData = ext != 0;

        if (extData) {
            // operId is read again here and replaces the value read above.
            operId = data.getInt();
            balOperId = data.getLong();
            ttmBalOper.put(data.getInt());
            // One byte, sign-extended to int, so a byte of 0xFF gives -1.
            ahType = data.get();
            valId = data.getInt();
            volume = data.getDouble();
            dvAccHist.put(data.getInt());
            idBroker = data.getInt();
            // The byte-length prefix is halved to a char count; a prefix of 12 gives 6 chars, read
            // as shorts. The ref string below uses the same layout.
            short sz = (short) (data.getShort() / 2);
            login = new char[sz];
            for (int i = 0; i < sz; ++i) {
                login[i] = (char) data.getShort();
            }
            sz = (short) (data.getShort() / 2);
            ref = new char[sz];
            for (int i = 0; i < sz; ++i) {
                ref[i] = (char) data.getShort();
            }
        }
        return true;
    }
}
