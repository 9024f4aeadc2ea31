/*
 * Represents a calendar date and time from 1970 as six small zero-based fields in the inner TTime,
 * which packs them into one int and converts between them and seconds since 1970 UTC. The outer
 * class takes and returns a full year and a 1-based month and day through its constructors and
 * Get/Set methods, subtracting or adding 1970, 1 and 1 at that boundary. gmtime turns a seconds
 * count into fields, mkGmtTime turns fields back into seconds, and Shift_ moves the fields by a
 * signed number of seconds, carrying through month and year lengths. A packed value of -1 marks
 * the time invalid; the Set methods, and put with any other value, mark it valid again.
 */
package com.ixdavel.tt.trans;

import java.util.TimeZone;

public class CTTime {
	/**
	 * Holds zero-based fields: year counts from 1970, month is 0-11, mday is 0-30, and hour,
	 * minute and second are as usual; valid starts true, so a new instance reads as 1970-01-01
	 * 00:00:00.
	 */
	public class TTime {
        public byte hour = 0;
        public byte minute =0;
        public byte second =0;
        public byte year= 0;
        public byte month =0;
        public byte mday =0;
        public boolean valid = true;  
        public int get(){
        	if (!valid){
        		return -1;
        	} 
        	// Packs second into bits 0-5, minute into 6-11, hour into 12-16, mday into 17-21,
        	// month into 22-25 and year into 26-31. For example, hour 2, minute 3 and second 4 on
        	// mday 5 give 4+192+8192+655360 = 663748. Years from 32 reach the sign bit, so the int
        	// turns negative.
        	return (int) ((long) second + (minute<<(6)) + (hour<<(12)) + (mday<<(17)) +
        			(month<<(22)) + (year<<(26)));
        }
        public void put(int value){
        	// -1 only clears valid and keeps the old fields; any other value is unpacked with the
        	// same bit widths that get uses, and valid is set.
        	if (value== -1){
        		valid = false;
        	}else {
        		second = (byte) ((value) & 0x3F);
        		minute = (byte) ((value>>(6)) & 0x3F);
        		hour = (byte) ((value>>(12)) & 0x1F);
        		mday = (byte) ((value>>(17)) & 0x1F);
        		month = (byte) ((value>>(22)) & 0x0F);
        		year = (byte) ((value>>(26)) & 0x3F);
        		valid = true;
        	}
        }
        public void Shift_( int txshft) /* shift the time by txshft seconds */
        {
            // Zero leaves the fields unchanged; a negative count is passed to ShiftDn_ as its
            // magnitude.
            if( txshft < 0 ) ShiftDn_(-txshft);
            else if( txshft > 0 ) ShiftUp_(txshft);
            return;
        }
//----------------------------------
        public void ShiftUp_( int txshft)
        {
            int to;
            // Each level takes the carry from the level below: second 50 shifted by 20 gives
            // to=70, so second becomes 10 and 1 minute is carried.
            if( (to=second+txshft) < 60 ) second =(byte) to;
            else {
            	second = (byte) (to % 60); txshft = to / 60;
                if( (to=minute+txshft) < 60 ) minute =(byte) to;
                else {
                	minute = (byte) (to % 60); txshft = to / 60;
                    if( (to=hour+txshft) < 24 ) hour =(byte) to;
                    else {
                    	hour = (byte) (to % 24); txshft = to / 24;
                        // A day that stays inside the current month is stored directly;
                        // GetMonthSize wants the full year and a 1-based month, hence the +1970
                        // and +1.
                        if( (to=mday+txshft) < GetMonthSize(1970+year, 1+month) ) mday =(byte) to;
                        else {
                            // Otherwise the carry is rebased to a zero-based day of the year,
                            // whole years are stripped off using each year's own length, and the
                            // rest is walked through the months of the final year.
                            txshft += GetYearDayZ();
                            for( ;; ) {
                                to = GetYearSize(year+1970);
                                if( txshft < to ) break;
                                txshft -= to; ++year;
                            }
                            // to runs from 1 to 11 as a 1-based month; if no month absorbs the
                            // rest, the loop ends at 12, so month becomes 11 (December).
                            for( to = 0; ++to < 12; ) { int monthSize = GetMonthSize(year + 1970, to);
                                if (txshft < monthSize) break;
                                else txshft -= monthSize;
                            }
                            month = (byte) (to - 1); mday =(byte) (txshft);
                        }
                    }
                }
            }
        }
//-----------------------------------------
        public void ShiftDn_( int txshft)
        {
            int t;
            if( txshft == 0 ) return;
            if( txshft <= second ) second -= (byte)  txshft;
            else {
                // A borrow is needed when the remainder exceeds the field: second 10 minus 25
                // becomes 10+60-25 = 45, and one more minute is taken from the next level.
                t = txshft % 60; txshft /= 60;
                if( t <= second ) second -= (byte)  t;
                else if( t > second ) { second += 60; second -= (byte)  t; ++txshft; }
                if( txshft == 0 ) return;
                if( txshft <= minute) minute -= (byte)  txshft;
                else {
                    t = txshft % 60; txshft /= 60;
                    if( t <= minute ) minute -= (byte)  t;
                    else if( t > minute ) { minute += 60; minute -= (byte)  t; ++txshft; }
                    if( txshft == 0) return;
                    if( txshft <= hour ) hour -= (byte)  txshft;
                    else {
                        t = txshft % 24; txshft /= 24;
                        if( t <= hour) hour -= (byte) t;
                        else if( t > hour) { hour += 24; hour -= (byte)  t; ++txshft; }
                        // When the days to take back exceed mday, the count is rebased to days
                        // before the end of the current year. Whole years are then removed going
                        // backwards, months are walked from December down, and mday is counted
                        // back from the end of the chosen month.
                        if( txshft > mday ) {
                            t = GetYearSize(year+1970); txshft += (t - GetYearDayZ() - 1);
                            while( txshft >= t ) { txshft -= t; t = GetYearSize(--year+1970); }
                            for( t = 12; --t > 0; ) {int monthSize = GetMonthSize(year + 1970, t + 1);
                                if (txshft < monthSize) break;
                                else txshft -= monthSize;}
                            month = (byte) t;
                            mday = (byte)(GetMonthSize(year+1970, t + 1) - txshft - 1);
                        } else mday -= (byte)  txshft;
                    } } }
            return;
        }
//---------------------------------

