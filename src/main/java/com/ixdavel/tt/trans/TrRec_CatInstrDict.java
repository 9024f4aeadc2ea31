/*
 * Decodes one category dictionary record: once the base header parses, it reads two 32-bit ids,
 * then three length-prefixed UTF-16 strings into char arrays in the order Name, Descr, DescrURL.
 */
package com.ixdavel.tt.trans;

import java.nio.ByteBuffer;

public class TrRec_CatInstrDict extends Transaction
{
	public char[] Name;
	public char[] Descr;
	public char[] DescrURL;
	public int Id;
	public int ParentId;
	
	public TrRec_CatInstrDict()
	{
		super('\0');
		Id = 0;
		ParentId = 0;
	};
	
	@Override
	public boolean parseRecv(ByteBuffer bb_)
	{
		if(!super.parseRecv(bb_))
		{
			return false;
		}

		Id = bb_.getInt();

		ParentId = bb_.getInt();

		// The prefix counts bytes, so it is halved to a char count: a prefix of 10 yields 5 chars,
		// and 0 yields an empty array.
		short sLen = (short) (bb_.getShort() / 2);

		Name = new char[sLen];
		
		for(int i = 0 ; i < sLen; i++) {
			Name[i] = (char) bb_.getShort();
		}
		
		sLen = (short) (bb_.getShort() / 2);

		Descr = new char[sLen];
		for(int i = 0 ; i < sLen; i++) {
			Descr[i] = (char) bb_.getShort();
		}
		
		sLen = (short) (bb_.getShort() / 2);

		DescrURL = new char[sLen];
		for(int i = 0 ; i < sLen; i++) {
			DescrURL[i] = (char) bb_.getShort();
		}
		
		return true;
	};
};
