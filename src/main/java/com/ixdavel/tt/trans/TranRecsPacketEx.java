/*
 * Reads a receive-only packet made of a header followed by recCount records. parseRecv reads the
 * header from a duplicate of the buffer set to native byte order, so the caller's buffer position
 * is left alone, and it keeps that duplicate as the cursor. The caller then loops while
 * haveNextRec, reading records from that same cursor through parseNextRecType and parseNextRec.
 */
package com.ixdavel.tt.trans;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class TranRecsPacketEx extends Transaction
//transaction #1044
//RecvOnly
{
	//received data:
	public int		operId;
	public int		packetType;
	public int		subscrStreamHandle;
	public short	recCount;
	public boolean	last;
	public byte 	flags;
	public static final int FL_SUBSCR_STREAM_HEADER = 0x1;


public TranRecsPacketEx()
	{super('\u0414');}

short parsedRecCount;
ByteBuffer recvData;

public boolean parseRecv(ByteBuffer buf)
	{
	recvData = buf.duplicate();
	recvData.order(ByteOrder.nativeOrder());

	if(!super.parseRecv(recvData))
		{
		return false;
		}
	
	operId = recvData.getInt();
	packetType = recvData.getInt();
	subscrStreamHandle = recvData.getInt();
	recCount = recvData.getShort();
	last = recvData.get() == 1;
	flags = recvData.get();
	parsedRecCount = 0;
	return true;}

public boolean isSubscrStreamData()
	{return subscrStreamHandle != 0;}

public boolean haveNextRec()
	{return parsedRecCount < recCount;}

public boolean parseNextRec(Transaction transaction)
	{
		
	if(parsedRecCount >= recCount)
    	return false;

	if(!transaction.parseRecv(recvData))
		{
		// A failed record leaves the cursor somewhere inside it, so the count is forced to the end
		// and haveNextRec turns false.
		parsedRecCount = recCount;
		return false;
		}
	parsedRecCount++;

	return true;}

public int parseNextRecType()
	{return recvData.getInt();}

}
