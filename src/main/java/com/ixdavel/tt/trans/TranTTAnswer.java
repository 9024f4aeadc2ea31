/*
 * Decodes a server answer from a ByteBuffer into public fields. After the base Transaction header,
 * parseRecv reads a fixed block of account and session values, then an OptionalDataMask whose bits
 * decide which sections follow. Two dictionaries of named entries and then a TTResults section are
 * read, in that order, only when their bits are set. The bit accessors let callers ask which
 * sections the latest mask announced. prepareSend does no work, so this object is only read into.
 */
package com.ixdavel.tt.trans;

import java.nio.ByteBuffer;
import java.util.Vector;

public class TranTTAnswer extends Transaction {
    /**
     * Each constant is a single bit tested with & against OptionalDataMask. parseRecv reads data
     * only for the AHTypes, OHTypesEx and Results bits; the others are only reported by the
     * accessors below.
     */
    public static final int mskAHTypesDictUpdated = 0x00000001;
    public static final int mskOHTypesExDictUpdated = 0x00000002;
    public static final int mskValDictUpdated_EXT = 0x00000004;
    public static final int mskCurDictUpdated_EXT = 0x00000008;
    public static final int mskResultsDictUpdated = 0x00000010;
    public static final int mskAccSetUpdated = 0x00000020;
    public static final int mskOpenPositionsExists_EXT = 0x00000040;
    public static final int mskSumOPsExists_EXT = 0x00000080;
    public static final int mskOrdersExists_EXT = 0x00000100;
    public static final int mskAddrList_EXT = 0x00000200;
    public static final int mskMAX__ = 0x10000000;

    public TVersion TSVer;
    public int ttmTS;
    public int TimeOffsetMin;
    public int IdAccount;
    public int TSInstanceID;
    public byte TradeSessionOpened;
    public double Balance;
    public double OPMarg_VB;
    public int Leverage;
    public int OptionalDataMask;
    public TTResults ttResults;

    public TVersion dvAHTypesDict;
    public int lcidAHTypesDict;
    public TVersion dvOHTypesExDict;
    public int lcidOHTypesExDict;

    /**
     * Entry of the dictionary read when mskAHTypesDictUpdated is set; strName holds 16-bit char
     * values read one short at a time.
     */
    public class TAHType {
        public int Id;
        public int FilterMask;
        public int Attributes;
        public int IconNum;
        public char[] strName;

        { Id = FilterMask = Attributes = IconNum = 0; }
    }
    public class TOHTypeEx {
        public int Id;
        public int Attributes;
        public char[] strName;

        { Id = Attributes = 0; }
    }
    /**
     * Both lists are emptied at the start of each parseRecv, so they hold only the entries of the
     * latest message.
     */
    public Vector<TAHType> ahTypesDict;
    public Vector<TOHTypeEx> ohTypesExDict;

    public TranTTAnswer() {
        super('\u03f4');

        TSVer = new TVersion();
        dvAHTypesDict = new TVersion();
        dvOHTypesExDict = new TVersion();
        ahTypesDict = new Vector<>();
        ohTypesExDict = new Vector<>();
        ttResults = new TTResults();
    }

    /**
     * Fields are filled strictly in wire order. A buffer shorter than the fixed block makes
     * ByteBuffer throw BufferUnderflowException rather than this method returning false.
     */
    public boolean parseRecv(ByteBuffer data) {
        ahTypesDict.clear();
        ohTypesExDict.clear();

        // The lists are cleared before this check, so a failed base parse still leaves them empty.
        if (!super.parseRecv(data))
            return false;
        TSVer.put(data.getInt());
        ttmTS = data.getInt();
        TimeOffsetMin = data.getInt();
        IdAccount = data.getInt();
        TSInstanceID = data.getInt();
        TradeSessionOpened = data.get();
        Balance = data.getDouble();
        OPMarg_VB = data.getDouble();
        Leverage = data.getInt();
        dvAHTypesDict.put(data.getInt());
        lcidAHTypesDict = data.getInt();
        dvOHTypesExDict.put(data.getInt());
        lcidOHTypesExDict = data.getInt();
        OptionalDataMask = data.getInt();

        int cnt;

        if ((OptionalDataMask & mskAHTypesDictUpdated) != 0) {
            // A count prefix comes first, then that many entries; a count of zero or below reads
            // no entries.
            cnt = data.getInt();
            while (cnt-- > 0) {
                TAHType tmp = new TAHType();
                tmp.Id = data.getInt();
                tmp.FilterMask = data.getInt();
                tmp.Attributes = data.getInt();
                tmp.IconNum = data.getInt();
                // The length prefix counts bytes, so halving it gives the number of chars: a
                // prefix of 10 yields 5 chars, read as five shorts.
                short sz = (short) (data.getShort() / 2);
                tmp.strName = new char[sz];
                for (int i = 0; i < sz; ++i) {
                    tmp.strName[i] = (char) data.getShort();
                }
                ahTypesDict.add(tmp);
            }
        }
        if ((OptionalDataMask & mskOHTypesExDictUpdated) != 0) {
            // The inner loop reads all cnt entries and leaves cnt at 0, so the outer decrement
            // ends the loop after one pass; for a count of 3, exactly 3 entries are read.
            for (cnt = data.getInt(); cnt > 0; cnt--) {
                for (; cnt > 0; cnt--) {
                    TOHTypeEx tmp = new TOHTypeEx();
                    tmp.Id = data.getInt();
                    tmp.Attributes = data.getInt();
                    short sz = (short) (data.getShort() / 2);
                    tmp.strName = new char[sz];
                    for (int i = 0; i < sz; ++i) {
                        tmp.strName[i] = (char) data.getShort();
                    }
                    ohTypesExDict.add(tmp);
                }
            }
        }
        // When this bit is clear, ttResults keeps whatever an earlier parse left in it. A
        // TTResults failure makes this whole parse return false.
        if ((OptionalDataMask & mskResultsDictUpdated) != 0) {
            if (!ttResults.parseRecv(data))
                return false;
        }
        return true;
    }

    public boolean prepareSend() {
        // nothing to do
        return true;
    }

    /**
     * Each accessor reports one bit of the mask from the latest parse; for a mask of 0x11, only
     * the AHTypes and Results accessors return true.
     */
    public boolean getAHTypesDict() { return (OptionalDataMask & mskAHTypesDictUpdated) != 0; }
    public boolean getOHTypesExDict() { return (OptionalDataMask & mskOHTypesExDictUpdated) != 0; }
    public boolean getResultsDict() { return (OptionalDataMask & mskResultsDictUpdated) != 0; }

    public boolean isValDictSent() { return (OptionalDataMask & mskValDictUpdated_EXT) != 0; }
    public boolean isCurDictSent() { return (OptionalDataMask & mskCurDictUpdated_EXT) != 0; }
    public boolean isOpenPositionsSent() { return (OptionalDataMask & mskOpenPositionsExists_EXT) != 0; }
    public boolean isSumOPsSent() { return (OptionalDataMask & mskSumOPsExists_EXT) != 0; }
    public boolean isOrdersSent() { return (OptionalDataMask & mskOrdersExists_EXT) != 0; }
    public boolean isAddrListSent() { return (OptionalDataMask & mskAddrList_EXT) != 0; }
}
