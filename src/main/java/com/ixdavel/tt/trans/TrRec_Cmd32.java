/*
 * Decodes a command record carrying a 32-bit command code and a 32-bit parameter, read in that
 * order after the base header.
 */
package com.ixdavel.tt.trans;

import java.nio.ByteBuffer;

public class TrRec_Cmd32 extends Transaction
{
	public int Cmd;
	public int Param;

	public TrRec_Cmd32()
	{
		super('\0');
	};
	
	@Override
	public boolean parseRecv(ByteBuffer bb_)
	{
		if(!super.parseRecv(bb_))
		{
			return false;
		}

		Cmd = bb_.getInt();

		Param = bb_.getInt();

		return true;
	};
};
