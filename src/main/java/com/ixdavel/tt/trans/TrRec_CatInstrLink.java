/*
 * Decodes a record linking an object id to a category id, read as two 32-bit ints after the base
 * header.
 */
package com.ixdavel.tt.trans;

import java.nio.ByteBuffer;

public class TrRec_CatInstrLink extends Transaction
{
	public int ObjId;
	public int CategoryId;

	public TrRec_CatInstrLink()
	{
		super('\0');
		ObjId = CategoryId = 0;
	};
	
	@Override
	public boolean parseRecv(ByteBuffer bb_)
	{
		if(!super.parseRecv(bb_))
		{
			return false;
		}

		ObjId = bb_.getInt();

		CategoryId = bb_.getInt();
		
		return true;
	};
};
