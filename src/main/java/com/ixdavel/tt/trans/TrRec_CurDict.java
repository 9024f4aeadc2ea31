/*
 * Decodes a currency dictionary record. The wire order differs from the field declarations:
 * IdCurrency comes first, then the two valuta ids, digit count, leverage, both volume limits,
 * Attributes and Category, and last a byte-length-prefixed UTF-16 Name.
 */
package com.ixdavel.tt.trans;

import java.nio.ByteBuffer;

public class TrRec_CurDict extends Transaction {

	public int IdValuta1;
	public int IdValuta2;
	public int IdCurrency;
	public int DecDigCount;
	public int Leverage;
	public double MinDealVolume;
	public double MaxDealVolume;
	public char[] Name;
	public int Attributes;
	public int Category;

	public TrRec_CurDict() {
		super('\0');
		IdValuta1 = IdValuta2 = IdCurrency = 0;
		DecDigCount = Leverage = 0;
		MinDealVolume = MaxDealVolume = 0;
		Attributes = Category = 0;
	};

	@Override
	public boolean parseRecv(ByteBuffer bb_) {
		if (!super.parseRecv(bb_)) {
			return false;
		}

		IdCurrency = bb_.getInt();

		IdValuta1 = bb_.getInt();

		IdValuta2 = bb_.getInt();

		DecDigCount = bb_.getInt();

		Leverage = bb_.getInt();

		MinDealVolume = bb_.getDouble();

		MaxDealVolume = bb_.getDouble();

		Attributes = bb_.getInt();

		Category = bb_.getInt();

		// Byte length is halved to chars: 8 bytes give a 4-char Name.
		short sLen = (short) (bb_.getShort() / 2);

		Name = new char[sLen];
		for(int i = 0 ; i < sLen; i++) {
			Name[i] = (char) bb_.getShort();
		}
		
		return true;
	};
}
