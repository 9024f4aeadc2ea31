/*
 * Decodes a list of addresses. After the base header comes a signed byte count, then for each
 * entry an int port and a length-prefixed UTF-16 address. getAddressCount and getAddress read the
 * parsed list, so they only return real entries once parseRecv has run.
 */
package com.ixdavel.tt.trans;

import java.nio.ByteBuffer;

/**
 * <pre>
 * Список адресов моста.
 * </pre>
 */
public class TranAddrList extends Transaction {
//======================================================================
	
	public class TAddr
	{
		public int port = 0;
		public char addr[];
	}
	
//----------------------------------------------------------------------
	public byte count;
	public TAddr list[];
	
//======================================================================
	
	public TranAddrList(){
		super('\u0418');
	}

//----------------------------------------------------------------------
	
	public byte getAddressCount()
	{
		return count;
	}

//----------------------------------------------------------------------
	
	public TAddr getAddress(byte i)
	{
		// An out-of-range index, including a negative one, returns a fresh TAddr with port 0 and a
		// null addr instead of throwing.
		if(i>=0 && i<count)
			return list[i];
		else
			return new TAddr();
	}

//----------------------------------------------------------------------
	
	public boolean parseRecv(ByteBuffer data){
		if(!super.parseRecv(data)) return false;
		
		// count is a signed byte, so the list holds at most 127 entries; a byte of 0x80 or above
		// is negative, and new TAddr[count] throws.
		count = data.get();
		list = new TAddr[count];
		
		for(byte i=0;i<count;i++){
			TAddr addr = new TAddr();
			addr.port = data.getInt();
			short len = (short) (data.getShort() / 2);
			addr.addr = new char[len];
			for(int xx=0;xx<len;xx++){
				addr.addr[xx] = (char)data.getShort();
			}
			list[i] = addr;
		}
		return true;
	}
}
