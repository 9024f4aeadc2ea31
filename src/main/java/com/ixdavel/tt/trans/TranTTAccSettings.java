/*
 * Receive-only message that carries account settings and personal details. parseRecv reads the
 * fixed-width numbers and times in order, then sixteen length-prefixed UTF-16 strings through
 * readChars, and returns false at the first malformed string. At the end it splits the gender byte
 * into a two-bit gender and a six-bit account type.
 */
package com.ixdavel.tt.trans;

import java.nio.ByteBuffer;

public class TranTTAccSettings extends Transaction
//transaction #1081
//RecvOnly
{
public TranTTAccSettings()
  {super('\u0439');}


public boolean parseRecv(ByteBuffer buf)
  {if(!super.parseRecv(buf))
    return false;
      //received data:
  operId = buf.getInt();
  account = buf.getInt();
  leverage = buf.getInt();
  marginCall = buf.getInt();
  shortMargin = buf.getInt();
  minDealVol = buf.getDouble();
  maxDealVol = buf.getDouble();
  tmOpen.put(buf.getInt());
  demo = buf.get() != 0;
  emailType = buf.get();
  dateOfBirth.put(buf.getInt());
  gender = buf.get();
  maritalStatus = buf.get();
  idValBal = buf.getInt();
  // A null from readChars stops parsing; fields read before it keep their new values, and the
  // gender split below is skipped.
  if((strTitle = readChars(buf)) == null)
    return false;
  if((strFirstName = readChars(buf)) == null)
    return false;
  if((strMiddleName = readChars(buf)) == null)
    return false;
  if((strLastName = readChars(buf)) == null)
    return false;
  if((strCitizenship = readChars(buf)) == null)
    return false;
  if((strSSN_or_Passport = readChars(buf)) == null)
    return false;
  if((strCountry = readChars(buf)) == null)
    return false;
  if((strPostaddress = readChars(buf)) == null)
    return false;
  if((strCity = readChars(buf)) == null)
    return false;
  if((strState = readChars(buf)) == null)
    return false;
  if((strPostIndex = readChars(buf)) == null)
    return false;
  if((strStreet = readChars(buf)) == null)
    return false;
  if((strHouse = readChars(buf)) == null)
    return false;
  if((strApartment = readChars(buf)) == null)
    return false;
  if((strPhones = readChars(buf)) == null)
    return false;
  if((strEmail = readChars(buf)) == null)
    return false;

  // The upper six bits of gender hold the account type: for a gender byte of 0x0A, binary
  // 00001010, accTypeID is 2 and the low bits give gender 2.
  accTypeID = (byte)((gender & 0xFF) >> 2); //extension: unused 6 bits of gender
  // 63 means all six upper bits are set, as in a gender byte of 0xFF, and maps to 0.
  if(accTypeID == 63)  //when all 6 bits are set - means nothing
    accTypeID = 0;
        gender = (byte) (gender & 0x03);
        // Low bits other than 1 or 2, that is 0 or 3, become -1.
        if(gender != (byte)1 && gender != (byte)2)
                gender = (byte)-1;   //not male,female -> so can use negative values for "NONE"        
  return true;}


/**
 * The prefix counts bytes and is halved into chars, so a prefix of 6 reads 3 chars and an odd
 * prefix rounds toward zero. A char count below zero or above half the remaining bytes returns
 * null, leaving the position just past the prefix.
 */
private static char[] readChars(ByteBuffer buf)
  {
  int charCount = buf.getShort() / 2;
  if(charCount < 0 || charCount > buf.remaining() / 2)
    return null;
  char[] str = new char[charCount];
  for(int i = 0; i < charCount; i++)
    str[i] = (char)buf.getShort();
  return str;
  }


/**
 * accTypeID is set only by parseRecv and stays 0 until a successful parse reaches the gender
 * split.
 */
public byte getAccTypeID()
    {
    return accTypeID;
    }


//received data:
public int operId;
public int account;
public int leverage;
public int marginCall;
public int shortMargin;
public double minDealVol;
public double maxDealVol;
public CTTime tmOpen = new CTTime();
public boolean demo;
public byte emailType;


public CTTime dateOfBirth = new CTTime();
public byte gender; //low 2 bits; the upper 6 bits carry accTypeID
public byte maritalStatus;
public char[] strMiddleName;

public int idValBal;
public char[] strTitle;
public char[] strFirstName;
public char[] strLastName;
public char[] strCitizenship;
public char[] strSSN_or_Passport;
public char[] strCountry;
//Mailing address:
public char[] strPostaddress;
public char[] strCity;
public char[] strState;
public char[] strPostIndex;
//Street address:
public char[] strStreet;
public char[] strHouse;
public char[] strApartment;
public char[] strPhones;
public char[] strEmail;

//extension: other data:
byte accTypeID = 0;               //Account type (without suffixes)

}
