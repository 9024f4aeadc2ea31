/*
 * Holds a fixed catalogue of payment methods and the input fields each one needs, and answers
 * lookups on it. The constructor fills one CFieldInfo array per method, then builds the g_PMSs
 * table that ties each method ID to its attribute flags, display-name resource and field array.
 * Accessors take either a table index or an ID. The ID-based ones first turn the ID into an index,
 * and an out-of-range case yields -1 or an empty record rather than an exception. Names are
 * resolved through the kernel's loadString each time a record is built.
 */
package com.ixdavel.tt;

import com.ixdavel.tt.trans.TrRec_PMS;
import com.ixdavel.tt.trans.TrRec_PMSField;

/*
	Static Data
 */
public class PMS {
	/**
	 * Method IDs are not contiguous (3 is unused), so an ID is never a table index and must be
	 * mapped with PMSGetIndexByID. Field IDs restart at 1 for each method, so a field is
	 * identified only by the pair of method ID and field ID.
	 */
	public final static short ID_PMS_BANKACCOUNT						= 1;
	  public final static int ID_FLD_BANKACCOUNT_BANKNAME				= 1;
	  public final static int ID_FLD_BANKACCOUNT_BANKADDR				= 2;
	  public final static int ID_FLD_BANKACCOUNT_SWIFT					= 3;
	  public final static int ID_FLD_BANKACCOUNT_ACCOUNTNO				= 4;
	  public final static int ID_FLD_BANKACCOUNT_ADDINF     			= 5;
	  public final static int ID_FLD_BANKACCOUNT_IBAN     				= 6;
	  
	public final static short ID_PMS_EGOLD								= 2;
	  public final static int ID_FLD_EGOLD_ACCOUNTNO					= 1;

	public final static short ID_PMS_WEBMONEY							= 4;
	  public final static int ID_FLD_WEBMONEY_WMID						= 1;
	  public final static int ID_FLD_WEBMONEY_WMZPURSE					= 2;

	public final static short ID_PMS_CASHU								= 5;
	  public final static int ID_FLD_CASHU_ACCOUNTNO					= 1;
	  public final static int ID_FLD_CASHU_EMAIL						= 2;
	  public final static int ID_FLD_CASHU_FULLNAME						= 3;
	  
	
	public final static short ID_PMS_LIBERTYRESERVE						= 6;
	  public final static int ID_FLD_LIBERTYRESERVE_ACCOUNTNO			= 1;
	  
	public final static short ID_PMS_INTERNALTRANSFER					= 7;

	/**
	 * Field and method attributes are bit masks meant to be ORed together; for example
	 * FIELD_ATTR_REQUIRED | FIELD_ATTR_DIGITSONLY is 0x5, and a flag is tested with (Attr &
	 * FIELD_ATTR_DIGITSONLY) != 0.
	 */
	public final static int FIELD_ATTR_REQUIRED							= 0x00000001;
	public final static int FIELD_ATTR_MULTILINE						= 0x00000002;
	public final static int FIELD_ATTR_DIGITSONLY						= 0x00000004;

	public final static int PMS_ATTR_ENABLED_FOR_AUTO_TT_ACCOUNTS		= 0x00000001; // PMS is enabled for accounts that receive incomes from AutoTT
	public final static int PMS_ATTR_ENABLED_FOR_MANAGERS				= 0x00000002; // PMS is enabled for manager accounts
	public final static int PMS_ATTR_REQUIRED_FOR_AUTO_TT_ACCOUNTS		= 0x00000004; // PMS settings are required for accounts that receive incomes from AutoTT
	public final static int PMS_ATTR_ENABLED_FOR_WITHDRAWAL_REQUEST		= 0x00000008; // PMS is enabled for withdrawal requests
	public final static int PMS_ATTR_ENABLED_FOR_WITHDRAWAL_REQUEST_ALWAYS = 0x00000010; // PMS is enabled for withdrawal requests even if it isn't specified in account properties
	public final static int PMS_ATTR_DISABLED_FOR_ACCPROPS_IF_EMPTY		= 0x00000020; // PMS is (both enabled and required) for account properties if it's empty and it's disabled if it isn't empty
	public final static int PMS_ATTR_DISABLED_FOR_ACCPROPS				= 0x00000040; // PMS is disabled for account properties

