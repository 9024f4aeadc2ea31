/*
 * Builds the same type-1096 request layout as TranTTConnectNew and appends two more ints: a
 * connection-settings mask and IdValBal. The constructor sets every string to "" and takes the two
 * extra ints as arguments. getSendDataSize counts the bytes in exactly the order that prepareSend
 * writes them, including the 8 extra bytes. prepareSend rewrites the public Gender field with the
 * account type packed into it. Nothing is read from replies.
 */
package com.ixdavel.tt.trans;

import java.nio.ByteBuffer;

public class TranTTConnectNew4 extends Transaction
{

		// Protocol version
		public TVersion ProtocolVer;
		// Version of program
		public TVersion ProgVer ;
		// Langauge ID
		public int lcid;
		public TVersion dvResults;
		public CTTime DateOfBirth;
		public String Title;
		public String FirstName;
		public String MiddleName;
		public String LastName;
		public String Citizenship;
		public String SSN_or_Passport;
		public String Country;
		public String PostAddress;
		public String City;
		public String State;
		public String PostIndex;
		public String Street;
		public String Apartment;
		public String Phones;
		public String Email;
		// Password for change info
		public String  ChngAccInfoPwd;
	  /**
	   * Package-private; it reaches the wire only through the upper bits of Gender in prepareSend.
	   */
	  byte AccTypeID_;
		public byte real;
		public int Leverage;
		public double Balance;
		public byte EMailType;
		public byte Gender;
		public byte MaritalStatus;
		public byte TradingExpir;
		public int IdIB;
		// number of PMS values
		public byte  PMSValuesCount;
		// PMSValues
		public TrRec_PMSValue[] pPMSValues;
    /**
     * Written as a raw int after the trailing zero short; this class never tests its bits.
     */
    public int ConnectionSettings;
		// Balance ID
		public int IdValBal;


		
		public TranTTConnectNew4(final TVersion aProtocolVer, final TVersion aProgVer, int alcid,
				final TVersion aVersion, final int connectionSettings, final int idValBal)
		{
			// Same type code as TranTTConnectNew; the two messages differ only in the two ints at
			// the end.
			super((char) 1096);
			ProtocolVer = new TVersion(aProtocolVer);
			ProgVer     = new TVersion(aProgVer);
			lcid = alcid;
			dvResults = new TVersion(aVersion);
			

			DateOfBirth = new CTTime();
			// Strings start as "" rather than null, because both send methods call length() on
			// each of them.
			Title = "";
			FirstName = "";
			MiddleName = "";
			LastName = "";
			Citizenship = "";
			SSN_or_Passport = "";
			Country = "";
			PostAddress = "";
			City = "";
			State = "";
			PostIndex = "";
			Street = "";
			Apartment = "";
			Phones = "";
			Email = "";
			ChngAccInfoPwd = "";
			AccTypeID_ = 0;

			PMSValuesCount = 0;
			pPMSValues = null;

			ConnectionSettings = connectionSettings;
			IdValBal = idValBal;
		}

		public void setAccTypeID(byte resultsAccType) {
			AccTypeID_ = resultsAccType;
		}
		public byte getAccTypeID() {
			return AccTypeID_;
		}		

		
		
