/*
 * Send-only account history request shaped like TranTTAccHistReq, but with a four-byte type mask
 * and a trailing result-type byte. Both argument constructors copy the two times into new CTTime
 * objects, and the five-argument one sets resultType to RESULT_AH4. prepareSend writes operId, the
 * two times, typesMask, lastCount, two zero shorts and then resultType. That is 25 bytes beyond
 * the base size, the same total getSendDataSize returns.
 */
package com.ixdavel.tt.trans;

import java.nio.ByteBuffer;

public class TranTTAccHistReq2 extends Transaction
//transaction #1126
//SendOnly
{

/**
 * resultType keeps its default 0 here, which equals RESULT_AH4.
 */
public TranTTAccHistReq2()
  {super('\u0466');
  tmFrom = new CTTime();
  tmTo = new CTTime();
  }

public TranTTAccHistReq2(int operId,
						CTTime tmFrom, 	//[hist from this time]
						CTTime tmTo, 	//[hist until this time]
						int typesMask,
						int lastCount,
						byte resultType)
	{
	super('\u0466');
  	this.operId = operId;
  	this.tmFrom = new CTTime(tmFrom.get());
  	this.tmTo = new CTTime(tmTo.get());
  	this.typesMask = typesMask;
  	this.lastCount = lastCount;
	this.resultType = resultType;
	}//TranTTAccHistReq2, #1126

public TranTTAccHistReq2(int operId,
						CTTime tmFrom, 	//[hist from this time]
						CTTime tmTo, 	//[hist until this time]
						int typesMask,
						int lastCount)
	{
		super('\u0466');
  		this.operId = operId;
  		this.tmFrom = new CTTime(tmFrom.get());
  		this.tmTo = new CTTime(tmTo.get());
  		this.typesMask = typesMask;
  		this.lastCount = lastCount;
		this.resultType = RESULT_AH4;
	}//TranTTAccHistReq2, #1126


// Data to send:
public	int		operId;	
public	CTTime	tmFrom	;  
public	CTTime	tmTo	;  
public	int		typesMask	;
public	int		lastCount	;
public  byte 	resultType;
/*extension: short reserved_1, 2*/


//resultType values:
public static final byte RESULT_AH4 = 0;
public static final byte RESULT_AH  = 1;
   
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
  data.putInt(typesMask	);
  data.putInt	(lastCount); 
  // The two zero shorts come before resultType, so resultType is the last payload byte; the size
  // sum lists its 1 byte last for the same reason.
  data.putShort ((short)0);
  data.putShort ((short)0);
  data.put(resultType);
  super.setSendCRC();
  return true;}

  /**
   * The sum is 4 + 4 + 4 + 4 + 4 + 2 + 2 + 1 = 25; typesMask takes 4 bytes here, against 2 in the
   * older request.
   */
  public short getSendDataSize()
    {
    short	dataSize = (short)(super.getSendDataSize() + 
  					4	+  	/*operId ; */
  					4	+  /*tmFrom;*/ 
  					4	+  /*tmTo  ;*/
  					4	+  /*typesMask	*/
  					4  + /*lastCount ;*/ 
					2 + 
					2 + 
					1
  					);

    return dataSize;}


}
