/*
 * Decodes an order-result message: operType, operId, curId, type and duration bytes, an int for
 * dvOrders, an ordersMask byte and a login text. It then reads one order record for each set mask
 * bit, in the order bit 1, 2, 4. Each record has a fixed part plus an optMask byte whose bits
 * decide which optional fields follow. The three TOrder objects are created once and refilled on
 * each parse, and getOrder hands them out by mask bit.
 */
package com.ixdavel.tt.trans;

import java.nio.ByteBuffer;

public class TranOrderRes extends Transaction {
	public static final int			optSetOrder				= 0;
	public static final int			optChangeOrder			= 1;
	public static final int			optExecOrder			= 2;
	public static final int			optCancelOrder			= 3;
	public static final int			optDeleteOrder_ByUser	= 4;
	public static final int			optDeleteOrder_ByMargin	= 5;
	public static final int			optDeleteOrder_ByVol	= 6;
	public static final int			optDeleteOrder_ByTimeout= 7;

	public static final int			sotAddOrder				= 0;
	public static final int			sotExecOrder			= 1;
	public static final int			sotDeleteOrder			= 2;
	public static final int			sotChangeOrder			= 3;
	public static final int			sotActivateOrder		= 4;
	public static final int			sotChangeOrder_Internal	= 5;


	/**
	 * Bits of TOrder.optMask: each set bit means its field follows on the wire, read in ascending
	 * bit order.
	 */
	static final int ofId1 =			1;
	static final int ofId2 =			2;
	static final int ofTtmSet =		4;
	static final int ofTtmAct =		8;
	static final int ofTtmClose =	16;
	static final int ofIdDeal = 		32;
	static final int ofTrlStop = 64;

	/**
	 * Bits of ordersMask, also used as the argument of getOrder.
	 */
	public static final int OrdNum0	=		1;
	public static final int OrdNum1	=		2;
	public static final int OrdNum2 =		4;

	public int		operType;
	public int		operId;
	public int		curId;
	public byte		type;
	public byte		duration;

	public char 	[] strLogin;
	public byte		ordersMask;
	TVersion dvOrders = new TVersion();
	TOrder order0 = new TOrder();
	TOrder order1 = new TOrder();
	TOrder order2 = new TOrder();;

