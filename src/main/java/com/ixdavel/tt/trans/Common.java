package com.ixdavel.tt.trans;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.graphics.Rect;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixdavel.tt.R;

import java.text.DateFormatSymbols;
import java.util.Locale;

/**
 * Every member is static. The mutable static fields (cDecimal, cDigit, cReplacement, cSeparator,
 * locale, res) are shared by all callers in the process.
 */
public class Common {
  public static final long MaxPingPeriod = 20;

  /**
   * Operation ids run from OPERATION_ID_MIN to OPERATION_ID_MAX, and OPERATION_ID_NONE marks "no
   * operation". The L suffix on the maximum keeps 0xFFFFFFFE positive, because as an int literal
   * it would be negative.
   */
  public static final long OPERATION_ID_NONE = 0;
  public static final long OPERATION_ID_MIN	= 1;
  public static final long OPERATION_ID_MAX	= 0xFFFFFFFEL;

  public static final int MAX_DEFAULT_SUBSCRIPTION = 20;

  // language identifiers (Windows LCID)
  public static final int LANG_ENGLISH = 0x0409;
  public static final int LANG_CHINESE_TRADITIONAL = 0x0404;
  public static final int LANG_CHINESE_SIMPLIFIED = 0x0804;
  public static final int LANG_CZECH = 0x0405;
  public static final int LANG_ARABIC = 0x0401;
  public static final int LANG_FRENCH = 0x040c;
  public static final int LANG_RUSSIAN = 0x0419;
  public static final int LANG_INDONESIAN = 0x0421;
  public static final int LANG_GERMAN = 0x0407;
  public static final int LANG_JAPANESE = 0x0411;
  public static final int LANG_PORTUGUESE = 0x0416;
  public static final int LANG_SPANISH = 0x0c0a;
  public static final int LANG_TURKISH = 0x041f;
  public static final int LANG_POLISH = 0x0415;
  public static final int LANG_FARSI = 0x0429;
  public static final int LANG_VIETNAMESE = 0x042A;
  public static final int LANG_HINDI = 0x0439;

  public static final boolean DEBUG = false;
  /**
   * Decimal separator shared by the formatters and by both rendering_number_fld overloads when
   * they look for the fractional part.
   */
  public static char cDecimal = '.';
  /**
   * Digit-group separator that rendering_number_fld inserts between groups of three digits and
   * that trimAll strips out again. Changing it changes both formatting and parsing.
   */
  public static char cDigit = (char)(0xa0);
  /**
   * Computed once when the class initializes, so a later assignment to cDecimal does not update
   * this byte copy.
   */
  public static byte cDecimalExp = (byte)(cDecimal);
  public static char cReplacement = '_';
  public static char cSeparator = ';';
  public static Locale locale = Locale.ENGLISH;

  public static final int CURRENCY_FILE_VERSION = 6;
  public static final int CURRENCY_FILE_VERSION_2 = 2;
  public static final int CURRENCY_FILE_VERSION_4 = 4;
  public static final int CURRENCY_FILE_VERSION_5 = 5;

  public static final int DIG_LONGPRICE = 8;
  public static final int DIG_PRICE = 5;
  public static final int DIG_VOLUME = 2;

  /**
   * These mirror the C limits. DBL_MIN and FLT_MIN are the smallest positive normal values, unlike
   * Double.MIN_VALUE and Float.MIN_VALUE, which are subnormal.
   */
  public static final double DBL_MIN		= 2.2250738585072014e-308;
  public static final double DBL_MAX		= 1.7976931348623157E+308;
  public static final float  FLT_MIN		= 1.17549435E-38F;
  public static final float  FLT_MAX		= 3.4028235E+38F;
  public static final long _INT64_NULL_ = -1L;
  public static final int _LONG_NULL_ = -1;
  public static final int _TTIME_UNDEF_ = -1; // NL_value
  /**
   * Keeps the low 16 bits of -1, so the value is 65535, not -1.
   */
  public static final int _BAR_NULL_ = (_LONG_NULL_&0xFFFF);
  public static final byte _BYTE_NULL_ = -1;
  public static final short _SHORT_NULL_ = -1;

  public static final long _TORDERID_NULL_ = _INT64_NULL_;
  public static final long _TDEALID_NULL_ = _INT64_NULL_;
  public static final long _TLSTEVTID_NULL_ = _INT64_NULL_;
  public static final long _TBIGGESTID_NULL_ =_INT64_NULL_;
  /**
   * The float and double null sentinels sit above _FLOAT_NULL_EDGE_ and _DOUBLE_NULL_EDGE_ below.
   * This lets Is_NL detect them with one greater-than test and not an exact float compare.
   */
  public static final float _TRATE_NULL_ = 3.062541E+38f;
  public static final double _TVOLUME_NULL_ = 1.6179238213760842E+308;
  /**
   * Tolerance for isVolZero. With it a volume is zero when its magnitude is below 0.005: 0.004
   * counts as zero, 0.005 does not.
   */
  public static final double _VOL_ABS_MIN_			= 0.005;
  public static final double _DOUBLE_NULL_EDGE_ = 8.988465674311579E+307;
  public static final float _FLOAT_NULL_EDGE_ = 1.7014117E+38f;
  /**
   * Upper bounds enforced by DDV_IsRateValid and DDV_IsFloatValid (RATE_MAX) and by
   * DDV_IsVolumeValid (VOLUME_MAX).
   */
  public static final float RATE_MAX = 999999;
  public static final double VOLUME_MAX = 9999999999999.99;
  public static final byte etDefault = 0;
  public static final byte etSimpleText = 1;
  public static final byte odDaily = 1;
  public static final byte odGTC = 2;
  public static final byte od_mask_ALL_ = (byte)0xFF;
  /**
   * QM_ values are distinct powers of two, so several quote-change marks can be ORed into one int
   * and tested with a mask.
   */
  public static final int QM_EMPTY =    0;
  public static final int QM_BID_UP =     1;
  public static final int QM_BID_DN =   2;
  public static final int QM_ASK_UP  =   4;
  public static final int QM_ASK_DN  =   8;
  public static final int QM_HIGH_UP =   16;
  public static final int QM_HIGH_DN =   32;
  public static final int QM_LOW_UP   =  64;
  public static final int QM_LOW_DN  =   128;
  public static final int QM_VOLUME =      0x100;
  public static final int QM_TIME =        0x200;
  public static final int icFOREX = 1;
  public static final int icCFD = 2;
  public static final int ic_NULL			 = -1;
  public static final int its_NULL			 = -1;
  public static final int itdf_NULL		 = -1;
  public static final int if_NULL			 = -1;
  public static final int icmt_NULL			 = -1;
  public static final int icmtPercentPerDeal = 1;
  public static final int icmtPercents2 = 2;
  public static final int icmtMoney2 = 4;
  public static final int icmtPoints2 = 8;
  /**
   * The its* values are bits of one trade-state word. isTradeStarted, isTradeEnabled and
   * isCloseOnly decode that word.
   */
  public static final int itsNoTrades = 1;			// cannot make new deals
  public static final int itsNoBars = 2;
  public static final int itsQuotesBlocked = 4;
  public static final int itsTradeSessionStarted = 8;
  public static final int itsCloseOnly = 16;	// can only close positions

  public static final int itdfUseExternalSpread = 1;
  public static final int itdfFloatingSpread =  2;  // признак флоатингового спреда
  public static final int ifFixedRollover =  1;
  public static final int ifMajor =  2;
  public static final byte msNULL		 = -1;
    // marital status
    public static final byte msMarried		=  1;
    public static final byte msSingle		=  2;

