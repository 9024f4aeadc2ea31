/*
 * Send-only request carrying an operation id, an amount, a destination type and a client comment.
 * The constructor copies the comment string into strCliComment one char at a time. prepareSend
 * writes the fixed fields, a 16-bit byte length of the comment and then each char as a 16-bit
 * value. getSendDataSize adds 16 fixed bytes plus two bytes per char.
 */
package com.ixdavel.tt.trans;

import java.nio.ByteBuffer;

public class TranTTAddMoneyBackReq extends Transaction
//transaction #1119
//SendOnly
{

/**
 * The empty comment keeps strCliComment non-null, which prepareSend and getSendDataSize need
 * because both read its length.
 */
public TranTTAddMoneyBackReq()
	{super('\u045f');
	strCliComment = new char[0];}

public TranTTAddMoneyBackReq(int OperId,
							double amount, 
							short destType,
							String cliComment)
		{super('\u045f');
    	this.operId = OperId;
    	this.amount = amount;
    	this.destType = destType;
    	int i;
    	strCliComment = new char[cliComment.length()];
    	for(i = 0; i < cliComment.length(); i++)
    		strCliComment[i] = cliComment.charAt(i);}

// Data to send:
public int operId;
public double amount;
public short destType;
public char[] strCliComment;        //client comment (UTF-16)
  
  //-------------------------------------------------

  public boolean parseRecv(ByteBuffer buf)
    {if(!super.parseRecv(buf))
      return false;
     return true; }

  public boolean prepareSend()
    {if(!super.prepareSend())
      return false;
    data.putInt(operId);
    data.putDouble(amount);
    data.putShort(destType);
    // The length is in bytes, twice the char count: a comment of 5 chars sends 10, then five
    // shorts.
    data.putShort((short)(strCliComment.length*2));
    for(int i = 0; i < strCliComment.length; i++)
      data.putShort((short)(strCliComment[i]));
    super.setSendCRC();
    return true;}

  public short getSendDataSize()
    {
    // For a 5-char comment: 4 + 8 + 2 + 2 + 10 = 26 bytes beyond the base size.
    short dataSize = (short)(super.getSendDataSize() + 
  					4	+  	/*operId ; */
  					8	+  /*amount*/
  					2 + /*destType*/ 
  					2 + /*cliCommentLen*/
  					(short)(2 * strCliComment.length) 
  					);

    return dataSize;}

}