        public void gmtime( int txptim)
        {
            // Converts seconds since 1970-01-01 UTC into the fields; negative input returns and
            // leaves them untouched.
            int n1, n2, b, hr, mn;
            int []mmes = new int[] {-1 ,30, 58, 89,119,150,180,211,242,272,303,333,364}; // day-of-year month bounds, common year
            int []mwes = new int[] {-1 ,30, 59, 90,120,151,181,212,243,273,304,334,365}; // day-of-year month bounds, leap year
            int []mtab = mwes;
            if( txptim < 0 ) return;
            // whole four-year cycles since 1970
            n1 = txptim / ((365*4+1)*86400); txptim -= (365*4+1)*86400*n1; n2 = (n1 << 2) + 70; b = 0;
            // Each 1461-day block has two common years, then a leap year, then a common year, as
            // 1970-1973 do; b=1 marks that the rest falls in the leap year.
            if( txptim >= 365*86400 ) {
                ++n2; txptim -= 365*86400;
                if( txptim >= 365*86400 ) {
                    ++n2; txptim -= 365*86400;
                    if( txptim >= 366*86400 ) { ++n2; txptim -= 366*86400; }
                    else b = 1;
                }
            }
            n1 = txptim/86400; txptim -= n1*86400;
            if( b == 0 ) mtab = mmes;
            // mtab holds the zero-based day of the year of each month's last day, with -1 before
            // January. The loop stops at the first month whose last day is not before n1: n1=31
            // stops at b=2 (February), and 31-30 gives day 1, stored as mday 0.
            for( b = 1; mtab[b] < n1; ++b ) {/* find the month containing the day */}
            n1 -= mtab[b-1];
            hr = txptim/3600; txptim -= hr*3600;
            mn = txptim/60;
            this.year = (byte)(n2-70); this.month =(byte)(b-1); this.mday =(byte)(n1-1); this.hour =(byte)(hr); this.minute =(byte)(mn);
            this.second =(byte)(txptim - mn*60);
            return;
        }
        public int GetYearDayZ()
        {
            // Adds the lengths of the earlier months, one extra day past February in a leap year,
            // and mday; March 1 of a leap year gives 31+28+1+0 = 60.
            int t = 0, mon = month ;
            while( mon-- > 0 ) t += nMonthLens[mon];
            if( month >1 && IsYearLeap(year  + 1970) ) ++t;
            return t + mday ;
        }
        public byte GetMDay() {return mday ;}
    }
	/**
	 * Common-year month lengths indexed from 0; February's leap day is added by GetMonthSize and
	 * GetYearDayZ.
	 */
	public static int[] nMonthLens = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
	static public boolean IsYearLeap(int y){
		// Gregorian rule: divisible by 400, or by 4 but not by 100, so 2000 is leap and 1900 is
		// not.
		return (y % 400)==0 || (y%100)!=0 && (y%4)==0;
	}
	public static int  GetYearSize(int y)
	{
		return  IsYearLeap(y)? 366 : 365;
	}
	public static int  GetMonthSize(int y, int m)
	{
		// m is 1-based, so an m outside 1..12 throws ArrayIndexOutOfBoundsException.
		int res = nMonthLens[m -1];
		if (m == 2 && IsYearLeap(y)) res++;
		return res;
	}
	/**
	 * Converts 1-based fields to seconds since 1970 UTC, or returns 0 when the year is outside
	 * 1970-2038 or the month outside 1-12; Day, Hour, Minute and Second are not checked. For
	 * 2000-03-01 00:00:00: 30*365+59 days, plus 7 leap days for 1972-1996, plus 1 because 2000 is
	 * leap and past February, gives 11017 days = 951868800.
	 */
	static public int mkGmtTime(int Year, int Month, int Day, int Hour, int Minute, int Second)
	{
		final int m = 60;
		final int h = 3600;
		final int d = 3600*24;
		int res;
		if ((Year >= 1970) && (Year <= 2038) && (Month >= 1) && (Month <= 12))
		{
		// Seconds from 1.1
			res = (Year-1970)*365*d;
			for (int i = 0; i < Month-1; i++) res += nMonthLens[i]*d;
		//Seconds from beginning of  month
			res += (Day-1)*d+Hour*h+Minute*m+Second;
		//Number of leap years
			int leaps = 0;
			// Counts leap years strictly before Year; the leap day of Year itself is added below,
			// and only past February.
			for (int y = 1972; y < Year; y += 4) if (IsYearLeap(y)) leaps++;
	//+ extra days
			res += leaps*86400;
			if (IsYearLeap(Year) && Month>2) res+=86400;
		}
		else res = 0;
		return res;
	}

