package com.ixdavel.tt.trans;

import java.nio.ByteBuffer;

/**
 * Open position with both stop-loss and take-profit. The layout is 46 common bytes, then 29 bytes
 * of SL/TP and trailing-stop data, then reference and login.
 */
public class TrRec_OpenPosition_SL_TP extends Transaction {
	public long			dealId;								//ID сделки
	public int			curId;								//Номер сделки по счету
	public CTTime		ttmDeal = new CTTime();				//Время совершения
	public double		vol1;								//Объем 1
	public double		vol2;								//Объем 2
	public byte			ahType;								//Тип (операция), принимает следующие значения: 0 – Buy, 1 – Sell, 2 – Split, 3 - CloseBy
	public boolean		lock;								//True, если недоступен для редактирования
	public int			idBroker;							//ID брокера, создавшего сделку.
	public long			idOrder;							//Номер исполняемой заявки
	public String		reference;							//Referenc
	public String		login;								//Логин
	//specific for SL+TP servers
	public float 			slOrderPrice;
	public long 			slOrderID;
	public float 			tpOrderPrice;
	public long 			tpOrderID;
	public int 				trlStopDist;
	public boolean 			isTrlStopActive;
	
	public TrRec_OpenPosition_SL_TP(){
		super((char)0);
	}
	
	/**
	 * Returns false only when the base header fails. A truncated buffer throws
	 * BufferUnderflowException partway through instead.
	 */
	@Override
	public boolean parseRecv(ByteBuffer in) {
		if(!super.parseRecv(in)) return false;
		dealId=in.getLong();
		curId=in.getInt();
		ttmDeal.put(in.getInt());
		vol1=in.getDouble();
		vol2=in.getDouble();
		ahType=in.get();
		lock=(in.get()!=0);
		idBroker=in.getInt();
		idOrder=in.getLong();
		slOrderPrice = in.getFloat();
		slOrderID=in.getLong();
		tpOrderPrice= in.getFloat();
		tpOrderID=in.getLong();
		trlStopDist = in.getInt();
		isTrlStopActive=(in.get() != 0);
		// The length prefix counts bytes, and halving gives 16-bit chars, e.g. 8 becomes 4 chars.
		short len = (short) (in.getShort() / 2);
		char[] ref = new char[len];
		for(int i = 0; i < len; i++) {
			ref[i] = (char) in.getShort();
		}
		reference = new String(ref);
		len = (short) (in.getShort() / 2);
		char[] log = new char[len];
		for(int i = 0; i < len; i++) {
			log[i] = (char) in.getShort();
		}
		login = new String(log);
		return true;
	}
}
