package com.ixdavel.tt.trans;

import java.nio.ByteBuffer;

/**
 * TP record for servers sending a PCI id and user tag. It has 46 common bytes plus 28 more, then
 * two strings.
 */
public class TrRec_OpenPosition_TP5 extends Transaction {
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
	public long 			idDealPCI;
	public long 			userTag;

	public TrRec_OpenPosition_TP5(){
		super((char)0);
	}
	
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
		// The PCI id and user tag are read before the take-profit fields, even though they are
		// declared after them.
		idDealPCI = in.getLong();
		userTag = in.getLong();
		tpOrderPrice= in.getFloat();
		tpOrderID=in.getLong();
		// A prefix of 6 reads three 16-bit chars, and zero gives an empty reference.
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
