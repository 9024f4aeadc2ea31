/*
 * Send-only request that sets SL and TP prices and a trailing stop distance on one deal of one
 * instrument. prepareSend writes six fields after the base header, and getSendDataSize counts the
 * same bytes: 4 + 8 + 4 + 4 + 4 + 4 = 28.
 */
package com.ixdavel.tt.trans;

import java.nio.ByteBuffer;

public class TranSetPosOrders extends Transaction
//transaction #1103
//SendOnly
{

public TranSetPosOrders()
	{super('\u044f');}

public TranSetPosOrders(int _operId,
	long _dealId,
	int _curId,
	float _slOrderPriceABS,
	float _tpOrderPriceABS,
	int _trlStopDist)
		{super('\u044f');
		operId = _operId;
		dealId = _dealId;
		curId = _curId;
		slOrderPriceABS = _slOrderPriceABS;
		tpOrderPriceABS = _tpOrderPriceABS;
		trlStopDist = _trlStopDist;}


// Data to send:
public int operId;
public long dealId;
public int curId;
public float slOrderPriceABS;
public float tpOrderPriceABS;
public int trlStopDist;

/**
 * Only the base header is parsed, because this request defines no reply fields.
 */
public boolean parseRecv(ByteBuffer buf)
	{
	 if(!super.parseRecv(buf))
		return false;
     return true;}

public boolean prepareSend()
	{if(!super.prepareSend())
		return false;
	data.putInt(operId);
	data.putLong(dealId);
	data.putInt(curId);
	data.putFloat(slOrderPriceABS);
	data.putFloat(tpOrderPriceABS);
	data.putInt(trlStopDist);
	super.setSendCRC();
	return true;}

/**
 * dealId is the only 8-byte field; the terms here follow the write order in prepareSend.
 */
public short getSendDataSize()
	{return (short)(super.getSendDataSize() +
					4 + //operId;	
					8 + //dealId
					4 + 	//curId
					4 + //slOrderPriceABS;
					4 + //tpOrderPriceABS;
					4    //trlStopDist
					 );}


}