	/**
	 * Used below as both the minimum and the maximum length of one field, which makes that field
	 * exactly 13 characters long.
	 */
	public final static int PURSE_LENGHT = 13;

	/**
	 * Used below as both the minimum and the maximum length of one field, so that field must be
	 * exactly 12 characters long.
	 */
	public final static int ID_LENGTH = 12;

	/**
	 * Every record builder resolves its name resource id through this one loadString call on the
	 * given TTMain.
	 */
	public static final String GetResourceString(TTMain app, int ids)
	{
		return app.loadString(ids);
	}

	/**
	 * Set once in the constructor and used only to resolve names, so each lookup returns whatever
	 * text loadString gives at call time.
	 */
	TTMain kernel;
	
	/**
	 * One field description. m_IdPMS repeats the owning method's ID, so a lone field record still
	 * says which method it belongs to. Because this is a non-static inner class, it can only be
	 * created through a PMS instance.
	 */
	public class CFieldInfo {
		public short m_IdPMS;
		public int m_IdField;
		public int m_Attr;
		public int m_MinLength;
		public int m_MaxLength;
		public int m_IDS_Name;
		public CFieldInfo (short IdPMS,int IdField,int Attr,int MinLength,int MaxLength,int ids_Name){
			m_IdPMS = IdPMS;
			m_IdField = IdField;
			m_Attr = Attr;
			m_MinLength = MinLength;
			m_MaxLength = MaxLength;
			m_IDS_Name = ids_Name;			
		}
	};
	
	public CFieldInfo g_BankAccount_Fields[] = null;
	public CFieldInfo g_EGold_Fields[] = null;
	public CFieldInfo g_WebMoney_Fields[] = null;
	public CFieldInfo g_cashU_Fields[] = null;
	public CFieldInfo g_LibertyReserve_Fields[] = null;
	public CFieldInfo g_InternalTransfer_Fields[] = null;
	
	public CPMSInfo g_PMSs[] = null;
	/**
	 * Must equal the length of g_PMSs, since every index check and scan uses this count. A larger
	 * value would throw ArrayIndexOutOfBoundsException, and a smaller one would hide the last
	 * entries.
	 */
	public int g_PMSsCount = 6;
	
	public class CPMSInfo
	{
		public short m_IdPMS;
		public int m_Attr;
		public int m_IDS_Name;
		/**
		 * This count, not m_pFields.length, bounds the field lookups, so it must not exceed the
		 * array length.
		 */
		public int m_FieldsCount;
		public CFieldInfo m_pFields[] = null;
		public CPMSInfo(short IdPMS,int FieldsCount,int Attr,int IDS_Name,CFieldInfo pFields[])
		{m_IdPMS = IdPMS;
		m_Attr = Attr;
		m_IDS_Name = IDS_Name;
		m_FieldsCount = FieldsCount;
		m_pFields = pFields;
		}
	}
	