  /**
   * Subscription states use separate bits, so a state word can be tested with a mask, not only by
   * equality.
   */
  public static final int eUnSubscribed	=	0;
  public static final int eMarked4Subscribe		= 1;
  public static final int ePreSubscribe	=		2;
  public static final int eSubscribed	=	4;
  public static final int ePreUnSubscribe	=	8;
  /**
   * These are tested by isInstrumentType_Usual, isInstrumentType_PCI and
   * isInstrumentType_UserLocal. PCI and user-local are single bits inside the top byte, so a usual
   * id has the whole top byte clear.
   */
  public static final int INSTR_ID_GLOBAL_TYPE_USUAL =			0x00000000;
  public static final int INSTR_ID_GLOBAL_TYPE_PCI		 =		0x40000000;
  public static final int INSTR_ID_GLOBAL_TYPE_USERLOCAL = 0x10000000;
  public static final int rptNONE = 0;
  public static final int rptDealRes = 1;
  public static final int rptSwapRes		= 2;
  public static final int rptBalOperRes	 = 3;
  public static final int rptPciDictFull	 = 4;
  public static final int rptPciAdd		= 5;
  public static final int rptPciChange	 = 6;
  public static final int rptPciDel = 7;
  public static final int rptPciDealRes = 8;
  public static final int rptSubscrManyQuotesRes = 9;
  public static final int rptUnsubscrManyQuotesRes = 10;
  public static final int ahaBalOper = 2;
  public static final int ahaDeal = 1;
  public static final int ahaShortMargin = 4;
  public static final int aatDemo = 0;
  public static final int aatReal  = 1;
  public static final int SUBSCR_STREAM_HANDLE_NONE = 0;

  /**
   * Each *_mask_ALL_ constant has every bit of its type set, so ANDing with it keeps every flag.
   */
  public static final byte ot_mask_ALL_ = (byte)0xFF;// operation type
  public static final byte osbt_mask_ALL_ = (byte)0xFF;//order subtype
  public static final byte os_mask_ALL_ = (byte)0xFF;
  public static final short mbrs_mask_ALL = (short)0xFFFF;		// WM Request State
  public static final int NX_ACCTYPE_ID_NONE = 0; // invalid
  public static final short cmdGetOrders = 2;
  public static final short cmdCurDeleted 		= 25;
  public static final short cmdCurTradeState 	= 24;
  public static final short cmdGetAccountPaymentInfo	= 22;
  public static final short cmdGetAccountSettings = 6;
  public static final short cmdChangePwd		= 7;
  public static final short cmdChangePhonePwd 	= 8;
  public static final short cmdAcceptBrokerPrice	= 20;
  public static final short cmdRejectBrokerPrice	= 21;
  public static final short cmdTradeSessionOpen	= 9;
  public static final short cmdTradeSessionClose	= 10;
  public static final short cmdTradeTime		= 11;
  public static final short cmdCloseOpenPosition = 14;
  public static final short cmdCancelMoneyBackReq = 15;
  public static final short cmdSysMsgBox = 16;
  public static final short cmdGetLastTTVersion = 17;
  public static final short cmdUnsubscrQuotes = 23;
  public static final short cmdNewsAccessibility = 26;
  public static final short cmdConfirmPayNews = 27;
  public static final short cmdCloseNewsStream	= 28;
  public static final short cmdGetNewsBody = 29;
  public static final short cmdConnectErrorStop = 30;
  public static final short cmdGetSomeLastPrices = 31;
  public static final short cmdGetSomeLastPricesAndVols = 32;
  public static final short cmdGetSomeLastPricesMid = 33;
  public static final short cmdPciRename = 34;
  public static final short cmdPciDel				= 35;
  public static final short cmdPciPositionBreakdown = 36;
  public static final short cmdWMRefreshOperState = 5;
  public static final short cmdBreakLoading = 4;
  public static final short cmdSubscrManyQuotes				= 37;
  public static final short cmdUnsubscrManyQuotes			= 38;

  public static final short cmdIpRename = 41;
  public static final short cmdIpDel	= 42;
  public static final short cmdGetInstrInfo	= 43;
  public static final short cmdCloseAllOPsOfInstrDirection	= 44;
  public static final short cmdGetAccountSettings3	=	40;

  public static final short cmdRequestStopped = 39;


  //Ping
  public static final byte PRX_TEST_PACKET_REQ_RTT = 1;

  public static final int mConnNormal = 0;
  public static final int mConnSOCKS5 = 1;
  public static final int mConnHTTP = 2;


  public static final byte piTT_PCWindows = 0;
  public static final byte piTT_PocketPC = 1;
  public static final byte piTT_WebGate = 2;
  public static final byte piTT_Android  = 4;
  public static final byte piTT_iOS = 8;



  public static final byte wdMon		 = 0;
  public static final byte wdTue = 1;
  public static final byte wdWed = 2;
  public static final byte wdThu = 3;
  public static final byte wdFri = 4;
  public static final byte wdSat = 5;
  public static final byte wdSun = 6;
  public static final byte genMale  = 1;
  public static final byte genFemale  = 2;
  public static final byte genNULL  = -1;

  /**
   * Bit values for request states. mbrs_mask_ALL covers all of them.
   */
  public static final short mbrsActive = (short)1;
  public static final short mbrsPerfomed = (short)2;
  public static final short mbrsCancelledByUser = (short)4;
  public static final short mbrsRejectedByManager= (short)8;
  public static final short mbrsProcessing = (short)16;

  public static final byte otMarket = 1;
  public static final byte otPosition = 16;
  public static final byte otPending = 2;
  public static final byte otActivation = 8;
  public static final byte otOCO = 4;

  public static final byte osbtFirst = 1;
  public static final byte osbtSecond= 2;
  public static final byte efntMr = 0;
  public static final byte efntMrs = 1;
  public static final byte efntMs = 2;

  /**
   * osDeleted_byVol is bit 7. As a signed byte it reads -128, so widening it to int sign-extends
   * it to 0xFFFFFF80.
   */
  public static final byte osWait =	1;
  public static final byte osCompleted =	2;
  public static final byte osCancelled =	4;
  public static final byte osDeleted_byUser = 8;
  public static final byte osDeleted_byTimeout = 16;
  public static final byte osChanged =	32;
  public static final byte osDeleted_byMargin =	64;
  public static final byte osDeleted_byVol =	((byte)(-128));



  public static final byte TradingExpir_None = 1;
  public static final byte TradingExpir_1  = 2;
  public static final byte TradingExpir_3 = 3;
  public static final byte TradingExpir_5 = 4;
  public static final byte TradingExpir_10 = 5;
  public static final byte TradingExpir_gt10 = 6;
  public static final byte TradingExpir_NULL = -1;


  public static final String VALUTA_DICT = "ValutaDict.dat";
  public static final String CURRENCY_DICT = "CurrenciesDict3.dat";
  public static final String ACCOUNH_HISTORY_TYPES = "AHTypesDict.dat";
  public static final String ORDERS_HISTORY_TYPES = "OHTypesDict.dat";

  public  static final String CATINSTR_DICT = "CatInstrDict.dat";
  public static final String CATINSTR_LINKS = "CatInstrLinks.dat";

  public  static final String TT_RESULTS = "res.txt";
  public static final String TT_COMPANY_UNKNOWN = "0";

public static final int CONNECT_NO_ERR = 0;
public static final int CONNECT_ERR_HOST_NOT_FOUND = 1;
public static final int CONNECT_ERR_CLOSED = 2;
public static final int CONNECT_ERR_CONNECT = 3;
public static final int CONNECT_ERR_DISCONNECT = 4;
public static final int CONNECT_ERR_INVALID_CRC = 5;

  public static final int eRS_None = 0;
  public static final int eRS_ValDict = 1;
  public static final int eRS_CurDict = 2;
  public static final int eRS_PosList = 4;
  public static final int eRS_SumPosList = 8;
  public static final int eRS_CatInstrDict = 16;
  public static final int eRS_CatInstrLinks = 32;
  /**
   * All six bits combined, 1|2|4|8|16|32 = 63.
   */
  public static final int eRS_Full	= eRS_ValDict | eRS_CurDict | eRS_PosList | eRS_SumPosList | eRS_CatInstrDict | eRS_CatInstrLinks;

