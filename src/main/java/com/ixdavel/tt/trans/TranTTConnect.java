/*
 * Builds the connect request. It carries protocol and program versions, a locale id, an exclusion
 * bitmask and six dictionary versions, followed by the login and a password buffer derived from
 * the clock. getSendDataSize both sizes the message and calls hash_password to build pwdBuf.
 * prepareSend then writes the fields in the same order and appends that buffer, so sizing must
 * come before sending. Nothing is parsed from the reply here.
 */
package com.ixdavel.tt.trans;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class TranTTConnect extends Transaction {
    public static final int mskAddrList = 0x00000100;

    /**
     * Bits ORed into ExcludeFromAnswer, which is sent as given.
     */
    public static final int exclNONE = 0;
    public static final int exclAHTypesDict = 1;
    public static final int exclOHTypesExDict = 2;
    public static final int exclValDict = 4;
    public static final int exclCurDict = 8;
    public static final int exclResultsDict = 16;
    public static final int exclOpenPositions = 32;
    public static final int exclSumOPs = 64;
    public static final int exclOrders = 128;

    public static final int exclMAX__ = 0x10000000;

    public TVersion ProtocolVer;
    public TVersion ProgVer;
    public TVersion dvAccSet;
    public TVersion dvValDict;
    public TVersion dvCurDict;
    public TVersion dvResultsDictLCID;
    public TVersion dvAHTypesDictLCID;
    public TVersion dvOHTypesExDictLCID;

    public int lcid;
    public int ExcludeFromAnswer;

    public char[] strLogin;
    public char[] strPass;

    ByteBuffer pwdBuf;
    /**
     * The first value seeds param in hash_password; the second is added to it at each step.
     */
    int[] passParams = {11, 11801};


    /**
     * Leaves strLogin and strPass null, so they must be assigned before getSendDataSize or
     * hash_password runs.
     */
    public TranTTConnect() {
        super('\u03ee');

        ProtocolVer = new TVersion();
        ProgVer = new TVersion();
        dvAccSet = new TVersion();
        dvValDict = new TVersion();
        dvCurDict = new TVersion();
        dvResultsDictLCID = new TVersion();
        dvAHTypesDictLCID = new TVersion();
        dvOHTypesExDictLCID = new TVersion();
    }

    public TranTTConnect(TVersion ProtVer, TVersion ProgVer, int lcid,
                         TVersion dvAccSet, TVersion dvValDict,
                         TVersion dvCurDict, TVersion dvResultsDictLCID, TVersion dvAHTypesDictLCID,
                         TVersion dvOHTypesExDictLCID, String strLogin, String strPass, int excl) {
        super('\u03ee');

        this.ProtocolVer = new TVersion(ProtVer);
        this.ProgVer = new TVersion(ProgVer);
        this.lcid = lcid;
        this.ExcludeFromAnswer = excl;

        this.dvAccSet = new TVersion(dvAccSet);
        this.dvValDict = new TVersion(dvValDict);
        this.dvCurDict = new TVersion(dvCurDict);
        this.dvResultsDictLCID = new TVersion(dvResultsDictLCID);
        this.dvAHTypesDictLCID = new TVersion(dvAHTypesDictLCID);
        this.dvOHTypesExDictLCID = new TVersion(dvOHTypesExDictLCID);

        // Copies the characters into new arrays; a null login or password throws
        // NullPointerException from length().
        this.strLogin = new char[strLogin.length()];
        for (int i = 0; i < strLogin.length(); ++i)
            this.strLogin[i] = strLogin.charAt(i);
        this.strPass = new char[strPass.length()];
        for (int i = 0; i < strPass.length(); ++i)
            this.strPass[i] = strPass.charAt(i);
    }

    /**
     * Builds pwdBuf from mseconds (the current time in whole seconds, cut to int) and strPass. The
     * buffer holds two header ints and then filler ints from a time-based mask. The password chars
     * are XORed into the bytes from offset 8, and finally the whole array is reversed. Its size
     * depends on the clock, so each call can give a different length.
     */
    public void hash_password() {
        String strTmp = new String(strPass);

        int prev_passlength = strTmp.length();

        int mseconds = (int)(System.currentTimeMillis() / 1000);

        // Extra filler ints come to mseconds mod 6, plus the first char mod 7 when the password is
        // not empty.
        int passlength = mseconds % 6 + (prev_passlength > 0 ? strPass[0] % 7 : 0);

        // One int per two password chars, rounded up, plus two header ints and the extra ints. For
        // example, 5 chars, mseconds mod 6 = 3 and first char 'a' (97 mod 7 = 6) give 10/4 = 2, +
        // 2 + 9 = 13; then 10 mod 4 = 2 adds 1, for 14 ints or 56 bytes.
        int param_count = (2 * prev_passlength) / 4 + 2 + passlength;
        if ((2 * prev_passlength) % 4 != 0) {
            param_count += 1;
        }

        pwdBuf = ByteBuffer.allocate(param_count * 4);
        pwdBuf.order( ByteOrder.nativeOrder());

        pwdBuf.putInt(mseconds);
        // The second header int is the bitwise-inverted time XORed with the password's char count.
        pwdBuf.putInt((~mseconds) ^ prev_passlength);

        int param = passParams[0];
        // Fills ints 2 up to param_count-1. Since ^ binds tighter than |, each int is (mseconds ^
        // param) | 0x02080104, and param becomes param*100 + passParams[1], wrapping as int
        // arithmetic.
        for (int i = 2; i < param_count; i++) {
            pwdBuf.putInt(mseconds ^ param | 0x02080104);
            param = param * 100 + passParams[1];
        }

        // With an empty password and no extra ints, the buffer is only the two header ints and
        // this step is skipped.
        if (param_count > 2) {
            pwdBuf.position(8);
            ByteBuffer dataBuf;

            // Each pass reads a short, XORs in one char and writes it back at the same place, so
            // char i lands on bytes 8+2i and 9+2i. The size formula always leaves room for every
            // char.
            for (int i = 0; i < prev_passlength; ++i) {
                dataBuf = pwdBuf;

                int pos = dataBuf.position();
                short val = dataBuf.getShort();
                val ^= strPass[i];

                dataBuf.position(pos);
                dataBuf.putShort(val);
            }
        }
        pwdBuf.position(0);

        // reverse the byte order of the whole buffer
        byte[] a =pwdBuf.array();
        int sz = param_count * 4;
        // Swapping from both ends reverses the order of the ints as well as the bytes within each,
        // so the header ints end up at the end.
        for (int i = 0; i < sz / 2; ++i){
            byte b = a[i];
            int i1 = sz - 1 - i;
            a[i] = a[i1];
            a[i1] = b;
        }
        pwdBuf.position(0);
    }

    /**
     * Sums bytes in the order prepareSend writes them; a login "abc" adds 2 + 6. Because it calls
     * hash_password, it must run before prepareSend, and calling it again rebuilds pwdBuf,
     * possibly with a new size.
     */
    public short getSendDataSize(){
        short sz = 0;

        sz = super.getSendDataSize();
        sz += ProtocolVer.getSize();
        sz += ProgVer.getSize();
        sz += 4; // lcid
        sz += 4; // ExcludeFromAnswer

        sz += dvAccSet.getSize();
        sz += dvValDict.getSize();
        sz += dvCurDict.getSize();
        sz += dvResultsDictLCID.getSize();
        sz += dvAHTypesDictLCID.getSize();
        sz += dvOHTypesExDictLCID.getSize();
        sz += 2; // login length prefix
        sz += strLogin.length * 2;

        hash_password();
        sz += 4; // password buffer length
        sz += pwdBuf.capacity();
        sz += 2; // trailing zero short
        return sz;
    }

    /**
     * Writes ten ints, the login with its byte-length prefix, then the password block, matching
     * the sizes counted in getSendDataSize.
     */
    public boolean prepareSend(){
        if (!super.prepareSend())
            return false;

        data.putInt(ProtocolVer.getInt());
        data.putInt(ProgVer.getInt());
        data.putInt(lcid);
        data.putInt(ExcludeFromAnswer);
        data.putInt(dvAccSet.getInt());
        data.putInt(dvValDict.getInt());
        data.putInt(dvCurDict.getInt());
        data.putInt(dvResultsDictLCID.getInt());
        data.putInt(dvAHTypesDictLCID.getInt());
        data.putInt(dvOHTypesExDictLCID.getInt());
        data.putShort((short)(strLogin.length * 2));
        for (int i = 0; i < strLogin.length; ++i){
            data.putShort((short)strLogin[i]);
        }

        // The byte count of pwdBuf comes first, then its raw array and a zero short, matching the
        // 4 + capacity + 2 counted in getSendDataSize.
        data.putInt(pwdBuf.capacity());
        data.put(pwdBuf.array());
        data.putShort((short)0);

        // Runs last, after every field has been written.
        super.setSendCRC();
        return true;
    }

    /**
     * Returns true without reading anything from the buffer.
     */
    public boolean parseRecv(ByteBuffer data){
        // nothing to do here
        return true;
    }
}