	public PMS(TTMain kernel)
	{
		this.kernel = kernel;
		// Array order is the field index order that callers see, and it need not follow the IDs.
		// IBAN (ID 6) sits at index 3 and the account number (ID 4) at index 4, so
		// PMSGetFieldIndexByID(0, 6) returns 3.
		g_BankAccount_Fields = new CFieldInfo[6];
		g_BankAccount_Fields[0] = new CFieldInfo(ID_PMS_BANKACCOUNT,ID_FLD_BANKACCOUNT_BANKNAME,FIELD_ATTR_REQUIRED,0,75 ,R.string.IDS_PMS_BANKACCOUNT_FLD_NAME_BANKNAME);
		g_BankAccount_Fields[1] = new CFieldInfo(ID_PMS_BANKACCOUNT,ID_FLD_BANKACCOUNT_BANKADDR,0               ,0, 200,R.string.IDS_PMS_BANKACCOUNT_FLD_NAME_BANKADDR);
		g_BankAccount_Fields[2] = new CFieldInfo(ID_PMS_BANKACCOUNT,ID_FLD_BANKACCOUNT_SWIFT  ,FIELD_ATTR_REQUIRED,0, 15 ,R.string.IDS_PMS_BANKACCOUNT_FLD_NAME_SWIFT);
		g_BankAccount_Fields[3] = new CFieldInfo(ID_PMS_BANKACCOUNT,ID_FLD_BANKACCOUNT_IBAN,0 ,0, 50 ,R.string.IDS_PMS_BANKACCOUNT_FLD_NAME_IBAN);
		g_BankAccount_Fields[4] = new CFieldInfo(ID_PMS_BANKACCOUNT,ID_FLD_BANKACCOUNT_ACCOUNTNO,FIELD_ATTR_REQUIRED,0 ,25 ,R.string.IDS_PMS_BANKACCOUNT_FLD_NAME_ACCOUNTNO);
		g_BankAccount_Fields[5] = new CFieldInfo(ID_PMS_BANKACCOUNT,ID_FLD_BANKACCOUNT_ADDINF,FIELD_ATTR_MULTILINE ,0,400 ,R.string.IDS_PMS_BANKACCOUNT_FLD_NAME_ADDINF);        

		g_EGold_Fields = new CFieldInfo[1];
		g_EGold_Fields[0] = new CFieldInfo(ID_PMS_EGOLD,ID_FLD_EGOLD_ACCOUNTNO,FIELD_ATTR_REQUIRED,0 ,50 ,R.string.IDS_PMS_EGOLD_FLD_NAME_ACCOUNTNO);
		
		g_WebMoney_Fields = new CFieldInfo[2];
		// Minimum and maximum are both ID_LENGTH, and the digits-only flag is set, so this field
		// must be exactly 12 digits.
		g_WebMoney_Fields[0] = new CFieldInfo(ID_PMS_WEBMONEY,ID_FLD_WEBMONEY_WMID,FIELD_ATTR_REQUIRED | FIELD_ATTR_DIGITSONLY,ID_LENGTH ,ID_LENGTH ,R.string.IDS_PMS_WEBMONEY_FLD_NAME_WMID);
		g_WebMoney_Fields[1] = new CFieldInfo(ID_PMS_WEBMONEY,ID_FLD_WEBMONEY_WMZPURSE,FIELD_ATTR_REQUIRED               ,PURSE_LENGHT,PURSE_LENGHT ,R.string.IDS_PMS_WEBMONEY_FLD_NAME_WMZPURSE);

		g_cashU_Fields = new CFieldInfo[3];
		g_cashU_Fields[0] = new CFieldInfo(ID_PMS_CASHU,ID_FLD_CASHU_ACCOUNTNO,FIELD_ATTR_REQUIRED,0 ,30 , R.string.IDS_PMS_CASHU_FLD_NAME_ACCOUNTNO);
		g_cashU_Fields[1] = new CFieldInfo(ID_PMS_CASHU,ID_FLD_CASHU_EMAIL,FIELD_ATTR_REQUIRED,0 ,50 ,R.string.IDS_PMS_CASHU_FLD_NAME_EMAIL);
		g_cashU_Fields[2] = new CFieldInfo(ID_PMS_CASHU,ID_FLD_CASHU_FULLNAME,FIELD_ATTR_REQUIRED,0 ,100 ,R.string.IDS_PMS_CASHU_FLD_NAME_FULLNAME);        

		g_LibertyReserve_Fields = new CFieldInfo[1];
		g_LibertyReserve_Fields[0] = new CFieldInfo(ID_PMS_LIBERTYRESERVE,ID_FLD_LIBERTYRESERVE_ACCOUNTNO,FIELD_ATTR_REQUIRED,0 ,12 ,R.string.IDS_PMS_LIBERTYRESERVE_FLD_NAME_ACCOUNTNO);
		 		
		g_InternalTransfer_Fields = new CFieldInfo[1];
		g_InternalTransfer_Fields[0] = new CFieldInfo(ID_PMS_INTERNALTRANSFER,0,0,0 ,0 ,R.string.IDS_PMS_NAME_INTERNALTRANSFER);
		
		// Table order defines the method index: the bank account is 0 and the internal transfer is
		// 5. The second argument of each entry is the field count that the field lookups use.
		g_PMSs = new CPMSInfo[6];
		g_PMSs[0] = new CPMSInfo(ID_PMS_BANKACCOUNT            , 6, PMS_ATTR_ENABLED_FOR_AUTO_TT_ACCOUNTS | PMS_ATTR_ENABLED_FOR_MANAGERS | PMS_ATTR_ENABLED_FOR_WITHDRAWAL_REQUEST							, R.string.IDS_PMS_NAME_BANKACCOUNT, g_BankAccount_Fields);
		g_PMSs[1] = new CPMSInfo(ID_PMS_EGOLD                  , 1,                                PMS_ATTR_ENABLED_FOR_MANAGERS | PMS_ATTR_ENABLED_FOR_WITHDRAWAL_REQUEST																						, R.string.IDS_PMS_NAME_EGOLD, g_EGold_Fields);
		g_PMSs[2] = new CPMSInfo(ID_PMS_WEBMONEY               , 2, PMS_ATTR_ENABLED_FOR_AUTO_TT_ACCOUNTS | PMS_ATTR_ENABLED_FOR_MANAGERS | PMS_ATTR_ENABLED_FOR_WITHDRAWAL_REQUEST							, R.string.IDS_PMS_NAME_WEBMONEY, g_WebMoney_Fields);
		g_PMSs[3] = new CPMSInfo(ID_PMS_CASHU      , 3, PMS_ATTR_ENABLED_FOR_AUTO_TT_ACCOUNTS | PMS_ATTR_ENABLED_FOR_MANAGERS | PMS_ATTR_ENABLED_FOR_WITHDRAWAL_REQUEST							, R.string.IDS_PMS_NAME_CASHU, g_cashU_Fields);
		g_PMSs[4] = new CPMSInfo(ID_PMS_LIBERTYRESERVE                  , 1, PMS_ATTR_ENABLED_FOR_AUTO_TT_ACCOUNTS | PMS_ATTR_ENABLED_FOR_MANAGERS | PMS_ATTR_ENABLED_FOR_WITHDRAWAL_REQUEST							, R.string.IDS_PMS_NAME_LIBERTYRESERVE, g_LibertyReserve_Fields);
		g_PMSs[5] = new CPMSInfo(ID_PMS_INTERNALTRANSFER       , 0,                                PMS_ATTR_ENABLED_FOR_WITHDRAWAL_REQUEST_ALWAYS | PMS_ATTR_DISABLED_FOR_ACCPROPS									, R.string.IDS_PMS_NAME_INTERNALTRANSFER, g_InternalTransfer_Fields);
		return;		
	}
	