  /**
   * Record-type codes are listed out of numeric order. Each value below is distinct, so a new code
   * must take an unused number.
   */
  public static final int rtNONE 		=			0;
  public static final int rtAccHist		  =		1;
  public static final int rtOrdHist 		=		2;
  public static final int rtWMOper		=		3;
  public static final int rtGraphBar =	4;
  public static final int rtGraphBarInit =	5;
  public static final int rtTTDealRes	 =	6;
  public static final int rtTTBalOper2 =	7;
  public static final int rtAccHist3 =	8;
  public static final int rtTTBalOper =	12;
  public static final int rtAccHist2 =	13;
  public static final int rtOrdHist2 =	14;
  public static final int rtClosePosition2	= 15;
  public static final int rtClosePosition3 = 16;
  public static final int rtOpenPosition3	= 17;
  public static final int rtOpenPosition_SL3 = 18;
  public static final int rtOpenPosition_TP3 = 19;
  public static final int rtOpenPosition_SL_TP3= 20;
  public static final int rtOpenPosition_SL4		=	25;
  public static final int rtOpenPosition_SL_TP4 = 26;
  public static final int rtOpenPosition5	=	48;
  public static final int rtOpenPosition_SL5 =	49;
  public static final int rtOpenPosition_TP5 =	50;
  public static final int rtOpenPosition_SL_TP5 =	51;
  public static final int rtClosePosition5 =	52;
  public static final int rtTTBalOper3 =	53;
  public static final int rtAccHist4		=		54;
  public static final int rtOrdHist4 		=		55;
  public static final int rtDataVer =		60; // list of different data versions
  public static final int rtTTDealRes2 =	62;
  public static final int rtAccHist5 =	63;
  public static final int rtCurDict2		=		42;
  public static final int rtCurDict3		=		71;
  public static final int rtValDict2	 =	41;
  public static final int rtPMSValue		=		24;
  public static final int rtOrdHist3	 =	27;
  public static final int rtTTMoneyBackReq2 =36;
  public static final int rtBidAsk2 = 38;
  public static final int rtBidAskVol = 39;
  public static final int rtMid = 40;
  public static final int rtTTBalOperRes   =	22;
  public static final int rtTTSubscrInit = 64;
  public static final int rtCmd32 =	65;
  public static final int rtLong =	66;
  public static final int rtDWORD =	67;
  public static final int rtTTMoneyBackReq =	21;
  public static final int rtInt64 	= 	61;
  public static final int rtPositionSwap  =		23;
  public static final int rtSumOPData  = 31;
  public static final int rtCurrentOP		  =	30;
  public static final int rtCurrentOP2		  =	47;
  public static final int rtValDict		=	28;
  public static final int rtCurDict		  =		29;
  public static final int rtCurDict_ex	  =		37;
  public static final int rtNewsSrcsDict = 32;
  public static final int rtNewsLangDict = 33;
  public static final int rtNewsHeadline = 35;

  public static final int rtCatAssetDict = 43;
  public static final int rtCatAssetLink = 44;
  public static final int rtCatInstrDict = 45;
  public static final int rtCatInstrLink = 46;


  public static final int rtPciAssetBase = 57;
  public static final int rtPciAssetQuote =	58;
  public static final int rtPciDict =		59;
  public static final int rtPciHdr =	56;

  public static final int max_exponent = 1024;

  /**
   * Each method below declares its own local named res, which shadows this field. No method in
   * this class reads or writes it.
   */
  static int res = 0;

/**
 * Accepts only ASCII '0' to '9'. Other Unicode digits return false.
 */
public static final boolean isDigit (char ch) {return (ch >= '0' && ch <= '9');}

/**
 * Keeps the low 16 bits as a signed short. For example, 0x0001FFFF gives -1.
 */
public static final short LOWORD(int lParam) {return (short)lParam;}

/**
 * Shifts right, masks and then narrows, so 0xFFFF0000 gives (short)-1 and 0x00020000 gives 2.
 */
public static final short HIWORD(int lParam) {return (short)(lParam >>16 & 0xFFFF);}

	/**
	 * Dereferences tt, so a null tt throws NullPointerException.
	 */
	public static final boolean Is_NL(CTTime tt) {return (tt.get() == _INT64_NULL_);}
	/**
	 * Any double above the edge counts as null, including positive infinity. NaN is not null,
	 * because the comparison is false.
	 */
	public static final boolean Is_NL(double value) {return (value > _DOUBLE_NULL_EDGE_);}
public static final boolean Is_NL (float value) {return (value > _FLOAT_NULL_EDGE_);}
/**
 * The int and long checks match -1 exactly, so a real value of -1 cannot be told apart from null.
 */
public static final boolean Is_NL(int value) {return (value==_LONG_NULL_);}
public static final boolean Is_NL(long value) {return (value== _INT64_NULL_);}

/**
 * Each Set_NL overload ignores its argument, which only selects the overload by its static type.
 * Set_NL(0.0) returns _TVOLUME_NULL_, Set_NL(0f) returns _TRATE_NULL_, and Set_NL(CTTime) returns
 * the int -1, not a CTTime.
 */
public static final double Set_NL(double value) {return _TVOLUME_NULL_;}

public static final float Set_NL(float value) {return _TRATE_NULL_;}
public static final int Set_NL(CTTime aa) {return _TTIME_UNDEF_;}
public static final int Set_NL(int value) {return _LONG_NULL_;}
public static final long Set_NL(long value) {return _INT64_NULL_;}

/**
 * The cast to long truncates toward zero, so -2.7 becomes -2.0. Values beyond long range clamp to
 * Long.MIN_VALUE or Long.MAX_VALUE.
 */
public static double intf(double value) {return (long)value;}
public static double intf(float value) {return (long)value;}

/**
 * Masking loID stops its sign extension from overwriting the high half. For example, loID = -1 and
 * hiID = 1 give 0x1FFFFFFFF; without the mask the result would be -1.
 */
public static final long ComposeBigID(int loID, int hiID) {return (loID & 0xFFFFFFFFL) | (((long)hiID)<<32);}
/**
 * Returns the low 32 bits, and ParseBigID2 returns the high 32 bits, so both together reverse
 * ComposeBigID exactly.
 */
public static final int ParseBigID1(long id) {return (int)id;}
public static final int ParseBigID2(long id) {return (int)(id >> 32);}
public static final void ParseBigID(long id, int a, int b) {
  // out-parameters cannot be returned in Java; use ParseBigID1/ParseBigID2
}

