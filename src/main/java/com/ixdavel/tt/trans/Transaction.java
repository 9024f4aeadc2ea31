/*
 * Defines the common frame format for TT transactions and the CRC-32 that protects it. Each frame
 * starts with an 8-byte header (2-byte payload length, 2-byte type code from the constants below,
 * 4-byte CRC), followed by subclass fields. Sending runs in a fixed order: a subclass's
 * prepareSend calls this prepareSend, which sizes the buffer from the overridden getSendDataSize
 * and writes the header; the subclass then puts its fields and calls setSendCRC. The static
 * crc32_table is shared by all instances and must be built by initCRC32 before any checksum is
 * computed.
 */
package com.ixdavel.tt.trans;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

//////////////////////////////////////////////////////////////////////
// CLASS Transaction
//////////////////////////////////////////////////////////////////////

public class Transaction {

	// TT transaction type definitions
	
	public static final char trt_NONE_				= 0;

	/**
	 * Type codes are char so they fit the unsigned 2-byte type field written with putChar; a
	 * subclass passes its code to the Transaction(char) constructor.
	 */
	public static final char trtTTConnect			= 1005;
	public static final char trtTTAnswer3			= 1050;
	public static final char trtTransfer			= 1001;
	public static final char trtTTQuote				= 1007;
	public static final char trtTTQuote3			= 1029;
	public static final char trtTTDeal				= 1008;
	public static final char trtTTDeal2				= 1057;
	public static final char trtTTDeal3				= 1101;
	public static final char trtTTDealRes			= 1010;
	public static final char trtOperConfirm			= 1023;
	public static final char trtAddrList			= 1048;

	public static final char trtTTConnectNew		= 1026;
	public static final char trtTTConnectNew2		= 1071;
	public static final char trtTTConnectNew3		= 1090;
	public static final char trtTTConnectNew4		= 1096;
	public static final char trtTTAccHistReq		= 1011;
	public static final char trtTTAccPaymentInfo	= 1082;
	public static final char trtTTAccHistReq2		= 1126;
	public static final char trtTTOrdHistReq		= 1019;
	public static final char trtTTGetMoneyBackReqs	= 1073;
	public static final char trtTTGetMoneyBackReqs2	= 1097;
	public static final char trtTTAddMoneyBackReq	= 1080;
	public static final char trtTTAddMoneyBackReq2	= 1119;
	public static final char trtTTQuote2			= 1056;
	public static final char trtTTNewDealPrice		= 1052;
	public static final char trtTTOrderDel			= 1020;
	public static final char trtTTOrders2			= 1058;
	public static final char trtTTOrders3			= 1105;
	public static final char trtTTSubscrInit		= 1063;
	public static final char trtTTSubscrQuotes		= 1018;
	public static final char trtSubscrStream		= 1043;
	public static final char trtTTCurParam			= 1060;
	public static final char trtTTNewAccount		= 1027;
	public static final char trtTTConnect2			= 1089;
	public static final char trtOrderAct			= 1016;
	public static final char trtTTAnswer4			= 1055;
	public static final char trtOrderOCO			= 1015;
	public static final char trtOrderPend			= 1014;
	public static final char trtOrderMarket			= 1013;
	public static final char trtOrderRes			= 1017;
	public static final char trtRecsPacketEx		= 1044;
	public static final char trtOperConfirmEx		= 1046;
	public static final char trtSysLogReq			= 1047;
	public static final char trtObjReq2				= 1051;
	public static final char trtAccHistReq2			= 1092;
	public static final char trtGraphHistReq2		= 1049;
	public static final char trtTTCurPLvb			= 1045;
	public static final char trtRecApply			= 1024;
	public static final char trtOrderAct2			= 1062;
	public static final char trtOrderMarket2		= 1059;
	public static final char trtOrderOCO2			= 1061;
	public static final char trtTTWMConnectNew		= 1028;
	public static final char trtTTWMSetData			= 1030;
	public static final char trtTTWMMoneyAdd		= 1031;
	public static final char trtTTWMMoneyBack		= 1032;
	public static final char trtTTWMOperState		= 1033;
	public static final char trtTTWMHistReq			= 1034;
	public static final char trtCrossExists			= 1035;
	public static final char trtCrossExistsRes		= 1036;
	public static final char trtSetAccRights		= 1040;
	public static final char trtSetAccountContext	= 1095;
	public static final char trtClosePos			= 1065;
	public static final char trtRecsPacket			= 1022;
	public static final char trtPingEx				= 1042;
	public static final char trtCliOperErr			= 1009;
	public static final char trtCommand32Ex			= 1039;
	public static final char trtCommand64			= 1037;
	public static final char trtCommand64_2			= 1086;
	public static final char trtCommand32			= 1004;
	public static final char trtBinBlock			= 1087;
	public static final char trtObjReq				= 1021;
	public static final char trtTTMargOPvb			= 1041;
	public static final char trtTTBalanceChanged	= 1038;
	public static final char trtTTDealPci			= 1125;
	public static final char trtTDFCurVBReq			= 1123;
	public static final char trtTDFCurVBGrpEx1Req	= 1122;
	public static final char trtTDFCurGrpEx1Req		= 1121;
	public static final char trtTTInstrInfo			= 1138;