	/**
	 * Every outer method reads or writes through this single instance.
	 */
	public TTime ttime;
	public static final short TTIME_YEAR_MIN = 0;
	/**
	 * 63 is the largest value the 6-bit year field can hold; the other MIN/MAX pairs give the
	 * zero-based ranges of the stored fields.
	 */
	public static final short TTIME_YEAR_MAX = 63;
	public static final short TTIME_MONTH_MIN = 0;
	public static final short TTIME_MONTH_MAX = 11;
	public static final short TTIME_MDAY_MIN = 0;
	public static final short TTIME_MDAY_MAX = 30;
	public static final short TTIME_HOUR_MIN = 0;
	public static final short TTIME_HOUR_MAX = 23;
	public static final short TTIME_MINUTE_MIN = 0;
	public static final short TTIME_MINUTE_MAX = 59;
	public static final short TTIME_SECOND_MIN = 0;
	public static final short TTIME_SECOND_MAX = 59;

	public static final short TTIME_YEAR_FIRST = 1970;
	public static final short TTIME_MONTH_FIRST = 1; // months are 1-based
	public static final short TTIME_MDAY_FIRST = 1; // days of month are 1-based
	public static final short TTIME_SECOND_FIRST = 0;
	public static final short TTIME_MINUTE_FIRST = 0;
	public static final short TTIME_HOUR_FIRST = 0;