  public static final int MAKELPARAM(short wLow, short wHigh)
  {
    // Masking wLow stops a negative low word from setting the upper bits. MAKELPARAM((short)-1,
    // (short)2) gives 0x0002FFFF.
    return (wLow & 0xFFFF) | wHigh << 16;
  }

/**
 * Returns the fractional part with the sign of the input: -2.75 gives -0.75.
 */
public static double modf(double number) { return number - (long)number; }
public static double modf(float number) { return number - (long)number; }
/**
 * precision is a scale factor such as 100, not a digit count; round converts digits to this
 * factor. The value is scaled by ten times the factor, moved 5 away from zero, then truncated
 * after dividing by 10. This rounds half away from zero. For 1.234 with 100: 1234 + 5 = 1239,
 * 123.9 truncates to 123, giving 1.23. For -1.237: -1237 - 5 = -1242, giving -1.24.
 */
public static double roundD(double number, int precision) {
  double scaled = (precision * 10) * number;
  if(number < 0) scaled -= 5.0;
  else          scaled += 5.0;
  return intf(scaled/10.0) / (double)precision;
}
public static float roundD(float number, int precision) {
  // Widening to double first keeps the scaling in double precision. Only the final result is
  // narrowed back to float.
  double value = number;
  double scaled = (precision * 10) * value;
  if(value < 0) scaled -= 5.0;
  else          scaled += 5.0;
  return (float)(intf(scaled/10.0) / (double)precision);
}

/**
 * Multiplies by 10 d times, and d <= 0 gives 1. The result is exact up to d = 9 (1,000,000,000);
 * from d = 10 the int wraps.
 */
public static int pow10i(int d)
{
  int res = 1;
  for (int i = d; i > 0; i --)
    res *= 10;
  return res;
}

/**
 * Multiplies by 0.1 i times in float, so each step adds float rounding. i = 3 gives approximately
 * 0.001, and i <= 0 gives 1.
 */
public static float pow01i(int i)
{
  float res = 1;
  for (int p = 0; p < i; p++)
    res = (float)(res * 0.1);
  return res;
}

public static double round(double number, int precision) {
  // Turns the digit count into a scale: round(2.346, 2) calls roundD(2.346, 100) and gives 2.35.
  return roundD(number, pow10i(precision));
}
public static float round(float number, int precision) {
  return roundD(number, pow10i(precision));
}

public static double roundVolume(double number) {
  // Rounds to two decimals, matching DIG_VOLUME.
  return roundD(number, 100);
}

public static double volABS(double Volume)
{
  return (Volume < 0.0) ? -Volume : Volume;
}
public static float rateABS(float Rate)
{
  return (Rate < 0.0) ? -Rate : Rate;
}

public static boolean isVolZero(double Volume)
{
  // True when the magnitude is below 0.005: 0.004 gives true, 0.01 gives false.
  return volABS(Volume) < _VOL_ABS_MIN_;
}

public static boolean isRateZero(float rate, int digits)
{
  // The threshold is half of 10^-(digits+1). For digits = 5 that is 1e-6 / 2 = 5e-7, so any rate
  // with a smaller magnitude counts as zero.
  return rateABS(rate) < (pow01i(digits+1))/2;
}


// null values compare as zero
public static int valcmp(float f1, float f2)
{
  // Mapping null to 0 makes a null rate equal to 0 and lower than any positive rate. NaN compares
  // equal to everything, because both tests are false.
  if (Is_NL(f1))
    f1 = 0;
  if (Is_NL(f2))
    f2 = 0;
  if (f1 > f2)
    return 1;
  if (f1 < f2)
    return -1;
  return 0;
}
/**
 * Same rule as the float overload, using the double null edge.
 */
public static int valcmp(double i1, double i2) {
  if (Is_NL(i1))
    i1 = 0;
  if (Is_NL(i2))
    i2 = 0;
  if (i1 > i2)
    return 1;
  if (i1 < i2)
    return -1;
  return 0;
}

/**
 * -1 is the long null and is mapped to 0, so valcmp(-1L, 0L) returns 0 and valcmp(-1L, -2L)
 * returns 1.
 */
public static int valcmp(long i1, long i2) {
  if (Is_NL(i1))
    i1 = 0;
  if (Is_NL(i2))
    i2 = 0;
  if (i1 > i2)
    return 1;
  if (i1 < i2)
    return -1;
  return 0;
}

public static boolean isVolSameABS(double Volume1, double Volume2)
{
  // Two volumes are the same when they differ by less than 0.005, so 1.004 and 1.0 match.
  return isVolZero(Volume1 - Volume2);
}
public static boolean isVolLE_ABS(double A, double B)
{
  // Less-or-equal with the volume tolerance: isVolLE_ABS(1.004, 1.0) is true because the two
  // values count as equal.
  return A < B || isVolSameABS(A, B);
}

public static int valcmp(boolean aa, boolean bb)
{
  // true ranks above false: (true, false) gives 1, and (false, true) gives -1.
  return (aa == true ? 1 : 0) - (bb == true ? 1 : 0);
}
public static int valcmp(CTTime tt1, CTTime tt2)
{
  // An invalid time sorts before any valid one, and two invalid times are equal.
  boolean b1 = tt1.valid();
  boolean b2 = tt2.valid();
  if(!b1 && !b2)
    return 0;
  if(!b1)
    return -1;
  if(!b2)
    return 1;

  // Returns the raw difference, not -1, 0 or 1, so callers must test only its sign.
  return tt1.get() - tt2.get();
}

public static boolean ptInRect(Rect Rect, android.graphics.Point Point) {
  // Inclusive on all four edges, unlike Rect.contains, which excludes the right and bottom edges.
  return (Point.x >= Rect.left) && (Point.x <= Rect.right) && (Point.y >= Rect.top) && (Point.y <= Rect.bottom);
}
public static Rect inflateRect(Rect Rect, int dx, int dy) {
  // Returns a new Rect and leaves the argument unchanged. Positive dx and dy move every edge
  // inward, and negative values move them outward.
  return new Rect(Rect.left + dx, Rect.top + dy, Rect.right - dx, Rect.bottom - dy);
}
public static void MessageBox(Context context, String message) {
  // show() returns at once without waiting for the user, and the caller carries on while the
  // dialog is visible. setCancelable(false) means only the OK button closes it.
  AlertDialog.Builder builder = new AlertDialog.Builder(context);
  builder.setMessage(message)
          .setCancelable(false)
          .setPositiveButton(context.getResources().getString(R.string.IDS_OK), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
              dialog.dismiss();
            }
          });

  AlertDialog alert = builder.create();
  alert.show();
}

public static void MessageBox(Context context, String format, String message) {
  // format must have exactly one argument specifier for message. A format that asks for more
  // arguments throws at this call.
  message = String.format(Locale.ENGLISH, format, message);
  AlertDialog.Builder builder = new AlertDialog.Builder(context);
  builder.setMessage(message)
          .setCancelable(false)
          .setPositiveButton(context.getResources().getString(R.string.IDS_OK), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
              dialog.dismiss();
            }
          });
  AlertDialog alert = builder.create();
  alert.show();
}

public static void MessageBox(Context context, int formatId, String message) {
  // The formatId resource supplies the format. The DDV_ validators pass their error-message id
  // here with the field's name.
  MessageBox(context, context.getResources().getString(formatId), message);
}

public static void MessageBox(Context context, int captionId, int messageId) {
  // The first resource string is the format, and the second string fills its placeholder. No
  // separate title is set.
  MessageBox(context, context.getResources().getString(captionId), context.getResources().getString(messageId));
}

public static boolean DDV_StringEditNotEmpty(Context context, String text, int textId) {
  // Only a zero length fails, so text made only of spaces passes this check.
  if (text.length() == 0) {
    MessageBox(context, R.string.IDS_FIELD_IS_EMPTY, context.getResources().getString(textId));
    return false;
  }
  return true;
}

public static boolean DDV_StringEditNotEmpty(Context context, String text, String textOut) {
  if (text.length() == 0) {
    MessageBox(context, R.string.IDS_FIELD_IS_EMPTY, textOut);
    return false;
  }
  return true;
}

public static boolean DDV_EMail(Context context, String text, int textId) {
  boolean result = false;
  int l = text.length();
  if (l < 6)
    result = false;
  else {
    int a = text.indexOf('@');
    int p = text.lastIndexOf('.');
    result = a > 0 && p > a && l - p > 2;
  }

  if (!result)
    MessageBox(context, R.string.IDS_FIELD_HAS_BAD_FORMAT, textId);
  return result;
}

public static boolean DDV_IsVolumeZero(Context context, double value, int textId) {
  // Returns true when the value is not zero within the 0.005 tolerance. It returns false, after
  // showing the message, when the value is zero.
  if(Common.isVolZero(value)) {
    MessageBox(context, R.string.IDS_FIELD_IS_ZERO, textId);
    return false;
  }
  return true;
}

public static boolean DDV_IsVolumeZero(Context context, String text, int textId) {
  boolean result = false;
  try {
    // trimAll removes group separators and spaces before parsing. Unparseable or empty text shows
    // the "is zero" message, not the bad-format message.
    double res = Double.parseDouble(Common.trimAll(text));
    result = DDV_IsVolumeZero(context, res, textId);
  } catch(NumberFormatException e) {
    MessageBox(context, R.string.IDS_FIELD_IS_ZERO, textId);
    return false;
  }
  return result;
}

