/*
 * Builds two fixed tables of account types, four demo and eight real, each with an id, a display
 * name from main.loadString and leverage bounds. Ids repeat across the demo and real sets (both
 * use 1 and 2), so every lookup takes bReal to choose a table: 0 for demo, 1 for real, and any
 * other value matches neither. Lookups by index or id return the table entry itself, or a new
 * placeholder when nothing matches.
 */
package com.ixdavel.tt.trans;

import com.ixdavel.tt.R;
import com.ixdavel.tt.TTMain;

public class TTTradeInfo {
	/**
	 * Non-static inner class, so instances need an enclosing TTTradeInfo; the three leverage
	 * fields hold the minimum, the maximum and the default.
	 */
	public class TAccountTypeInfo{
		public TAccountTypeInfo(int id, String name, int leverage_min,	int leverage_max, int leverage_def) {
			this.id = id;
			this.name = name;
			this.leverage_min = leverage_min;
			this.leverage_max = leverage_max;
			this.leverage_def = leverage_def;
		}
		public int	id;
		public String name;
		public int leverage_min;
		public int leverage_max;
		public int leverage_def;
	}
	public static final int NX_ACCTYPE_ID_NONE = 0;
	public static final int NX_ACCTYPE_ID_DEMO_FIXED = 1;
	public static final int NX_ACCTYPE_ID_DEMO_FLOATING = 2;
	/**
	 * Real ids are 1, 2 and 4 to 9, with no 3; demo ids are 1 to 4.
	 */
	public static final int NX_ACCTYPE_ID_REAL_BEGINNER_FIXED = 1;
	public static final int NX_ACCTYPE_ID_REAL_STANDARD_FIXED = 2;
	public static final int NX_ACCTYPE_ID_REAL_BEGINNER_FLOATING = 4;
	public static final int NX_ACCTYPE_ID_REAL_STANDARD_FLOATING = 5;
	public static final int NX_ACCTYPE_ID_DEMO_FIXED_2 = 3;
	public static final int NX_ACCTYPE_ID_DEMO_FLOATING_2 = 4;
	public static final int NX_ACCTYPE_ID_REAL_BEGINNER_FIXED_2 = 6;
	public static final int NX_ACCTYPE_ID_REAL_STANDARD_FIXED_2 = 7;
	public static final int NX_ACCTYPE_ID_REAL_BEGINNER_FLOATING_2 = 8;
	public static final int NX_ACCTYPE_ID_REAL_STANDARD_FLOATING_2 = 9;
	/**
	 * These counts bound every loop and index check, so they must equal the number of entries
	 * filled in the constructor.
	 */
	public static final int g_AccountTypeInfo_Demo_count = 4;
	public static final int g_AccountTypeInfo_Real_count = 8;
	public TAccountTypeInfo[] accountTypeInfo_Demo = new TAccountTypeInfo[g_AccountTypeInfo_Demo_count];
	public TAccountTypeInfo[] accountTypeInfo_Real = new TAccountTypeInfo[g_AccountTypeInfo_Real_count];
	public TTTradeInfo(TTMain main){
		// Every demo type allows leverage 1 to 400 with default 100; the _2 entries reuse the
		// names of their first-set counterparts.
		accountTypeInfo_Demo[0] = new TAccountTypeInfo(NX_ACCTYPE_ID_DEMO_FIXED, 
				main.loadString(R.string.IDS_ACCTYPE_ID_DEMO_FIXED), 1, 400, 100);
		accountTypeInfo_Demo[1] = new TAccountTypeInfo(NX_ACCTYPE_ID_DEMO_FLOATING, 
				main.loadString(R.string.IDS_ACCTYPE_ID_DEMO_FLOATING), 1, 400, 100);
		accountTypeInfo_Demo[2] = new TAccountTypeInfo(NX_ACCTYPE_ID_DEMO_FIXED_2, 
				main.loadString(R.string.IDS_ACCTYPE_ID_DEMO_FIXED), 1, 400, 100);
		accountTypeInfo_Demo[3] = new TAccountTypeInfo(NX_ACCTYPE_ID_DEMO_FLOATING_2, 
				main.loadString(R.string.IDS_ACCTYPE_ID_DEMO_FLOATING), 1, 400, 100);

		accountTypeInfo_Real[0] = new TAccountTypeInfo(NX_ACCTYPE_ID_REAL_BEGINNER_FIXED, 
				main.loadString(R.string.IDS_ACCTYPE_ID_REAL_BEGINNER_FIXED), 1, 400, 100);
		// Standard real types cap leverage at 200 and beginner types at 400; all default to 100.
		accountTypeInfo_Real[1] = new TAccountTypeInfo(NX_ACCTYPE_ID_REAL_STANDARD_FIXED, 
				main.loadString(R.string.IDS_ACCTYPE_ID_REAL_STANDARD_FIXED), 1, 200, 100);
		accountTypeInfo_Real[2] = new TAccountTypeInfo(NX_ACCTYPE_ID_REAL_BEGINNER_FLOATING, 
				main.loadString(R.string.IDS_ACCTYPE_ID_REAL_BEGINNER_FLOATING), 1, 400, 100);
		accountTypeInfo_Real[3] = new TAccountTypeInfo(NX_ACCTYPE_ID_REAL_STANDARD_FLOATING, 
				main.loadString(R.string.IDS_ACCTYPE_ID_REAL_STANDARD_FLOATING), 1, 200, 100);
		accountTypeInfo_Real[4] = new TAccountTypeInfo(NX_ACCTYPE_ID_REAL_BEGINNER_FIXED_2, 
				main.loadString(R.string.IDS_ACCTYPE_ID_REAL_BEGINNER_FIXED), 1, 400, 100);
		accountTypeInfo_Real[5] = new TAccountTypeInfo(NX_ACCTYPE_ID_REAL_STANDARD_FIXED_2, 
				main.loadString(R.string.IDS_ACCTYPE_ID_REAL_STANDARD_FIXED), 1, 200, 100);
		accountTypeInfo_Real[6] = new TAccountTypeInfo(NX_ACCTYPE_ID_REAL_BEGINNER_FLOATING_2, 
				main.loadString(R.string.IDS_ACCTYPE_ID_REAL_BEGINNER_FLOATING), 1, 400, 100);
		accountTypeInfo_Real[7] = new TAccountTypeInfo(NX_ACCTYPE_ID_REAL_STANDARD_FLOATING_2, 
				main.loadString(R.string.IDS_ACCTYPE_ID_REAL_STANDARD_FLOATING), 1, 200, 100);
	}
	public static final int AccountTypeGetCount(int bReal){
		// Returns 4 for demo (0), 8 for real (1) and 0 otherwise.
		switch (bReal){
		case 0: return g_AccountTypeInfo_Demo_count;
		case 1: return g_AccountTypeInfo_Real_count;
		default: return 0;
		}
	}
	public TAccountTypeInfo AccountTypeInfoGetByIdx(int bReal, int selIdx, int bEnabled){
		if (bReal==0 && selIdx>=0 && selIdx<g_AccountTypeInfo_Demo_count)  return accountTypeInfo_Demo[selIdx];
		if (bReal==1 && selIdx>=0 && selIdx<g_AccountTypeInfo_Real_count)  return accountTypeInfo_Real[selIdx];
		// An out-of-range index or another bReal gives a new placeholder with id 0, an empty name
		// and leverage 1/1/1.
		return new TAccountTypeInfo(0, "", 1, 1,1);			
	}
	public TAccountTypeInfo AccountTypeInfoFindByID(int bReal, int accTypeID, int bEnabled){
		if (bReal==0) {
			for (int i=0; i<g_AccountTypeInfo_Demo_count; i++)
				if (accountTypeInfo_Demo[i].id==accTypeID) return accountTypeInfo_Demo[i];
		} else if (bReal==1) {
			for (int i=0; i<g_AccountTypeInfo_Real_count; i++)
				if (accountTypeInfo_Real[i].id==accTypeID) return accountTypeInfo_Real[i];
		}
		// Reached when the chosen table has no entry with that id, for example id 3 with bReal=1;
		// the placeholder has id NX_ACCTYPE_ID_NONE, an empty name, leverage 1 to 400 and default
		// 0.
		return new TAccountTypeInfo(NX_ACCTYPE_ID_NONE, "", 1, 400, NX_ACCTYPE_ID_NONE	);
	}
}