	public static final short TTIME_YEAR_LAST = 2033; // last supported
	/**
	 * 63 + 1 + 0 = 64 years.
	 */
	public static final short TTIME_YEARS_COUNT = TTIME_YEAR_MAX + 1 + TTIME_YEAR_MIN;
	public CTTime(){
		ttime = new TTime();
	}
	/**
	 * Values are narrowed to bytes without range checks; month and day are 1-based here.
	 */
	public CTTime(int year, int month, int day, int hour, int min, int sec){
		ttime = new TTime();
		ttime.year = (byte)(year-1970);
		ttime.month = (byte) (month-1);
		ttime.mday = (byte) (day-1);
		ttime.hour = (byte) hour;
		ttime.minute = (byte) min;
		ttime.second = (byte) sec;
	}
	public CTTime(int year, int month, int day){
		ttime = new TTime();
		ttime.year = (byte)(year-1970);
		ttime.month = (byte) (month-1);
		ttime.mday = (byte) (day-1);
		ttime.hour = (byte) 0;
		ttime.minute = (byte) 0;
		ttime.second = (byte) 0;
	}
	public CTTime(CTTime ctime){
		ttime = new TTime();
		// Copies through the packed int, so an invalid source yields an invalid copy.
		ttime.put(ctime.get());
	}
	public CTTime(CTTime ctime, boolean bStartOfDay){
		ttime = new TTime();
		ttime.put(ctime.get());
		// The Set calls mark the copy valid, so an invalid source becomes 1970-01-01 at the start
		// or end of the day.
		SetHour(bStartOfDay ? 0 : 23);
		SetMinute(bStartOfDay ? 0 :59);
		SetSecond(bStartOfDay ? 0 :59);
	}
	public CTTime(int ttime){
		this.ttime = new TTime();
		this.ttime.put(ttime);
	}
	public int GetLocalOffset(){	
		
		int c1 =  (int) (System.currentTimeMillis()/1000) ;
		// Subtracts this time, read as UTC by mkGmtTime, from the current UTC seconds; after
		// GetLocalTTime in a zone two hours east of UTC, the result is about -7200.
		return (c1 - mkGmtTime(GetYear(), GetMonth( ), GetMDay(), GetHour(), GetMinute(), GetSecond()));
	}

	public int get(){return ttime.get();}
	public void put(int ttime){this.ttime.put(ttime);}
	public boolean valid() {return ttime.valid;}
	public void GetCurTTime(int offsetSec){	
		// Fills the fields with the current UTC time minus offsetSec seconds.
		ttime.gmtime((int) (System.currentTimeMillis()/1000)- offsetSec);
	}
	public void GetLocalTTime(){
		long c1 = System.currentTimeMillis();
		// getOffset includes daylight saving at that instant, so the fields show local wall-clock
		// time.
		int offset = TimeZone.getDefault().getOffset(c1);
		c1 += (long) offset;
		c1 /=1000;
		ttime.gmtime((int) (c1));
	}
	public int GetYear(){return ttime.year + 1970;}
	public int GetMonth(){return ttime.month + 1;}
	public int GetMDay(){return ttime.mday + 1;}// day of month: [1- 31]
	public int GetHour(){return ttime.hour;}
	public int GetMinute(){return ttime.minute;}
	public int GetSecond(){return ttime.second;}