public static boolean DDV_IsRateZero(Context context, float rate, int digits, int textId) {
  // Uses the rate tolerance that depends on digits, not an exact compare.
  if(Common.isRateZero(rate, digits)) {
    MessageBox(context, R.string.IDS_FIELD_IS_ZERO, textId);
    return false;
  }
  return true;
}
public static boolean DDV_IsRateZero(Context context, String text, int digits, int textId) {
  boolean result = false;
  try {
    float res = Float.parseFloat(Common.trimAll(text));
    result = DDV_IsRateZero(context, res, digits, textId);
  } catch(NumberFormatException e) {
    MessageBox(context, R.string.IDS_FIELD_IS_ZERO, textId);
    return false;
  }
  return result;
}
public static boolean DDV_IsLongZero(Context context, int value, int textId) {
  // Exact comparison, so only 0 fails.
  if(value == 0) {
    MessageBox(context, R.string.IDS_FIELD_IS_ZERO, textId);
    return false;
  }
  return true;
}
public static boolean DDV_IsLongZero(Context context, String text, int textId) {
  boolean result = false;
  try {
    // parseInt rejects a decimal such as "1.5", so that input also gets the "is zero" message.
    int res = Integer.parseInt(Common.trimAll(text));
    result = DDV_IsLongZero(context, res, textId);
  } catch(NumberFormatException e) {
    MessageBox(context, R.string.IDS_FIELD_IS_ZERO, textId);
    return false;
  }
  return result;
}
public static boolean DDV_IsFloatZero(Context context, float value, int textId) {
  // Exact comparison. -0.0f also equals 0 and fails.
  if(value == 0) {
    MessageBox(context, R.string.IDS_FIELD_IS_ZERO, textId);
    return false;
  }
  return true;
}
public static boolean DDV_IsFloatZero(Context context, String text, int textId) {
  boolean result = false;
  try {
    float res = Float.parseFloat(Common.trimAll(text));
    result = DDV_IsFloatZero(context, res, textId);
  } catch(NumberFormatException e) {
    MessageBox(context, R.string.IDS_FIELD_IS_ZERO, textId);
    return false;
  }
  return result;
}
public static boolean DDV_IsVolumeValid(Context context, String text, int textId) {
  // Checks the raw length. Text of only spaces passes here, becomes empty after trimAll, fails to
  // parse and reports a bad format.
  if (text.length() == 0) {
    MessageBox(context, R.string.IDS_FIELD_IS_EMPTY, textId);
    return false;
  }

  double result = 0;
  boolean isVolValid = false;
  try {
    result = Double.parseDouble(Common.trimAll(text));
    // Accepts values in (0, VOLUME_MAX]. "0", negative numbers and anything above the maximum show
    // the bad-format message.
    if (!(result <= 0) && !(result > Common.VOLUME_MAX))
      isVolValid = true;
  } catch (NumberFormatException e) {
    MessageBox(context, R.string.IDS_FIELD_HAS_BAD_FORMAT, textId);
    return false;
  }

  if(!isVolValid)
  {
    MessageBox(context, R.string.IDS_FIELD_HAS_BAD_FORMAT, textId);
    return false;
  }
  return true;
}
public static boolean DDV_IsRateValid(Context context, String text, int textId) {
  if (text.length() == 0) {
    MessageBox(context, R.string.IDS_FIELD_IS_EMPTY, textId);
    return false;
  }

  float result = 0;
  boolean isVolValid = false;
  try {
    result = Float.parseFloat(Common.trimAll(text));
    // Accepts rates in (0, RATE_MAX].
    if (!(result <= 0) && !(result > Common.RATE_MAX))
      isVolValid = true;
  } catch (NumberFormatException e) {
    MessageBox(context, R.string.IDS_FIELD_HAS_BAD_FORMAT, textId);
    return false;
  }

  if(!isVolValid)
  {
    MessageBox(context, R.string.IDS_FIELD_HAS_BAD_FORMAT, textId);
    return false;
  }
  return true;
}
public static boolean DDV_IsFloatValid(Context context, String text, int textId) {
  if (text.length() == 0) {
    MessageBox(context, R.string.IDS_FIELD_IS_EMPTY, textId);
    return false;
  }

  float result = 0;
  boolean isVolValid = false;
  try {
    result = Float.parseFloat(Common.trimAll(text));
    // Accepts [-RATE_MAX, RATE_MAX], so zero and negative values pass, unlike DDV_IsRateValid.
    if (!(result < -Common.RATE_MAX) && !(result > Common.RATE_MAX))
      isVolValid = true;
  } catch (NumberFormatException e) {
    MessageBox(context, R.string.IDS_FIELD_HAS_BAD_FORMAT, textId);
    return false;
  }

  if(!isVolValid)
  {
    MessageBox(context, R.string.IDS_FIELD_HAS_BAD_FORMAT, textId);
    return false;
  }
  return true;
}
public static boolean DDV_IsLongValid(Context context, String text, int textId) {
  if (text.length() == 0) {
    MessageBox(context, R.string.IDS_FIELD_IS_EMPTY, textId);
    return false;
  }

  int result = 0;
  boolean isIntValid = false;
  try
  {
    result = Integer.parseInt(Common.trimAll(text));
    // parseInt cannot return more than Integer.MAX_VALUE, so the accepted range is 1 to MAX_VALUE
    // - 1. Text that overflows int, such as "3000000000", throws and reports a bad format.
    if(result > 0 && result < Integer.MAX_VALUE)
      isIntValid = true;
  }
  catch(NumberFormatException e)
  {
    MessageBox(context, R.string.IDS_FIELD_HAS_BAD_FORMAT, textId);
    return false;
  }

  if(!isIntValid) {
    MessageBox(context, R.string.IDS_FIELD_HAS_BAD_FORMAT, textId);
    return false;
  }

  return true;
}
public static boolean DDV_IsLongValid2(Context context, String text, int textId) {
  if (text.length() == 0) {
    MessageBox(context, R.string.IDS_FIELD_IS_EMPTY, textId);
    return false;
  }

  int result = 0;
  boolean isIntValid = false;
  try
  {
    result = Integer.parseInt(Common.trimAll(text));
    // Same as DDV_IsLongValid except that 0 is accepted.
    if(result >= 0 && result < Integer.MAX_VALUE)
      isIntValid = true;
  }
  catch(NumberFormatException e)
  {
    MessageBox(context, R.string.IDS_FIELD_HAS_BAD_FORMAT, textId);
    return false;
  }

  if(!isIntValid) {
    MessageBox(context, R.string.IDS_FIELD_HAS_BAD_FORMAT, textId);
    return false;
  }

  return true;
}
/**
 * intValid is the string resource id of the field name, used like textId in the other validators.
 */
public static boolean DDV_IsIntValid(Context context, String text, int intValid) {
  if (text.length() == 0) {
    MessageBox(context, R.string.IDS_FIELD_IS_EMPTY, intValid);
    return false;
  }

  int result = 0;
  boolean isIntValid = false;
  try
  {
    result = Integer.parseInt(Common.trimAll(text));
    // Excludes only the two extremes of int. Every other parsed value, including 0 and negatives,
    // is valid.
    if(result > Integer.MIN_VALUE && result < Integer.MAX_VALUE)
      isIntValid = true;
  }
  catch(NumberFormatException e)
  {
    MessageBox(context, R.string.IDS_FIELD_HAS_BAD_FORMAT, intValid);
    return false;
  }

  if(!isIntValid) {
    MessageBox(context, R.string.IDS_FIELD_HAS_BAD_FORMAT, intValid);
    return false;
  }

  return true;
}

public static TextView createItemView(LinearLayout layout, int width, boolean alignRight, String text) {
  // Setting the minimum and maximum width to the same value fixes the column width in pixels. The
  // view fills the row height and is appended after the layout's existing children, with a 1-pixel
  // right margin as a column gap.
  LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
          LinearLayout.LayoutParams.MATCH_PARENT);
  params.setMargins(0, 0, 1, 0);
  TextView view = new TextView(layout.getContext());
  view.setSingleLine();
  view.setMaxWidth(width);
  view.setMinWidth(width);
  view.setPadding(1, 0, 1, 0);
  if (alignRight)
    view.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
  else
    view.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
  view.setText(text);
  layout.addView(view, params);
  return view;
}

public static TextView createItemView(LinearLayout layout, int width, boolean alignRight, int bgColor, int textColor, int textId) {
  // Unlike the other two overloads, this one uses WRAP_CONTENT height and takes its text from a
  // string resource id.
  LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
          LinearLayout.LayoutParams.WRAP_CONTENT);
  params.setMargins(0, 0, 1, 0);
  TextView view = new TextView(layout.getContext());
  view.setSingleLine();
  view.setMaxWidth(width);
  view.setMinWidth(width);
  view.setPadding(1, 0, 1, 0);
  if (alignRight)
    view.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
  else
    view.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
  view.setBackgroundColor(bgColor);
  view.setTextColor(textColor);
  view.setText(textId);
  layout.addView(view, params);
  return view;
}

public static TextView createItemView(LinearLayout layout, int width, boolean alignRight, int bgColor, int textColor, String text) {
  // Same layout as the first overload, plus background and text colours.
  LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
          LinearLayout.LayoutParams.MATCH_PARENT);
  params.setMargins(0, 0, 1, 0);
  TextView view = new TextView(layout.getContext());
  view.setSingleLine();
  view.setMaxWidth(width);
  view.setMinWidth(width);
  view.setPadding(1, 0, 1, 0);
  if (alignRight)
    view.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
  else
    view.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
  view.setBackgroundColor(bgColor);
  view.setTextColor(textColor);
  view.setText(text);
  layout.addView(view, params);
  return view;
}

public static float toFloat(String str) {
  float res = 0;
  try
  {
    res = Float.parseFloat(Common.trimAll(str));
  }
  catch(NumberFormatException e)
  {
  }
  return res;
}

