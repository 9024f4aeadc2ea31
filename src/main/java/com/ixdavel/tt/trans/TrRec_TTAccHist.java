package com.ixdavel.tt.trans;

import java.nio.ByteBuffer;

/**
 * Account history deal. It has 56 fixed bytes, then reference, login and description, each a
 * byte-count-prefixed 16-bit char array.
 */
public class TrRec_TTAccHist extends Transaction{
	public long IdDeal; //ID сделки
	public CTTime Dttm = new CTTime(); //Время совершения, UTC
	public int IdLogin; //ID аккаунта
	public byte Type; // Тип (операция), принимает следующие значения:
	//0 – Buy,
	//1 – Sell,
	//2 – Split,
	//3 - CloseBy,
	//8 - Deposit
	//9 – Credit
	public int IdCurrency; //Валюта инструмента
	public int IdValuta; //ID валюты проскальзывания
	public double Volume1; //Объем 1
	public double Volume2; //Объем 2
	public short pricenum;
	public int IdBroker; //ID брокера, создавшего сделку.
	public boolean Lock; //True, если недоступен для редактирования
	public long IdOrder; //ID связанной заявки (для Deposit & Credit всегда 0)
	public char[] Reference; //Referenc
	public char[] Login; //Логин
	public char[] Descr; //Описание
	
	public TrRec_TTAccHist(){
		super((char)0);
	}
	
	@Override
	public boolean parseRecv(ByteBuffer in) {
		if(!super.parseRecv(in)) return false;
		IdDeal= in.getLong(); //ID сделки
		Dttm.put(in.getInt()); //Время совершения, UTC
		IdLogin=in.getInt(); //ID аккаунта
		Type=in.get(); // Тип (операция)
		IdCurrency=in.getInt(); //Валюта инструмента
		IdValuta=in.getInt(); //ID валюты проскальзывания
		Volume1=in.getDouble(); //Объем 1
		Volume2=in.getDouble(); //Объем 2
		// This is a two-byte field between the volumes and IdBroker, and its width must stay a
		// short.
		pricenum=in.getShort();
		IdBroker=in.getInt(); //ID брокера, создавшего сделку.
		Lock= (in.get()>0); //True, если недоступен для редактирования
		IdOrder=in.getLong(); //ID связанной заявки (для Deposit & Credit всегда 0)
		//Reference
		int len = (short) (in.getShort() / 2);
		// len is the byte prefix halved, e.g. 16 bytes gives 8 chars. An empty reference arrives
		// as length 0.
		Reference = new char[len];
		for (int i = 0; i < len; i++) {
			Reference[i] = (char) in.getShort();
		}
		//Login
		len = (short) (in.getShort() / 2);
		Login = new char[len];
		for (int i = 0; i < len; i++) {
			Login[i] = (char) in.getShort();
		}
		//Descr
		len = (short) (in.getShort() / 2);
		Descr = new char[len];
		for (int i = 0; i < len; i++) {
			Descr[i] = (char) in.getShort();
		}
		return true;
	}
}