	public static final char trtTTDealPci2			= 1134;
	public static final char trtOrderPend3			= 1068;
	public static final char trtTTConnect3			= 1006;

	public static final char trtAccHistReq			= 1053;
	public static final char trtAccOrdersReq		= 1054;
	public static final char trtAccsReq				= 1088;
	public static final char trtAccsReqEx			= 1094;
	public static final char trtAccsReqEx2			= 1098;
	public static final char trtAccsReqEx3			= 1124;
	public static final char trtBalOperReq			= 1130;
	public static final char trtClosePosByBroker	= 1078;
	public static final char trtCloseSumPos			= 1066;
	public static final char trtCommand				= 60;
	public static final char trtCommandVol			= 1132;
	public static final char trtConnectErr			= 1085;
	public static final char trtCurTime				= 1074;
	public static final char trtDealByBroker2		= 1077;
	public static final char trtDividendsReq		= 1120;
	public static final char trtDividendsReq2		= 1136;
	public static final char trtGetCalcIB			= 1091;
	public static final char trtGetCalcIB2			= 1107;
	public static final char trtGetMoneyBackReqs	= 1072;
	public static final char trtGetMoneyBackReqs2	= 1100;
	public static final char trtMoneyBackReqChange	= 1083;
	public static final char trtNewTTVersion		= 1076;
	public static final char trtObjReqMult			= 1025;
	public static final char trtObjReqMultEx		= 1093;
	public static final char trtOrderPend4			= 1102;
	public static final char trtOrderRes3			= 1070;
	public static final char trtOrderRes4			= 1106;
	public static final char trtOrdersChange		= 1069;
	public static final char trtOrdersChange2		= 1104;
	public static final char trtPing				= 30;
	public static final char trtPingSimple			= 1084;
	public static final char trtProxyAnswer			= 1002;
	public static final char trtProxyConnect		= 1003;
	public static final char trtQuote				= 50;
	public static final char trtSPCTasksReq			= 1137;
	public static final char trtSetAccPMSValues		= 1099;
	public static final char trtSetAccSetting		= 1129;
	public static final char trtSetOPCloseLevelsVB	= 1135;
	public static final char trtSetPosOrders		= 1064;
	public static final char trtSetPosOrders2		= 1103;
	public static final char trtTTAccSettings2		= 1081;
	public static final char trtTTAccSettings3		= 1133;
	public static final char trtTTAnswer5			= 1012;
	public static final char trtTTGetDealMargin		= 1131;
	public static final char trtTTNewClosePosPrice	= 1079;
	public static final char trtUnlockPos			= 1067;

	public static final char trt_MAX_POSSIBLE_				= 2047;			

	public static final char trtBMConnect			= 2001;
	public static final char trtBMAnswer			= 2002;
	public static final char trtBMConnect2			= 2004;

