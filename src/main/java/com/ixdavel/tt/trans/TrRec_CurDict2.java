/*
 * Decodes an extended currency dictionary record with split big and small digit counts, a typical
 * lot size and four strings. After the base header come IdCurrency, the two valuta ids, a 32-bit
 * digit count, two single-byte digit counts, a 32-bit integer leverage, both volume limits,
 * Attributes and LotSizeTypical. Then Name, FullName, Descr and DescrURL follow, each as a 16-bit
 * byte length halved to a char count and that many 16-bit chars.
 */
package com.ixdavel.tt.trans;

import java.nio.ByteBuffer;

public class TrRec_CurDict2 extends Transaction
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
	public int Leverage;
	public double MinDealVolume;
	public double MaxDealVolume;
	public int Attributes;

	
	public double LotSizeTypical;
	
	public TrRec_CurDict2()
	{
		super('\0');
		IdCurrency = IdValuta1 = IdValuta2 = 0;
		DecDigCount_ = Leverage = 0;
		BigDigCount = SmallDigCount = 0;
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
		// Single bytes stay signed, so a wire value of 0xFF reads as -1.
		BigDigCount = bb_.get();
		SmallDigCount = bb_.get();

		Leverage = bb_.getInt();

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
