/*
 * Send-only request for account history between two times, filtered by a type mask and a limit on
 * the number of last records. The full constructor copies each CTTime value into a new CTTime, so
 * the request holds objects separate from the caller's. prepareSend writes the fields followed by
 * two zero shorts, 22 bytes in all, which matches what getSendDataSize adds.
 */
package com.ixdavel.tt.trans;

import java.nio.ByteBuffer;

public class TranTTAccHistReq extends Transaction
//transaction #1011
//SendOnly
{

public TranTTAccHistReq()
  {super('\u03f3');
  tmFrom = new CTTime();
  tmTo = new CTTime();
  }

public TranTTAccHistReq(int operId, CTTime tmFrom, CTTime tmTo, short typesMask,
                        int lastCount)
  {super('\u03f3');
  this.operId = operId;
  this.tmFrom = new CTTime(tmFrom.get());
  this.tmTo = new CTTime(tmTo.get());
  this.typesMask = typesMask;
  this.lastCount = lastCount;
  }

  //Data to send:
  public int operId;
  public CTTime tmFrom;   //[hist from this time]
  public CTTime tmTo;     //[hist until this time]
  public short typesMask;
  public int lastCount;


  //-------------------------------------------------

  public boolean parseRecv(ByteBuffer buf)
    {if(!super.parseRecv(buf))
      return false;
     return true; }

  public boolean prepareSend()
    {if(!super.prepareSend())
      return false;

  data.putInt	(operId	);
  data.putInt	(tmFrom.get());
  data.putInt	(tmTo.get()); 
  data.putShort	(typesMask	);
  data.putInt	(lastCount); 
  // The two trailing zero shorts are part of the layout and appear in the size as the final 2 + 2.
  data.putShort ((short)0);
  data.putShort ((short)0);
  super.setSendCRC();
  return true;}

  public short getSendDataSize()
    {
    short	dataSize = (short)(super.getSendDataSize() + 
  					4	+  	/*operId ; */
  					4	+  /*tmFrom;*/ 
  					4	+  /*tmTo  ;*/
  					2	+  /*typesMask ;*/
  					4  + /*lastCount ;*/ 
						2 + 
						2
  					);

    return dataSize;}


}
