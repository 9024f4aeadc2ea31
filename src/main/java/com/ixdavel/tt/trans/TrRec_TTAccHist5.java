/*
 * Decodes one account-history record from a ByteBuffer into public fields. After the base
 * Transaction header, parseRecv reads a fixed block of numbers for a primary deal and then a
 * second deal. It then reads six length-prefixed UTF-16 strings. Only parseRecv is overridden
 * here, and it fills fields in place.
 */
package com.ixdavel.tt.trans;

import java.nio.ByteBuffer;

public class TrRec_TTAccHist5  extends Transaction {
	public long		IdDeal;
	public CTTime	Dttm;
	public byte			Type;
	public int		IdCurrency;
	public int				IdValuta;
	public double			Volume1;
	public double			Volume2;
	public boolean bybroker;
	public boolean lock;
	public long idorder;
	
	public long iddealPCI;
	public long usertag;
	
	public long iddeal_2;
	public CTTime	dttm_2;
	public byte			type_2;
	public double			Volume1_2;
	public double			Volume2_2;
	public boolean bybroker_2;
	public long    idorder_2;
	public long    usertag_2;
	
	public double BalVolume;
	public float	LastStopLoss;
	public double	LastTakeProfit;
	public char		Reference[];
	public char 	Login[];
	public char 	Descr[];
	public char		PCIName[];
	public char 	Login_2[];
	public char 	Descr_2[];
	public double 	SwapSum;
	public TrRec_TTAccHist5(){
		super('\0');
		// Both timestamps are created up front because parseRecv calls put on them rather than
		// replacing them.
		Dttm = new CTTime();
		dttm_2 = new CTTime();
	}
	
	
	@Override
	public boolean parseRecv(ByteBuffer data){
		if(!super.parseRecv(data)) return false;
		
		IdDeal = data.getLong();
		Dttm.put(data.getInt());
		Type = data.get();
		IdCurrency = data.getInt();
		IdValuta = data.getInt();
		Volume1 = data.getDouble();
		Volume2 = data.getDouble();
		// Each flag is one signed byte, so only 1 to 127 read as true; bytes 0x80 and above are
		// negative and read false, like 0.
		bybroker = data.get()>0;
		lock = data.get()>0;
		idorder = data.getLong();
		iddealPCI = data.getLong();
		usertag = data.getLong();
		iddeal_2 = data.getLong();
		dttm_2.put(data.getInt());
		type_2 = data.get();
		Volume1_2 = data.getDouble();
		Volume2_2 = data.getDouble();
		bybroker_2 = data.get()>0;
		idorder_2 = data.getLong();
		usertag_2 = data.getLong();
		BalVolume = data.getDouble();
		// On the wire, SwapSum sits between BalVolume and LastStopLoss, not in field declaration
		// order, so these get calls must keep this order.
		SwapSum = data.getDouble();
		LastStopLoss = data.getFloat();
		LastTakeProfit = data.getDouble();
		
		// Each string is a short byte count followed by UTF-16 units, and halving the count gives
		// the char count: 12 bytes gives 6 chars. An odd count leaves one byte unread and shifts
		// every later read. A negative count throws NegativeArraySizeException.
		short len = (short) (data.getShort() / 2);
		Reference = new char[len];
		for(int i=0;i<len;i++){
			Reference[i] = (char)data.getShort();
		}
		len = (short) (data.getShort() / 2);
		Login = new char[len];
		for(int i=0;i<len;i++){
			Login[i] = (char)data.getShort();
		}
		len = (short) (data.getShort() / 2);
		Descr = new char[len];
		for(int i=0;i<len;i++){
			Descr[i] = (char)data.getShort();
		}
		len = (short) (data.getShort() / 2);
		PCIName = new char[len];
		for(int i=0;i<len;i++){
			PCIName[i] = (char)data.getShort();
		}
		// 2nd login and description
		len = (short) (data.getShort() / 2);
		Login_2 = new char[len];
		for(int i=0;i<len;i++){
			Login_2[i] = (char)data.getShort();
		}
		len = (short) (data.getShort() / 2);
		Descr_2 = new char[len];
		for(int i=0;i<len;i++){
			Descr_2[i] = (char)data.getShort();
		}
		return true;
	}
}
