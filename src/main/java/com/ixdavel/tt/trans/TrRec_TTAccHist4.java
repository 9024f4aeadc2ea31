package com.ixdavel.tt.trans;

import java.nio.ByteBuffer;

/**
 * TTAccHist layout plus a PCI deal id and user tag after idorder, giving 72 fixed bytes. Four
 * strings follow, ending with the PCI name.
 */
public class TrRec_TTAccHist4 extends Transaction {
	public long 			iddeal; //ID сделки
	public CTTime 			dttm = new CTTime(); //Время совершения, UTC
	public int				idlogin; //ID аккаунта
	public byte 			type; // Тип (операция), принимает следующие значения:
	//0 – Buy,
	//1 – Sell,
	//2 – Split,
	//3 - CloseBy,
	//8 - Deposit
	//9 – Credit
	public int				idcurrency; //Валюта инструмента
	public int 				idvaluta; //ID валюты проскальзывания
	public double 			volume1; //Объем 1
	public double 			volume2; //Объем 2
	public short 			pricenum;
	public int 				idbroker; //ID брокера, создавшего сделку.
	public boolean 			lock; //True, если недоступен для редактирования
	public long	 			idorder; //ID связанной заявки (для Deposit & Credit всегда 0)
	public char[] 			reference; //Referenc
	public char[]	 		login; //Логин
	public char[] 			descr; //Описание
	public long 			iddealPCI;
	public long 			usertag;
	public char[] 			pciName;
	
	public TrRec_TTAccHist4(){
		super((char)0);
	}
	
	@Override
	public boolean parseRecv(ByteBuffer in) {
		if(!super.parseRecv(in)) return false;
		iddeal= in.getLong(); //ID сделки
		dttm.put(in.getInt()); //Время совершения, UTC
		idlogin=in.getInt(); //ID аккаунта
		type=in.get(); // Тип (операция)
		idcurrency=in.getInt(); //Валюта инструмента
		idvaluta=in.getInt(); //ID валюты проскальзывания
		volume1=in.getDouble(); //Объем 1
		volume2=in.getDouble(); //Объем 2
		pricenum=in.getShort();
		idbroker=in.getInt(); //ID брокера, создавшего сделку.
		lock= (in.get()>0); //True, если недоступен для редактирования
		idorder=in.getLong(); //ID связанной заявки (для Deposit & Credit всегда 0)
		// The two added longs come before the strings on the wire, though they are declared after
		// them.
		iddealPCI=in.getLong();
		usertag=in.getLong();
		//Reference
		int len = (short) (in.getShort() / 2);
		reference = new char[len];
		for (int i = 0; i < len; i++) {
			reference[i] = (char) in.getShort();
		}
		//Login
		len = (short) (in.getShort() / 2);
		login = new char[len];
		for (int i = 0; i < len; i++) {
			login[i] = (char) in.getShort();
		}
		//Descr
		len = (short) (in.getShort() / 2);
		descr = new char[len];
		for (int i = 0; i < len; i++) {
			descr[i] = (char) in.getShort();
		}
		//PCI name
		len = (short) (in.getShort() / 2);
		// The PCI name comes last. Its prefix is halved like the others, so 0 yields an empty
		// array.
		pciName = new char[len];
		for (int i = 0; i < len; i++) {
			pciName[i] = (char) in.getShort();
		}
		return true;
	}
}
