/*
 * Decodes the same currency dictionary layout as TrRec_CurDict2 except that leverage arrives as a
 * 32-bit float stored in Leverage_f, keeping the record the same length but reading those four
 * bytes differently. Order: IdCurrency, two valuta ids, 32-bit digit count, two byte digit counts,
 * leverage, volume limits, Attributes, LotSizeTypical, then Name, FullName, Descr and DescrURL as
 * length-prefixed UTF-16 strings.
 */
package com.ixdavel.tt.trans;

import java.nio.ByteBuffer;

public class TrRec_CurDict3 extends Transaction
{	
	public char[] Name;
	public char[] FullName;
	public char[] Descr;
	public char[] DescrURL;

	public int IdCurrency;
	public int IdValuta1;
	public int IdValuta2;
	public int DecDigCount_;
	public byte BigDigCount;
	public byte SmallDigCount;
	public float Leverage_f;
	public double MinDealVolume;
	public double MaxDealVolume;
	public int Attributes;

	
	public double LotSizeTypical;
	
	public TrRec_CurDict3()
	{
		super('\0');
		IdCurrency = IdValuta1 = IdValuta2 = 0;
		DecDigCount_ = 0;
		
		BigDigCount = SmallDigCount = 0;
		
		Leverage_f = 0;
		MinDealVolume = MaxDealVolume = 0;
		Attributes = 0;
		LotSizeTypical= 0;
	};
	
	@Override
	public boolean parseRecv(ByteBuffer bb_)
	{
		if(!super.parseRecv(bb_))
		{
			return false;
		}

		IdCurrency = bb_.getInt();

		IdValuta1 = bb_.getInt();

		IdValuta2 = bb_.getInt();

		DecDigCount_ = bb_.getInt();
		BigDigCount = bb_.get();
		SmallDigCount = bb_.get();

		// Read as a float, not an int: getInt on these four bytes would return the raw bit pattern
		// instead of the value.
		Leverage_f = bb_.getFloat();

		MinDealVolume = bb_.getDouble();

		MaxDealVolume = bb_.getDouble();

		Attributes = bb_.getInt();

		LotSizeTypical = bb_.getDouble();
		
		short sLen = (short) (bb_.getShort() / 2);
		
		Name = new char[sLen];
		for(int i = 0 ; i < sLen; i++) {
			Name[i] = (char) bb_.getShort();
		}
		
		sLen = (short) (bb_.getShort() / 2);
		
		FullName = new char[sLen];
		for(int i = 0 ; i < sLen; i++) {
			FullName[i] = (char) bb_.getShort();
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