public static double toDouble(String str) {
  double res = 0;
  try
  {
    res = Double.parseDouble(Common.trimAll(str));
  }
  catch(NumberFormatException e)
  {
  }
  return res;
}

public static int toInt(String str) {
  int res = 0;
  try
  {
    res = Integer.parseInt(Common.trimAll(str));
  }
  catch(NumberFormatException e)
  {
  }
  return res;
}




// корректно отображает строковое представление числа.
public static String rendering_number_fld(String src)
{
  String res;
  // Twice the source length is always enough room for a separator after every three characters.
  int resLen = src.length() + src.length();
  char[] arrDest = new char[resLen];
  char[] arrSrc = src.toCharArray();
  int indCur = 0;
  int ind = arrSrc.length - 1;

  // Scans from the end for the last '.' (cDecimal) or ','. When none is found intBeg ends at -1
  // and the whole string is treated as integer part.
  int intBeg;
  for(intBeg = ind; intBeg >= 0; intBeg--)
    if(arrSrc[intBeg] == cDecimal || arrSrc[intBeg] == ',')
      break;

  // сперва копируем дробную часть
  if(intBeg >= 0) {
    // The output is built backwards: the fraction digits and the separator are copied in reverse
    // order first.
    for(; ind >= intBeg && indCur < src.length(); ind--)
      arrDest[indCur++] = arrSrc[ind];
    ind = intBeg-1;
  }

  int cntFld = 0;
  for(; ind >= 0; ind--)
  {
    if(indCur >= resLen)
      break;
    char c = arrSrc[ind];
    // Separators already in the source are skipped, so running this on grouped text regroups it
    // and does not double the separators.
    if(c != cDigit) {
      arrDest[indCur++] = c;
      cntFld ++;
      // Adds a separator after every third character unless it would be first, or would directly
      // follow a leading '-'. For "-123" no separator is added, because ind == 1 and arrSrc[0] is
      // '-'.
      if(cntFld % 3 == 0 &&
              ind != 0 && !(ind == 1 && arrSrc[0] == '-')) {
        arrDest[indCur++] = cDigit;
      }
    }
  }

  // делаем разворот строки
  char ch;
  // Reverses the buffer in place. For example "-1234567.89" is built as "98.765 432 1-" (spaces
  // show cDigit) and comes out as "-1 234 567.89".
  int n = indCur-1;
  for(int t = 0;t < n;t ++) {
    ch = arrDest[t];
    arrDest[t] = arrDest[n];
    arrDest[n] = ch;
    n--;
  }

  res = new String(arrDest, 0, indCur);
  return res;
}

public static void rendering_number_fld(Editable editable)
{
  // Groups the text in place, for fields the user is editing. The first pass deletes every
  // existing separator while moving intBeg left to match. A '.' or ',' resets intBeg to the
  // character before it, so the leftmost separator found decides where the integer part ends.
  int ind = editable.length() - 1;

  int intBeg = ind;
  for(; ind >= 0; ind--)
  {
    if(editable.charAt(ind) == cDigit) {
      editable.delete(ind, ind + 1);
      intBeg--;
    }
    else if(editable.charAt(ind) == cDecimal || editable.charAt(ind) == ',') {
      intBeg = ind - 1;
    }
  }

  // Inserting at ind shifts only characters to its right. Because the loop moves leftward, the
  // indices still to visit stay valid. "1234567" becomes "1234 567" and then "1 234 567".
  int cntFld = 0;
  for(ind = intBeg; ind >= 0; ind--)
  {
    cntFld ++;
    if(cntFld % 3 == 0 && ind != 0)
    {
      // When only '-' remains to the left, grouping stops completely, so "-123" gets no separator.
      if(ind == 1 && editable.charAt(ind-1) == '-')
        return;
      String ss = String.format(Locale.ENGLISH, "%1$c", cDigit);
      editable.insert(ind, ss);
    }
  }
}

public static String toString(CTTime tt, boolean bDate2Bottom, boolean bSec) {
  if (Is_NL(tt))
    return "";

  String fmt = "%02d.%02d.%04d";
  if(bDate2Bottom) {
    if(bSec)
      fmt = "%02d.%02d.%04d %02d:%02d:%02d";
    else
      fmt = "%02d.%02d.%04d %02d:%02d";
  }

  // The ttime fields are stored zero-based for day and month and as years after 1970, hence the
  // offsets. String.format ignores any arguments the chosen format does not use.
  return String.format(Locale.ENGLISH, fmt, tt.ttime.mday + 1, tt.ttime.month + 1, tt.ttime.year + 1970,
          tt.ttime.hour, tt.ttime.minute, tt.ttime.second);
}

public static String toStringEx(CTTime tt, boolean bDate2Bottom, boolean bSec)
{
  // U+202A (left-to-right embedding) and U+202C (pop directional formatting) keep the text
  // left-to-right inside right-to-left layouts. trimAll removes both marks again.
  return "\u202A" + toString(tt, bDate2Bottom, bSec) + "\u202C";
}
public static String toStringShort(CTTime tt, boolean bDate2Bottom, boolean bSec) {
  if (Is_NL(tt))
    return "";

  String fmt = "%02d.%02d.%02d";
  if(bDate2Bottom) {
    if(bSec)
      fmt = "%02d.%02d.%02d %02d:%02d:%02d";
    else
      fmt = "%02d.%02d.%02d %02d:%02d";
  }

  // Year modulo 100 gives a two-digit year.
  return String.format(Locale.ENGLISH, fmt, tt.ttime.mday + 1, tt.ttime.month + 1, (tt.ttime.year+1970)%100,
          tt.ttime.hour, tt.ttime.minute, tt.ttime.second);
}

public static String toString(CTTime tt) {
  // bDate2Bottom is false, so this returns only the date, even though bSec is true.
  return toString(tt, false, true);
}

public static String toStringT(CTTime tt) {
  if (Is_NL(tt))
    return "";

  String fmt = "%02d:%02d:%02d";
  // Time of day only, with no date.
  return String.format(Locale.ENGLISH, fmt, tt.ttime.hour, tt.ttime.minute, tt.ttime.second);
}

public static String toStringT2(CTTime tt) {
  if (Is_NL(tt))
    return "";

  String fmt = "%02d:%02d";
  return String.format(Locale.ENGLISH, fmt, tt.ttime.hour, tt.ttime.minute);
}

public static String toString(long number) {
  // The long null -1 formats as an empty string. The int overload below does the same.
  if(Is_NL(number))
    return "";
  else
    return String.format(Locale.ENGLISH, "%d", number);
}
public static String toString(double number, int precision, boolean renderingFld) {
  if (Is_NL(number))
    return "";

  // Formats with a fixed number of decimals in Locale.ENGLISH and groups the integer digits only
  // when renderingFld is set. For example, 1234567.891 with precision 2 gives "1234567.89",
  // grouped as "1 234 567.89".
  String temp = String.format(Locale.ENGLISH, "%." + String.valueOf(precision) + "f", number).replace(',', cDecimal);
  if (renderingFld)
    return rendering_number_fld(temp);
  else
    return temp;
}
public static String toString(double number, int precision) {
  // Grouping is on by default. The two-argument double overload also fixes precision at 2.
  return toString(number, precision, true);
}

public static String toString(float number, int precision, boolean renderingFld) {
  if (Is_NL(number))
    return "";

  String temp = String.format(Locale.ENGLISH, "%." + String.valueOf(precision) + "f", number).replace(',', cDecimal);
  if (renderingFld)
    return rendering_number_fld(temp);
  else
    return temp;
}

public static String toString(float number, int precision) {
  return toString(number, precision, true);
}

public static String toString(double number, boolean renderingFld) {
  return toString(number, 2, renderingFld);
}

public static String toString(double number) {
  return toString(number, true);
}

public static String toString(int number) {
  if(Is_NL(number))
    return "";
  else
    return String.format(Locale.ENGLISH, "%d", number);
}

public static String toStringEx(int number) {
  return "\u202A" + toString(number) + "\u202C";
}
public static String toStringEx(double number, int precision) {
  return "\u202A" + toString(number, precision) + "\u202C";
}

public static String toStringEx(float number, int precision) {
  return "\u202A" + toString(number, precision) + "\u202C";
}

