package com.ixdavel.tt.trans;

import java.nio.ByteBuffer;
import java.util.Locale;

public class TVersion
{
	public final static byte VER_NONE = (byte)0;
	public final static byte VER_INIT = (byte)1;
	
	public int nVer1;
	public int nVer2;
	public int nVer3;
	public int nVer4;
		
	public TVersion()
	{
		nVer1 = 0;
		nVer2 = 0;
		nVer3 = 0;
		nVer4 = 1;
	}
	
	public TVersion( TVersion ver_ )
	{
		nVer1 = ver_.nVer1;
		nVer2 = ver_.nVer2;
		nVer3 = ver_.nVer3;
		nVer4 = ver_.nVer4;
	}
	
	public TVersion(int nVer1_, int nVer2_, int nVer3_, int nVer4_ )
	{
		nVer1 = nVer1_;
		nVer2 = nVer2_;
		nVer3 = nVer3_;
		nVer4 = nVer4_;
	}
	
	public TVersion( long value_ )
	{
		put(value_);
	}
	
	public TVersion( boolean bNone_ )
	{
		nVer1 = 0;
		nVer2 = 0;
		nVer3 = 0;
		nVer4 = 0;
	}
	
	public boolean parseRecv(ByteBuffer bb_)
	{	
		nVer4 = bb_.get() & 0xff;
		nVer3 = bb_.get() & 0xff;
		nVer2 = bb_.get() & 0xff;
		nVer1 = bb_.get() & 0xff;

		return true;
	};
	
	public boolean prepareSend(ByteBuffer bb_)
	{
		bb_.put((byte)nVer4);
		bb_.put((byte)nVer3);
		bb_.put((byte)nVer2);
		bb_.put((byte)nVer1);

		return true;
	}
	
	public long get()
	{
		// The long mask keeps the result unsigned: nVer1 = 200 fills the int sign bit, and the
		// mask turns the negative int back into 3355443200 plus the lower parts.
		return (((nVer1<<24)|(nVer2<<16)|(nVer3<<8)|(nVer4)) & 0xffffffffL);
	}
	
	public int getInt()
	{
		return (int) (((nVer1<<24)|(nVer2<<16)|(nVer3<<8)|(nVer4)) & 0xffffffffL);
	}
	
	public void put( long value_ )		
	{
		nVer1 = (int)((0xff000000L & value_)>>24); 
		nVer2 = (int)((0x00ff0000L & value_)>>16); 
		nVer3 = (int)((0x0000ff00L & value_)>>8);
		nVer4 = (int)(value_ & 0xff);
	}
	
	public boolean isNone()
	{
		return nVer1 == 0 && nVer2 == 0 && nVer3 == 0 && nVer4 == 0;
	}
	
	public boolean less( TVersion v_ )
	{
		return this.get() < v_.get();
	}
	
	public boolean more( TVersion v_ )
	{
		return this.get() > v_.get();
	}
	
	public TVersion getVerForLCID( int lcid1_, int lcid2_ )
	{
		return new TVersion( (lcid1_ == lcid2_ ? this.get() : 0 ));
	}
	
	public TVersion getVerForLCID( int lcid_ )
	{
		return new TVersion( (this.get() == lcid_ ? this.get() : 0 ));
	}	
	
	public int getSize()
	{
		return 4;
	}
	
	@Override
	public String toString() {
		return String.format(Locale.ENGLISH, "%1$d.%2$d.%3$d", nVer1,nVer2,nVer3);
	}
}
