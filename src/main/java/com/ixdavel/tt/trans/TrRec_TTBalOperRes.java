/*
 * Decodes a single double, the balance, read at the buffer's current position with no base-class
 * parse before it.
 */
package com.ixdavel.tt.trans;

import java.nio.ByteBuffer;

public class TrRec_TTBalOperRes extends Transaction {

	public double balance;
	public TrRec_TTBalOperRes() {
		super('\0');
	}

	public boolean parseRecv(ByteBuffer data)
	{
		balance = data.getDouble();
		return true;
	}
}
