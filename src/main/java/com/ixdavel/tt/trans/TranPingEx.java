/*
 * Measures round-trip time in whole seconds. The sender stamps startTime from the clock when the
 * object is built or Reset, and prepareSend writes operId and startTime. Parsing the reply
 * overwrites startTime with the value it carries, and GetPing returns the current second minus
 * that value.
 */
package com.ixdavel.tt.trans;

import java.nio.ByteBuffer;

public class TranPingEx extends Transaction
//transaction #1042
//RecvAndSend
{
public int operId;
public int startTime;

public TranPingEx()
	{super('\u0412');}

public TranPingEx(int operId)
	{super('\u0412');
	this.operId = operId;
	startTime = (int)(System.currentTimeMillis() / 1000);}

public void Reset(int operId)
	{this.operId = operId;
	startTime = (int)(System.currentTimeMillis() / 1000);}

/**
 * Both sides are truncated to seconds: a start at 1000.9 s and a check at 1001.1 s yields 1.
 */
public int GetPing()
	{return (int)(System.currentTimeMillis()/1000) - startTime;}

public boolean parseRecv(ByteBuffer buf)
	{if(!super.parseRecv(buf))
		return false;

	this.operId = buf.getInt();
	this.startTime = buf.getInt();

	return true;}

public boolean prepareSend()
	{if(!super.prepareSend())
		return false;
	data.putInt(operId);
	data.putInt(startTime);
	super.setSendCRC();
	return true;}

public short getSendDataSize()
	{return (short)(super.getSendDataSize() +
					4 + //operId
					4 //startTime
					);}
}
