/*
 * Builds a send-only request that changes up to three orders on one instrument and names up to
 * three order ids to delete. Callers construct it, fill the three order slots with the SetOrd_
 * methods and the three delete slots with the DelOrd_ methods, and then call prepareSend.
 * prepareSend writes the header, all three slots and all three delete ids into the inherited data
 * buffer in a fixed layout. The slot index constants of the pending, OCO and activation groups
 * overlap, so setting an order from one group overwrites whatever another group put in that slot.
 * Each order's sot code records which kind of order the slot holds. getSendDataSize must add up
 * exactly the bytes prepareSend writes.
 */
package com.ixdavel.tt.trans;

import java.nio.ByteBuffer;

public class TranOrdersChange extends Transaction
//transaction #1104
//SendOnly
{
public TranOrdersChange()
	{super('\u0450');

   	// All three slots are filled at construction so prepareSend can serialize each one without a
   	// null check; a slot no setter touches keeps sot_NONE_.
   	orders = new TOrder[3];
	orders[idxPending_1st] = new TOrder();
	orders[idxPending_2nd_SL] = new TOrder();
	orders[idxPending_2nd_TP] = new TOrder();
	// Each delete slot starts from the value Common.Set_NL returns. That value goes into the
	// message unchanged unless a DelOrd_ call replaces it.
	delOrders = new long[3];
	delOrders[idxPending_1st] = Common.Set_NL(delOrders[idxPending_1st]);
	delOrders[idxPending_2nd_SL] = Common.Set_NL(delOrders[idxPending_2nd_SL]);
	delOrders[idxPending_2nd_TP] = Common.Set_NL(delOrders[idxPending_2nd_TP]);
	}

public TranOrdersChange(int operId, int curId, byte type, byte duration, boolean oco)
	{super('\u0450');
	this.operId = operId;
	this.curId = curId;
	this.type = type;
	this.duration = duration;
	// The flag travels as one byte, 1 for true and 0 for false.
	this.oco = (byte)(oco ? 1 : 0);

	orders = new TOrder[3];
	orders[idxPending_1st] = new TOrder();
	orders[idxPending_2nd_SL] = new TOrder();
	orders[idxPending_2nd_TP] = new TOrder();
	delOrders = new long[3];
	delOrders[idxPending_1st] = Common.Set_NL(delOrders[idxPending_1st]);
	delOrders[idxPending_2nd_SL] = Common.Set_NL(delOrders[idxPending_2nd_SL]);
	delOrders[idxPending_2nd_TP] = Common.Set_NL(delOrders[idxPending_2nd_TP]);
	}

// Data to send:
public int operId;			//operation id
public int curId;			//instrument id
public byte type;
public byte duration;
public byte oco;

/**
 * One order slot as it goes on the wire; prepareSend writes these fields in this order, 31 bytes
 * per slot. As an inner class, each instance belongs to an enclosing TranOrdersChange.
 */
public class TOrder
{
	/**
	 * Empty slot: the numeric fields go through Common.Set_NL, the three flags are 0 and sot is
	 * sot_NONE_.
	 */
	public TOrder()
	{
		priceABS = Common.Set_NL(priceABS);
		vol1ABS = Common.Set_NL(vol1ABS);
		buy = 0;
		limit = 0;
		lock = (byte)0;
		idOrder = Common.Set_NL(idOrder);
		trlStopDist = Common.Set_NL(trlStopDist); 
		sot = sot_NONE_;
	}//TOrder()

	/**
	 * Booleans are stored as single bytes, 1 or 0, because prepareSend writes them with put(byte).
	 */
	public TOrder(int sot_in, float priceABS_in, double vol1ABS_in, boolean buy_in, boolean limit_in, boolean lock_in, long idOrder_in, int trlStopDist_in)
	{
		sot = sot_in;
		priceABS = priceABS_in;
		vol1ABS = vol1ABS_in;
		buy = (byte)(buy_in ? 1 : 0);
		limit = (byte)(limit_in ? 1 : 0);
		lock = (byte)(lock_in ? 1 : 0);
		idOrder = idOrder_in;
		trlStopDist = trlStopDist_in; 
	}//TOrder()

	public int sot;
	
	public float priceABS;
	public double vol1ABS;
	public byte buy;
	public byte limit;
	public byte lock;			//0 = def
	public long idOrder;
	/**
	 * Although package-private, this field is still written to the wire; every setter except the
	 * SL one passes -1 here.
	 */
	int trlStopDist;
	};

// Data to 2Del:
long delOrders[];
/**
 * Slot indices for the pending group; the sot constants below use the same numbers, but they are
 * the kind tags written inside each order.
 */
public static final int idxPending_1st = 0;			//Pending with B/L
public static final int idxPending_2nd_SL = 1;		//SL
public static final int idxPending_2nd_TP = 2;		//TP

public static final int sotPending_1st = 0;			//Pending with B/L
public static final int sotPending_2nd_SL = 1;		//SL
public static final int sotPending_2nd_TP = 2;		//TP

/**
 * OCO orders reuse slots 0 and 1, so they replace the pending first order and the SL order there;
 * their sot tags 3 and 4 keep them distinct on the wire.
 */
public static final int idxOCO_1 = 0;				//OCO Pending 1st
public static final int idxOCO_2 = 1;				//OCO Pending 2nd

public static final int sotOCO_1 = 3;				//OCO Pending 1st
public static final int sotOCO_2 = 4;				//OCO Pending 2nd

/**
 * Activation orders reuse all three slots 0 to 2 and are tagged with sot 5 to 7.
 */
public static final int idxActivation_1st_Price = 0;		//Activation: 1st Order (Price)
public static final int idxActivation_2nd_1 = 1;			//Activation: 2nd Order 1
public static final int idxActivation_2nd_2 = 2;			//Activation: 2nd Order 2

public static final int sotActivation_1st_Price = 5;		//Activation: 1st Order (Price)
public static final int sotActivation_2nd_1 = 6;			//Activation: 2nd Order 1
public static final int sotActivation_2nd_2 = 7;			//Activation: 2nd Order 2

/**
 * Tag of a slot that holds only the default TOrder.
 */
public static final int sot_NONE_ = 8;

TOrder[] orders;
												

//---------------------------------------------------------
	public void SetOrd_Pending_1st(					float price, 
													double vol, 
													boolean buy, 
													boolean bLimit, 
													boolean exch_supports_only_market_orders,
													long idOrder_in)
	{orders[idxPending_1st] = new TOrder(sotPending_1st, 
										price, 
										vol, 
										buy, 
										bLimit, 
										exch_supports_only_market_orders,
										idOrder_in,
										-1 );}

	/**
	 * SL order: volume 0 and all three flags false; this is the only setter that passes a caller's
	 * trailing stop distance instead of -1.
	 */
	public void SetOrd_Pending_2nd_SL(
			float priceABS, 
			long idOrder_in,
			int trlStopDist_in )
	{orders[idxPending_2nd_SL] = new TOrder(sotPending_2nd_SL, 
											priceABS, 
											0, 
											false, 
											false, 
											false,
											idOrder_in,
											trlStopDist_in );}

	/**
	 * TP order: volume 0, buy and lock false, and limit true.
	 */
	public void SetOrd_Pending_2nd_TP(		float price, long idOrder_in)
	{orders[idxPending_2nd_TP] = new TOrder(sotPending_2nd_TP, 
											price, 
											0, 
											false, 
											true, 
											false,
											idOrder_in,
											-1 );}

	/**
	 * The DelOrd_ methods only store an id in the matching delete slot; because indices overlap
	 * across groups, DelOrd_OCO_1, DelOrd_Pending_1st and DelOrd_Activation_1st_Price all write
	 * slot 0.
	 */
	public void DelOrd_Pending_1st(			long idOrder_in)
	{delOrders[idxPending_1st] = idOrder_in;}
	public void DelOrd_Pending_2nd_SL(			long idOrder_in)
	{delOrders[idxPending_2nd_SL] = idOrder_in;}
	public void DelOrd_Pending_2nd_TP(			long idOrder_in)
	{delOrders[idxPending_2nd_TP] = idOrder_in;}


	public void SetOrd_OCO_1(							
												float price, 
												double vol, 
												boolean buy, 
												boolean bLimit, 
												boolean exch_supports_only_market_orders,
												long idOrder_in)
	{orders[idxOCO_1] = new TOrder(sotOCO_1, 
									price, 
									vol, 
									buy, 
									bLimit, 
									exch_supports_only_market_orders,
									idOrder_in,
									-1 );}

	public void SetOrd_OCO_2(							
												float price, 
												double vol, 
												boolean buy, 
												boolean bLimit, 
												boolean exch_supports_only_market_orders,
												long idOrder_in)
	{orders[idxOCO_2] = new TOrder(sotOCO_2, 
									price, 
									vol, 
									buy, 
									bLimit, 
									exch_supports_only_market_orders,
									idOrder_in,
									-1 );}

	public void DelOrd_OCO_1(			long idOrder_in)
	{delOrders[idxOCO_1] = idOrder_in;}
	public void DelOrd_OCO_2(			long idOrder_in)
	{delOrders[idxOCO_2] = idOrder_in;}




	/**
	 * The activation price order carries volume 0 and lock false, while the two other activation
	 * orders take volume and lock from the caller.
	 */
	public void SetOrd_Activation_1st_Price(												
												float price, 
												boolean buy, 
												boolean bLimit, 
												long idOrder_in)
	{orders[idxActivation_1st_Price] = new TOrder(sotActivation_1st_Price, 
												price, 
												0, 
												buy, 
												bLimit, 
												false,
												idOrder_in,
												-1 );}

	public void SetOrd_Activation_2nd_1(						
												float price, 
												double vol, 
												boolean buy, 
												boolean bLimit, 
												boolean exch_supports_only_market_orders,
												long idOrder_in)
	{orders[idxActivation_2nd_1] = new TOrder(sotActivation_2nd_1, 
											price, 
											vol, 
											buy, 
											bLimit, 
											exch_supports_only_market_orders,
											idOrder_in,
											-1 );}

	public void SetOrd_Activation_2nd_2(						
												float price, 
												double vol, 
												boolean buy, 
												boolean bLimit, 
												boolean exch_supports_only_market_orders,
												long idOrder_in)
	{orders[idxActivation_2nd_2] = new TOrder(sotActivation_2nd_2, 
											price, 
											vol, 
											buy, 
											bLimit, 
											exch_supports_only_market_orders,
											idOrder_in,
											-1 );}

	public void DelOrd_Activation_1st_Price(					long idOrder_in)
		{delOrders[idxActivation_1st_Price] = idOrder_in;}
	public void DelOrd_Activation_2nd_1(					long idOrder_in)
		{delOrders[idxActivation_2nd_1] = idOrder_in;}
	public void DelOrd_Activation_2nd_2(					long idOrder_in)
		{delOrders[idxActivation_2nd_2] = idOrder_in;}




//-------------------------------------------------

public boolean parseRecv(ByteBuffer buf)
	{if(!super.parseRecv(buf))
		return false;
	 return true; }

/**
 * After the base header this writes 11 bytes of operId, curId, type, duration and oco, then 31
 * bytes for each order slot from 0 to 2, then three 8-byte delete ids. setSendCRC is called only
 * after all payload bytes are in place.
 */
public boolean prepareSend()
	{if(!super.prepareSend())
		return false;
	data.putInt(operId);
	data.putInt(curId);
	data.put(type);
	data.put(duration);
	data.put(oco);

	//TOrder[0]
	data.putInt(orders[0].sot);
	data.putFloat(orders[0].priceABS);
	data.putDouble(orders[0].vol1ABS);
	data.put(orders[0].buy);
	data.put(orders[0].limit);
	data.put(orders[0].lock);
	data.putLong(orders[0].idOrder);
	data.putInt(orders[0].trlStopDist);

	//TOrder[1]
	data.putInt(orders[1].sot);
	data.putFloat(orders[1].priceABS);
	data.putDouble(orders[1].vol1ABS);
	data.put(orders[1].buy);
	data.put(orders[1].limit);
	data.put(orders[1].lock);
	data.putLong(orders[1].idOrder);
	data.putInt(orders[1].trlStopDist);

	//TOrder[2]
	data.putInt(orders[2].sot);
	data.putFloat(orders[2].priceABS);
	data.putDouble(orders[2].vol1ABS);
	data.put(orders[2].buy);
	data.put(orders[2].limit);
	data.put(orders[2].lock);
	data.putLong(orders[2].idOrder);
	data.putInt(orders[2].trlStopDist);


	// Delete ids follow the orders in slot order; a slot never passed to a DelOrd_ method sends
	// its initial value.
	data.putLong(delOrders[0]);
	data.putLong(delOrders[1]);
	data.putLong(delOrders[2]);

	super.setSendCRC();
	return true;}

/**
 * Beyond the base size: 11 header bytes plus 3 × 31 order bytes plus 3 × 8 delete bytes gives 128.
 * A field added to prepareSend has to be added here as well, or the two sizes disagree.
 */
public short getSendDataSize()
	{
	short dataSize;
	dataSize = (short)(super.getSendDataSize() + 
							4 + //operId;	
							4 + //curId;	
							1 + //type;	
							1 + //duration;
							1 + //oco

					(4 + //sot
					4 + //priceABS;
					8 + //vol1ABS;
					1 + //buy;
					1 + //limit;
					1 + //lock;
					8 + //idOrder;
					4) + //trlStopDist

					(4 + //sot
					4 + //priceABS;
					8 + //vol1ABS;
					1 + //buy;
					1 + //limit;
					1 + //lock;
					8 + //idOrder;
					4) + //trlStopDist

					(4 + //sot
					4 + //priceABS;
					8 + //vol1ABS;
					1 + //buy;
					1 + //limit;
					1 + //lock;
					8 + //idOrder;
					4) //trlStopDist

					+

					(8) + //delOrders[0]
					(8) + //delOrders[1]
					(8) //delOrders[2]
				);

	return dataSize;}


}