public static String toStringEx(double number) {
  return "\u202A" + toString(number) + "\u202C";
}
public static String toStringEx(long number) {
  return "\u202A" + toString(number) + "\u202C";
}
public static String toNumberEx(long number) {
  // Same wrapping as toStringEx, with '#' in front of the number.
  return "\u202A" + "#" + toString(number) + "\u202C";
}

public static String toStringEx(String str) {
  return "\u202A" + str + "\u202C";
}


public static String trimAll(String src) {
  char[] arrDest = new char[src.length()];
  char[] cs = src.toCharArray();
  int resLen = 0;
  for(int t=0;t<cs.length;t++) {
    char c = cs[t];
    // Removes only cDigit, the ASCII space and the two direction marks. Other whitespace such as
    // tabs is kept, and parsing will reject it.
    if(c != Common.cDigit && c != ' ' && c != '\u202A' && c!= '\u202C') {
      arrDest[resLen++] = c;
    }
  }
  return new String(arrDest, 0, resLen);
}

public static String toSwapPrice(double number, int precision)
{
  String str = String.format(Locale.ENGLISH, "%." + String.valueOf(precision) + "f", number).replace(',', cDecimal);
  // strip trailing zeros starting from the sixth fractional digit
  int i = str.indexOf(cDecimal) + 6;
  // Starts at the sixth fractional digit and walks left, dropping trailing zeros. With precision
  // 6, 1.5 gives "1.500000" and then "1.5". If shorter than that, the loop does nothing.
  while(i < str.length() && str.charAt(i) == '0')
  {
    str = str.substring(0, i);
    i--;
  }
  // Drops a bare decimal separator, so 1.0 gives "1.000000", then "1.", then "1".
  if(i < str.length() && str.charAt(i) == cDecimal)
    str = str.substring(0, i);
  return str;
}

public static String toSwapPrice(double number) {
  return toSwapPrice(number, 6);
}