	public boolean parseRecv(ByteBuffer bbb) {
		if (!super.parseRecv(bbb))
			return false;


		operType = bbb.getInt();
		operId = bbb.getInt();
		curId = bbb.getInt();
		type = bbb.get();
		duration = bbb.get();
		dvOrders.put(bbb.getInt());
		ordersMask = bbb.get();

        // The byte length is halved into a char count, so a prefix of 10 gives 5 chars.
        short sizetxt = (short)(bbb.getShort()/2);
        strLogin = new char[sizetxt];
        for(short i=0; i<sizetxt;i++) {
            strLogin[i] = (char)bbb.getShort();
        }

		if ( (ordersMask & OrdNum0) !=0 ) {
			parseOrderRecv (bbb, order0);
		}
		if ( (ordersMask & OrdNum1) !=0 ) {
			parseOrderRecv (bbb, order1);
		}
		if ( (ordersMask & OrdNum2) !=0 ) {
			parseOrderRecv (bbb, order2);
		}
		return true;
	}
	/**
	 * Optional fields are first reset with Common.Set_NL. The same TOrder object is reused, so a
	 * field whose bit is clear in this record would otherwise keep its value from an earlier
	 * parse.
	 */
	void parseOrderRecv (ByteBuffer bbb, TOrder order) {
		order.Id1 = Common.Set_NL (order.Id1);
		order.Id2 = Common.Set_NL (order.Id2);
		order.ttmSet.put( Common.Set_NL(order.ttmSet));
		order.ttmAct.put( Common.Set_NL(order.ttmAct));
		order.ttmClose.put( Common.Set_NL(order.ttmClose));
		order.IdDeal = Common.Set_NL (order.IdDeal);
		order.TrlStopDist = Common.Set_NL(order.TrlStopDist);
		order.IsTrlStopActive = false;

		// The fixed part is 4 + 8 + 4 + 8 + six single bytes + 8 + 4 + 1 = 43 bytes, read before
		// any optional field.
		order.SimpleOperType = bbb.getInt();
		order.Id =				bbb.getLong();

		order.PriceABS =		bbb.getFloat();
		order.Vol1ABS =			bbb.getDouble();
		order.Buy =				(bbb.get() != 0);
		order.Limit =			(bbb.get() != 0);
		order.Active =			(bbb.get() != 0);
		order.SubType =			bbb.get();
        order.State =			bbb.get();
		order.Lock =			(bbb.get() != 0);
		order.BoundDealId = 	(bbb.getLong());
		order.IdBroker =		bbb.getInt();
		order.optMask =			bbb.get();
		if ( (order.optMask & ofId1) != 0) {
			order.Id1 = bbb.getLong();
		}
		if ( (order.optMask & ofId2) != 0) {
			order.Id2 = bbb.getLong();
		}
		if ( (order.optMask & ofTtmSet) != 0) {
			order.ttmSet.put(bbb.getInt());
		}
		if ( (order.optMask & ofTtmAct) != 0) {
			order.ttmAct.put(bbb.getInt());
		}
		if ( (order.optMask & ofTtmClose) != 0) {
			order.ttmClose.put(bbb.getInt());
		}
		if ( (order.optMask & ofIdDeal) != 0) {
			order.IdDeal = bbb.getLong();
		}
		// The ofTrlStop bit brings two fields, an int and a flag byte. A flag byte that reads as
		// negative counts as false.
		if ( (order.optMask & ofTrlStop) != 0) {
			order.TrlStopDist = bbb.getInt();
			order.IsTrlStopActive = (bbb.get() > 0);
		}
	}
	/**
	 * Returns the record for the lowest requested bit that ordersMask also has. With ordersMask 5,
	 * getOrder(6) yields order2 and getOrder(3) yields order0. If none of the requested bits is
	 * present, a new TOrder is returned rather than null.
	 */
	public TOrder getOrder (int orderNum) {
		if ( (ordersMask & orderNum) ==0 )
			return new TOrder ();
		orderNum &= ordersMask;
		if ( (orderNum & OrdNum0) !=0 ) {
			return order0;
		}
		if ( (orderNum & OrdNum1) !=0 ) {
			return order1;
		}
		if ( (orderNum & OrdNum2) !=0 ) {
			return order2;
		}
		return new TOrder ();
	}


	public TranOrderRes() {
        super((char)0);
    }

    public class TOrder {

		public  int 			IdBroker;
		public  long 			Id;
		public  long 			Id1, Id2;
	
		public  int 			SimpleOperType;
	
		public  float 		PriceABS;
		public  double 		Vol1ABS;
	
		public  boolean 		Buy;
		public  boolean 		Limit;
		public  boolean 		Active;

		public  byte		SubType;
		public  byte		State;
		public  boolean 		Lock;

		public  long 			BoundDealId;
		public  byte			optMask;
		public  CTTime 	ttmSet = new CTTime(), ttmAct = new CTTime(), ttmClose = new CTTime();
		public  long 			IdDeal;
		public  int 			TrlStopDist;
		public  boolean 		IsTrlStopActive;
		/**
		 * The constructor passes each optional field through Common.Set_NL, as parseOrderRecv does
		 * on reset. valid() then tests Id with Common.Is_NL.
		 */
		public TOrder() {
			Id = Common.Set_NL (Id);
			Id1 = Common.Set_NL (Id1);
			Id2 = Common.Set_NL (Id2);
			ttmSet.put( Common.Set_NL(ttmSet));
			ttmAct.put( Common.Set_NL(ttmAct));
			ttmClose.put( Common.Set_NL(ttmClose));
			IdDeal = Common.Set_NL (IdDeal);
			TrlStopDist = Common.Set_NL(TrlStopDist);
			IsTrlStopActive = false;
		}
		public boolean valid () {
			return !Common.Is_NL (Id);
		}
	}
}