	public int GetPMSCount()
	{
		return g_PMSsCount;
	}
	
	/**
	 * Copies the table entry into a new TrRec_PMS, with the name resolved to text. An index
	 * outside 0..g_PMSsCount-1 returns the freshly constructed record untouched rather than null,
	 * so a miss cannot be detected with a null check.
	 */
	public TrRec_PMS GetPMSByIndex(int Index)
	{
		TrRec_PMS PMS = new TrRec_PMS();
		
		if (Index >= 0 && Index < g_PMSsCount)
		{
			CPMSInfo PMSInfo = g_PMSs[Index];
			PMS.IdPMS = PMSInfo.m_IdPMS;
			PMS.FieldsCount = PMSInfo.m_FieldsCount;
			PMS.Attr = PMSInfo.m_Attr;
			PMS.Name = GetResourceString(kernel,PMSInfo.m_IDS_Name);
		}
		
		return PMS;		
	}
	
	/**
	 * An unknown ID maps to -1, which GetPMSByIndex treats as out of range, so the result is an
	 * empty record.
	 */
	public TrRec_PMS GetPMS(short idPMS)
	{
		return GetPMSByIndex(PMSGetIndexByID(idPMS));		
	}
	
	/*
	Index-Based Accessors
	*/
//	Get PMS index based on its ID

