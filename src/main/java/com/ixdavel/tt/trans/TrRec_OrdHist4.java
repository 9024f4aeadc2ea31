package com.ixdavel.tt.trans;

import java.nio.ByteBuffer;

/**
 * Order history with a user tag and PCI name. It is OrdHist's 85-byte fixed part plus an 8-byte
 * user tag, then the login and PCI name strings.
 */
public class TrRec_OrdHist4 extends Transaction{
	/*Структура данных
	 * long Id
	 * int CurId
	 * float PriceABS
	 * double Vol1ABS
	 * boolean* Buy
	 * boolean* Stop
	 * boolean* Active
	 * byte  Type
	 * 
	 * Byte Subtype
	 * byte State	
	 * 
	 * byte Duration
	 * int32 datetime (Unixtime)
	 * boolean* Lock
	 * long LinkedOrderId1
	 * long LinkedOrderId2
	 * int32 datetime  (Unixtime)
	 * int32 datetime  (Unixtime)
	 * long IdDeal
	 * long BoundDealId
	 * int TrlStopDist
	 * boolean* IsTrlStopActive
	 * int IdBroker
	 * long USERTAG
	 * short loginLEN [buf]
	 * short PCINameLEN [buf]
	 * */
	public long Id; //Идентификатор
	public  int CurId; //Номер заявки по счету (целевой номер)
	public  float PriceABS;
	public  double Vol1ABS; //Объем
	public  boolean Buy; //True для покупки, false для продажи
	public  boolean Stop; //True для Stop
	public  boolean Active; //True если активен
	public byte Type; //Тип
	//Возможные операции:
	//0 Рыночная Заявка (или Stop Market Order)
	//1 Спот-заявка (или Stop Spot Order)
	//2 Форвардная заявка (или Stop Forward Order)
	//3 Фьючерсная заявка (или Stop Futs Order)
	//Код + 8 – это отложенная заявка (т.е. места доставки в w0format нет
	public  byte  SubType; //Тип2 Возможные значения: 0  - по лучшей цене (включает в себя также обычные заявки), 1 - ALL or none, 2 - By Scale	, это дополнительные  типы (только для rk_ordtype=3 or 11);
	public  byte  State; //Состояние:
	//0 - Учтена,
	//1 - Ожидает условия исполнения ,
	//2 - Исполнена полностью,
	//3 - Исполнена частично,
	//4 - Удалена вручную трейдером,
	//5 - Удалена системой
	public  byte Duration; //Срок действия. Принимает одно из следующих значений:
	//0 Day – до конца дня в котором действует
	//1 GTC (Good Till Cancel) – до тех пор, пока заявка не будет исполнена или удалена
	//2 GTD (Good Till Date) – до назначенной даты
	public CTTime timeSet = new CTTime(); //Время подачи заявки на сервер
	public  boolean Lock; //True если недоступен для редактирования
	public  long  LinkedOrderId1; //ID первой связанной заявки
	public  long  LinkedOrderId2; //ID второй связанной заявки
	public CTTime timeAct = new CTTime(); //Время активации заявки (для заявок ожидающих условия исполнения , либо установки )
	public CTTime timeClose = new CTTime(); //Время закрытия заявки
	public  long  IdDeal; //ID сделки, в результате которой заявка была исполнена
	public  long  BoundDealId; //ID общей сделки
	public  int TrlStopDist;
	public  boolean IsTrlStopActive;
	public  int IdBroker;

	public long userTag;
	public char[] Login;
	public char[] PCIName;

	public TrRec_OrdHist4() {
		super((char) 0);
	}

	/**
	 * Returns false only if the base header fails. Running out of bytes throws
	 * BufferUnderflowException instead.
	 */
	@Override
	public boolean parseRecv(ByteBuffer in) {
		if (!super.parseRecv(in))
			return false;
		
		Id = in.getLong();
		CurId = in.getInt();
		PriceABS = in.getFloat();
		Vol1ABS = in.getDouble();
		Buy = in.get() > 0;
		Stop = in.get() > 0;
		Active = in.get() > 0;
		Type = in.get();
		SubType = in.get();
		State = in.get();
		Duration = in.get();
		timeSet.put(in.getInt());
		Lock = in.get() > 0;
		LinkedOrderId1 = in.getLong();
		LinkedOrderId2 = in.getLong();
		timeAct.put(in.getInt());
		timeClose.put(in.getInt());
		IdDeal = in.getLong();
		BoundDealId = in.getLong();
		TrlStopDist = in.getInt();
		IsTrlStopActive = (in.get() > 0);
		IdBroker = in.getInt();
		// userTag sits between IdBroker and the login length. Without this read, its first two
		// bytes would be taken as the login length.
		userTag = in.getLong();
		// The login prefix is in bytes and is halved to chars, so 10 bytes gives 5 chars.
		int len = (short) (in.getShort() / 2);
		Login = new char[len];
		for (int i = 0; i < len; i++) {
			Login[i] = (char) in.getShort();
		}
		// The PCI name follows the login immediately, so it must be read second. An empty name
		// arrives as length 0.
		len = (short) (in.getShort() / 2);
		PCIName = new char[len];
		for (int i = 0; i < len; i++) {
			PCIName[i] = (char) in.getShort();
		}
		return true;
	}
}
