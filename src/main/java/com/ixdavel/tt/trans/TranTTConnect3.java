/*
 * Builds the outgoing login request with type code 1006. The constructors fill the versions,
 * language, connection mask and login/password chars. getSendDataSize counts the bytes and, as a
 * side effect, encodes the password into pwdBuf through hash_password. prepareSend then writes the
 * fields in the order they were counted and ends with the base CRC step. The encoding depends on
 * the current second and the first password char, so each getSendDataSize call can change its
 * length and content.
 */
package com.ixdavel.tt.trans;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class TranTTConnect3 extends Transaction{

		// state in protocol
		
		public static final int exclNONE           = 0x00;
		/**
		 * Every excl flag here is a distinct single bit from 0x01 to 0x2000, so several can be
		 * ORed into one int mask, with exclNONE as the empty mask; mskAddrList below has the same
		 * 0x100 value as exclAddrList.
		 */
		public static final int exclAHTypesDict    = 0x01;
		public static final int exclOHTypesExDict  = 0x02;
		public static final int exclValDict        = 0x04;
		public static final int exclCurDict        = 0x08;
		public static final int exclResultsDict    = 0x10;

		public static final int exclOpenPositions  = 0x20;
		public static final int exclSumOPs         = 0x40;
		public static final int exclOrders         = 0x80;
		public static final int exclAddrList = 	   0x100;
		
		public static final int exclCatAssetDict   = 0x200;
		public static final int exclCatAssetLinks  = 0x400;
		public static final int exclCatInstrDict   = 0x800;
		public static final int exclCatInstrLinks  = 0x1000;
		public static final int exclPciDict        = 0x2000;
		
		/**
		 * exclMAX__ is bit 28, above every excl flag, and getExtPciTrading below is bit 30, so
		 * neither collides with the flags above.
		 */
		public static final int exclMAX__          = 0x10000000;
		// request extended PCI trading data
		public static final int getExtPciTrading          = 0x40000000;

		// msg from protocol
		public static final int mskAddrList = 		   0x100;
		
		/**
		 * Null until hash_password runs; prepareSend reads both its capacity and its backing
		 * array.
		 */
		ByteBuffer pwdBuf;
		
		/**
		 * Starting value and additive step for the filler words that hash_password writes after
		 * its two header ints.
		 */
		int[] some_params = { 11, 11801}; 

		//! Protocol version
		public TVersion ProtocolVer;
		//! Program version
		public TVersion ProgVer;
		//! Data objects versions
		public TVersion dvAccSet;
		//! Data objects versions
    public TVersion dvValDict;
		//! Data objects versions
    public TVersion dvCurDict;
		//! Data objects versions
    public TVersion dvResultsDictLCID;
		//! Data objects versions
    public TVersion dvAHTypesDictLCID;
		//! Data objects versions
    public TVersion dvOHTypesExDictLCID;
		//! Data objects versions
    public TVersion dvCatAssetDict;
		//! Data objects versions
    public TVersion dvCatAssetLinks;
		//! Data objects versions
    public TVersion dvCatInstrDict;
		//! Data objects versions
    public TVersion dvCatInstrLinks;
		//! Data objects versions
    public TVersion dvPciDict;
    //! Language
    public int lcid;
    //! Bit mask for include objects
    public int ConnectionSettings;

		//! Login string
		public char[] strLogin; 
		//! Password string
		public char[] strPass; 

		/**
		 * lcid and ConnectionSettings stay 0 and strLogin and strPass stay null, so the arrays
		 * must be assigned before getSendDataSize or prepareSend reads their lengths.
		 */
		public TranTTConnect3() {
			super((char) 1006);
	    ProtocolVer = new TVersion();
	    ProgVer     = new TVersion();
	    dvAccSet    = new TVersion();
	    dvValDict   = new TVersion();
	    dvCurDict                = new TVersion();
	    dvResultsDictLCID        = new TVersion();
	    dvAHTypesDictLCID        = new TVersion();
	    dvOHTypesExDictLCID      = new TVersion();
	    dvCatAssetDict           = new TVersion(true);
	    dvCatAssetLinks          = new TVersion(true);
	    dvCatInstrDict           = new TVersion(true);
	    dvCatInstrLinks          = new TVersion(true);
	    dvPciDict                = new TVersion(true);
		}
		
		/**
		 * dvCatAssetDict, dvCatAssetLinks and dvPciDict ignore the caller and are built with
		 * TVersion(true); of the catalog versions, only the two instrument ones come from the
		 * arguments.
		 */
		public TranTTConnect3(final TVersion aProtocolVer, final TVersion aProgVer, int alcid, final TVersion aDvAccSet, 
				final TVersion aDvValDict, final TVersion aDvCurDict, final TVersion aDvResults, 
				final TVersion aDvAHTypes, final TVersion aDvOHTypesEx, final TVersion aDvCatInstr, final TVersion aDvCatInstrLinks,
				final String alogin,final  String apassword, final int aConnectionSettings)
		{
			super((char) 1006);
	    ProtocolVer = new TVersion(aProtocolVer);
	    ProgVer     = new TVersion(aProgVer);
	    		lcid = alcid;
	    		ConnectionSettings = aConnectionSettings;
	    
	    dvAccSet                 = new TVersion(aDvAccSet);
	    dvValDict                = new TVersion(aDvValDict);
	    dvCurDict                = new TVersion(aDvCurDict);
	    dvResultsDictLCID        = new TVersion(aDvResults);
	    dvAHTypesDictLCID        = new TVersion(aDvAHTypes);
	    dvOHTypesExDictLCID      = new TVersion(aDvOHTypesEx);
	    dvCatAssetDict           = new TVersion(true);
	    dvCatAssetLinks          = new TVersion(true);
	    dvCatInstrDict           = new TVersion(aDvCatInstr);
	    dvCatInstrLinks          = new TVersion(aDvCatInstrLinks);
	    dvPciDict                = new TVersion(true);
	      // Copies the strings char by char; a null alogin or apassword throws
	      // NullPointerException at length().
	      strLogin = new char[alogin.length()];
	      for(int i= 0;i<alogin.length();i++)
	      	strLogin[i] = (alogin.charAt(i));
	      strPass  = new char[apassword.length()];
	      for(int i= 0;i<apassword.length();i++)
	      	strPass[i] = (apassword.charAt(i));
		}

		/**
		 * Lays out int words [ZID, ~ZID ^ nPass, filler...], XORs the password chars as 16-bit
		 * units into the bytes from offset 8, then reverses every byte of the buffer.
		 */
		public void hash_password() {
			int CurIx;
			int nPass = new String(strPass).length();
			long bZID;
			int ZID, s = 0, cnt = 0;
			int hash_buf_length;
			int init;
			
			
			bZID = System.currentTimeMillis();
			// Whole seconds of the clock, truncated to int; this value seeds both the header and
			// the filler words.
			ZID = (int)(bZID / 1000); 
			init = ZID;

			// For a non-negative ZID this adds 0..5 words, and the first password char adds 0..6
			// more; an empty password adds nothing from that char.
			init %= 6;
			init += nPass > 0 ? strPass[0] % 7 : 0;
			cnt = nPass * 2;
			// Example with password "abc": nPass 3, cnt 6, 6/4 = 1 and the remainder adds 1, so
			// 2+1+init+1; if ZID%6 is 2 and 'a'(97)%7 is 6, init is 8, giving 12 words, i.e. 48
			// bytes.
			hash_buf_length = 2 + (cnt / 4) + init + (cnt % 4 != 0 ? 1 : 0);
			pwdBuf = ByteBuffer.allocate(hash_buf_length * 4);
			pwdBuf.order(ByteOrder.nativeOrder());

			pwdBuf.putInt(ZID);
			pwdBuf.putInt((~ZID) ^ nPass);

			s = some_params[0];
			// Each filler word is ZID^s with fixed bits ORed in; s runs 11, 12901, 1301901, and so
			// on, wrapping silently in int arithmetic once it passes the int range.
			for (CurIx = 2/*start*/; CurIx < hash_buf_length; ++CurIx) {
				pwdBuf.putInt(  (  (0x02080000 | 0x0104) | (ZID ^ s) ) );
				s = s * 100 + some_params[1];
			}

			// Offset 8 skips the two header words, and ceil(cnt/4) words were reserved there, so
			// the 2*nPass bytes the loop touches always fit.
			if(hash_buf_length > 2) {
				((Buffer) pwdBuf).position(8);
				for (CurIx = 0; CurIx < nPass; ++CurIx) {
					// getShort advances by 2, so the position is saved and restored to make
					// putShort overwrite the same two bytes it just read.
					int ppos = pwdBuf.position();
					short val = (short) (pwdBuf.getShort() ^ strPass[CurIx]);
					((Buffer) pwdBuf).position(ppos);
					pwdBuf.putShort( val );
				}
			}
			((Buffer) pwdBuf).position(0);
			// reverse the byte order of the whole buffer
			byte bTemp;
			byte[] bArray = pwdBuf.array();
			int len = (4 * hash_buf_length);
			// Works on the backing array, not the position, swapping byte i with byte len-1-i; in
			// a 48-byte buffer, ZID's four bytes end up reversed in bytes 44..47.
			for(int ii = 0; ii < len/2; ii++)
			{
				bTemp = bArray[ii];
				bArray[ii] = bArray[len-1-ii];
				bArray[len-1-ii] = bTemp;
			}
			((Buffer) pwdBuf).position(0);
		}

		/**************** send methods ****************/
		
		public boolean prepareSend()
		{
			// Stops with false before writing anything if the base preparation fails; the writes
			// below must keep the exact order and widths counted in getSendDataSize.
			if(!super.prepareSend()) return false;
			data.putInt(ProtocolVer.getInt());
			data.putInt(ProgVer.getInt());
			data.putInt(lcid);
			data.putInt(ConnectionSettings);
			data.putInt(dvAccSet.getInt());
			data.putInt(dvValDict.getInt());
			data.putInt(dvCurDict.getInt());
			data.putInt(dvResultsDictLCID.getInt());
			data.putInt(dvAHTypesDictLCID.getInt());
			data.putInt(dvOHTypesExDictLCID.getInt());
			
			// Length prefix is a byte count: "bob" gives 6, followed by three 16-bit units.
			data.putShort((short) (strLogin.length*2));
			for(int i = 0; i < strLogin.length;i++)
			data.putShort((short) strLogin[i]);
			
			// pwdBuf comes from the hash_password call in getSendDataSize, so that call must
			// already have happened.
			data.putInt(pwdBuf.capacity());
			data.put(pwdBuf.array());
			data.putShort((short) 0);
			
			data.putInt(dvCatAssetDict.getInt());	
			data.putInt(dvCatAssetLinks.getInt());	
			data.putInt(dvCatInstrDict.getInt());	
			data.putInt(dvCatInstrLinks.getInt());	
			data.putInt(dvPciDict.getInt());	
			// The CRC step runs only after every field is in data.
			super.setSendCRC();
			return true;
		}
		
		/**
		 * Because this method re-encodes the password, a second call can change pwdBuf's size;
		 * prepareSend must use the pwdBuf from the same call whose size was used.
		 */
		public short getSendDataSize()
		{			
			short size = super.getSendDataSize();
			size += ProtocolVer.getSize();
			size += ProgVer.getSize();
			size += 4;//lcid
			size += 4;
			size += dvAccSet.getSize();	
			size += dvValDict.getSize();
			size += dvCurDict.getSize();
			size += dvResultsDictLCID.getSize();
			size += dvAHTypesDictLCID.getSize();
			size += dvOHTypesExDictLCID.getSize();
			size += 2;//LoginSz
			size += strLogin.length*2;
			hash_password();
			size += 4;
			// The capacity equals 4 * hash_buf_length bytes.
			size += pwdBuf.capacity();
			size += 2;
			size += dvCatAssetDict.getSize();
			size += dvCatAssetLinks.getSize();
			size += dvCatInstrDict.getSize();
			size += dvCatInstrLinks.getSize();
			size += dvPciDict.getSize();
			return size;
		}
		
		/**************** parse recv methods ****************/		

				public boolean parseRecv(ByteBuffer dataBuff)
				{
					// Leaves dataBuff's position untouched and returns true, without the base
					// parseRecv call the other receivers in this package make first.
					return true;
				}
}