		/**
		 * Returns false before touching Gender or data if the base preparation fails.
		 */
		public boolean prepareSend()
		{
			// Gender is then overwritten in place: Gender=2 with AccTypeID_=3 gives 2|12 = 14.
			// Only its low two bits survive, so repeated calls give the same value.
			if(!super.prepareSend()) return false;
			// account type is packed into the upper bits of Gender
			Gender = (byte) (Gender & 3 | (AccTypeID_ << 2));
			data.putInt(ProtocolVer.getInt());	
			data.putInt(ProgVer.getInt());
			data.putInt(lcid);
			data.putInt(dvResults.getInt());
			data.put(real);
			data.putInt(Leverage);
			data.putDouble(Balance);
			data.put(EMailType);
			data.putInt(DateOfBirth.get());
			data.put(Gender);
			data.put(MaritalStatus);
			data.put(TradingExpir);
			data.putInt(IdIB);
			// Each string is written as a byte-count short and then its 16-bit units, e.g. "Lee"
			// gives 6 followed by three units.
			data.putShort((short) (Title.length()*2));
			for(int i = 0; i < Title.length();i++)
				data.putShort((short) Title.charAt(i));
			data.putShort((short) (FirstName.length()*2));
			for(int i = 0; i < FirstName.length();i++)
				data.putShort((short) FirstName.charAt(i));
			data.putShort((short) (MiddleName.length()*2));
			for(int i = 0; i < MiddleName.length();i++)
				data.putShort((short) MiddleName.charAt(i));
			data.putShort((short) (LastName.length()*2));
			for(int i = 0; i < LastName.length();i++)
				data.putShort((short) LastName.charAt(i));
			data.putShort((short) (Citizenship.length()*2));
			for(int i = 0; i < Citizenship.length();i++)
				data.putShort((short) Citizenship.charAt(i));
			data.putShort((short) (SSN_or_Passport.length()*2));
			for(int i = 0; i < SSN_or_Passport.length();i++)
				data.putShort((short) SSN_or_Passport.charAt(i));
			data.putShort((short) (Country.length()*2));
			for(int i = 0; i < Country.length();i++)
				data.putShort((short) Country.charAt(i));
			data.putShort((short) (PostAddress.length()*2));
			for(int i = 0; i < PostAddress.length();i++)
				data.putShort((short) PostAddress.charAt(i));
			data.putShort((short) (City.length()*2));
			for(int i = 0; i < City.length();i++)
				data.putShort((short) City.charAt(i));
			data.putShort((short) (State.length()*2));
			for(int i = 0; i < State.length();i++)
				data.putShort((short) State.charAt(i));
			data.putShort((short) (PostIndex.length()*2));
			for(int i = 0; i < PostIndex.length();i++)
				data.putShort((short) PostIndex.charAt(i));
			data.putShort((short) (Street.length()*2));
			for(int i = 0; i < Street.length();i++)
				data.putShort((short) Street.charAt(i));
			data.putShort((short) (Apartment.length()*2));
			for(int i = 0; i < Apartment.length();i++)
				data.putShort((short) Apartment.charAt(i));
			data.putShort((short) (Phones.length()*2));
			for(int i = 0; i < Phones.length();i++)
				data.putShort((short) Phones.charAt(i));
			data.putShort((short) (Email.length()*2));
			for(int i = 0; i < Email.length();i++)
				data.putShort((short) Email.charAt(i));
			data.putShort((short) (ChngAccInfoPwd.length()*2));
			for(int i = 0; i < ChngAccInfoPwd.length();i++)
				data.putShort((short) ChngAccInfoPwd.charAt(i));
			// A count of 0 or below writes no records. Otherwise pPMSValues must hold at least
			// that many non-null entries, or the loop throws.
			data.put(PMSValuesCount);
			if (PMSValuesCount > 0) {
				for(int i = 0; i < PMSValuesCount;i++) {
					data.putShort(pPMSValues[i].IdPMS);
					data.putInt(pPMSValues[i].IdField);	
					data.putInt(pPMSValues[i].IdAccount);	
					data.putShort((short) (pPMSValues[i].Value.length()*2));	
					for(int j = 0; j < pPMSValues[i].Value.length();j++)
						data.putShort((short) pPMSValues[i].Value.charAt(j));
				}
			}
			// The zero short comes before the two extra ints, so they follow it and precede the
			// CRC step.
			data.putShort((short) 0);
			data.putInt(ConnectionSettings);
			data.putInt(IdValBal);
			super.setSendCRC();
			return true;
		}
		
		
		public short getSendDataSize()
		{
			// With all strings empty and no PMS records, the part after the versions and language
			// comes to 25 fixed bytes + 32 prefix bytes + 1 + 2 + 8 = 68 bytes.
			short dataSize = super.getSendDataSize();
			dataSize += ProtocolVer.getSize(); 
			dataSize += ProgVer.getSize(); 
			dataSize += 4; //LangId
			dataSize += dvResults.getSize(); 
			dataSize += 1; //real
			dataSize += 4; //Leverage
			dataSize += 8;//balance
			dataSize += 1;//EMailType
			dataSize += 4; //DateOfBirth
			dataSize += 1;//Gender
			dataSize += 1;//MaritalStatus
			dataSize += 1;//TradingExpir
			dataSize += 4;//IbId
			dataSize += 2;//TitleSz
			dataSize += Title.length()*2;
			dataSize += 2;//FirstNameSz
			dataSize += FirstName.length()*2;
			dataSize += 2;//MiddleNameSz
			dataSize += MiddleName.length()*2;
			dataSize += 2;//LastNameSz
			dataSize += LastName.length()*2;
			dataSize += 2;//CitizenshipSz
			dataSize += Citizenship.length()*2;
			dataSize += 2;//SSN_orPassportSz
			dataSize += SSN_or_Passport.length()*2;
			dataSize += 2;//CountrySz
			dataSize += Country.length()*2;
			dataSize += 2;//PostAddressSz
			dataSize += PostAddress.length()*2;
			dataSize += 2;//CitySz
			dataSize += City.length()*2;
			dataSize += 2;//StateSz
			dataSize += State.length()*2;
			dataSize += 2;//PostIndexSz
			dataSize += PostIndex.length()*2;
			dataSize += 2;//StreetSz
			dataSize += Street.length()*2;
			dataSize += 2;//ApartmentSz
			dataSize += Apartment.length()*2;
			dataSize += 2;//PhonesSz
			dataSize += Phones.length()*2;
			dataSize += 2;//EmailSz
			dataSize += Email.length()*2;
			dataSize += 2;//ChngAccInfoPwdSz
			dataSize += ChngAccInfoPwd.length()*2;
			dataSize += 1;//PMSValuesCount
			if (PMSValuesCount > 0) {
				for(int i = 0; i < PMSValuesCount;i++) {
					dataSize += 2;//IdPMS
					dataSize += 4;//IdField
					dataSize += 4;//IdAccount
					dataSize += 2;//ValueSz
					dataSize += pPMSValues[i].Value.length()*2;//Value
				}
			}
			dataSize += 2;//CRC16
			// These 8 bytes match the two putInt calls that follow the zero short in prepareSend.
			dataSize += 4;//ConnectionSettings
			dataSize += 4;//IdValBal
			return dataSize;
		}	

		// Read methods
		public boolean parseRecv(ByteBuffer dataBuff)
		{
			// Leaves dataBuff's position untouched and returns true, without calling the base
			// parseRecv.
			return true;
		}
}
