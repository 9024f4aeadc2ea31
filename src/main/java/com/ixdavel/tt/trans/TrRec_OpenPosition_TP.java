package com.ixdavel.tt.trans;

import java.nio.ByteBuffer;

/**
 * Take-profit-only layout. It is 46 common bytes, a 4-byte price and an 8-byte order id, then
 * reference and login.
 */
public class TrRec_OpenPosition_TP extends Transaction {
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
	//specific for TP servers
	public float 			tpOrderPrice;
	public long 			tpOrderID;

	public TrRec_OpenPosition_TP(){
		super((char)0);
	}
	
	/**
	 * Field order and widths here are the wire layout. A wrong width misaligns everything after
	 * it, including the string prefixes.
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
		tpOrderPrice= in.getFloat();
		tpOrderID=in.getLong();
		// The prefix is converted from bytes to chars, e.g. 12 bytes is 6 chars.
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