	public static final char trtGConnect			= 2011;
	public static final char trtGAnswer				= 2012;
	public static final char trtGConnectErr			= 2013;
	public static final char trtGDeal				= 2014;
	public static final char trtGDealOk				= 2015;
	public static final char trtGOperErr			= 2016;
	public static final char trtGReqStatus			= 2017;
	public static final char trtGReqStatusReply		= 2018;
	public static final char trtGReqStatusErr		= 2019;
	public static final char trtGQuote				= 2020;

	public static final char trtHSConnect			= 1127;
	public static final char trtHSAnswer			= 1128;

	// transaction header
	public TRAN_HDR hdr;

	// data part of transaction
	public ByteBuffer data;


	// Functions for calculating CRC32 
	public static final boolean checkCRC(int crc, byte buff[], char sz)
	{
		// Recomputes the CRC over buff[0..sz) and compares it with crc; unlike setSendCRC it
		// starts at index 0, so the caller chooses which bytes to pass. With sz 0 the loop is
		// skipped and the computed value is 0.
		long ulCRC;

		long i; /* will count bytes */
		long c;

		ulCRC = 0xFFFFFFFFL;

		/* Process eatch byte in the array. */
		for ( i = 0; i < sz; i++ )
		{
			c = buff[(int)i] & 0x00FF;
			// Table-driven reflected CRC-32 step: the low byte of the running value xor the input
			// byte picks a table entry, which is xored with the value shifted right 8 bits; the
			// mask keeps the signed table int as an unsigned 32-bit value in the long.
			ulCRC = (crc32_table[(int)(((ulCRC) ^ (c)) & 0xFF)] & 0xFFFFFFFFL) ^ ((ulCRC) >> 8);
		}
		// The int literal 0xFFFFFFFF is all ones once widened to long, so this inverts the value;
		// only its low 32 bits survive the int cast below.
		ulCRC = ulCRC ^ 0xFFFFFFFF;

		return (((int)ulCRC) == crc);
	}

	// Functions for calculating CRC32 
	public static int reflect( int ref, short ch ) {
		// Reverses the order of the low ch bits of ref; bits above position ch are dropped, so the
		// result has at most ch significant bits.
		int res = 0;

		int i;

		/*
		 *  If the ch is decimal 9 then target is 00001001 binary
		 *  we want to end up with 10010000 binary
		 *
		 *  The trick is to shift the bits in the 'ref' variable
		 *  down into the result variable.  As we do this we shift
		 *  the result variable up.
		 */

		for( i = 1; i < ( ch + 1 ); i++ ) {
			if(  ( (ref & 1) != 0 ))
				res |= (long)( 1 << ( (long)ch - i ) );

			ref >>= 1;
		}
		return res;
	}

	/**
	 * Holds 256 CRC values indexed by one byte; it is null until initCRC32 runs, so any CRC call
	 * before that throws NullPointerException.
	 */
	public static int crc32_table[];
	/**
	 * Set to true once initCRC32 has filled the table.
	 */
	public static boolean g_bCrc32_loadStatesd = false;

