/*
 * Plain holder for a header's len, type and crc fields.
 */
package com.ixdavel.tt.trans;

public class TRAN_HDR {
    public char len = 0;
    public char type=0;
    public int crc = 0;
}