	public int PMSGetIndexByID(short IdPMS)
	{
		// Linear scan that returns the first match. IDs in the table are distinct, so the first
		// match is the only one.
		for (int i = 0; i < g_PMSsCount; i++) {
			if (g_PMSs[i].m_IdPMS == IdPMS)
				return i;
		}
		// not found
		return -1;
	}
//	Get PMS fields count

	public int PMSGetFieldsCount(int PMSIndex)
	{
		// -1 serves as the error value for a bad index, since a real count is never negative.
		if (PMSIndex < 0 || PMSIndex >= g_PMSsCount)
			return -1;
		
		return g_PMSs[PMSIndex].m_FieldsCount;
	}
//	Get PMS field info
	public TrRec_PMSField PMSGetFieldByIndex(int PMSIndex, int FieldIndex)
	{
		// Created before the checks so that both failure paths return an empty record rather than
		// null.
		TrRec_PMSField Field = new TrRec_PMSField();
		
		if (PMSIndex < 0 || PMSIndex >= g_PMSsCount)
			return Field;
		// Checked against the method's m_FieldsCount, so for a method whose count is 0 every field
		// index is rejected.
		if (FieldIndex < 0 || FieldIndex >= g_PMSs[PMSIndex].m_FieldsCount)
			return Field;
		
		CFieldInfo FieldInfo = g_PMSs[PMSIndex].m_pFields[FieldIndex];
		Field.IdPMS = FieldInfo.m_IdPMS;;
		Field.IdField = FieldInfo.m_IdField;		
		Field.Attr = FieldInfo.m_Attr;
		Field.MinLength = FieldInfo.m_MinLength;
		Field.MaxLength = FieldInfo.m_MaxLength;
		Field.Name = GetResourceString(kernel,FieldInfo.m_IDS_Name);		
		
		return Field;
	}
	
	/**
	 * Chains two lookups, and a -1 from the first carries through. PMSGetFieldIndexByID returns -1
	 * for a bad method index, and PMSGetFieldByIndex then returns an empty record. For example,
	 * method ID 3 gives index -1, then field index -1, then an empty result.
	 */
	public TrRec_PMSField PMSGetField(short idPMS, int idField)
	{		
		int PSMIndex = PMSGetIndexByID(idPMS);
		return PMSGetFieldByIndex(PSMIndex ,PMSGetFieldIndexByID(PSMIndex,idField));				
	}
//	Get PMS field info by field ID

	public int PMSGetFieldIndexByID(int PMSIndex,int IdField)
	{
		if (PMSIndex < 0 || PMSIndex >= g_PMSsCount) {
			
			return -1;		
		}
		// Field IDs are compared only within this one method, because the same ID, such as 1,
		// appears in every method.
		int FieldsCount = g_PMSs[PMSIndex].m_FieldsCount;
		for (int FieldIndex = 0; FieldIndex < FieldsCount; FieldIndex ++)
		{
			if ((g_PMSs[PMSIndex]			
				.m_pFields[FieldIndex]).m_IdField == IdField) {
				return FieldIndex;			
			}
		}
		// Also reached when the method exists but has no field with this ID.
		return -1;
	}

}
