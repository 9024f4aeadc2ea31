package com.ixdavel.tt.trans;

import java.nio.ByteBuffer;

/**
 * Order history record. It has 85 fixed bytes after the base header, then the login as a
 * byte-count-prefixed 16-bit string, kept as a char array.
 */
public class TrRec_OrdHist extends Transaction {
	public long Id; //Идентификатор
	public int CurId; //Номер заявки по счету (целевой номер)
	public float PriceABS;
	public double Vol1ABS; //Объем
	public boolean Buy; //True для покупки, false для продажи
	public boolean Stop; //True для Stop
	public boolean Active; //True если активен
	public byte Type; //Тип
	//Возможные операции:
	//0 Рыночная Заявка (или Stop Market Order)
	//1 Спот-заявка (или Stop Spot Order)
	//2 Форвардная заявка (или Stop Forward Order)
	//3 Фьючерсная заявка (или Stop Futs Order)
	//Код + 8 – это отложенная заявка (т.е. места доставки в w0format нет
	public byte SubType; //Тип2 Возможные значения: 0  - по лучшей цене (включает в себя также обычные заявки), 1 - ALL or none, 2 - By Scale	, это дополнительные типы (только для rk_ordtype=3 or 11);
	public byte State; //Состояние: статусы заявки
	//0 - Учтена,
	//1 - Ожидает условия исполнения ,
	//2 - Исполнена полностью,
	//3 - Исполнена частично,
	//4 - Удалена вручную трейдером,
	//5 - Удалена системой
	public byte Duration; //Срок действия. Принимает одно из следующих значений:
	//0 Day – до конца дня в котором действует
	//1 GTC (Good Till Cancel) – до тех пор, пока заявка не будет исполнена или удалена
	//2 GTD (Good Till Date) – до назначенной даты
	public CTTime timeSet = new CTTime(); //Время подачи заявки на сервер
	public boolean Lock; //True если недоступен для редактирования
	public long LinkedOrderId1; //ID первой связанной заявки
	public long LinkedOrderId2; //ID второй связанной заявки
	public CTTime timeAct = new CTTime(); //Время активации заявки (для заявок ожидающих условия исполнения , либо установки )
	public CTTime timeClose = new CTTime(); //Время закрытия заявки
	public long IdDeal; //ID сделки, в результате которой заявка была исполнена
	public long BoundDealId; //ID общей сделки
	public int TrlStopDist;
	public boolean IsTrlStopActive;
	public int IdBroker;
	public char[] Login;

	public TrRec_OrdHist() {
		super((char) 0);
	}

	@Override
	public boolean parseRecv(ByteBuffer in) {
		if (!super.parseRecv(in)) return false;
		Id = in.getLong();
		CurId = in.getInt();
		PriceABS = in.getFloat();
		Vol1ABS = in.getDouble();
		// Each flag occupies one byte on the wire.
		Buy = in.get() > 0;
		Stop = in.get() > 0;
		Active = in.get() > 0;
		// Type, SubType, State and Duration are single raw bytes stored unchecked, so values
		// outside the listed codes pass through unchanged.
		Type = in.get();
		SubType = in.get();
		State = in.get();
		Duration = in.get();
		// There are three 4-byte times: this one, then activation and close after the two linked
		// order ids.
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
		// The byte count is halved, e.g. 14 bytes gives 7 chars. Nothing is read after the login.
		int len = (short) (in.getShort() / 2);
		Login = new char[len];
		for (int i = 0; i < len; i++) {
			Login[i] = (char) in.getShort();
		}
		return true;
	}
}
