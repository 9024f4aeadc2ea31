package com.ixdavel.tt.trans;

import java.nio.ByteBuffer;

/**
 * Open position record for SL5 servers. The layout is 46 common bytes, then 33 bytes of PCI id,
 * user tag, stop-loss and trailing-stop data, then reference and login.
 */
public class TrRec_OpenPosition_SL5 extends Transaction{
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
	//specific for SL5+ servers
	public float 			slOrderPrice;
	public long 			slOrderID;
	public long 			idDealPCI;
	public long 			userTag;
	public int 				trlStopDist;
	public boolean 			isTrlStopActive;
	
	public TrRec_OpenPosition_SL5(){
		super((char)0);
	}
	
	/**
	 * Reads must follow the wire order exactly. A short buffer throws BufferUnderflowException
	 * rather than returning false.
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
		// idDealPCI and userTag come straight after idOrder on the wire, before the stop-loss
		// price, unlike their declaration order.
		idDealPCI = in.getLong();
		userTag = in.getLong();
		slOrderPrice = in.getFloat();
		slOrderID=in.getLong();
		trlStopDist = in.getInt();
		isTrlStopActive=(in.get() != 0);
		// The prefix is a byte count of 16-bit chars, so 10 gives 5 chars and consumes 10 bytes. A
		// prefix of 0 gives an empty string.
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