	public void SetYear(int year){ttime.year = (byte)(year-1970); ttime.valid = true;}
	public void SetMonth(int month){ttime.month = (byte)(month-1); ttime.valid = true;} // month: [1 - 12]
	public void SetMDay(int mday){ttime.mday = (byte)(mday-1); ttime.valid = true;}// day of month: [1- 31]
	public void SetHour(int hour){ttime.hour = (byte) hour; ttime.valid = true;}
	public void SetMinute(int minute){ttime.minute = (byte) minute; ttime.valid = true;}
	public void SetSecond(int second){ttime.second = (byte) second; ttime.valid = true;}
	public void SetStartTime(){
		SetHour(0);
		SetMinute(0);
		SetSecond(0);
	}
	public void SetEndTime(){
		SetHour(23);
		SetMinute(59);
		SetSecond(59);		
	}
	/**
	 * get then returns -1, so isEqual matches any two such times.
	 */
	public void Set_NL(){this.put(-1);}
	public static final int GetDiff_Slow(CTTime p1,CTTime  p2)
	{
		// Gives p1 minus p2 in seconds; a side whose year or month is outside mkGmtTime's range
		// counts as 0.
		return mkGmtTime(p1.GetYear(), p1.GetMonth(), p1.GetMDay(),p1.GetHour(),p1.GetMinute(),p1.GetSecond()) -
				mkGmtTime(p2.GetYear(), p2.GetMonth(), p2.GetMDay(),p2.GetHour(),p2.GetMinute(),p2.GetSecond());
	}
	public static final int GetCurTime() /* gives universal coordinated time */{
		return (int) (System.currentTimeMillis()/1000);
	}
	public Boolean isEqual(CTTime ctTime){
		return (this.get()==ctTime.get());
	}
	public Boolean isEqualOrMore(CTTime ctTime){
		return (makeLong(this)  >=  makeLong(ctTime));
	}
	public static long makeLong(CTTime ctTime){
		// The weights are 60, 3600, 86400, 31 days (2678400) and 372 days (32140800), so for
		// in-range fields this is an ordering key that compares from year down, not a true count
		// of seconds.
		long t =   (0xffffffffffffL & (ctTime.ttime.second)) +
		 (0xffffffffffffL & (ctTime.ttime.minute*60)) +
		 (0xffffffffffffL & (ctTime.ttime.hour*3600)) +
		 (0xffffffffffffL & (ctTime.ttime.mday*86400)) +
		 (0xffffffffffffL & (ctTime.ttime.month*2678400)) +
		 (0xffffffffffffL & (ctTime.ttime.year*32140800));
		return  t;
	}
	public Boolean isMore(CTTime ctTime){
		return (makeLong(this)  >  makeLong(ctTime));
	}
	public Boolean isLess(CTTime ctTime){
		return (makeLong(this)  <  makeLong(ctTime));
	}
	public Boolean isLessOrEqual(CTTime ctTime){
		return (makeLong(this)  <=  makeLong(ctTime));
	}
	public void Shift(int n){
		ttime.Shift_(n);
	}

	public int compareTo(CTTime another) {
		// Packed-equal values give 0; otherwise the first differing field from year down decides,
		// with seconds last.
		if (this.isEqual(another)) return 0;
		if ( this.GetYear()!=another.GetYear()) return this.GetYear()<another.GetYear() ? -1 : 1;
		if ( this.GetMonth()!=another.GetMonth()) return this.GetMonth()<another.GetMonth() ? -1 : 1;
		if ( this.GetMDay()!=another.GetMDay()) return this.GetMDay()<another.GetMDay() ? -1 : 1;
		if ( this.GetHour()!=another.GetHour()) return this.GetHour()<another.GetHour() ? -1 : 1;
		if ( this.GetMinute()!=another.GetMinute()) return this.GetMinute()<another.GetMinute() ? -1 : 1;
		if ( this.GetSecond()<another.GetSecond()) return -1;
		return 1;
	}

}