	public static void initCRC32(){
		crc32_table = new int[256];
		int i, j;

		for ( i = 0; i <= 255; i++ )
		{
			// Each entry starts as the bit-reversed index in the top byte, goes through eight
			// MSB-first steps with polynomial 0x04C11DB7, and is reversed back over 32 bits. The
			// result is the standard reflected CRC-32 table (polynomial 0xEDB88320), where entry 1
			// becomes 0x77073096.
			crc32_table[i] = reflect( i, (short) 8 ) << 24;
			for ( j = 0; j < 8; j++ ){

				// If the top bit (1<<31, the int sign bit) is set before the shift, the polynomial
				// is xored in.
				crc32_table[i] = (crc32_table[i] << 1) ^ ( (crc32_table[i] & ( 1<<31 )) != 0 ? 0x04C11DB7 : 0 );
			}
			crc32_table[i] = reflect( crc32_table[i], (short) 32 );
		}

		g_bCrc32_loadStatesd = true;
	}
	/**
	 * get crc from data byte array given
	 *
	 * @param buffer
	 * @return
	 */
	public static int calcCRC(ByteBuffer buffer) {

		// Reads the backing array directly, so the buffer must be array-backed. Position and limit
		// are ignored, and every byte from index 0 to capacity is hashed, header included, unlike
		// setSendCRC, which skips the first 8.
		byte[] data = buffer.array();

		int sz = buffer.capacity();

		long i;
		long ulCRC;
		long c;

		ulCRC = 0xFFFFFFFFL;

		/* Process eatch byte in the array. */
		for ( i = 0; i < sz ; i++ )
		{

			c = (data[(int)i] & 0x000000FF);

			long indx =	( ( (ulCRC) ^ (c) ) & 0x000000FF );

			long tblVal = crc32_table[(int)indx] & 0xFFFFFFFFL;

			ulCRC = tblVal ^ ( (ulCRC) >> 8);

		}
		ulCRC = ulCRC ^ 0xFFFFFFFF;

		// The int cast keeps the low 32 bits, which hold the finished CRC.
		return (int)(ulCRC & 0xFFFFFFFF);
	}

	public Transaction() {
		// Type 0 equals trt_NONE_; hdr.len is only set when prepareSend runs.
		hdr = new TRAN_HDR();
		hdr.type = 0;
	}

	public Transaction(char type) {
		hdr = new TRAN_HDR();
		hdr.type = type;
	}

	public boolean prepareSend()
	{
		// Uses the overridden size, so the subclass total decides the buffer. For example,
		// TranUnlockPos gives 32, so hdr.len becomes 24, the payload length without the 8 header
		// bytes.
		short ln = getSendDataSize();

		hdr.len = (char)(ln - 8);

		//send all data + send length(2)+send type(2) + CRC(4)
		data = ByteBuffer.allocate(ln);
		// Multi-byte fields use the running JVM's native byte order, so the receiver must read
		// them in the same order.
		data.order(ByteOrder.nativeOrder());

		//length of data to send (without real 2 bytes length of message and CRC)
		data.putChar(hdr.len);
		data.putChar(hdr.type);
		// The CRC slot gets whatever hdr.crc holds now as a placeholder; setSendCRC overwrites
		// these 4 bytes once the payload is in place. The position is left at 8, ready for the
		// subclass puts.
		data.putInt(hdr.crc);

		return true;
	}
	public void setSendCRC()
	{
		// Must run after the subclass's last put, since it hashes the buffer from offset 8 to
		// capacity; if a subclass puts fewer bytes than it declared, the zero-filled tail is
		// hashed too.
		byte[] calcData = data.array();

		int sz = data.capacity();

		long i;
		long ulCRC;
		long c;
		long indx;
		long tblVal;

		ulCRC = 0xFFFFFFFFL;

		// CRC covers everything after the 8-byte header
		for ( i = 8; i < sz ; i++ )
		{
			c = (long)(calcData[(int)i] & 0x000000FF);

			indx = ( ((ulCRC) ^ (c)) & 0x000000FF );

			tblVal = crc32_table[(int)indx] & 0xFFFFFFFFL;

			ulCRC = tblVal ^ ((ulCRC) >> 8);

		}

        // The final xor gives the CRC, which is stored in the header and then written at offset 4,
        // just after len and type. The position ends at 8, not at the end of the frame.
        hdr.crc = (int) (ulCRC ^ 0xffffffffL);
        data.position(4);
        data.putInt(hdr.crc); // set CRC to created data
    }

	/**
	 * The base parse reads nothing and always succeeds; subclasses call it first and stop on
	 * false. The parameter hides the data field.
	 */
	public boolean parseRecv(ByteBuffer data) {
		return true;
	}
	public short getSendDataSize()
	{
		// 8 bytes: 2 for len, 2 for type and 4 for CRC. Overrides add their field sizes to this;
		// subclass puts beyond the total throw BufferOverflowException.
		short ln = (short)8;
		return ln;
	}
}
