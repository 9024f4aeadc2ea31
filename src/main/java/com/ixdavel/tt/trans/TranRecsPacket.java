package com.ixdavel.tt.trans;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class TranRecsPacket extends Transaction
//transaction #1022
//RecvOnly
{
	//received data:
	public int		operId;
	public int		recType;
	public TVersion	dv; 
	public short	recCount;
	public boolean	last;
	
	
public TranRecsPacket()
	{super('\u03fe');
	 dv = new TVersion(0L);}

short parsedRecCount;
ByteBuffer recvData;

public boolean parseRecv(ByteBuffer buf)
	{
	// Reads from a duplicate in native byte order, so the caller's buffer keeps its position and
	// order. Later records continue from this same cursor.
	recvData = buf.duplicate();
	recvData.order(ByteOrder.nativeOrder());

	if(!super.parseRecv(recvData))
		{
		return false;
		}
	
	operId = recvData.getInt();
	recType = recvData.getInt();
	dv.put(recvData.getInt());
	recCount = recvData.getShort();
	last = recvData.get() == 1;
	parsedRecCount = 0;
	return true;}

public boolean haveNextRec()
	{return parsedRecCount < recCount;}

/**
 * Each call reads one record from where the last one stopped. A record whose parseRecv fails
 * ends the walk, since the cursor is lost inside it.
 */
public boolean parseNextRec(Transaction transaction)
	{
    if(parsedRecCount >= recCount)
        return false;

    if(!transaction.parseRecv(recvData))
		{
		parsedRecCount = recCount;
		return false;
		}

	parsedRecCount++;
	return true;}

}
