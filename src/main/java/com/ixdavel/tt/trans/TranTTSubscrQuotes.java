/*
 * Builds a fixed 24-byte quote-subscription frame. The base prepareSend writes the 8-byte header,
 * then operId, idCurrency and volume1 follow in that order, and setSendCRC stamps the checksum, so
 * getSendDataSize must match these puts.
 */
package com.ixdavel.tt.trans;

public class TranTTSubscrQuotes extends Transaction
{
	int operId;
	int idCurrency;
	double volume1;
	public TranTTSubscrQuotes (int operId, int idCurrency)
	{
		super(trtTTSubscrQuotes);
		this.operId = operId;
		this.idCurrency = idCurrency;
		// Without a volume the slot is still sent, holding Common._TVOLUME_NULL_, so the frame
		// size never changes.
		volume1 = Common._TVOLUME_NULL_;
	}
	public TranTTSubscrQuotes (int operId, int idCurrency, double volume1)
	{
		super(trtTTSubscrQuotes);
		this.operId = operId;
		this.idCurrency = idCurrency;
		this.volume1 = volume1;
	}
	@Override
	public boolean prepareSend()
	{
		if (!super.prepareSend()) return false;
		data.putInt(operId);
		data.putInt(idCurrency);
		data.putDouble(volume1);
		super.setSendCRC();
		return true;
	}
	@Override
	public short getSendDataSize()
	{
		short ln = super.getSendDataSize();
		ln += 4; // int operId 
		ln += 4; // int idCurrency 
		ln += 8; // double volume
		return ln;
	}
}