public static Spannable toPrice(float number, int precision, int marginSize, int startSize) {
  // Grouping is off so that the digit counting below sees plain digits. Digits are counted from
  // the right, skipping '.' and '-'.
  String str = toString(number, precision, false);

  Spannable spannable = new SpannableString(str);

  int i = str.length()-1;
  // An empty string (a null number) or no size requests returns the text unstyled. When marginSize
  // <= 0, setSize starts false and only the enlarged span is applied.
  if(i < 0 || (marginSize <= 0 && startSize <= 0))
    return spannable;
  int k = i;
  boolean setSize = marginSize > 0;

  int j=0;
  for(;i>=0;i--)
  {
    char c = str.charAt(i);
    if(c < '0' || c > '9')
      continue;
    j++;
    // The last marginSize digits are set to 0.8 size, then the next startSize digits to 1.5 size.
    // Reaching the first character ends a span early. For 1.23456 with margin 1 and start 2, "6"
    // is shrunk and "45" enlarged, and "1.23" keeps normal size.
    if (marginSize > 0 && setSize && (j == marginSize || i == 0)) {
      spannable.setSpan(new RelativeSizeSpan(0.80f), i, k + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      k = i-1;
      setSize = false;
      j = 0;
    } else if (startSize > 0 && !setSize && (j == startSize || i == 0)) {
      spannable.setSpan(new RelativeSizeSpan(1.5f), i, k + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      return spannable;
    }
  }
  return spannable;
}

  public static Spannable toPrice(float number, int precision, int marginSize, int startSize, String suffix) {
    String strInit = toString(number, precision, false);
    String str = strInit + suffix;

    Spannable spannable = new SpannableString(str);

    // Spans are computed on the number alone, so the suffix always keeps normal size.
    int i = strInit.length()-1;
    if(i < 0 || (marginSize <= 0 && startSize <= 0))
      return spannable;
    int k = i;
    boolean setSize = marginSize > 0;

    int j=0;
    for(;i>=0;i--)
    {
      char c = strInit.charAt(i);
      if(c < '0' || c > '9')
        continue;
      j++;
      if (marginSize > 0 && setSize && (j == marginSize || i == 0)) {
        spannable.setSpan(new RelativeSizeSpan(0.80f), i, k + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        k = i-1;
        setSize = false;
        j = 0;
      } else if (startSize > 0 && !setSize && (j == startSize || i == 0)) {
        spannable.setSpan(new RelativeSizeSpan(1.5f), i, k + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
      }
    }
    return spannable;
  }

  public static Spannable toPrice(String prefix, float number, int precision, int marginSize) {
    String strInit = toString(number, precision, false);
    String str = prefix + strInit;

    Spannable spannable = new SpannableString(str);

    // Only marginSize is supported here. The loop stops at the prefix length, so digits in the
    // prefix are never counted.
    int lenString = str.length();
    int i = lenString - 1;
    int len = prefix.length();

    if(i < 0 || marginSize <= 0)
      return spannable;
    int j=0;
    for(;i>=len;i--)
    {
      char c = str.charAt(i);
      if(c < '0' || c > '9')
        continue;

      j++;
      // The span runs from the marginSize-th digit from the end to the end of the string. For "Bid
      // 1.23456" with margin 2 it covers "56".
      if (j == marginSize || i == len) {
        spannable.setSpan(new RelativeSizeSpan(0.80f), i, lenString, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
      }
    }
    return spannable;
  }



  public static Spannable toPrice(float number1, float number2, int precision, int marginSize) {

    String strInit = toString(number1, precision, false)
            + "/"
            + toString(number2, precision, false);

    Spannable spannable = new SpannableString(strInit);

    int i = strInit.length()-1;
    // start of the second number
    int start2 = strInit.indexOf("/")+1;
    if(i < 0 || marginSize <= 0)
      return spannable;

    // The first pass shrinks the tail of the second number. It then jumps to the '/', shrinks the
    // tail of the first number and returns.
    int k = i;
    boolean setSize = true;

    int j=0;
    for(;i>=0;i--)
    {
      char c = strInit.charAt(i);
      if(c < '0' || c > '9')
        continue;

      j++;
      if (setSize && (j == marginSize || i == start2)) {
        spannable.setSpan(new RelativeSizeSpan(0.80f), i, k + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The loop's i-- then moves to the last character of the first number. k stays on the '/',
        // and the second span's exclusive end k leaves the '/' unstyled. For "1.2345/1.2350" with
        // margin 1, both final digits are shrunk.
        i = start2 - 1;
        k = i;
        setSize = false;
        j = 0;
      } else if (!setSize && (j == marginSize || i == 0)) {
        spannable.setSpan(new RelativeSizeSpan(0.80f), i, k, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
      }
    }
    return spannable;
  }

  public static String toPriceH(float number, int precision, int marginSize) {
    String strInit = toString(number, precision, false);

    if(marginSize > 0)
    {
      int i = strInit.length() - 1;
      int k = i;
      int j = 0;
      for(;i>=0;i--)
      {
        char c = strInit.charAt(i);
        if(c < '0' || c > '9')
          continue;
        j++;
        // k becomes the index of the marginSize-th digit from the end. If there are fewer digits,
        // k stays on the last character, so only that character is wrapped.
        if(j == marginSize)
        {
          k = i;
          break;
        }
      }
      // Puts the tail in <small> tags as markup text, so "1.23456" with margin 2 gives
      // "1.234<small>56</small>".
      return strInit.substring(0, k) + "<small>" + strInit.substring(k) + "</small>";
    }
    return strInit;
  }

  public static Spannable toPoints(double number, int precision) {

    // Formats the magnitude and adds the sign later. toString(double, boolean) fixes two decimals
    // with no grouping.
    double number2 = (number > 0) ? number: -number;

    String strInit = toString(number2, false);

    int i = strInit.length() - 1, j = 0;
    for (; i >= 0; i--) {
      char c = strInit.charAt(i);
      if (c < '0' || c > '9')
        continue;
      j++;
    }

    // Adds leading zeros until there are at least precision + 1 digits, so the enlarged part below
    // is never empty.
    for(; j <=precision; j++)
      strInit = "0" + strInit;

    strInit = rendering_number_fld(strInit);

    // The sign is always added: '+' only for positive values, and '-' otherwise, including zero.
    String sInit = number > 0 ? "+" : "-";
    strInit = sInit + strInit;
    String str = strInit;
    Spannable spannable = new SpannableString(str);


    if(precision > 0)
    {
      int len = strInit.length();
      int k = len - 1;
      j = 0;
      for(i = k;i>=0;i--)
      {
        char c = strInit.charAt(i);
        if(c < '0' || c > '9')
          continue;

        j++;
        // Shrinks the last precision digits plus any separator between them. For 1234.5 with
        // precision 1 the result is "+1 234.50" with only the final "0" at 0.8 size.
        if (j == precision) {
          k = i;
          break;
        }
      }
      spannable.setSpan(new RelativeSizeSpan(0.80f), k, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
    return spannable;
  }

  public static String toPointsH(int number, int precision)
  {
    String strInit = toString(number);
    int i = strInit.length() - 1, j = 0;
    for (; i >= 0; i--) {
      char c = strInit.charAt(i);
      if (c < '0' || c > '9')
        continue;
      j++;
    }

    // Pads with zeros to at least precision + 1 digits: 5 with precision 2 becomes "005".
    for(; j <= precision; j++)
      strInit = "0" + strInit;

    if(precision > 0)
    {
      int k = strInit.length() - 1;
      j = 0;
      for(i = k;i>=0;i--)
      {
        char c = strInit.charAt(i);
        if(c < '0' || c > '9')
          continue;
        j++;
        if(j == precision)
        {
          k = i;
          break;
        }
      }
      // Wraps the last precision digits in <small> tags, so "005" gives "0<small>05</small>".
      return strInit.substring(0, k) + "<small>" + strInit.substring(k) + "</small>";
    }
    return strInit;
  }

public static boolean isInstrumentFixed(int instrumentType)
{
  // Only bit 0 of the type decides the result.
  return ((instrumentType) & 1) == 1;
}
public static boolean isInstrumentType_Usual(int id)
{
  // An id is usual when its whole top byte is clear, so any id with the PCI or user-local bit set
  // is not usual. An id can have both of those bits.
  return (id & 0xFF000000) == INSTR_ID_GLOBAL_TYPE_USUAL;
}
public static boolean isInstrumentType_PCI(int id)
{
  return (id & INSTR_ID_GLOBAL_TYPE_PCI) != 0;
}
public static boolean isInstrumentType_UserLocal(int id)
{
  return (id & INSTR_ID_GLOBAL_TYPE_USERLOCAL) != 0;
}
public static boolean isTradeStarted(int flags)
{
  // itsNoTrades overrides every other bit. For flags 24 (started and close-only), isTradeStarted
  // and isCloseOnly are true and isTradeEnabled is false. For flags 9, all three are false.
  if ((flags & itsNoTrades) != 0)
    return false;
  return (flags & itsTradeSessionStarted) != 0;
}
public static boolean isTradeEnabled(int flags)
{
  if ((flags & itsNoTrades) != 0)
    return false;
  if ((flags & itsTradeSessionStarted) == 0)
    return false;
  return (flags & itsCloseOnly) == 0;
}
public static boolean isCloseOnly(int flags)
{
  if ((flags & itsNoTrades) != 0)
    return false;
  if ((flags & itsTradeSessionStarted) == 0)
    return false;
  return (flags & itsCloseOnly) != 0;
}

//utilities
public static String getMonthForInt(int num) {
  // Takes a 1-based month number and returns US short names, so 1 gives "Jan". Values outside 1 to
  // 12 return "wrong".
  String month = "wrong";
  DateFormatSymbols dfs = new DateFormatSymbols(Locale.US);
  String[] months = dfs.getShortMonths();
  if (num >= 1 && num <= 12 ) {
    month = months[num-1];
  }
  return month;
}

public static String toCrossTimeLabel(CTTime tt, int granularity) {
  String month = getMonthForInt(tt.GetMonth());

  // The case labels are compile-time constants declared at the end of the class. Intraday
  // intervals show day, month and hour:minute. D1 and W1 show day, month and year. Any other value
  // returns an empty string.
  switch (granularity) {
    case Common.FixedGraphInterval_M1:
    case Common.FixedGraphInterval_M5:
    case Common.FixedGraphInterval_M15:
    case Common.FixedGraphInterval_M30:
    case Common.FixedGraphInterval_H1:
    case Common.FixedGraphInterval_H4:
      return String.format(Locale.ENGLISH, "%1$02d %2$s %3$02d:%4$02d", tt.GetMDay(), month, tt.GetHour(), tt.GetMinute());
    case Common.FixedGraphInterval_D1:
    case Common.FixedGraphInterval_W1:
      return String.format(Locale.ENGLISH, "%1$02d %2$s %3$04d", tt.GetMDay(), month, tt.GetYear());
    default:
      return "";
  }
}

public static int GetIntegerInstrLeverageNN(float Leverage)
{
  // Adding 0.005 before truncating lets values just below an integer round up: 99.998 gives 100.
  // The check then returns that integer only when it is within 0.005 of the input, so 100.5
  // returns 0.
  int intPart = (int)(Leverage+0.005f);
  return (Math.abs(Leverage - intPart) < 0.005f) ? intPart: 0;
}

  // rejects any text containing non-ASCII characters
  public static class EnglishFilter implements InputFilter {
    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
      // Returning "" drops the whole inserted chunk, and returning source accepts it unchanged.
      // Pasting text with one non-ASCII character therefore inserts none of it.
      for (; start < end; start++) {
        if (source.charAt(start) > '\u007f')
          return "";
      }
      return source;
    }
  }

  /**
   * Declaration order sets each constant's ordinal(). Inserting an entry in the middle shifts the
   * ordinals of every later entry.
   */
  public enum ClOperType
  {
    eNone,
    eUDPRecv,
    eTimer,
    eStartConnect,
    eDisconnected,
    eConnecting,
    eWaitingConnect,
    eConnected,
    eAuthoriting,
    eAuthorized,
    eAuthorizationFailed,
    eAuthorizationFailedEx,
    eTotalDisconnected,
    ePing,
    eNewTTVersion,
    eChangePassword,
    eChangePhonePassword,
    eSystemMessage,
    eQuote,
    eBar,
    eQuoteVal1,
    eOrders,
    eOpenPositions,
    eSumOpenPositions,
    eAccountInfo,
    eAccountPaymentInfo,
    eGraphHistory,
    eGraphHistoryInit,
    eCurrencies,
    eQuoteSubscribe,
    eQuoteUnSubscribe,
    eMakeDeal,
    eClosePosition,
    eUnlockPositions,
    eDeletePosition,
    eChangeBalance,
    eChangeMarginData,
    eNewBrokerPrice,
    eMakeOrder,
    eSetOrder,
    eChangeOrder,
    eChangeTSOrder,
    eDeleteOrder,
    eExecuteOrder,
    eOpenNewAccount,
    eWithdrawals,
    eBreakWithdrawals,
    eCreateWithdrawal,
    eCancelWithdrawal,
    eAccountHistory,
    eOrderHistory,
    eBreakAccountHistory,
    eBreakOrderHistory,
    eChartViewInit,
    eInstrumentInfo,
  }

  public  enum ConnState
  {
    stCreated,
    stClosed,
    stProxyConnecting,
    stConnecting,
    stConnected,
    stAuthoriting,
    stWaitingAnswer,
    stStarted
  };

  public  enum EVENT_TYPE
  {
    etCONNECT,
    etDISCONNECT,
    etDEAL_CONF,
    etORDER_CONF,
    etERROR
  };

// intervals for chart view types
public static final int FixedGraphInterval_M1 = 1;
/**
 * Every interval is a multiple of FixedGraphInterval_M1: M30 = 30, H1 = 60, H4 = 240, D1 = 1440
 * and W1 = 10080.
 */
public static final int FixedGraphInterval_M5 = 1*5;
public static final int FixedGraphInterval_M15 = 1*15;
public static final int FixedGraphInterval_M30 = FixedGraphInterval_M15*2;
public static final int FixedGraphInterval_H1 = FixedGraphInterval_M15 * 4;
public static final int FixedGraphInterval_H4 = FixedGraphInterval_H1 * 4;
public static final int FixedGraphInterval_D1 = FixedGraphInterval_H1 * 24;
public static final int FixedGraphInterval_W1 = FixedGraphInterval_M1*7*24*60;
/**
 * Equals the eight intervals defined above, so adding an interval means updating this count and
 * the switch in toCrossTimeLabel.
 */
public static final int FixedGraphInterval_COUNT = 8;
}
