package com.ixdavel.tt;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;

import com.google.android.material.navigation.NavigationView;
import com.ixdavel.tt.trans.CTTime;
import com.ixdavel.tt.trans.Common;
import com.ixdavel.tt.trans.TTResults;
import com.ixdavel.tt.trans.TVersion;
import com.ixdavel.tt.trans.TranTTConnectNew4;
import com.ixdavel.tt.ui.AccHistView;
import com.ixdavel.tt.ui.ChartView;
import com.ixdavel.tt.ui.ConnectDlg;
import com.ixdavel.tt.ui.IconContextMenu;
import com.ixdavel.tt.ui.MarginView;
import com.ixdavel.tt.ui.OperResultDlg;
import com.ixdavel.tt.ui.OrdHistView;
import com.ixdavel.tt.ui.OrdersView;
import com.ixdavel.tt.ui.PositionsView;
import com.ixdavel.tt.ui.QuotesView;
import com.ixdavel.tt.ui.SumPosView;

import java.io.File;
import java.util.Timer;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;
import android.view.Menu;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.PopupMenu;
import com.ixdavel.tt.ui.CurrenciesBrowserDlg;
import com.ixdavel.tt.ui.CurrenciesInUsedDlg;
import java.util.Collections;
import java.util.Comparator;
import java.util.TimerTask;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import androidx.core.view.GravityCompat;
import java.util.Locale;
import com.ixdavel.tt.ui.AboutDlg;
import com.ixdavel.tt.ui.AccountPropertyDlg;
import java.util.ArrayList;
import java.util.List;
import android.app.Dialog;
import android.view.ContextMenu;
import com.ixdavel.tt.ui.ChangePasswordDlg;
import com.ixdavel.tt.ui.ChartColorSchemeDlg;
import com.ixdavel.tt.ui.LoginsDlg;
import com.ixdavel.tt.ui.NetworkDlg;
import com.ixdavel.tt.ui.SettingsMiscDlg;
import com.ixdavel.tt.ui.SettingsTradeDlg;
import com.ixdavel.tt.trans.Transaction;
import com.ixdavel.tt.ui.LoginDlg;
import com.ixdavel.tt.ui.LoginEditDlg;
import com.ixdavel.tt.go.DrawFrame;
import com.ixdavel.tt.ui.ActivationOrderDlg;
import com.ixdavel.tt.ui.CloseAllPositionsDlg;
import com.ixdavel.tt.ui.CustomerAgreementDlg;
import com.ixdavel.tt.ui.IndicatorsAddDlg;
import com.ixdavel.tt.ui.IndicatorsEditDlg;
import com.ixdavel.tt.ui.MakeDealDlg;
import com.ixdavel.tt.ui.NewDemoAccountDlg;
import com.ixdavel.tt.ui.NewWebAccountDlg;
import com.ixdavel.tt.ui.OcoOrderDlg;
import com.ixdavel.tt.ui.PendingOrderDlg;
import com.ixdavel.tt.go.ADX;
import com.ixdavel.tt.go.ATR;
import com.ixdavel.tt.go.Accelerator;
import com.ixdavel.tt.go.Accumulation;
import com.ixdavel.tt.go.Alligator;
import com.ixdavel.tt.go.Awesome;
import com.ixdavel.tt.go.BW_MFI;
import com.ixdavel.tt.go.Bollinger;
import com.ixdavel.tt.go.CCI;
import com.ixdavel.tt.go.DeMarker;
import com.ixdavel.tt.go.Envelopes;
import com.ixdavel.tt.go.FRC;
import com.ixdavel.tt.go.Fractals;
import com.ixdavel.tt.go.Gator;
import com.ixdavel.tt.go.Ichimoku;
import com.ixdavel.tt.go.MACD;
import com.ixdavel.tt.go.MFI;
import com.ixdavel.tt.go.Momentum;
import com.ixdavel.tt.go.MovingAverage;
import com.ixdavel.tt.go.OBV;
import com.ixdavel.tt.go.OsMA;
import com.ixdavel.tt.go.Parabolic;
import com.ixdavel.tt.go.PercentRange;
import com.ixdavel.tt.go.RSI;
import com.ixdavel.tt.go.RVI;
import com.ixdavel.tt.go.Stochastic;
import com.ixdavel.tt.go.Volumes;
import com.ixdavel.tt.ui.ADXDlg;
import com.ixdavel.tt.ui.ATRDlg;
import com.ixdavel.tt.ui.AcceleratorDlg;
import com.ixdavel.tt.ui.AccumulationDlg;
import com.ixdavel.tt.ui.AlligatorDlg;
import com.ixdavel.tt.ui.AwesomeDlg;
import com.ixdavel.tt.ui.BW_MFIDlg;
import com.ixdavel.tt.ui.BollingerDlg;
import com.ixdavel.tt.ui.CCIDlg;
import com.ixdavel.tt.ui.DeMarkerDlg;
import com.ixdavel.tt.ui.EnvelopesDlg;
import com.ixdavel.tt.ui.FRCDlg;
import com.ixdavel.tt.ui.FractalsDlg;
import com.ixdavel.tt.ui.GatorDlg;
import com.ixdavel.tt.ui.IchimokuDlg;
import com.ixdavel.tt.ui.MACDDlg;
import com.ixdavel.tt.ui.MFIDlg;
import com.ixdavel.tt.ui.MomentumDlg;
import com.ixdavel.tt.ui.MovingAverageDlg;
import com.ixdavel.tt.ui.OBVDlg;
import com.ixdavel.tt.ui.OsMADlg;
import com.ixdavel.tt.ui.ParabolicDlg;
import com.ixdavel.tt.ui.PercentRangeDlg;
import com.ixdavel.tt.ui.RSIDlg;
import com.ixdavel.tt.ui.RVIDlg;
import com.ixdavel.tt.ui.StochasticDlg;
import com.ixdavel.tt.ui.VolumesDlg;
import com.ixdavel.tt.trans.TranCmd32Ex;
import com.ixdavel.tt.trans.TranTTConnect3;
import com.ixdavel.tt.trans.TranTTSubscrQuotes;
import com.ixdavel.tt.ui.ChannelObjectDlg;
import com.ixdavel.tt.ui.FibonacciExtObjectDlg;
import com.ixdavel.tt.ui.FibonacciObjectDlg;
import com.ixdavel.tt.ui.HorzLineObjectDlg;
import com.ixdavel.tt.ui.OvalObjectDlg;
import com.ixdavel.tt.ui.RectangleObjectDlg;
import com.ixdavel.tt.ui.TrendlineObjectDlg;
import com.ixdavel.tt.ui.TriangleObjectDlg;
import com.ixdavel.tt.ui.VertLineObjectDlg;
import java.util.Iterator;
import java.util.NoSuchElementException;
import com.ixdavel.tt.trans.TranCmd64;
import com.ixdavel.tt.trans.TranGraphHistReq;
import com.ixdavel.tt.trans.TranTTAccHistReq2;
import com.ixdavel.tt.trans.TranTTAddMoneyBackReq;
import com.ixdavel.tt.trans.TranTTOrdHistReq;
import com.ixdavel.tt.trans.TranClosePos;
import com.ixdavel.tt.trans.TranCloseSumPos;
import com.ixdavel.tt.trans.TranOrderAct;
import com.ixdavel.tt.trans.TranOrderOCO;
import com.ixdavel.tt.trans.TranOrderPend;
import com.ixdavel.tt.trans.TranOrdersChange;
import com.ixdavel.tt.trans.TranSetPosOrders;
import com.ixdavel.tt.trans.TranTTDeal;
import com.ixdavel.tt.trans.TranTTGetMoneyBackReqs;
import com.ixdavel.tt.trans.TranTTOrderDel;
import com.ixdavel.tt.trans.TranUnlockPos;
import android.content.Intent;
import android.util.Log;
import com.ixdavel.tt.trans.TRAN_HDR;
import com.ixdavel.tt.trans.TrRec_PMSValue;
import com.ixdavel.tt.trans.TranAddrList;
import com.ixdavel.tt.trans.TranConnectErr;
import com.ixdavel.tt.trans.TranPingEx;
import com.ixdavel.tt.trans.TranTTAnswer5;
import com.ixdavel.tt.trans.TranTTNewAccount;
import java.nio.ByteBuffer;
import java.util.Collection;
import com.ixdavel.tt.trans.TrRec_CatInstrDict;
import com.ixdavel.tt.trans.TrRec_CatInstrLink;
import com.ixdavel.tt.trans.TrRec_ClosePosition5;
import com.ixdavel.tt.trans.TrRec_CurDict3;
import com.ixdavel.tt.trans.TrRec_CurrentOP2;
import com.ixdavel.tt.trans.TrRec_GraphBar;
import com.ixdavel.tt.trans.TrRec_OpenPosition5;
import com.ixdavel.tt.trans.TrRec_OpenPosition_SL5;
import com.ixdavel.tt.trans.TrRec_OpenPosition_SL_TP5;
import com.ixdavel.tt.trans.TrRec_OpenPosition_TP5;
import com.ixdavel.tt.trans.TrRec_OrdHist4;
import com.ixdavel.tt.trans.TrRec_PositionSwap;
import com.ixdavel.tt.trans.TrRec_SumOPData;
import com.ixdavel.tt.trans.TrRec_TTAccHist4;
import com.ixdavel.tt.trans.TrRec_TTBalOper;
import com.ixdavel.tt.trans.TrRec_TTBalOper2;
import com.ixdavel.tt.trans.TrRec_TTBalOper3;
import com.ixdavel.tt.trans.TrRec_TTBalOperRes;
import com.ixdavel.tt.trans.TrRec_TTDealRes2;
import com.ixdavel.tt.trans.TrRec_TTMoneyBackReq;
import com.ixdavel.tt.trans.TrRec_ValDict2;
import com.ixdavel.tt.trans.TranCliOperErr;
import com.ixdavel.tt.trans.TranOperConfirm;
import com.ixdavel.tt.trans.TranRecsPacket;
import com.ixdavel.tt.trans.TranRecsPacketEx;
import com.ixdavel.tt.trans.TranCmd32;
import com.ixdavel.tt.trans.TranCmd64_2;
import com.ixdavel.tt.trans.TranNewTTVersion;
import com.ixdavel.tt.trans.TranOrderRes;
import com.ixdavel.tt.trans.TranTTAccSettings;
import com.ixdavel.tt.trans.TranTTBalanceChanged;
import com.ixdavel.tt.trans.TranTTCurPLvb;
import com.ixdavel.tt.trans.TranTTCurParam;
import com.ixdavel.tt.trans.TranTTInstrInfo;
import com.ixdavel.tt.trans.TranTTMargOPvb;
import com.ixdavel.tt.trans.TranTTNewClosePosPrice;
import com.ixdavel.tt.trans.TranTTNewDealPrice;
import com.ixdavel.tt.trans.TranTTQuote;
import com.ixdavel.tt.trans.TranTTSubscrInit;
import android.app.PendingIntent;
import android.widget.Toast;
import com.ixdavel.tt.trans.TTTradeInfo;
import com.ixdavel.tt.ui.AccountConfirmationDlg;
import com.ixdavel.tt.ui.InstrumentPropertyDlg;
import com.ixdavel.tt.ui.PasswordConfirmationDlg;

public class TTMain extends AppCompatActivity {
    /**
     * The views stay null until the UI creates them. Code that runs earlier must not touch them.
     */
    public QuotesView			quotesView	= null;
    public ChartView			chartView	= null;
    public SumPosView			sumposView	= null;
    public PositionsView		positionsView= null;
    public OrdersView			ordersView	= null;
    public MarginView			marginView	= null;
    public AccHistView			acchistView	= null;
    public OrdHistView			ordhistView	= null;
    ConnectDlg					connectDlg  = null;

    final Vector<IReceiverWnd>  customDialogs = new Vector<IReceiverWnd>();

    /**
     * A Handler made with no arguments is bound to the looper of the constructing thread, which
     * for an activity is the main thread.
     */
    Handler handler = new Handler();
    /**
     * Field initializers run in the constructor, before Android attaches the activity's context.
     * Connection and Storage must not use it as a Context while they are being built.
     */
    public Connection connection = new Connection(this);
    public Storage storage = new Storage(this);

    /**
     * Notifications posted with the same id replace each other. System messages and new-version
     * notices therefore each keep a single entry of their own.
     */
    private static final int NOTIFY_SYSMESSAGE_ID = 1;
    private static final int NOTIFY_NEW_VERSION_ID = 2;

    public static final int MAIN_MENU_DLG = 1;
    public static final int SETTINGS_MENU_DLG = 2;
    public static final int OPERATION_SUCCESS_DLG = 8;
    public static final int OPERATION_ERROR_DLG = 9;
    public static final int SETTINGS_TRADE_DLG = 6;

    /// константы для Chart
    public static final int MENU_CHART_BEGIN = 100, 	MENU_CHART_INSTRUMENTS = 100,
                            MENU_CHART_TYPES =101,		MENU_CHART_TYPE_BARS=102,
                            MENU_CHART_TYPE_CANDLES=103,MENU_CHART_TYPE_LINES=104,
                            MENU_CHART_INTERVALS=105,   MENU_CHART_AUTOSCROLL=117,
                            MENU_CHART_SHOW_GRID=116,   MENU_CHART_INDENT=115,
                            MENU_CHART_CROSSHAIR=114,
                            MENU_CHART_SCROLLTOMARKET=118,
                            MENU_CHART_SHOW_PERIODS=119,
                            MENU_CHART_MEASURER=120,
                           MENU_CHART_AUTOPRICESCALE=123,
                            MENU_CHART_SHOW_POSITIONS=124,
                            MENU_CHART_SHOW_ORDERS=125,
                            MENU_CHART_INDICATORS=126,
        MENU_CHART_GOBJECTS=127,
        MENU_CHART_GOBJECT_SELECT=130,
        MENU_CHART_GOBJECT_UNSELECT=131,
        MENU_CHART_GOBJECT_PROPERTY=132,
        MENU_CHART_GOBJECT_DELETE=133,
        MENU_CHART_GOBJECT_DELETE_SELECTED=134,
        MENU_CHART_GOBJECT_DELETE_ALL=135,

    MENU_CHART_COLOR_SCHEME=48;

    /**
     * These ids cover 1 to 55 and leave 8, 22, 31, 32 and 48 free. MENU_CHART_COLOR_SCHEME uses
     * 48, so new ids here must not take it.
     */
    public static final int MENU_CONNECT = 1, MENU_DISCONNECT = 2, MENU_QUOTES = 3, MENU_CHARTS = 4,
            MENU_SUMPOS = 5, MENU_POSITIONS = 6, MENU_ORDERS = 7,
            MENU_MARGIN = 9, MENU_QUIT=10,
            MENU_NEW_ACCOUNT=11, MENU_ADD_EXISTENT=12, MENU_ACCOUNT_HISTORY=13, MENU_ORDER_HISTORY=14,
            MENU_ACCOUNT_PROPERTY=15, MENU_CHANGE_PASSWORD=16, MENU_CHANGE_PHONE_PASSWORD=17,
            MENU_INSTRUMENT_IN_USE=18, MENU_INSTRUMENT_BROWSER=19, MENU_LOGINS=20, MENU_NETWORK=21,
            MENU_MAKE_DEAL=23, MENU_SET_ORDER=24, MENU_CLOSE_POSITION=25, MENU_UNLOCK_POSITION=26,
            MENU_POSITION_ORDERS=27, MENU_EDIT_ORDER=28,MENU_DELETE_ORDER=29,
            MENU_ABOUT=41, MENU_SEPARATOR=54,MENU_APP_THEME=55,

            MENU_SET_ORDER_EX=44,
            MENU_MAKE_DEAL_EX=43,
            MENU_INSTRUMENT_CHART_EX=45,
            MENU_LANGUAGE=46,
            MENU_INSTRUMENT_PROPERTY_EX=50,
            MENU_CLOSE_ORDERS = 51,
            MENU_CLOSE_POSITIONS = 52,
            MENU_CLOSE_POSITIONS_CUR = 53,

            MENU_INSTRUMENT_DELETE=47,
            MENU_INSTRUMENT_PROPERTY=49,
            MENU_INSTRUMENT_CHART = 37,
            MENU_FILTER = 30,
            MENU_REFRESH=40,
            MENU_TRADE_SETTING = 34,
            MENU_MISC_SETTINGS = 35,
            MENU_SETTINGS = 36,
            MENU_STOP_LOADING = 33,

            MENU_SORT = 38,
            MENU_OPENED_ONLY=39,
            MENU_EDIT_INDICATORS=42;
    /**
     * No page uses 5. view_page holds one of these values, or -1 before any page is shown.
     */
    public static final int  PAGE_QUOTES = 0, PAGE_CHARTS = 1, PAGE_SUMPOS = 2, PAGE_POSITIONS = 3, PAGE_ORDERS = 4,
                PAGE_MARGIN = 6, PAGE_ACCHIST = 7, PAGE_ORDHIST= 8;

    public Button           autoscrollButton;
    public Button           crosshairButton;
    NavigationView navigationView;

    // region REGISTRY SETTINGS
    // имена секций настоечного файла
    public static final String REG_SETTINGS_COMMON 				= "COMMON";
    public static final String REG_SETTINGS_CONNECT	 			= "CONNECT";
    public static final String REG_SETTINGS_LOGIN		 		= "LOGIN";
    public static final String REG_SETTINGS_LOGINS		         = "LOGINS";
    public static final String REG_SETTINGS_REAL_DEF_SERVERS	= "REAL_DEF_SERVERS";
    public static final String REG_SETTINGS_REAL_SERVERS 		= "REAL_SERVERS";
    public static final String REG_SETTINGS_DEMO_DEF_SERVERS	= "DEMO_DEF_SERVERS";
    public static final String REG_SETTINGS_DEMO_SERVERS 		= "DEMO_SERVERS";

    public static final String REG_POS_SORT_INDEX	 				= "pos_sortIndex";
    public static final String REG_ORDERS_SORT_INDEX			= "ord_sortIndex";
    public static final String REG_SETTINGS_CHART              = "CHART";
    // имена параметров общих настроек
    public static final String REG_QUOTES_SORT_INDEX	 			= "quotes_sortIndex";
    public static final String REG_QUOTES_SORT_ORDER	 			= "quotes_sortOrder";
    public static final String REG_SUMPOS_SORT_INDEX	 			= "sumpos_sortIndex";
    public static final String REG_ACCHIST_SORT_INDEX	 			= "acchist_sortIndex";
    public static final String REG_ORDHIST_SORT_INDEX	 			= "ordhist_sortIndex";

    public static final String REG_SUMPOS_CAN_EMPTY	 			= "sumpos_can_empty";

    public static final String REG_ACCHIST_LAST		 			= "AH_Settings_last";
    public static final String REG_ACCHIST_DATE_FROM				= "AH_Settings_dateFrom";
    public static final String REG_ACCHIST_DATE_TO		 		= "AH_Settings_dateTo";
    public static final String REG_ACCHIST_LAST_CHECKED			= "AH_Settings_isLastChecked";
    public static final String REG_ACCHIST_TYPES		 			= "AH_Settings_types";

    public static final String REG_ORDHIST_LAST		 			= "OH_Settings_last";
    public static final String REG_ORDHIST_CLOSEDATE_FROM		= "OH_Settings_dateClosedFrom";
    public static final String REG_ORDHIST_CLOSEDATE_TO		 	= "OH_Settings_dateClosedTo";
    public static final String REG_ORDHIST_CREATEDATE_FROM 		= "OH_Settings_dateCreatedFrom";
    public static final String REG_ORDHIST_CREATEDATE_TO 		= "OH_Settings_dateCreatedTo";
    public static final String REG_ORDHIST_ACTIVEDATE_FROM 		= "OH_Settings_dateActivatedFrom";
    public static final String REG_ORDHIST_ACTIVEDATE_TO 		= "OH_Settings_dateActivatedTo";

    public static final String REG_ORDHIST_LAST_CHECKED 			= "OH_Settings_isLastChecked";
    public static final String REG_ORDHIST_TYPES		 			= "OH_Settings_types";
    public static final String REG_ORDHIST_STATES		 			= "OH_Settings_states";

    boolean log_expanded = false, quotes_expanded = true;
    // endregion REGISTRY SETTINGS
    public int								view_page = -1;

    ProgressDialog pDialog;
    boolean pDialogShown;
    TTResults ttResults = new TTResults();
    /**
     * Request codes are returned unchanged in onRequestPermissionsResult and must stay distinct to
     * tell the two requests apart.
     */
    public static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 23;
    public static final int PERMISSIONS_REQUEST_POST_NOTIFICATIONS = 24;
    public TVersion appVersion		= new TVersion(1, 15, 4, 3);
    TVersion prtVersion      = new TVersion(1, 2, 4, 17);
    TVersion accVersion		= new TVersion(0L);
    TVersion currPosVersion	= new TVersion(0L);
    public boolean login_changed	=false;
    boolean is_new_account =false;
    TranTTConnectNew4 newAccountTrans;
    int languageID;

    String CHANNEL_ID;
    String channel_name;
    String channel_description;
    String notification_message;
    NotificationManager notificationManager;
    Notification notification;
    public boolean app_installed_manually;
    /**
     * The working directory is read at construction. onCreate replaces it only when it is the
     * filesystem root.
     */
    String currentDir 	= System.getProperty("user.dir");
    Timer timer;
    public double volume_start;
    public byte duration;
    public int tsd_start;
    public int deviation;
    public boolean priceStandartKB;
    public boolean volumeStandartKB;
    public Vector<String> historyKB;

    double balOperSum;
    int sent_timeout;
    int confirmOperID;
    int confirmOperIDRecv;

    boolean isTradeSessionOpened=false, reconnectOnAppearing;

    int recv_state = 0;

    CTTime trade_time = new CTTime();
    CTTime curTime;

    TreeSet<Integer> subscribeList = new TreeSet<Integer>();
    boolean quotesSubscribed;

    AlertDialog alertDialog;
    OperResultDlg operSuccessDlg;
    OperResultDlg operErrorDlg;

    public int chart_currency, chart_interval=1, chart_depths=200;
    public Boolean chart_interval_per_cur=false;
    public String chart_scheme="White";

    public Vector<Integer>	curr_ids		= new Vector<Integer>();
    byte current_day = -1;
    public boolean lock = true; // флаг блокировки ордеров по цене
    public boolean use_lock = true;

    public boolean auto_update;
    TVersion cancelled_ver;
    TVersion available_ver;
    CTTime cancelled_time;

    public boolean show_order_res;
    public boolean show_deal_res;
    public boolean show_balance_res;
    public boolean show_gobjects;
    String deal_operation_descr;
    String bal_operation_descr;
    String TT_COMPANY_TYPE;
    public String ibCodeReal;
    public String ibCodeDemo;
    Vector<String> logMessages;
    public TreeMap<String, String> country_list;

    public boolean themeIsLight;
    boolean languageChanged;

    int crc_for_update;
    String url_for_update;

    long lastTransactionTime;
    long ping_time;
    long ping_time_recv;

    int clrBG;
    int clrFG;
    public boolean isTabled;

    Button dealButton;
    Button orderButton;
    Button unlockButton;
    Button closeOrdersButton;
    Button closePositionsButton;
    Button currencyDlgButton;
    Button typeButton;
    Button intervalButton;
    Button instrumentButton;
    Button instrPropButton;
    Button filterButton;
    Button sortButton;
    Button sortQButton;
    Button inuseButton;
    Button refreshButton;
    Button gobjectsButton;
    Button indicatorsButton;

    ImageView logButton;
    ImageView slideLeftButton;
    LinearLayout logLayout;
    TextView logView;

    HorizontalScrollView toolbarScrollView;

    IconContextMenu settingsMenu;
    AppBarConfiguration appBarConfiguration;
    public int time_offset;

    boolean contextMenuRaised	= false;

    public TabHost tabHost;

    DrawerLayout drawerLayout;
    NavController navController;

    /**
     * Defaults are set here before any saved settings are loaded. For example, a deal starts at a
     * volume of 100000.0 and a deviation of 5.
     */
    public TTMain() {
        chart_currency = Common.Set_NL(chart_currency);
        timer = null;
        volume_start = 100000.0;
        duration = 2;
        tsd_start = 100;
        deviation = 5;
        balOperSum = Common.Set_NL(balOperSum);
        sent_timeout = 1800;
        auto_update = true;
        cancelled_ver = new TVersion(0L);
        available_ver = new TVersion(0L);
        cancelled_time = new CTTime();
        show_order_res = false;
        show_deal_res = true;
        show_balance_res = true;
        show_gobjects = true;
        deal_operation_descr = "";
        bal_operation_descr = "";
        TT_COMPANY_TYPE = "0";
        ibCodeReal = "";
        ibCodeDemo = "";
        logMessages = new Vector<String>();
        notification = null;
        curTime = new CTTime();
        quotesSubscribed = false;
        volumeStandartKB = false;
        priceStandartKB = false;
        historyKB = new Vector<String>();
        country_list = new TreeMap<String, String>();
        reconnectOnAppearing = false;
        themeIsLight = true;
        languageChanged = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is chosen from themeIsLight before super.onCreate and setContentView so every
        // inflated view gets that style. loadStatesLanguage therefore has to run first, and moving
        // the style call below setContentView would leave the views unstyled.
        loadStatesLanguage();
        getTheme().applyStyle(themeIsLight ? R.style.AppThemeLight : R.style.AppThemeDark, true);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        navigationView = (NavigationView) findViewById(R.id.nav_view);
        // nav_home is the only top-level destination. Every other destination shows an up arrow
        // instead of the drawer icon.
        appBarConfiguration = new AppBarConfiguration.Builder(new int[]{R.id.nav_home}).setDrawerLayout(drawerLayout)
                .build();
        navController = Navigation.findNavController(this, R.id.nav_host_fragment);
        NavigationUI.setupActionBarWithNavController(this, navController, appBarConfiguration);
        NavigationUI.setupWithNavController(navigationView, navController);
        setupDrawerContent(navigationView);
        // When the working directory is the filesystem root, a folder under external storage is
        // used instead. Any other value is kept as it is.
        if (currentDir.equals("/")) {
            currentDir = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator;
            currentDir = currentDir + getResources().getString(R.string.files_folder);
        }
        // до Android 13 нужен доступ к хранилищу, начиная с 13 - разрешение на уведомления
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            // 0 is PackageManager.PERMISSION_GRANTED, so any other value means the permission is
            // missing.
            if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                        PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
            }
        } else if (ContextCompat.checkSelfPermission(this, "android.permission.POST_NOTIFICATIONS") != 0) {
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.POST_NOTIFICATIONS"},
                    PERMISSIONS_REQUEST_POST_NOTIFICATIONS);
        }
        // The permission request above is asynchronous, so the UI is built without waiting for the
        // user's answer.
        initializeUI();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the storage request is acted on. A refused notification permission is ignored and
        // the app keeps running.
        if (requestCode != PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE) {
            return;
        }
        // From Android 13 on, storage access is never requested, so a stale result with this code
        // is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return;
        }
        // без доступа к хранилищу приложение закрывается
        if (grantResults.length <= 0 || grantResults[0] != 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(loadString(R.string.IDS_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE)).setCancelable(false)
                    .setPositiveButton(loadString(R.string.IDS_YES), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    TTMain.this.finish();
                }
            });
            builder.create().show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.contextButton) {
            return super.onOptionsItemSelected(item);
        }
        // view_page starts at -1, so before any page is chosen the button falls to the default
        // case and does nothing. Only the chart view is null-checked; the other pages assume their
        // view exists once view_page points at them.
        switch (view_page) {
            case PAGE_QUOTES:
                quotesView.openContextMenu();
                break;
            case PAGE_CHARTS:
                if (chartView != null) {
                    // The touch mode is cleared and the menu is marked as coming from the toolbar
                    // button before it opens.
                    chartView.touch_mode = ChartView.TouchMode.eNothing;
                    chartView.ctx_menu_from_btn = true;
                    chartView.openContextMenu();
                }
                break;
            case PAGE_SUMPOS:
                sumposView.openContextMenu();
                break;
            case PAGE_POSITIONS:
                positionsView.openContextMenu();
                break;
            case PAGE_ORDERS:
                ordersView.openContextMenu();
                break;
            case PAGE_MARGIN:
                marginView.openContextMenu();
                break;
            case PAGE_ACCHIST:
                acchistView.openContextMenu();
                break;
            case PAGE_ORDHIST:
                ordhistView.openContextMenu();
                break;
            default:
                break;
        }
        // The context button is always reported as handled, even when no page matched.
        return true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The language is reapplied before the framework processes the new configuration. Then
        // each registered custom dialog is told about the change.
        setLanguage();
        super.onConfigurationChanged(newConfig);
        for (IReceiverWnd wnd : customDialogs) {
            wnd.onConfigurationChanged();
        }
    }

    @Override
    protected void onDestroy() {
        // The connection is dropped before settings are written. Since onStop has usually saved
        // already, the states are saved twice on this path.
        disconnect();
        saveStates();
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        saveStates();
        super.onStop();
    }

    @Override
    public void onRestart() {
        setLanguage();
        super.onRestart();
        // reconnectOnAppearing starts false in the constructor, so returning to the activity logs
        // in again only after something has set it.
        if (reconnectOnAppearing) {
            login();
        }
    }

    /**
     * This dereferences all eight views with no null check. It runs from onStop and onDestroy, so
     * every view must exist by then. A view that is still null here throws NullPointerException.
     */
    public void saveStates() {
        saveCommonSettings();
        quotesView.saveStates();
        chartView.saveStates();
        sumposView.saveStates();
        positionsView.saveStates();
        ordersView.saveStates();
        marginView.saveStates();
        acchistView.saveStates();
        ordhistView.saveStates();
    }

    private void createNotificationChannel() {
        channel_name = "example_channel";
        channel_description = "example_channel";
        CHANNEL_ID = "ifcm";
        notification_message = "";
        // Notification channels exist only from Android 8.0 (API 26). CHANNEL_ID is still assigned
        // on older versions, so it is never null afterwards. notificationManager must be assigned
        // before this call on API 26 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, channel_name,
                    NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription(channel_description);
            notificationManager.createNotificationChannel(channel);
        }
    }

    private void addTab(int titleId, int iconId, int contentId) {
        // Both the tab tag and its indicator come from the localized title, so tags differ between
        // languages.
        TabHost.TabSpec spec = tabHost.newTabSpec(loadString(titleId));
        spec.setContent(contentId);
        spec.setIndicator(loadString(titleId), getResources().getDrawable(iconId));
        tabHost.addTab(spec);
    }

	public void initializeUI() {
		// load common settings at first
		connection.init();
		loadCommonSettings();

		// set title
		setAppTitle();

		// get color codes
		clrBG = this.getResources().getColor(android.R.color.background_light);
		clrFG = this.getResources().getColor(android.R.color.primary_text_light);

		// find UI elements by id
		toolbarScrollView = findViewById(R.id.toolbarScrollView);
		dealButton = findViewById(R.id.dealButton);
		orderButton = findViewById(R.id.orderButton);
		closePositionsButton = findViewById(R.id.closePositionsButton);
		closeOrdersButton = findViewById(R.id.closeOrdersButton);
		indicatorsButton = findViewById(R.id.indicatorsButton);
		gobjectsButton = findViewById(R.id.gobjectsButton);
		crosshairButton = findViewById(R.id.crosshairButton);
		inuseButton = findViewById(R.id.inuseButton);
		currencyDlgButton = findViewById(R.id.currencyButton);
		unlockButton = findViewById(R.id.unlockButton);
		refreshButton = findViewById(R.id.refreshButton);
		filterButton = findViewById(R.id.filterButton);
		sortButton = findViewById(R.id.sortButton);
		slideLeftButton = findViewById(R.id.slideLeftButton);
		sortQButton = findViewById(R.id.sortQButton);
		autoscrollButton = findViewById(R.id.autoscrollButton);
		instrumentButton = findViewById(R.id.instrumentButton);
		intervalButton = findViewById(R.id.intervalButton);
		typeButton = findViewById(R.id.typeButton);
		instrPropButton = findViewById(R.id.instrPropButton);
		logLayout = findViewById(R.id.logLayout);
		logView = findViewById(R.id.logView);
		logButton = findViewById(R.id.logButton);

		// create tabs and views
		tabHost = findViewById(android.R.id.tabhost);
		// The tabbed layout is the one that contains a tabhost. Without it, pages are switched
		// only through setCurrentTab.
		isTabled = (tabHost != null);

		quotesView = new QuotesView(this);
		chartView = new ChartView(this, null);
		sumposView = new SumPosView(this);
		positionsView = new PositionsView(this);
		ordersView = new OrdersView(this);
		marginView = new MarginView(this);
		acchistView = new AccHistView(this);
		ordhistView = new OrdHistView(this);
		operSuccessDlg = new OperResultDlg(this);
		operErrorDlg = new OperResultDlg(this);

		// set default log view settings
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, (int) getResources().getDimension(R.dimen.padding32));
		// Weight 0 keeps the log at its fixed collapsed height instead of taking a share of the
		// leftover space.
		layoutParams.weight = 0;
		logLayout.setLayoutParams(layoutParams);

		// setup tabs
		if (isTabled) {
			// mirror slide button for RTL
			if (isRTL() && Build.VERSION.SDK_INT >= 17) {
				// Right-to-left layout support starts at API level 17, where the arrow is flipped
				// horizontally to point the other way.
				slideLeftButton.setScaleX(-1.0f);
			}
			slideQuotesPanel();
		}

		// pick current view
		if (view_page == -1) {
			view_page = 0;
		}
		if (isTabled && view_page == 0) {
			view_page = 1;
		}
		// This call sets the page before any tab exists. It is repeated after the tabs are added
		// so the selection also reaches the tab host.
		setCurrentTab(view_page);

		chartView.updateAutoscrollButton();
		chartView.updateCrosshairButton();

		// set event handlers
		dealButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				makeDeal();
			}
		});

		orderButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setOrder();
			}
		});

		closePositionsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeAllPositions(-1);
			}
		});

		closeOrdersButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeAllOrders();
			}
		});

		indicatorsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				editIndicators(true);
			}
		});

		gobjectsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				chartView.editGraphObjects();
			}
		});

		crosshairButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isConnected()) {
					PopupMenu menu = new PopupMenu(TTMain.this, v);
					Menu mn = menu.getMenu();
					MenuItem mi;

					// The ids 114 and 120 must match the cases in the click listener below.
					mi = mn.add(0, 114, 0, loadString(R.string.IDS_CHART_CROSSHAIR));
					if (chartView.isCrosshairOn()) {
						mi.setChecked(true);
						mi.setCheckable(true);
					}
					mi = mn.add(0, 120, 0, loadString(R.string.IDS_CHART_MEASURER));
					if (chartView.isMeasurerOn()) {
						mi.setCheckable(true);
						mi.setChecked(true);
					}

					menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(MenuItem item) {
							switch (item.getItemId()) {
								case 114:
									chartView.setCrosshair(!chartView.isCrosshairOn());
									return true;
								case 120:
									chartView.setMeasurer(!chartView.isMeasurerOn());
									return true;
								default:
									return false;
							}
						}
					});

					menu.show();
				}
			}
		});

	inuseButton.setOnClickListener(new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (isConnected()) {
				// check if instruments in use is already shown
				synchronized(customDialogs) {
					for (IReceiverWnd wnd : customDialogs) {
						if (wnd.getClass() == CurrenciesInUsedDlg.class)
							return;
					}
				}
				new CurrenciesInUsedDlg().show(getSupportFragmentManager(), "CurrenciesInUsedDlg");
			}
		}
	});

	currencyDlgButton.setOnClickListener(new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (isConnected()) {
				// check if instruments browser is already shown
				for (IReceiverWnd wnd : customDialogs) {
					if (wnd.getClass() == CurrenciesBrowserDlg.class)
						return;
				}
				new CurrenciesBrowserDlg().show(getSupportFragmentManager(), "CurrenciesBrowserDlg");
			}
		}
	});

		unlockButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isConnected()) {
					positionsView.unlockPosition();
				}
			}
		});

		sortButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isConnected()) {
					// Page numbers must stay in step with the tab change listener below. Pages not
					// listed here have no sort menu, so the button does nothing on them.
					switch (view_page) {
						case 0:
							quotesView.showSortMenu();
							break;
						case 2:
							sumposView.showSortMenu();
							break;
						case 3:
							positionsView.showSortMenu();
							break;
						case 4:
							ordersView.showSortMenu();
							break;
						case 7:
							// history
							acchistView.showSortMenu();
							break;
						case 8:
							ordhistView.showSortMenu();
							break;
					}
				}
			}
		});

		if (sortQButton != null) {
			sortQButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (isConnected()) {
						quotesView.showSortMenu();
					}
				}
			});
		}

		if (slideLeftButton != null) {
			slideLeftButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					quotes_expanded = !quotes_expanded;
					slideQuotesPanel();
				}
			});
		}

		filterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isConnected()) {
					switch (view_page) {
						case 7:
							acchistView.onFilter();
							break;
						case 8:
							ordhistView.onFilter();
							break;
					}
				}
			}
		});

		refreshButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isConnected()) {
					switch (view_page) {
						case 7:
							acchistView.onRefresh();
							break;
						case 8:
							ordhistView.onRefresh();
							break;
					}
				}
			}
		});

		autoscrollButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isConnected()) {
					chartView.setAutoscroll(!chartView.isAutoscrollOn());
					chartView.updateAutoscrollButton();
				}
			}
		});

		instrumentButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isConnected()) {
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(TTMain.this);
					int current = -1;
					final Vector<Integer> ids = new Vector<>();
					for (Storage.TCurrency currency : storage.currencies.values()) {
						if (!currency.isSubscribed())
							continue;
						ids.add(currency.id);
					}
					Collections.sort(ids, new Comparator<Integer>() {
						@Override
						public int compare(Integer o1, Integer o2) {
							// compareTo on the names is case-sensitive, so upper-case names sort
							// before lower-case ones.
							Storage.TCurrency c1 = storage.getCurrency(o1), c2 = storage.getCurrency(o2);
							return (c1.name.compareTo(c2.name));
						}
					});
					// last item opens the full instruments browser
					ids.add(0);
					final CharSequence[] items = new CharSequence[ids.size()];
					for (int i = 0; i < ids.size(); i++) {
						if (ids.get(i) == 0)
							items[i] = loadString(R.string.IDS_MORE_CURRENCIES);
						else {
							Storage.TCurrency currency = storage.getCurrency(ids.get(i));
							if (!currency.isSubscribed())
								continue;
							items[i] = currency.name;
							// If the chart's currency is not subscribed, current stays -1 and the
							// list opens with no row checked.
							if (chart_currency == currency.id) {
								current = i;
							}
						}
					}
					alertDialogBuilder.setTitle(loadString(R.string.IDS_CHART_INSTRUMENTS));
					alertDialogBuilder.setSingleChoiceItems(items, current, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int item) {
							dialog.dismiss();
							// items and ids are built in the same order, so the chosen row index
							// is also the index into ids.
							int id = ids.get(item);
							if (id == 0) {
								final CurrenciesBrowserDlg dlg = new CurrenciesBrowserDlg();
								Bundle args = new Bundle();
								args.putBoolean("select_mode", true);
								args.putBoolean("dontProcessOnDismiss", true);
								dlg.setArguments(args);
								dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
									@Override
									public void onDismiss(DialogInterface dialog) {
										// A currency of 0 means nothing was picked in the browser,
										// and the chart is then left on its current instrument.
										if (dlg.getCurrency() != 0) {
											chartView.setCurrency(dlg.getCurrency());
										}
										// The browser's own dismiss handling runs only after the
										// selection has been read.
										dlg.onDismiss();
									}
								});
								dlg.show(getSupportFragmentManager(), "CurrenciesBrowserDlg");
							}
							else {
								chartView.setCurrency(id);
							}
						}
					});
					alertDialog = alertDialogBuilder.create();

					alertDialog.show();

				}
			}
		});

		intervalButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isConnected()) {
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(TTMain.this);
					int current = -1;
					final CharSequence[] items = {loadString(R.string.IDS_CHART_INTERVAL_M1), loadString(R.string.IDS_CHART_INTERVAL_M5), loadString(R.string.IDS_CHART_INTERVAL_M15), loadString(R.string.IDS_CHART_INTERVAL_M30), loadString(R.string.IDS_CHART_INTERVAL_H1), loadString(R.string.IDS_CHART_INTERVAL_H4), loadString(R.string.IDS_CHART_INTERVAL_D1), loadString(R.string.IDS_CHART_INTERVAL_W1)};
					alertDialogBuilder.setTitle(loadString(R.string.IDS_CHART_INTERVALS));
					// Chart intervals are in minutes, e.g. 240 = 4 × 60 for H4, 1440 for one day
					// and 10080 = 7 × 1440 for one week. An interval not listed leaves current at
					// -1, so no row is checked.
					switch (chartView.getInterval()) {
						case 1:
							current = 0;
							break;
						case 5:
							current = 1;
							break;
						case 15:
							current = 2;
							break;
						case 30:
							current = 3;
							break;
						case 60:
							current = 4;
							break;
						case 240:
							current = 5;
							break;
						case 1440:
							current = 6;
							break;
						case 10080:
							current = 7;
							break;
					}
					alertDialogBuilder.setSingleChoiceItems(items, current, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int item) {
							dialog.dismiss();
							// The row order here must match the items array and the switch above.
							switch (item) {
								case 0:
									chartView.setInterval(1);
									break;
								case 1:
									chartView.setInterval(5);
									break;
								case 2:
									chartView.setInterval(15);
									break;
								case 3:
									chartView.setInterval(30);
									break;
								case 4:
									chartView.setInterval(60);
									break;
								case 5:
									chartView.setInterval(240);
									break;
								case 6:
									chartView.setInterval(1440);
									break;
								case 7:
									chartView.setInterval(10080);
									break;
							}
						}
					});
					alertDialog = alertDialogBuilder.create();

					alertDialog.show();
				}
			}
		});

		typeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isConnected()) {
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(TTMain.this);
					int current = -1;
					final CharSequence[] items = {loadString(R.string.IDS_CHART_TYPE_BARS), loadString(R.string.IDS_CHART_TYPE_CANDLES), loadString(R.string.IDS_CHART_TYPE_LINES)};
					alertDialogBuilder.setTitle(loadString(R.string.IDS_CHART_TYPES));
					// Order 0 bars, 1 candles, 2 lines must match both the items array and the
					// switch in the listener.
					if (chartView.isBarsView())
						current = 0;
					else if (chartView.isCandlesView())
						current = 1;
					else if (chartView.isLinesView())
						current = 2;
					alertDialogBuilder.setSingleChoiceItems(items, current, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int item) {
							dialog.dismiss();
							switch (item) {
								case 0:
									chartView.setBarsView();
									break;
								case 1:
									chartView.setCandlesView();
									break;
								case 2:
									chartView.setLinesView();
									break;
							}
						}
					});
					alertDialog = alertDialogBuilder.create();

					alertDialog.show();
				}
			}
		});

		instrPropButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isConnected()) {
					showInstrumentProperty(chartView.getCurrency());
				}
			}
		});


		logButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The animation direction follows the current state. log_expanded flips only when
				// the animation ends, and only then is the new height applied.
				Animation animation = AnimationUtils.loadAnimation(TTMain.this, log_expanded ? R.anim.log_anim_collapse : R.anim.log_anim_expand);
				animation.setFillEnabled(true);
				animation.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						log_expanded = !log_expanded;

						if (log_expanded) {
							// The expanded height is padding128 and the collapsed height is
							// padding32, the same as the default set at startup.
							LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, (int) getResources().getDimension(R.dimen.padding128));
							logLayout.setLayoutParams(layoutParams);
							logButton.setImageResource(R.drawable.icon_311_l);
						} else {
							LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, (int) getResources().getDimension(R.dimen.padding32));
							logLayout.setLayoutParams(layoutParams);
							logButton.setImageResource(R.drawable.icon_310_l);
						}
					}
				});
				logLayout.startAnimation(animation);
			}
		});

		// subscribe views widgets for context menu
		registerForContextMenu(quotesView.getMainView());
		registerForContextMenu(chartView);
		registerForContextMenu(sumposView.getMainView());
		registerForContextMenu(positionsView.getMainView());
		registerForContextMenu(ordersView.getMainView());
		registerForContextMenu(marginView.getMainView());
		registerForContextMenu(acchistView.getMainView());
		registerForContextMenu(ordhistView.getMainView());

		isInstalledManually();
		prepareMainMenu();

		// create notification manager
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// This clears any notifications still shown before the notification channel is created.
		notificationManager.cancelAll();
		createNotificationChannel();


		// ui is ready
		if (isTabled) {
			// set orientation before setup
			WrapNew.setTabOrientation(this);

			tabHost.setup();

			addTab(R.string.IDS_CHART, R.drawable.icon_26_t, R.id.chart_frame);
			addTab(R.string.IDS_SUM_POSITIONS_T, R.drawable.icon_8_t, R.id.sumpos_frame);
			addTab(R.string.IDS_POSITIONS, R.drawable.icon_9_t, R.id.positions_frame);
			addTab(R.string.IDS_ORDERS, R.drawable.icon_10_t, R.id.orders_frame);
			addTab(R.string.IDS_MARGIN, R.drawable.icon_7_t, R.id.margin_frame);
			addTab(R.string.IDS_ACCHISTORY_T, R.drawable.icon_4_t, R.id.acchist_frame);
			addTab(R.string.IDS_ORDHISTORY_T, R.drawable.icon_11_t, R.id.ordhist_frame);

			// adjust tab title padding and show tab icons
			for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
				View view = tabHost.getTabWidget().getChildAt(i);
				final TextView tv = view.findViewById(android.R.id.title);
				if (languageID == 1049)
					tv.setPadding(15, 0, 15, 0);
				else
					tv.setPadding(5, 0, 5, 0);

				final ImageView icon = view.findViewById(android.R.id.icon);
				if (icon != null) {
					icon.setVisibility(View.VISIBLE);
					switch (i) {
						case 0:
							icon.setImageResource(R.drawable.icon_26_t);
							break;
						case 1:
							icon.setImageResource(R.drawable.icon_8_t);
							break;
						case 2:
							icon.setImageResource(R.drawable.icon_9_t);
							break;
						case 3:
							icon.setImageResource(R.drawable.icon_10_t);
							break;
						case 4:
							icon.setImageResource(R.drawable.icon_7_t);
							break;
						case 5:
							icon.setImageResource(R.drawable.icon_4_t);
							break;
						case 6:
							icon.setImageResource(R.drawable.icon_11_t);
							break;
						case 7:
							icon.setImageResource(R.drawable.icon_102_t);
							break;
					}
				}
			}

			tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
				@Override
				public void onTabChanged(String tabId) {
					// Tabs are told apart by their title text, so these strings must match the
					// ones passed to addTab. The page numbers skip 5: margin maps to 6.
					if (tabId.equals(loadString(R.string.IDS_CHART)))
						setCurrentTab(1);
					if (tabId.equals(loadString(R.string.IDS_SUM_POSITIONS_T)))
						setCurrentTab(2);
					if (tabId.equals(loadString(R.string.IDS_POSITIONS)))
						setCurrentTab(3);
					if (tabId.equals(loadString(R.string.IDS_ORDERS)))
						setCurrentTab(4);
					if (tabId.equals(loadString(R.string.IDS_MARGIN)))
						setCurrentTab(6);
					if (tabId.equals(loadString(R.string.IDS_ACCHISTORY_T)))
						setCurrentTab(7);
					if (tabId.equals(loadString(R.string.IDS_ORDHISTORY_T)))
						setCurrentTab(8);
				}
			});
			// In the tabbed layout the quotes panel stays visible next to every tab.
			findViewById(R.id.quotes_frame).setVisibility(View.VISIBLE);
		}

		// set active view
		setCurrentTab(view_page);

		// The first tick comes after 1000 ms and then every 1000 ms. It runs on the Timer's own
		// thread, not the UI thread, so sendNotify is called off the UI thread.
		timer = new Timer();
		timer.schedule(new OnTimerTask(this), 1000, 1000);

		// final tasks
		if (connection.auto_sort_addresses) {
			pDialog = ProgressDialog.show(this, loadString(R.string.IDS_LOADING_TEXT), loadString(R.string.IDS_LOADING_WAIT_FIELD), true);
			pDialogShown = true;
			connection.startSortAddresses(0);
		} else
			logon();

	}

	/**
	 * Posts an eTimer notification to the activity on each tick of the timer.
	 */
	public class OnTimerTask extends TimerTask {
		TTMain kernel;

		public OnTimerTask(TTMain kernel) {
			this.kernel = kernel;
		}

		@Override
		public void run() {
			kernel.sendNotify(Common.ClOperType.eTimer);
		}
	}

	public void loadStatesLanguage()
	{
		themeIsLight = true;
		languageID = 1033;
		String locale = this.getResources().getConfiguration().locale.getLanguage();
		if (locale.equalsIgnoreCase("ru")) languageID = 1049;
		else if (locale.equalsIgnoreCase("es")) languageID = 3082;
		else if (locale.equalsIgnoreCase("ja")) languageID = 1041;
		else if (locale.equalsIgnoreCase("vi")) languageID = 1066;
		else if (locale.equalsIgnoreCase("tr")) languageID = 1055;
		else if (locale.equalsIgnoreCase("pt")) languageID = 1046;
		else if (locale.equalsIgnoreCase("fr")) languageID = 1036;
		else if (locale.equalsIgnoreCase("zh")) // Chinese
		{
			// From API 26 the Chinese variant is chosen by WrapNew, with 1033 passed in.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) languageID = WrapNew.getChineseLanguage(languageID);
			else
			{
				locale = this.getResources().getConfiguration().locale.toString();
				// Only these exact locale strings are matched; any other Chinese variant keeps the
				// default 1033.
				if (locale.equalsIgnoreCase("zh_CN") || locale.equalsIgnoreCase("zh_CN_#Hans") || locale.equalsIgnoreCase("zh_MO_#Hans") || locale.equalsIgnoreCase("zh_HK_#Hans") || locale.equalsIgnoreCase("zh_SG_#Hans"))
					languageID = 2052;
				else if (locale.equalsIgnoreCase("zh_TW") || locale.equalsIgnoreCase("zh_TW_#Hant") || locale.equalsIgnoreCase("zh_HK_#Hant") || locale.equalsIgnoreCase("zh_MO_#Hant")) languageID = 1028;
			}
		}
		else if (locale.equalsIgnoreCase("fa"))
		{
			languageID = 1065;
			// Below API 17 Persian falls back to English and stores 1033, so the saved value read
			// in initLanguage overrides any earlier saved choice.
			if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR1)
			{
				languageID = 1033;
				SharedPreferences settings = getSharedPreferences("COMMON", Context.MODE_PRIVATE);
				if (settings != null)
				{
					SharedPreferences.Editor prefEditor = settings.edit();
					prefEditor.putInt("languageID", languageID);
					prefEditor.commit();
				}
			}
		}
		else if (locale.equalsIgnoreCase("ar"))
		{
			// Arabic always maps to English, and 1033 is stored so the saved value read in
			// initLanguage overrides any earlier saved choice.
			languageID = 1033;
			SharedPreferences settings = getSharedPreferences("COMMON", Context.MODE_PRIVATE);
			if (settings != null)
			{
				SharedPreferences.Editor prefEditor = settings.edit();
				prefEditor.putInt("languageID", languageID);
				prefEditor.commit();
			}
		}
		initLanguage();
	}

	public void initLanguage()
	{
		SharedPreferences settings = getSharedPreferences("COMMON", Context.MODE_PRIVATE);
		if (settings != null)
		{
			// A saved languageID wins over the one derived from the system locale; the derived
			// value is only the default.
			languageID = settings.getInt("languageID", languageID);
			setLanguage();
			// tabHost must already be set when isTabled is true.
			if (isTabled)
				for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++)
					((TextView) tabHost.getTabWidget().getChildAt(i).findViewById(android.R.id.title)).setPadding(5,
							0, 5, 0);
			themeIsLight = settings.getBoolean("app_theme", themeIsLight);
		}

		// Requires country_list to be non-null. It is cleared and rebuilt after setLanguage on
		// every call.
		country_list.clear();
		String[] items = loadString(R.string.country_list).split("\\,");
		for (String item : items)
		{
			// Entries without exactly one ':' are skipped; "a:b" maps key "a" to value "b".
			String[] country = item.split("\\:");
			if (country.length == 2) country_list.put(country[0], country[1]);
		}
	}

	public void setLanguage()
	{
		Resources res = getResources();

		DisplayMetrics dm = res.getDisplayMetrics();
		Configuration conf = res.getConfiguration();
		// Unknown IDs fall to English. Only 1028 and 2052 carry a country, Taiwan and China.
		switch (languageID)
		{
		case 1028:
			conf.locale = new Locale("zh", "TW");
			break;
		case 1033:
			conf.locale = new Locale("en");
			break;
		case 1036:
			conf.locale = new Locale("fr");
			break;
		case 1041:
			conf.locale = new Locale("ja");
			break;
		case 1046:
			conf.locale = new Locale("pt");
			break;
		case 1049:
			conf.locale = new Locale("ru");
			break;
		case 1055:
			conf.locale = new Locale("tr");
			break;
		case 1065: // set FA language
			// Same API 17 limit as in loadStatesLanguage: below it Persian is shown in English.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1)
			{
				conf.locale = new Locale("fa");
			}
			else conf.locale = new Locale("en");
			break;
		case 1066:
			conf.locale = new Locale("vi");
			break;
		case 2052:
			conf.locale = new Locale("zh", "CN");
			break;
		case 3082:
			conf.locale = new Locale("es");
			break;
		default:
			conf.locale = new Locale("en");
		}
		// Common.locale is kept equal to the locale pushed into the configuration below.
		Common.locale = conf.locale;
		// Layout direction, which gives right-to-left for Persian, can only be set from API 17.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1)
			conf.setLayoutDirection(Common.locale);
		// The shared Configuration object is changed in place and then applied to these resources.
		res.updateConfiguration(conf, dm);
	}

	public int getThemeId(boolean tabled)
	{
		// Returns 0, meaning no theme id, when not tabled.
		return tabled ? (themeIsLight ? R.style.AppThemeLight : R.style.AppThemeDark) : 0;
	}

	//quotes panel
	void slideQuotesPanel()
	{
		((LinearLayout) findViewById(R.id.quotes_view)).setVisibility(quotes_expanded ? View.VISIBLE : View.GONE);
		((TextView)findViewById(R.id.quotes_title)).setVisibility(quotes_expanded ? View.VISIBLE : View.GONE);
		LinearLayout layout = findViewById(R.id.toolbarQ0Layout);
		LinearLayout Qlayout = findViewById(R.id.toolbarQLayout);
		// Expanded panel lays both toolbars out horizontally; collapsed stacks them vertically.
		layout.setOrientation(quotes_expanded ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
		Qlayout.setOrientation(quotes_expanded ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
		slideLeftButton.setImageResource(quotes_expanded ? R.drawable.icon_323_t : R.drawable.icon_324_t);
	}

	//main menu
	void prepareMainMenu()
	{
		MenuItem connectItem = navigationView.getMenu().findItem(R.id.nav_connect);
		if (isConnected())
		{
			connectItem.setTitle(loadString(R.string.IDS_DISCONNECT));
			connectItem.setIcon(R.drawable.icon_3_m);
		}
		else
		{
			connectItem.setTitle(loadString(R.string.IDS_CONNECT));
			connectItem.setIcon(R.drawable.icon_2_m);
		}
	}

	@Override
	public boolean onSupportNavigateUp()
	{
		NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment);
		return NavigationUI.navigateUp(navController, appBarConfiguration) || super.onSupportNavigateUp();
	}

	private void setupDrawerContent(NavigationView navigationView)
	{
		navigationView.setNavigationItemSelectedListener(
				new NavigationView.OnNavigationItemSelectedListener()
				{
					@Override
					public boolean onNavigationItemSelected(MenuItem menuItem)
					{
						// Tab 5 is reached by no drawer item. The numbers passed to
						// onMainMenuCommand are command codes; items not listed do nothing but
						// still close the drawer.
						switch (menuItem.getItemId())
						{
							case R.id.nav_quotes:
								setCurrentTab(0);
								break;
							case R.id.nav_chart:
								setCurrentTab(1);
								break;
							case R.id.nav_sumpos:
								setCurrentTab(2);
								break;
							case R.id.nav_positions:
								setCurrentTab(3);
								break;
							case R.id.nav_orders:
								setCurrentTab(4);
								break;
							case R.id.nav_margin:
								setCurrentTab(6);
								break;
							case R.id.nav_acc_hist:
								setCurrentTab(7);
								break;
							case R.id.nav_ord_hist:
								setCurrentTab(8);
								break;
							case R.id.nav_connect:
								onMainMenuCommand(1);
								break;
							case R.id.nav_new_account:
								onMainMenuCommand(11);
								break;
							case R.id.nav_acc_property:
								onMainMenuCommand(15);
								break;
							case R.id.nav_settings:
								onMainMenuCommand(36);
								break;
							case R.id.nav_about:
								onMainMenuCommand(41);
								break;
							case R.id.nav_language:
								onMainMenuCommand(46);
								break;
						}
						// Every selection closes the drawer and is reported as handled.
						drawerLayout.closeDrawer(GravityCompat.START);
						return true;
					}
				});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onBackPressed()
	{
		// An open drawer takes the back press; otherwise the user must confirm the exit.
		if (drawerLayout.isDrawerOpen(GravityCompat.START)) drawerLayout.closeDrawer(GravityCompat.START);
		else
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.IDS_EXIT_QUESTION).setCancelable(false)
					.setPositiveButton(R.string.IDS_YES, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int id)
						{
							dialog.dismiss();
							// If the language changed, these dictionary files are deleted before
							// the activity finishes.
							if (languageChanged)
							{
								new File(getFilesDir(), getDictionaryPath("AHTypesDict.dat")).delete();
								new File(getFilesDir(), getDictionaryPath("OHTypesDict.dat")).delete();
								new File(getFilesDir(), getDictionaryPath("res.txt")).delete();
							}
							finish();
						}
					}).setNegativeButton(R.string.IDS_NO, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int id)
				{
					dialog.dismiss();
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	public void isInstalledManually()
	{
		// Always false.
		app_installed_manually = false;
	}

	public boolean isRTL()
	{
		return getResources().getBoolean(R.bool.is_right_to_left);
    }

	private int getCheckedItem()
	{
		Menu menu = navigationView.getMenu();
		for (int i = 0; i < menu.size(); i++)
		{
			if (menu.getItem(i).isChecked()) return i;
		}
		// -1 when no top-level item is checked; the index counts top-level menu items only.
		return -1;
	}

    /**
     * Language choice entry. It displays name and sorts by name, and id is the value stored as
     * languageID.
     */
    public class ListItem implements Comparable<ListItem>
    {
        String name;
        int id;

        public ListItem(String _name,int _id)
        {
            name=_name;
            id=_id;
        }

        @Override
        public String toString() {
            return name;
        }

        @Override
        public int compareTo(ListItem l)
        {
            // Compares names case-insensitively by upper-casing both with the default locale, so
            // the order can change with the device locale.
            return toString().toUpperCase(Locale.getDefault()).compareTo(l.toString().toUpperCase(Locale.getDefault()));
        }

    }

    /**
     * Page numbers are 0 quotes, 1 chart, 2 summary positions, 3 positions, 4 orders, 6 margin, 7
     * account history and 8 order history. No page uses 5, so 5 and any other value fall to the
     * default case, which hides the deal and order buttons. view_page is updated only at the end,
     * so it still holds the previous page while this method runs.
     */
    public void setCurrentTab(int page)
    {
        //switch to page at first
        if (isTabled)
        {
            switch (page)
            {
                case 1:
                    tabHost.setCurrentTab(0);
                    break;
                case 2:
                    tabHost.setCurrentTab(1);
                    break;
                case 3:
                    tabHost.setCurrentTab(2);
                    break;
                case 4:
                    tabHost.setCurrentTab(3);
                    break;
                case 6:
                    tabHost.setCurrentTab(4);
                    break;
                case 7:
                    tabHost.setCurrentTab(5);
                    break;
                case 8:
                    tabHost.setCurrentTab(6);
                    break;
            }
            findViewById(R.id.quotes_frame).setVisibility(View.VISIBLE);
            // Tabbed layout always shows the quotes frame, so its in-use, currency and quote-sort
            // buttons stay visible. The later cases hide the in-use and currency buttons only when
            // isTabled is false.
            inuseButton.setVisibility(View.VISIBLE);
            currencyDlgButton.setVisibility(View.VISIBLE);
            sortQButton.setVisibility(View.VISIBLE);
        }
        else
        {
            MenuItem checkedItem = navigationView.getCheckedItem();
            // Stays 0 when nothing is checked, so any page then sets its drawer item.
            int checkedID = 0;
            if (checkedItem != null)
                checkedID = checkedItem.getItemId();

            switch (page)
            {
                case 0:
                    // The drawer item is set only when a different one is checked.
                    if (checkedID != R.id.nav_quotes) navigationView.setCheckedItem(R.id.nav_quotes);
                    break;
                case 1:
                    if (checkedID != R.id.nav_chart) navigationView.setCheckedItem(R.id.nav_chart);
                    break;
                case 2:
                    if (checkedID != R.id.nav_sumpos) navigationView.setCheckedItem(R.id.nav_sumpos);
                    break;
                case 3:
                    if (checkedID != R.id.nav_positions) navigationView.setCheckedItem(R.id.nav_positions);
                    break;
                case 4:
                    if (checkedID != R.id.nav_orders) navigationView.setCheckedItem(R.id.nav_orders);
                    break;
                case 6:
                    if (checkedID != R.id.nav_margin) navigationView.setCheckedItem(R.id.nav_margin);
                    break;
                case 7:
                    if (checkedID != R.id.nav_acc_hist) navigationView.setCheckedItem(R.id.nav_acc_hist);
                    break;
                case 8:
                    if (checkedID != R.id.nav_ord_hist) navigationView.setCheckedItem(R.id.nav_ord_hist);
                    break;
            }
            // Single-pane layout shows exactly one frame and hides the rest. They are made
            // INVISIBLE rather than GONE, so their layout is kept.
            findViewById(R.id.quotes_frame).setVisibility(page == 0 ? View.VISIBLE : View.INVISIBLE);
            findViewById(R.id.chart_frame).setVisibility(page == 1 ? View.VISIBLE : View.INVISIBLE);
            findViewById(R.id.sumpos_frame).setVisibility(page == 2 ? View.VISIBLE : View.INVISIBLE);
            findViewById(R.id.positions_frame).setVisibility(page == 3 ? View.VISIBLE : View.INVISIBLE);
            findViewById(R.id.orders_frame).setVisibility(page == 4 ? View.VISIBLE : View.INVISIBLE);
            findViewById(R.id.margin_frame).setVisibility(page == 6 ? View.VISIBLE : View.INVISIBLE);
            findViewById(R.id.acchist_frame).setVisibility(page == 7 ? View.VISIBLE : View.INVISIBLE);
            findViewById(R.id.ordhist_frame).setVisibility(page == 8 ? View.VISIBLE : View.INVISIBLE);
        }
        switch (page) {
            case 0:
                dealButton.setVisibility(View.VISIBLE);
                orderButton.setVisibility(View.VISIBLE);
                closePositionsButton.setVisibility(View.GONE);
                closeOrdersButton.setVisibility(View.GONE);
                indicatorsButton.setVisibility(View.GONE);
                gobjectsButton.setVisibility(View.GONE);
                crosshairButton.setVisibility(View.GONE);
                inuseButton.setVisibility(View.VISIBLE);
                currencyDlgButton.setVisibility(View.VISIBLE);
                unlockButton.setVisibility(View.GONE);
                refreshButton.setVisibility(View.GONE);
                filterButton.setVisibility(View.GONE);
                sortButton.setVisibility(View.VISIBLE);
                autoscrollButton.setVisibility(View.GONE);
                instrumentButton.setVisibility(View.GONE);
                intervalButton.setVisibility(View.GONE);
                typeButton.setVisibility(View.GONE);
                instrPropButton.setVisibility(View.GONE);
                logLayout.setVisibility(View.VISIBLE);
                break;
            case 4:
                dealButton.setVisibility(View.VISIBLE);
                orderButton.setVisibility(View.VISIBLE);
                closePositionsButton.setVisibility(View.GONE);
                closeOrdersButton.setVisibility(View.VISIBLE);
                indicatorsButton.setVisibility(View.GONE);
                gobjectsButton.setVisibility(View.GONE);
                crosshairButton.setVisibility(View.GONE);
                if (!isTabled) {
                    inuseButton.setVisibility(View.GONE);
                    currencyDlgButton.setVisibility(View.GONE);
                }
                unlockButton.setVisibility(View.GONE);
                refreshButton.setVisibility(View.GONE);
                filterButton.setVisibility(View.GONE);
                sortButton.setVisibility(View.VISIBLE);
                autoscrollButton.setVisibility(View.GONE);
                instrumentButton.setVisibility(View.GONE);
                intervalButton.setVisibility(View.GONE);
                typeButton.setVisibility(View.GONE);
                instrPropButton.setVisibility(View.GONE);
                logLayout.setVisibility(View.VISIBLE);
                break;
            case 6:
                dealButton.setVisibility(View.VISIBLE);
                orderButton.setVisibility(View.VISIBLE);
                closePositionsButton.setVisibility(View.GONE);
                closeOrdersButton.setVisibility(View.GONE);
                indicatorsButton.setVisibility(View.GONE);
                gobjectsButton.setVisibility(View.GONE);
                crosshairButton.setVisibility(View.GONE);
                if (!isTabled) {
                    inuseButton.setVisibility(View.GONE);
                    currencyDlgButton.setVisibility(View.GONE);
                }
                unlockButton.setVisibility(View.GONE);
                refreshButton.setVisibility(View.GONE);
                filterButton.setVisibility(View.GONE);
                sortButton.setVisibility(View.GONE);
                autoscrollButton.setVisibility(View.GONE);
                instrumentButton.setVisibility(View.GONE);
                intervalButton.setVisibility(View.GONE);
                typeButton.setVisibility(View.GONE);
                instrPropButton.setVisibility(View.GONE);
                logLayout.setVisibility(View.VISIBLE);
                break;
            case 7:
                dealButton.setVisibility(View.VISIBLE);
                orderButton.setVisibility(View.VISIBLE);
                closePositionsButton.setVisibility(View.GONE);
                closeOrdersButton.setVisibility(View.GONE);
                indicatorsButton.setVisibility(View.GONE);
                gobjectsButton.setVisibility(View.GONE);
                crosshairButton.setVisibility(View.GONE);
                if (!isTabled) {
                    inuseButton.setVisibility(View.GONE);
                    currencyDlgButton.setVisibility(View.GONE);
                }
                unlockButton.setVisibility(View.GONE);
                refreshButton.setVisibility(View.VISIBLE);
                filterButton.setVisibility(View.VISIBLE);
                sortButton.setVisibility(View.VISIBLE);
                autoscrollButton.setVisibility(View.GONE);
                instrumentButton.setVisibility(View.GONE);
                intervalButton.setVisibility(View.GONE);
                typeButton.setVisibility(View.GONE);
                instrPropButton.setVisibility(View.GONE);
                logLayout.setVisibility(View.VISIBLE);
                // History is reloaded every time the page is shown. The view may not exist yet, so
                // null is skipped.
                if (acchistView != null)
                    acchistView.loadHistory();
                break;
            case 8:
                dealButton.setVisibility(View.VISIBLE);
                orderButton.setVisibility(View.VISIBLE);
                closePositionsButton.setVisibility(View.GONE);
                closeOrdersButton.setVisibility(View.GONE);
                indicatorsButton.setVisibility(View.GONE);
                gobjectsButton.setVisibility(View.GONE);
                crosshairButton.setVisibility(View.GONE);
                if (!isTabled) {
                    inuseButton.setVisibility(View.GONE);
                    currencyDlgButton.setVisibility(View.GONE);
                }
                unlockButton.setVisibility(View.GONE);
                refreshButton.setVisibility(View.VISIBLE);
                filterButton.setVisibility(View.VISIBLE);
                sortButton.setVisibility(View.VISIBLE);
                autoscrollButton.setVisibility(View.GONE);
                instrumentButton.setVisibility(View.GONE);
                intervalButton.setVisibility(View.GONE);
                typeButton.setVisibility(View.GONE);
                instrPropButton.setVisibility(View.GONE);
                logLayout.setVisibility(View.VISIBLE);
                if (ordhistView != null)
                    ordhistView.loadHistory();
                break;
            case 1:
                dealButton.setVisibility(View.VISIBLE);
                orderButton.setVisibility(View.VISIBLE);
                closePositionsButton.setVisibility(View.GONE);
                closeOrdersButton.setVisibility(View.GONE);
                indicatorsButton.setVisibility(View.VISIBLE);
                gobjectsButton.setVisibility(View.VISIBLE);
                crosshairButton.setVisibility(View.VISIBLE);
                if (!isTabled) {
                    inuseButton.setVisibility(View.GONE);
                    currencyDlgButton.setVisibility(View.GONE);
                }
                unlockButton.setVisibility(View.GONE);
                refreshButton.setVisibility(View.GONE);
                filterButton.setVisibility(View.GONE);
                sortButton.setVisibility(View.GONE);
                autoscrollButton.setVisibility(View.VISIBLE);
                instrumentButton.setVisibility(View.VISIBLE);
                intervalButton.setVisibility(View.VISIBLE);
                typeButton.setVisibility(View.VISIBLE);
                instrPropButton.setVisibility(View.VISIBLE);
                // In right-to-left layout the start of the toolbar is at its right edge. The
                // scroll is delayed by 100 ms so it runs after the chart buttons made visible
                // above have been laid out.
                if (isRTL()) {
                    toolbarScrollView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            toolbarScrollView.fullScroll(View.FOCUS_RIGHT);
                        }
                    }, 100);
                }
                // The chart page is the only one that hides the log area.
                logLayout.setVisibility(View.GONE);
                break;
            case 2:
                dealButton.setVisibility(View.VISIBLE);
                orderButton.setVisibility(View.VISIBLE);
                closePositionsButton.setVisibility(View.VISIBLE);
                closeOrdersButton.setVisibility(View.GONE);
                indicatorsButton.setVisibility(View.GONE);
                gobjectsButton.setVisibility(View.GONE);
                crosshairButton.setVisibility(View.GONE);
                if (!isTabled) {
                    inuseButton.setVisibility(View.GONE);
                    currencyDlgButton.setVisibility(View.GONE);
                }
                unlockButton.setVisibility(View.GONE);
                refreshButton.setVisibility(View.GONE);
                filterButton.setVisibility(View.GONE);
                sortButton.setVisibility(View.VISIBLE);
                autoscrollButton.setVisibility(View.GONE);
                instrumentButton.setVisibility(View.GONE);
                intervalButton.setVisibility(View.GONE);
                typeButton.setVisibility(View.GONE);
                instrPropButton.setVisibility(View.GONE);
                logLayout.setVisibility(View.VISIBLE);
                break;
            case 3:
                dealButton.setVisibility(View.VISIBLE);
                orderButton.setVisibility(View.VISIBLE);
                closePositionsButton.setVisibility(View.VISIBLE);
                closeOrdersButton.setVisibility(View.GONE);
                indicatorsButton.setVisibility(View.GONE);
                gobjectsButton.setVisibility(View.GONE);
                crosshairButton.setVisibility(View.GONE);
                if (!isTabled) {
                    inuseButton.setVisibility(View.GONE);
                    currencyDlgButton.setVisibility(View.GONE);
                }
                unlockButton.setVisibility(View.VISIBLE);
                refreshButton.setVisibility(View.GONE);
                filterButton.setVisibility(View.GONE);
                sortButton.setVisibility(View.VISIBLE);
                autoscrollButton.setVisibility(View.GONE);
                instrumentButton.setVisibility(View.GONE);
                intervalButton.setVisibility(View.GONE);
                typeButton.setVisibility(View.GONE);
                instrPropButton.setVisibility(View.GONE);
                logLayout.setVisibility(View.VISIBLE);
                break;
            default:
                dealButton.setVisibility(View.GONE);
                orderButton.setVisibility(View.GONE);
                closePositionsButton.setVisibility(View.GONE);
                closeOrdersButton.setVisibility(View.GONE);
                indicatorsButton.setVisibility(View.GONE);
                gobjectsButton.setVisibility(View.GONE);
                crosshairButton.setVisibility(View.GONE);
                if (!isTabled) {
                    inuseButton.setVisibility(View.GONE);
                    currencyDlgButton.setVisibility(View.GONE);
                }
                unlockButton.setVisibility(View.GONE);
                refreshButton.setVisibility(View.GONE);
                filterButton.setVisibility(View.GONE);
                sortButton.setVisibility(View.GONE);
                autoscrollButton.setVisibility(View.GONE);
                instrumentButton.setVisibility(View.GONE);
                intervalButton.setVisibility(View.GONE);
                typeButton.setVisibility(View.GONE);
                instrPropButton.setVisibility(View.GONE);
                logLayout.setVisibility(View.VISIBLE);
                break;
        }
        view_page = page;
    }

    /**
     * Every access to customDialogs is made while holding its lock.
     */
    public void appendWindow(IReceiverWnd w)
    {
        synchronized (customDialogs)
        {
            customDialogs.add(w);
        }
    }

    /**
     * Removes every entry that is the same object as w, compared by reference, and adds nothing. A
     * duplicate entry is removed too.
     */
    public void replaceWindow(IReceiverWnd w)
    {
        synchronized (customDialogs)
        {
            for (int i = 0; i < customDialogs.size(); i++)
            {
                IReceiverWnd ws = customDialogs.get(i);
                if (ws == w)
                {
                    // Setting i to -1 makes the loop increment bring it back to 0, so the scan
                    // restarts after each removal.
                    customDialogs.remove(i);
                    // restart the scan from the first element
                    i = -1;
                }
            }
        }
    }

    /**
     * Receivers 0 and 1 go to every registered window. Any other receiver goes only to windows
     * whose isMineRequest accepts it. Every matching window is called even after one returns true,
     * and the result is true if any of them returned true. The loop runs over a copy, so a
     * callback may dismiss its window (replaceWindow) or open another (appendWindow).
     */
    public boolean notifyWindows(Common.ClOperType operType, int receiver, int res, long optype, long tiket, String symbol, String descr, String lang, String oper) {
        boolean retval = false;
        synchronized (customDialogs)
        {
            for( IReceiverWnd w : customDialogs.toArray(new IReceiverWnd[0]))
            {
                if (receiver == 0 || receiver == 1 || w.isMineRequest(receiver))
                    if (w.onReceiveData(operType, receiver, res, optype, tiket, symbol, descr, lang, oper))
                        retval = true;
            }
        }
        return retval;
    }

    public boolean notifyWindows(Common.ClOperType operType, int receiver, int res, long optype, long tiket, String symbol, String descr) {
        // Overload for callers with no lang or oper value; both are passed as empty strings.
        return notifyWindows(operType, receiver, res, optype, tiket, symbol, descr, "", "");

    }


    /**
     * Handles main menu ids. Ids 3 to 14 open pages (3→0, 4→1, 5→2, 6→3, 7→4, 9→6, 13→7, 14→8).
     * Ids 8 and 12 and any other unlisted id do nothing.
     */
    public void onMainMenuCommand(int id) {
        switch (id) {
            case 36:
                // A new menu is built every time, before the dialog is requested.
                settingsMenu = new IconContextMenu(this, 2);
                showDialog(2);
                break;
            case 41:
                AboutDlg aboutDlg = new AboutDlg();
                aboutDlg.show(getSupportFragmentManager(), "AboutDlg");
                break;
            case 46:
            {

                List<ListItem> items = new ArrayList<ListItem>();
                items.add(new ListItem(loadString(R.string.IDS_LANGUAGE_ENGLISH), 0x409));
                items.add(new ListItem(loadString(R.string.IDS_LANGUAGE_JAPANESE), 0x411));
                items.add(new ListItem(loadString(R.string.IDS_LANGUAGE_RUSSIAN), 0x419));
                items.add(new ListItem(loadString(R.string.IDS_LANGUAGE_SPANISH), 0xC0A));
                items.add(new ListItem(loadString(R.string.IDS_LANGUAGE_CHINESE), 0x804));
                items.add(new ListItem(loadString(R.string.IDS_LANGUAGE_CHINESE_TRADITIONAL), 0x404));
                items.add(new ListItem(loadString(R.string.IDS_LANGUAGE_PORTUGUESE), 0x416));
                items.add(new ListItem(loadString(R.string.IDS_LANGUAGE_TURKISH), 0x41F));
                items.add(new ListItem(loadString(R.string.IDS_LANGUAGE_VIETNAMESE), 0x42A));
                items.add(new ListItem(loadString(R.string.IDS_LANGUAGE_FRENCH), 0x40C));

                // Farsi is offered only from API 17, the level where the platform's right-to-left
                // layout support starts.
                if (Build.VERSION.SDK_INT >= 17)
                    items.add(new ListItem(loadString(R.string.IDS_LANGUAGE_FARSI), 0x429));


                // Sorting by display name means list positions differ from the order added, so the
                // current selection must be found after the sort.
                Collections.sort(items);

                // Stays -1 when languageID matches no entry, so the dialog opens with nothing
                // preselected.
                int selected = -1;

                for (int i = 0; i < items.size(); i++) {
                    if (items.get(i).id == languageID) {
                        selected = i;
                        break;
                    }
                }

                List<String> items2 = new ArrayList<String>();
                for (int i = 0; i < items.size(); i++)
                    items2.add(items.get(i).toString());
                final CharSequence[] charSequences = items2.toArray(new CharSequence[items2.size()]);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(loadString(R.string.IDS_LANGUAGE));
                builder.setSingleChoiceItems(charSequences, selected, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        dialog.dismiss();
                        // Picking the language already in use only closes the dialog.
                        if (items.get(item).id != languageID) {
                            languageID = items.get(item).id;
                            //save id to common preferences
                            SharedPreferences settings1 = getSharedPreferences("COMMON", 0);
                            if (settings1 != null) {
                                SharedPreferences.Editor editor1 = settings1.edit();
                                editor1.putInt("languageID", languageID);
                                // commit writes to storage synchronously, so the id is saved
                                // before the notice is shown. languageChanged is set only when the
                                // preferences could be obtained.
                                editor1.commit();
                                languageChanged = true;
                            }
                            // The new language is not applied here. The user only gets a message,
                            // and this dialog can be closed only with its button.
                            AlertDialog.Builder builder1 = new AlertDialog.Builder(TTMain.this);
                            builder1.setMessage(loadString(R.string.IDS_LANGUAGE_QUESTION))
                                    .setCancelable(false)
                                    .setPositiveButton(loadString(R.string.IDS_OK), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.dismiss();
                                        }
                                    });
                            AlertDialog alert = builder1.create();
                            alert.show();
                        }
                    }
                });
                // The language dialog is kept in alertDialog.
                alertDialog = builder.create();
                alertDialog.show();
            }
            break;
            // Ids 1 and 2 both act as toggles with the same result: log in when disconnected and
            // disconnect when connected.
            case 1:
                if (!isConnected())
                    login();
                else
                    disconnect();
                break;
            case 2:
                if (isConnected())
                    disconnect();
                else
                    login();
                break;

            case 3:
                setCurrentTab(0);
                break;
            case 4:
                setCurrentTab(1);
                break;
            case 5:
                setCurrentTab(2);
                break;
            case 6:
                setCurrentTab(3);
                break;
            case 7:
                setCurrentTab(4);
                break;
            case 9:
                setCurrentTab(6);
                break;
            case 13:
                setCurrentTab(7);
                break;
            case 14:
                setCurrentTab(8);
                break;
            case 10:
                TTMain.this.finish();
                break;
            case 11: //new account
                createNewAccount();
                break;
            case 15: //account property
                // Account properties open only while connected. Otherwise the command does
                // nothing.
                if (isConnected()) {
                    AccountPropertyDlg accPropDlg = new AccountPropertyDlg();
                    accPropDlg.show(getSupportFragmentManager(), "AccountPropertyDlg");
                    return;
                }
                break;
        }
    }

	/**
	 * English resources are used only for right-to-left locales, and only on API 17 and later.
	 * Otherwise the localized resources are returned.
	 */
	private Resources getEnglishResources() {
		if (!isRTL())
			return getResources();
		if (Build.VERSION.SDK_INT >= 17)
			return WrapNew.getEnglishResources(this);
		return getResources();
	}
	
	public TVersion getAppVersion()
	{
		return appVersion;
	}
	
	public int getLanguageID()
	{
		return languageID;
	}
	
	public String getRealIBCode()
	{
		return ibCodeReal;
	}
	
	public String getDemoIBCode()
	{
		return ibCodeDemo;
	}
	
	public int getNextOperId()
	{
		// Does not advance lastOperId, so repeated calls return the same id until the connection
		// updates it.
		return connection.lastOperId + 1;
	}

	public boolean isConnected()
	{
		return connection.isConnected;
	}

	public boolean isReal()
	{
		return connection.isReal;
	}

	public int getReconnectTime()
	{
		return connection.reconnect;
	}

	public Connection.ConnLogin getCurrentLogin()
	{
		return connection.getCurrentLogin();
	}

	public String getSafeLoginName()
	{
		return connection.getSafeLoginName();
	}

	public boolean isLoginChanged()
	{
		return login_changed;
	}

	public String loadString(int res_id)
	{
		return getResources().getString(res_id);
	}

	public String loadStringEn(int res_id)
	{
		return getEnglishResources().getString(res_id);
	}

	/**
	 * Under a right-to-left locale the English text is returned in place of the localized one.
	 */
	public String loadStringEx(int res_id)
	{
		if (isRTL())
			return loadStringEn(res_id);
		return loadString(res_id);
	}
	
	public String getIndicatorName(int indicator_id)
	{
		// Maps a numeric indicator id to its display name. 0 is the main chart, and unknown ids
		// give an empty string.
		switch (indicator_id)
		{
			case 1:			return loadString(R.string.IDS_INDICATORS_MA);
			case 11:		return loadString(R.string.IDS_INDICATORS_ICHIMOKU);
			case 15:		return loadString(R.string.IDS_INDICATORS_ALLIGATOR);
			case 16:		return loadString(R.string.IDS_INDICATORS_GATOR);
			case 2:			return loadString(R.string.IDS_INDICATORS_MACD);
			case 22:		return loadString(R.string.IDS_INDICATORS_OSMA);
			case 5:			return loadString(R.string.IDS_INDICATORS_MOMENTUM);
			case 7:			return loadString(R.string.IDS_INDICATORS_RSI);
			case 27:		return loadString(R.string.IDS_INDICATORS_VOLUMES);
			case 17:		return loadString(R.string.IDS_INDICATORS_BW_MFI);
			case 24:		return loadString(R.string.IDS_INDICATORS_MFI);
			case 23:		return loadString(R.string.IDS_INDICATORS_ACCUMULATION);
			case 26:		return loadString(R.string.IDS_INDICATORS_OBV);
			case 3:			return loadString(R.string.IDS_INDICATORS_BOLLINGER);
			case 4:			return loadString(R.string.IDS_INDICATORS_ENVELOPE);
			case 14:		return loadString(R.string.IDS_INDICATORS_FRACTALS);
			case 18:		return loadString(R.string.IDS_INDICATORS_ATR);
			case 25:		return loadString(R.string.IDS_INDICATORS_FRC);
			case 9:			return loadString(R.string.IDS_INDICATORS_PARABOLIC);
			case 13:		return loadString(R.string.IDS_INDICATORS_ACCELERATOR);
			case 12:		return loadString(R.string.IDS_INDICATORS_AWESOME);
			case 21:		return loadString(R.string.IDS_INDICATORS_PERCENT_RANGE);
			case 8:			return loadString(R.string.IDS_INDICATORS_STOCHASTIC);
			case 6:			return loadString(R.string.IDS_INDICATORS_CCI);
			case 19:		return loadString(R.string.IDS_INDICATORS_DEM);
			case 20:		return loadString(R.string.IDS_INDICATORS_RVI);
			case 10:		return loadString(R.string.IDS_INDICATORS_ADX);
			case 0:			return loadString(R.string.IDS_INDICATORS_MAIN);
			default:	return "";
		}
	}

	public void prepareSettingsMenu(Dialog id)
	{
		// Items are rebuilt on every preparation so their enabled states stay current. Without the
		// reset they would pile up.
		settingsMenu.resetItems();

		final int TRADE_SETTINGS		= 34;
		final int MISC_SETTINGS			= 35;

		Resources res = getResources();
		// The last argument is !isConnected(), so these items follow the connection state at the
		// moment the menu is built. The click handler checks isConnected() again because the state
		// can change before a click.
		settingsMenu.addItem(res, loadString(R.string.IDS_USED_CURRENCIES), R.drawable.icon_98_m, 18, !isConnected());
		settingsMenu.addItem(res, loadString(R.string.IDS_CURRENCY_BROWSER), R.drawable.icon_302_m, 19, !isConnected());
		// An empty item with icon -1 and id 0. No case in the click handler matches id 0.
		settingsMenu.addItem(res, "", -1, 0, true);
		settingsMenu.addItem(res, loadString(R.string.IDS_CHANGE_PASSWORD), R.drawable.icon_17_m, 16, !isConnected());
		settingsMenu.addItem(res, loadString(R.string.IDS_CHANGE_PHONE_PASSWORD), R.drawable.icon_18_m, 17, !isConnected());
		settingsMenu.addItem(res, "", -1, 0, true);
		settingsMenu.addItem(res, loadString(R.string.IDS_TRADE_SETTINGS), R.drawable.icon_303_m, TRADE_SETTINGS, !isConnected());
		settingsMenu.addItem(res, loadString(R.string.IDS_MISC_SETTINGS), R.drawable.icon_304_m, MISC_SETTINGS, !isConnected());
		settingsMenu.addItem(res, "", -1, 0, true);
		settingsMenu.addItem(res, loadString(R.string.IDS_APP_THEME), R.drawable.icon_332_m, 55);
		settingsMenu.addItem(res, loadString(R.string.IDS_CHART_COLOR_SCHEME), R.drawable.icon_327_m, 48);
		settingsMenu.addItem(res, loadString(R.string.IDS_LOGINS), R.drawable.icon_96_m, 20);
		settingsMenu.addItem(res, loadString(R.string.IDS_NETWORK), R.drawable.icon_305_m, 21);

		settingsMenu.setOnClickListener(new IconContextMenu.IconContextMenuOnClickListener()
		{
			// Must overwrite onClick function of IconContextMenuOnClickListener
			public void onClick(int menuId)
			{
				switch (menuId)
				{
					case TRADE_SETTINGS: {
						if (isConnected())
							new SettingsTradeDlg().show(getSupportFragmentManager(), "SettingsTradeDlg");
						break;
					}
					case MISC_SETTINGS: {
						if (isConnected())
							new SettingsMiscDlg().show(getSupportFragmentManager(), "SettingsMiscDlg");
						break;
					}
					case 16:
						if (isConnected()) {
							ChangePasswordDlg dlg = new ChangePasswordDlg();
							Bundle args = new Bundle();
							args.putBoolean("isPhone", false);
							dlg.setArguments(args);
							dlg.show(getSupportFragmentManager(), "ChangePasswordDlg");
						}
						break;
					case 17:
						if (isConnected()) {
							ChangePasswordDlg dlg = new ChangePasswordDlg();
							Bundle args = new Bundle();
							args.putBoolean("isPhone", true);
							dlg.setArguments(args);
							dlg.show(getSupportFragmentManager(), "ChangePasswordDlg");
						}
						break;
					case 18:
						if (isConnected())
							new CurrenciesInUsedDlg().show(getSupportFragmentManager(), "CurrenciesInUsedDlg");
						break;
					case 19:
						if (isConnected())
							new CurrenciesBrowserDlg().show(getSupportFragmentManager(), "CurrenciesBrowserDlg");
						break;
					case 48:
						new ChartColorSchemeDlg().show(getSupportFragmentManager(), "ChartColorSchemeDlg");
						break;
					case 20:
						new LoginsDlg().show(getSupportFragmentManager(), "LoginsDlg");
						break;
					case 21:
						// Stops the address sort before the network dialog opens.
						connection.stopSortAddresses(true);
						new NetworkDlg().show(getSupportFragmentManager(), "NetworkDlg");
						break;
					case 55:
						ArrayList<ListItem> items = new ArrayList<>();
						final int ID_APP_THEME_LIGNT			= 1;
						final int ID_APP_THEME_DARK			= 0;
						items.add(new ListItem(loadString(R.string.IDS_APP_THEME_LIGNT), ID_APP_THEME_LIGNT));
						items.add(new ListItem(loadString(R.string.IDS_APP_THEME_DARK), ID_APP_THEME_DARK));
						int sel = 0;
						// Finds the index of the current theme. If nothing matches, the loop ends
						// at items.size(), and -1 then means no item is pre-checked.
						for (sel = 0; sel < items.size(); sel++)
							if ((items.get(sel).id == ID_APP_THEME_LIGNT) == themeIsLight)
								break;
						if (sel >= items.size())
							sel = -1;
						List<CharSequence> pairedDevicesNames = new ArrayList<>();

						for (int i=0; i < items.size(); i++)
							pairedDevicesNames.add(items.get(i).toString());

						CharSequence[] cs = pairedDevicesNames.toArray(new CharSequence[pairedDevicesNames.size()]);
						AlertDialog.Builder builder = new AlertDialog.Builder(TTMain.this);
						builder.setTitle(loadString(R.string.IDS_APP_THEME));
						builder.setSingleChoiceItems(cs, sel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								// which indexes items, so items and cs must stay in the same
								// order.
								boolean theme = items.get(which).id == ID_APP_THEME_LIGNT;
								// Choosing the current theme writes nothing and shows no prompt.
								if (theme == themeIsLight)
									return;
								// Only the stored preference changes here. The running activity
								// keeps its current theme.
								SharedPreferences sp = getSharedPreferences("COMMON", 0);
								if (sp != null) {
									SharedPreferences.Editor e = sp.edit();
									e.putBoolean("app_theme", theme);
									e.commit();
								}
								AlertDialog.Builder builder = new AlertDialog.Builder(TTMain.this);
								builder.setMessage(loadString(R.string.IDS_THEME_QUESTION))
										.setCancelable(false)
										.setPositiveButton(loadString(R.string.IDS_OK), new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												dialog.dismiss();
											}
										});
								AlertDialog alert = builder.create();
								alert.show();
							}
						});
						// Kept in a field so the theme chooser stays reachable after this handler
						// returns.
						alertDialog = builder.create();
						alertDialog.show();
						break;
				}
			}
		});

		// Binds the freshly built items and click handler to the dialog being prepared.
		settingsMenu.initDialog(id);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.main, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View src, ContextMenu.ContextMenuInfo menuInfo)
	{
		// Only one context menu may be open at a time. The flag is set just before show and
		// cleared in onContextMenuClosed, which runs on item click and on dismiss.
		if (contextMenuRaised)
			return;

		IconContextMenu cm = new IconContextMenu(this, 0);
		cm.resetItems();

		// Every view field must be non-null here. Each view adds only the items that belong to
		// src.
		quotesView.onCreateContextMenu(cm, src);
		chartView.onCreateContextMenu(cm, src);
		sumposView.onCreateContextMenu(cm, src);
		positionsView.onCreateContextMenu(cm, src);
		ordersView.onCreateContextMenu(cm, src);
		marginView.onCreateContextMenu(cm, src);
		acchistView.onCreateContextMenu(cm, src);
		ordhistView.onCreateContextMenu(cm, src);

		// No view added an item for this source, so no dialog is shown and the flag stays clear.
		if (cm.isEmpty())
			return;

		Dialog dialog = cm.createMenu("");

		cm.setOnClickListener(new IconContextMenu.IconContextMenuOnClickListener()
			{
				public void onClick(int menuId)
				{
					onContextItemSelected(menuId);
					// закрываем объект контекстного меню
					onContextMenuClosed();
				}
			}
		);

		dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
			{
				public void onDismiss(DialogInterface dialog)
				{
					onContextMenuClosed();
				}
			}
		);

		contextMenuRaised = true;
		dialog.show();
	}

	public void onContextItemSelected(int menuId)
	{
		switch (menuId)
		{
			case 15:
				if (isConnected())
					new AccountPropertyDlg().show(getSupportFragmentManager(), "AccountPropertyDlg");
				break;

			case 18:
				new CurrenciesInUsedDlg().show(getSupportFragmentManager(), "CurrenciesInUsedDlg");
				break;

			case 19:
				new CurrenciesBrowserDlg().show(getSupportFragmentManager(), "CurrenciesBrowserDlg");
				break;

			case 23:
				makeDeal();
				break;

			case 24:
				setOrder();
				break;

			case 25:
				positionsView.closePosition();
				break;

			case 26:
				positionsView.unlockPosition();
				break;

			case 27:
				positionsView.positionOrders();
				break;
				
			case 28:
				ordersView.editOrder();
				break;
				
			case 29:
				ordersView.deleteOrder();
				break;

			case 30:
				switch (view_page)
				{
					case 7:	acchistView.onFilter();		break;
					case 8:	ordhistView.onFilter();		break;
				}
				break;
			
			case 33:
				switch (view_page)
				{
					case 7:	acchistView.stopLoading();	break;
					case 8:	ordhistView.stopLoading();	break;
				}
				break;

			case 37:
				setChart();
				break;
			
			case 38:
				switch (view_page)
				{
					case 0:	quotesView.showSortMenu();	break;
					case 2:	sumposView.showSortMenu();	break;
					case 3:	positionsView.showSortMenu();			break;
					case 4:	ordersView.showSortMenu();	break;
					case 7:	acchistView.showSortMenu();	break;
					case 8:	ordhistView.showSortMenu();	break;
				}
				break;

			case 39:
				if (view_page == 2)
					sumposView.switchOpenedOnly();
				break;

			case 40:
				switch (view_page)
				{
					case 7:	acchistView.onRefresh();	break;
					case 8:	ordhistView.onRefresh();	break;
				}
				break;

			case 42:
				editIndicators(true);
				break;

			case 43:
				makeDeal(quotesView.getCurrID());
				break;

			case 44:
				setOrder(quotesView.getCurrID());
				break;

			case 45:
				// The chart tab is selected first, then the instrument is set on it.
				setCurrentTab(1);
				setChart(quotesView.getCurrID());
				break;

			case 47:
				// -1 is used when the quotes view is missing. The deletion stops if Common.Is_NL
				// accepts curr or canCurrencyDelete refuses it.
				int curr = (quotesView != null) ? quotesView.getCurrID() : -1;
				
				if (Common.Is_NL(curr) || !canCurrencyDelete(curr))
					break;

				// the chart switches to another subscribed instrument before this one is removed
				if (curr == chart_currency)
					for (Storage.TCurrency cur : storage.currencies.values())
					{
						// If no other subscribed currency exists, the chart keeps the currency
						// being removed.
						if (cur.id == chart_currency || !cur.isSubscribed())
							continue;
						setChart(cur.id, false);
						break;
					}

				unsubscribeQuote(curr);
				break;

			case 48:
				new ChartColorSchemeDlg().show(getSupportFragmentManager(), "ChartColorSchemeDlg");
				break;
				
			case 49:
				switch (view_page)
				{
					case 0:	showInstrumentProperty(quotesView.getCurrID());		break;
					case 2:	showInstrumentProperty(sumposView.getCurrID());		break;
					case 3:	showInstrumentProperty(positionsView.getCurrID());		break;
					case 4:	showInstrumentProperty(ordersView.getCurrID());		break;
					case 7:	showInstrumentProperty(acchistView.getCurrID());	break;
					case 8:	showInstrumentProperty(ordhistView.getCurrID());	break;
				}
				break;

			case 50:
				showInstrumentProperty(quotesView.getCurrID());
				break;
				
			case 51:
				closeAllOrders();
				break;
			
			case 52:
				closeAllPositions(-1);
				break;
				
			case 53:
				switch (view_page)
				{
					case 2:	closeAllPositions(sumposView.getCurrID());	break;
					case 3:	closeAllPositions(positionsView.getCurrID());			break;
				}
				break;

			default:
				// Ids of 100 and above are chart commands. Unmatched ids below 100 do nothing.
				if (menuId >= 100)
					chartView.onCommand(menuId);
		}
	}

	public void onContextMenuClosed()
	{
		quotesView.cancelContextMenu();
		chartView.cancelContextMenu();
		sumposView.cancelContextMenu();
		positionsView.cancelContextMenu();
		ordersView.cancelContextMenu();
		marginView.cancelContextMenu();
		acchistView.cancelContextMenu();
		ordhistView.cancelContextMenu();
		contextMenuRaised = false;
	}
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		// These ids must match the ones in onPrepareDialog.
		final int SETTINGS_MENU_ID = 2;
		final int OPER_RESULT_SUCCESS	= 8;
		final int OPER_RESULT_ERROR		= 9;

		super.onCreateDialog(id);
		switch (id)
		{
			case SETTINGS_MENU_ID:
				// settingsMenu can still be null here. The NullPointerException is turned into
				// null, so no dialog is created.
				try {
					return settingsMenu.createMenu(loadString(R.string.IDS_SETTINGS));
				}
				catch (NullPointerException e)
				{
					return null;
				}
			// The same OperResultDlg instances are returned. onPrepareDialog re-initialises them
			// before every showing.
			case OPER_RESULT_SUCCESS:	return operSuccessDlg;
			case OPER_RESULT_ERROR:		return operErrorDlg;
		}

		return null;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		final int SETTINGS_MENU_ID = 2;
		final int OPER_RESULT_SUCCESS	= 8;
		final int OPER_RESULT_ERROR		= 9;

		super.onPrepareDialog(id, dialog);
		switch (id)
		{
			case SETTINGS_MENU_ID:
				// Runs before each showing of the settings dialog, which is why the menu is
				// rebuilt here and not in onCreateDialog.
				prepareSettingsMenu(dialog);
				break;

			case OPER_RESULT_SUCCESS:
				((OperResultDlg)dialog).onInitDialog();
				break;
			case OPER_RESULT_ERROR:
				((OperResultDlg)dialog).onInitDialog();
				break;
		}
	}
	
	public int getRemainToReconnect()
	{
		long current_time = System.currentTimeMillis() / 1000;
		// lastConnect is in milliseconds and is cut to whole seconds before reconnect, in seconds,
		// is added. For example, lastConnect 1000500 ms, reconnect 30 and a current time of 1010 s
		// give 1000 + 30 - 1010 = 20. The result goes negative once the reconnect moment has
		// passed.
		return (int)(connection.lastConnect / 1000 + getReconnectTime() - current_time);
	}

	public void gobjectSelectChanged()
	{
		chartView.gobjectSelectChanged();
	}

    public void setCancelledVersion(TVersion ver, CTTime time) {
        // The values are copied into the existing objects rather than replacing them, so both
        // fields must already exist.
        cancelled_ver.put(ver.get());
        cancelled_time.put(time.get());
        SharedPreferences prefs = getSharedPreferences("COMMON", Context.MODE_PRIVATE);
        if (prefs!=null) {
            SharedPreferences.Editor prefsEd = prefs.edit();
            prefsEd.putInt("cancelled_ver", cancelled_ver.getInt());
            prefsEd.putInt("cancelled_time", cancelled_time.get());
            // commit writes synchronously, so both keys are saved together before this method
            // returns.
            prefsEd.commit();
        }
    }

    public int send(Transaction tr, Common.ClOperType op_type, long operID, long _data, String _ref, int _vol) {
        return connection.send(tr, op_type, operID, _data, _ref, _vol);
    }
    /**
     * The shorter overloads pass "" for the reference and 0 for the volume.
     */
    public int send(Transaction tr, Common.ClOperType op_type, long operID, long _data, String _ref) {
        return connection.send(tr, op_type, operID, _data, _ref, 0);
    }
    public int send(Transaction tr, Common.ClOperType op_type, long operID, long _data) {
        return connection.send(tr, op_type, operID, _data, "", 0);
    }

    public String getLoginPath() {
        String loginPath = currentDir;
        // With no current user the bare directory is returned. The check stops a double slash when
        // the directory is the root, for example "/" gives "/u1" while "/data" gives "/data/u1".
        if (connection.getCurrentLogin().user.length()>0) {
            if (loginPath.compareTo("/")!=0)
                loginPath += "/";
            loginPath += connection.getCurrentLogin().user;
        }
        return loginPath;
    }

    public void setAppTitle() {
        final TextView textView = (TextView)navigationView.getHeaderView(0).findViewById(R.id.textView);
        // The header shows the user name only while connected with a non-empty login, and is blank
        // otherwise.
        if (isConnected() && getCurrentLogin().user.length()>0) {
            textView.setText(getCurrentLogin().user);
        } else {
            textView.setText("");
        }
    }

    void restoreSettings(boolean ask) {
        time_offset = 0;
        lock = true;
        use_lock = true;
        view_page = -1;
        volume_start = 100000;
        duration = 2;
        tsd_start = 100;
        deviation = 5;
        sent_timeout = 1800;
        auto_update = true;
        // Zero is stored as the cancelled version after a reset.
        cancelled_ver.put(0L);
        show_order_res = false;    //результаты приема заявки
        show_deal_res = true;      //результаты совершения сделки
        show_balance_res = true;   //результаты ввода/вывода ден.средств
        show_gobjects = true;      //графические объекты на графике
        quotes_expanded = true;

        // The margin data is kept while connected and cleared only when there is no connection.
        if (!isConnected())
            storage.margin.empty();

        chart_depths = 200;
        chart_scheme = "White";
        chart_interval = 1;
        // Set_NL takes the current value and returns the NL marker, which also clears balOperSum
        // below.
        chart_currency = Common.Set_NL(chart_currency);
        chart_interval_per_cur = false;

        balOperSum = Common.Set_NL(balOperSum); //последняя введенная сумма ввода/вывода
        cancelled_time.Set_NL();

        ibCodeReal = "";
        ibCodeDemo = "";

        // A byte field of -1 sits outside any real day number, so the next day comparison cannot
        // match it.
        current_day = -1;

        volumeStandartKB = false;
        priceStandartKB = false;
        historyKB.clear();

        if (ask) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(loadString(R.string.IDS_RESET_QUESTION))
                    .setCancelable(false)
                    .setPositiveButton(loadString(R.string.IDS_YES), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(loadString(R.string.IDS_NO), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });

            AlertDialog alert = builder.create();
            // show() returns at once without waiting for an answer. Both buttons only dismiss the
            // dialog, so the view resets below run whichever button is pressed.
            alert.show();
        }

        // Every view field must already be assigned before this call, because each one is
        // dereferenced here without a check.
        quotesView.resetSettings();
        chartView.resetSettings();
        sumposView.resetSettings();
        positionsView.resetSettings();
        ordersView.resetSettings();
        marginView.resetSettings();
        acchistView.resetSettings();
        ordhistView.resetSettings();
    }

    //получение настроечного объекта для текущего логина
    public SharedPreferences getLoginPreferences() {
        // This returns null when no user is logged in. Callers must check for null before reading
        // or editing.
        if (connection.getCurrentLogin().user.length()==0)
            return null;
        return getSharedPreferences(String.format(Locale.ENGLISH, "%1$s_%2$s", "LOGIN", connection.getCurrentLogin().user), Context.MODE_PRIVATE);
    }

    //получение настроечного объекта для текущего логина и конкретного кросс курса
    public SharedPreferences getChartPreferences(String cur) {
        if (connection.getCurrentLogin().user.length()==0)
            return null;
        // The name pads chart_currency to six digits. For example, user "u1", currency 5 and cross
        // "EURUSD" give "LOGIN_u1_CHART000005_EURUSD". Locale.ENGLISH keeps the digits ASCII, so
        // the file name is the same on every device locale.
        return getSharedPreferences(String.format(Locale.ENGLISH,"%1$s_%2$s_%3$s%4$06d_%5$s", "LOGIN", connection.getCurrentLogin().user, "CHART", chart_currency, cur), Context.MODE_PRIVATE);
    }

    //получение настроечного объекта для текущего логина и конкретного кросс курса для фрейма
    public SharedPreferences getChartFramePreferences(String cur, String frame) {
        if (connection.getCurrentLogin().user.length()==0)
            return null;
        // This is the same name as in getChartPreferences with "_" and the frame appended, so
        // every frame gets its own preferences file.
        return getSharedPreferences(String.format(Locale.ENGLISH,"%1$s_%2$s_%3$s%4$06d_%5$s_%6$s", "LOGIN", connection.getCurrentLogin().user, "CHART", chart_currency, cur, frame), Context.MODE_PRIVATE);
    }

    public final void sendNotify(final Common.ClOperType operType, final int operID, final int id, final long ext, final long ext2, final String descr, final String descrExt, final String descrExt2, final String descrExt3) {
        // The no-argument Handler is bound to the looper of the thread that built this activity,
        // so onReceiveNotify always runs there, in posting order. This holds even when sendNotify
        // is called from a network thread. The parameters are final so the anonymous Runnable can
        // capture them.
        handler.post(new Runnable() {
            public void run() {
                onReceiveNotify(operType, operID, id, ext, ext2, descr, descrExt, descrExt2, descrExt3);
            }
        });
    };
    public void sendNotify(final Common.ClOperType operType, final int operID, final int id, final long ext, final long ext2, final String descr, final String descrExt, final String descrExt2) {
        sendNotify(operType, operID, id, ext, ext2, descr, descrExt, descrExt2, "");
    }
    public void sendNotify(final Common.ClOperType operType, final int operID, final int id, final long ext, final long ext2, final String descr, final String descrExt) {
        sendNotify(operType, operID, id, ext, ext2, descr, descrExt, "", "");
    }
    public void sendNotify(final Common.ClOperType operType, final int operID, final int id, final long ext, final long ext2, final String descr) {
        sendNotify(operType, operID, id, ext, ext2, descr, "", "", "");
    }
    public void sendNotify(final Common.ClOperType operType, final int operID, final int id, final long ext, final long ext2) {
        sendNotify(operType, operID, id, ext, ext2, "", "", "", "");
    }
    public void sendNotify(final Common.ClOperType operType, final int operID, final int id, final long ext) {
        sendNotify(operType, operID, id, ext, 0, "", "", "", "");
    }
    public void sendNotify(final Common.ClOperType operType, final int operID, final int id) {
        sendNotify(operType, operID, id, 0, 0, "", "", "", "");
    }
    public void sendNotify(final Common.ClOperType operType, final int operID) {
        sendNotify(operType, operID, 0, 0, 0, "", "", "", "");
    }
    public void sendNotify(final Common.ClOperType operType) {
        sendNotify(operType, 0, 0, 0, 0, "", "", "", "");
    }

    public void trace(String str) {
        curTime.GetLocalTTime();
        String fmt = getString(R.string.IDS_TRADE_TIME_LOG_FORMAT);
        String msg = String.format(Locale.ENGLISH, fmt, curTime.GetHour(), curTime.GetMinute(), curTime.GetSecond())+" "+str;
        // The log keeps at most 100 entries: when the 101st is added, the oldest one is dropped.
        logMessages.add(msg);
        if (logMessages.size()>100)
            logMessages.remove(0);
        // The whole text is rebuilt on each call, with the newest entry first and the oldest last.
        StringBuilder msgSb = new StringBuilder(logMessages.get(logMessages.size()-1));
        for (int i=logMessages.size()-2; i>=0; --i)
            msgSb.append("\n"+logMessages.get(i));
        logView.setText(msgSb.toString());

    }

    public void trace(String fmt, Object ... args) {
        trace(String.format(Common.locale, fmt, args));
    }

    public void trace(int resId) {
        trace(getString(resId));
    }

    public void trace(int resId, Object ... args) {
        trace(String.format(Common.locale, getString(resId), args));
    }

    public void trace_error(int stringId, String src, String reason) {
        // The reason is appended only when src is non-empty. With an empty src the reason is
        // dropped.
        String str = String.format(Common.locale, "%s ", loadStringEx(stringId));
        if (src.length()>0) {
            str += (String.format(Common.locale, " %s", src));
            if (reason.length()>0) {
                str += ("\n"+loadStringEx(R.string.IDS_REASON_IS)+"\n");
                str += reason;
            }
        }
        trace(str);
    }

    public void trace_error(String str, String src, String reason) {
        String msg = String.format(Common.locale, "%s ", str);
        if (src.length()>0) {
            msg += (String.format(Common.locale, " %s", src));
            if (reason.length()>0) {
                msg += ("\n"+loadStringEx(R.string.IDS_REASON_IS)+"\n");
                msg += reason;
            }
        }
        trace(msg);
    }

    public void trace_error(int stringId, String reason) {
        // Unlike the other overloads, a non-empty reason is always joined with " - ", and no src
        // is involved.
        String str = String.format(Common.locale, "%s ", loadString(stringId));
        if (reason.length()>0) {
            str += (String.format(Common.locale, " - %s", reason));
        }
        trace(str);
    }

    //================ Преобразование для отображения в строки и наоборот ================//

    //печатает тип AH
    public String toStringAH(int type_ah) {
        // This returns the display name of the AH type found by storage.getAHType.
        return storage.getAHType(type_ah).strName;
    }

    //-----------------------------------------------------------------------------------------------

    //получение строки по флагам и типу заказа
    public String toOrderType(int flags, int type, boolean buy) {
        String str = "";

        // Flags are matched as single exact values, so a combination of bits gives "". For flags
        // 2, type 1 is a pending order. Any other type is labelled stop loss for buy and take
        // profit for sell, the same as flags 16.
        switch(flags) {
            case 1:  str = loadString(R.string.IDS_MARKET); break;
            case 2:
                if (type==1)
                    str = loadString(R.string.IDS_PENDING_L);
                else
                    str=loadString(buy==true? R.string.IDS_STOP_LOSS: R.string.IDS_TAKE_PROFIT);
                break;

            case 8:  str = loadString(R.string.IDS_ACTIVATION_L); break;
            case 4:  str = loadString(R.string.IDS_OCO); break;
            case 16: str = loadString(buy==true? R.string.IDS_STOP_LOSS: R.string.IDS_TAKE_PROFIT); break;
        };
        return str;
    }

    //получение строки по флагам и типу заказа
    public String toOrderTypeEn(int flags, int type, boolean buy) {
        String str = "";

        // This follows toOrderType branch for branch but uses loadStringEn for the labels.
        switch(flags) {
            case 1:  str = loadStringEn(R.string.IDS_MARKET); break;
            case 2:
                if (type==1)
                    str = loadStringEn(R.string.IDS_PENDING_L);
                else
                    str=loadStringEn(buy==true? R.string.IDS_STOP_LOSS: R.string.IDS_TAKE_PROFIT);
                break;

            case 8:  str = loadStringEn(R.string.IDS_ACTIVATION_L); break;
            case 4:  str = loadStringEn(R.string.IDS_OCO); break;
            case 16: str = loadStringEn(buy==true? R.string.IDS_STOP_LOSS: R.string.IDS_TAKE_PROFIT); break;
        };
        return str;
    }



    public boolean isBalanceOperation(int ah) {
        // This is a linear scan of all AH types. Bit 0x02 of Attributes marks a balance operation,
        // and an unknown id returns false.
        for(Storage.TAHType ahType: storage.ah_types.values()) {
            if (ahType.Id == ah)
                return (ahType.Attributes & 0x02)!=0;
        }
        return false;
    }

    //получение строки с состоянием заявки
    public String toOrderState(int state) {
        switch(state) {
            case 0x01:
                return loadString(R.string.IDS_WAIT);

            case 0x02:
                return loadString(R.string.IDS_COMPLETED);

            case 0x04:
                return loadString(R.string.IDS_CANCELLED);

            case 0x08:
                return loadString(R.string.IDS_DELETED_BY_USER);

            case 0x10:
                return loadString(R.string.IDS_DELETED_BY_TIMEOUT);

            case 0x20:
                return loadString(R.string.IDS_CHANGED);

            case 0x40:
                return loadString(R.string.IDS_DELETED_BY_MARGIN);

            // In Java the int literal 0xFFFFFF80 equals -128, so this case matches a state byte
            // 0x80 after sign extension to int. The bit flags 0x01 to 0x40 stay positive. Any
            // value not listed here, including combined bits, is looked up in storage.getOHType.
            case 0xFFFFFF80:
                return loadString(R.string.IDS_DELETED_BY_VOLUME);

            default:
                return storage.getOHType(state).strName;
        }

    }

    //получение ссылки
    public String toReference(int flags, int state, long ref, long ticket) {
        // Flags 2 and 8 format the same way. With state 1 the arrow points out from the known ids,
        // for example "12, 34 ->", or just "12 ->" when only one id is set. If both ids are NL the
        // switch breaks and the result is "".
        switch (flags) {
            case 2:
                if (state==1) {
                    if (!Common.Is_NL(ref) && !Common.Is_NL(ticket)) {
                        return String.format(Locale.ENGLISH, "%d, %d ->", ref, ticket);
                    } else if (!Common.Is_NL(ref)) {
                        return String.format(Locale.ENGLISH, "%d ->", ref);
                    } else if (!Common.Is_NL(ticket)) {
                        return String.format(Locale.ENGLISH, "%d ->", ticket);
                    }
                } else {
                    return String.format(Locale.ENGLISH, "<- %d", ref);
                }
                break;
            case 8:
                if (state==1) {
                    if (!Common.Is_NL(ref) && !Common.Is_NL(ticket)) {
                        return String.format(Locale.ENGLISH, "%d, %d ->", ref, ticket);
                    } else if (!Common.Is_NL(ref)) {
                        return String.format(Locale.ENGLISH, "%d ->", ref);
                    } else if (!Common.Is_NL(ticket)) {
                        return String.format(Locale.ENGLISH, "%d ->", ticket);
                    }
                } else {
                    return String.format(Locale.ENGLISH, "<- %d", ref);
                }
                break;
        };
        return "";
    }

    //получение OCO
    public String toOCO(int flags, int state, long ref, long ticket) {
        // Case 4 has no break and falls into case 16, and case 2 falls into case 8. Each
        // fallen-into test is the same as the one before it, so the result does not change. Any
        // code added between these cases will also run for the case above it.
        switch(flags) {
            case 4:
                if (state == 1 && !Common.Is_NL(ticket)) {
                    return String.format(Locale.ENGLISH, "%d", ticket);
                };
            case 16:
                if (state == 1 && !Common.Is_NL(ticket)) {
                    return String.format(Locale.ENGLISH, "%d", ticket);
                };
                break;
            case 2:
                if (state == 2 && !Common.Is_NL(ticket)) {
                    return String.format(Locale.ENGLISH, "%d", ticket);
                };
            case 8:
                if (state == 2 && !Common.Is_NL(ticket)) {
                    return String.format(Locale.ENGLISH, "%d", ticket);
                };
                break;
        }
        return "";
    }

    //получение цены стоп-лосса
    public float toStopLoss(int flags, int state, long ref, long ticket) {
        // Only flags 2 with state 1 can carry a stop-loss price. Every other combination returns
        // the NL value.
        switch(flags) {
            case 2:
                if (state == 1) {
                    float lss = Common._TRATE_NULL_;   //значение NL
                    // The order found by ref is checked first. The order found by ticket is
                    // consulted only if ref gave no stop order, so a stop order found by ref wins.
                    if (!Common.Is_NL(ref)) {
                        Storage.TOrder o = storage.getOrder(ref);
                        if (o.Stop)
                            lss=o.PriceABS;
                    }
                    if (Common.Is_NL(lss) && !Common.Is_NL(ticket)) {
                        Storage.TOrder o = storage.getOrder(ticket);
                        if (o.Stop)
                            lss=o.PriceABS;
                    }
                    return lss;

                }
        }
        return Common._TRATE_NULL_;
    }

    //получение цены тейк-профита
    public float toTakeProfit(int flags, int state, long ref, long ticket) {
        // This mirrors toStopLoss, but it takes the price of the first linked order whose Stop
        // flag is false.
        switch(flags) {
            case 2:
                if (state==1) {
                    float tps = Common._TRATE_NULL_;   //значение NL
                    if (!Common.Is_NL(ref)) {
                        Storage.TOrder o = storage.getOrder(ref);
                        if (!o.Stop)
                            tps=o.PriceABS;
                    }
                    if (Common.Is_NL(tps) && !Common.Is_NL(ticket)) {
                        Storage.TOrder o = storage.getOrder(ticket);
                        if (!o.Stop)
                            tps=o.PriceABS;
                    }
                    return tps;
                }
        }
        return Common._TRATE_NULL_;
    }

    //получение строки с состоянием запроса на вывод
    public String toWithdrawalState(short state) {
        // Withdrawal states are single bit values. Any unlisted or combined value gives "".
        switch(state) {
            case 1:
                return loadString(R.string.IDS_ACTIVE);
            case 2:
                return loadString(R.string.IDS_PERFORMED);
            case 4:
                return loadString(R.string.IDS_CANCELLEDBYUSER);
            case 8:
                return loadString(R.string.IDS_REJECTED_BY_MANAGER);
            case 16:
                return loadString(R.string.IDS_PROCESSING);
            default:
                return "";
        }
    }

    //получение типа письма
    public String toEMailType(byte type) {
        // Type 0 is HTML and type 1 is plain text. Any other value gives "".
        switch(type) {
            case 0:
                return loadString(R.string.IDS_HTML);
            case 1:
                return loadString(R.string.IDS_PLAIN_TEXT);
            default:
                return "";
        }
    }

    //получение строки со строкой пола
    public String toGender(byte gender) {
        // The codes run from 1, so 0 and any unknown value give "".
        switch(gender) {
            case 1:
                return loadString(R.string.IDS_MALE);
            case 2:
                return loadString(R.string.IDS_FEMALE);
            default:
                return "";
        }
    }

    //получение строки со строкой семейного положения
    public String toMaritalStatus(byte ms) {
        // As with gender, 0 and any unknown code give "".
        switch(ms) {
            case 1:
                return loadString(R.string.IDS_MARRIED);
            case 2:
                return loadString(R.string.IDS_SINGLE);
            default:
                return "";
        }
    }


    //описание рыночной операции
    //[cp], [Buy/Sell] [volume] at [price] ([lock/no lock])[, SL[sl]][, TP[tp]][, TSD[tsd]].
    public String getDealRequestDescription(String cp, int digits, double volume, float price, boolean buy, boolean lock, float sl, float tp, int tsd) {
        String cp_en = Common.toStringEx(cp);
        String msg = cp_en+", "+loadStringEx(buy==true?R.string.IDS_BUY_:R.string.IDS_SELL_);
        msg += " "+Common.toStringEx(volume);
        msg += " "+loadStringEx(R.string.IDS_AT);
        msg += " "+Common.toStringEx(price, digits);
        msg += " ("+loadStringEx(lock?R.string.IDS_LOCK_:R.string.IDS_NO_LOCK_)+")";
        // NL marks an unset stop loss, take profit or trailing distance, and each unset one is
        // left out of the text.
        if (!Common.Is_NL(sl))
            msg+=", "+loadStringEx(R.string.IDS_SL)+Common.toString(sl, digits);
        if (!Common.Is_NL(tp))
            msg+=", "+loadStringEx(R.string.IDS_TP)+Common.toString(tp, digits);
        if (!Common.Is_NL(tsd))
            msg+=", "+loadStringEx(R.string.IDS_TSD)+Common.toString(tsd);
        msg+=". ";
        return msg;
    }

    //сообщение о новой цене выполнения рыночного поручения
    public String getNewPriceDealDescription(String symb, String price, boolean bo_deleted) {
        String str = String.format(Common.locale, loadString(R.string.IDS_PRICE_HAS_CHANGED_FORMAT), symb, price);
        // The note about cancelled broker price orders is appended only when bo_deleted is true.
        if (bo_deleted==true)
            str += " "+loadString(R.string.IDS_BROKER_PRICE_ORDERS_CANCELLED);
        return str;
    }

    //описание события закрытия позиции
    public String getClosePositionDescription(long volume, String cp, int digits, double cv, float price, boolean buy) {
        String msg;
        // An NL volume means the whole summary position for cp is being closed, which uses the
        // short request format. Otherwise the volume, cross, direction, cv and price are listed.
        if (Common.Is_NL(volume)) {
            msg = String.format(Common.locale, loadString(R.string.IDS_CLOSE_SUM_POSITION_REQUEST_FORMAT), Common.toStringEx(cp));
        } else {
            msg = String.format(Locale.ENGLISH, "%1$s %2$s %3$s %4$s"+loadStringEx(R.string.IDS_DIR_AT)+"%5$s", Common.toNumberEx(volume), Common.toStringEx(cp), loadStringEx(buy==true?R.string.IDS_BUY_:R.string.IDS_SELL_), Common.toStringEx(cv), Common.toStringEx(price, digits));
        }
        return msg;
    }

    //описание события расблокировки позиции
    public String getUnlockPositionsDescription(long deb, long cred, String cp) {
        // The debit and credit volumes come first, followed by the cross name.
        String msg = String.format(Locale.ENGLISH, "%1$s %2$s %3$s", Common.toNumberEx(deb), Common.toNumberEx(cred), Common.toStringEx(cp));
        return msg;
    }

    //описание отложенной операции
    //[cp], [Buy/Sell] [limit/stop] [volume] at [price] ([lock/no lock])[, SL[sl]][, TP[tp]][, TSD[tsd]], [gtc/daily].
    public String getPendingOrderDescription(boolean buy, boolean lock, boolean limit, String cp, int digits, double volume, float price, float sl, float tp, int tsd, boolean gtc) {
        String cp_en = Common.toStringEx(cp);
        String msg = cp_en+", "+loadStringEx(buy?R.string.IDS_BUY_:R.string.IDS_SELL_);
        msg += " "+loadStringEx(limit?R.string.IDS_LIMIT_:R.string.IDS_STOP_);
        msg += " "+Common.toStringEx(volume);
        msg += " "+loadStringEx(R.string.IDS_AT);
        msg += " "+Common.toStringEx(price, digits);
        msg += " ("+loadStringEx(lock?R.string.IDS_LOCK_:R.string.IDS_NO_LOCK_)+")";
        if (!Common.Is_NL(sl))
            msg+=", "+loadStringEx(R.string.IDS_SL)+Common.toStringEx(sl, digits);
        if (!Common.Is_NL(tp))
            msg+=", "+loadStringEx(R.string.IDS_TP)+Common.toStringEx(tp, digits);
        if (!Common.Is_NL(tsd))
            msg+=", "+loadStringEx(R.string.IDS_TSD)+Common.toString(tsd);
        // Every description ends with the validity, either good-till-cancelled or daily, and then
        // ". ".
        msg+=", "+loadStringEx(gtc?R.string.IDS_GTC:R.string.IDS_DAILY)+". ";
        return msg;
    }

    /**
     * Builds a one-line text for two linked orders. Each leg reads as side, limit/stop, volume,
     * "at", price, then lock state, and the text ends with GTC or daily. The second leg puts
     * U+202F (narrow no-break space) before its price, and the result ends with ". " including a
     * trailing space.
     */
    public String getOcoOrderDescription(String symbol, int precision, boolean is_buy_1, boolean is_limit_1, boolean is_lock_1, double volume_1, float price_1,
                                         boolean is_buy_2, boolean is_limit_2, boolean is_lock_2, double volume_2, float price_2, boolean is_gtc) {
        String str = Common.toStringEx(symbol) + ", " + loadStringEx(is_buy_1 ? R.string.IDS_BUY_ : R.string.IDS_SELL_) + " " + loadStringEx(is_limit_1 ? R.string.IDS_LIMIT_ : R.string.IDS_STOP_) + " " +
                Common.toStringEx(volume_1) + " " + loadStringEx(R.string.IDS_AT) + " " + Common.toStringEx(price_1, precision);
        str += " (" + loadStringEx(is_lock_1 ? R.string.IDS_LOCK_ : R.string.IDS_NO_LOCK_) + ")";
        str += ", " + loadStringEx(is_buy_2 ? R.string.IDS_BUY_ : R.string.IDS_SELL_) + " " + loadStringEx(is_limit_2 ? R.string.IDS_LIMIT_ : R.string.IDS_STOP_) + " " +
                Common.toStringEx(volume_2) + " " + loadStringEx(R.string.IDS_AT) + "\u202f" + Common.toStringEx(price_2, precision);
        str += " (" + loadStringEx(is_lock_2 ? R.string.IDS_LOCK_ : R.string.IDS_NO_LOCK_) + ")";
        str += ", " + loadStringEx(is_gtc ? R.string.IDS_GTC : R.string.IDS_DAILY) + ". ";
        return str;
    }

    /**
     * The activation format receives the symbol and the activation price. The get leg is appended
     * only when get_price is set, and the put leg only when put_price is set. The put leg's
     * ternaries are written negated but pick the same strings as the get leg. The text ends with
     * "." and has no trailing space.
     */
    public String getActivationOrderDescription(String symbol, int precision, float price_activ, boolean get_price, boolean act_buy, boolean act_limit, boolean act_lock, double volume_get, float price_get,
                                                boolean put_price, boolean put_buy, boolean put_limit, boolean put_lock, double volume_put, float price_put, boolean is_gtc, boolean is_oco) {
        String str = String.format(Common.locale, loadStringEx(R.string.IDS_ACTIVATION_FORMAT), Common.toStringEx(symbol), Common.toString(price_activ, precision));
        if (get_price) {
            str += ", " + loadStringEx(act_buy ? R.string.IDS_BUY_ : R.string.IDS_SELL_);
            str += " " + loadStringEx(act_limit ? R.string.IDS_LIMIT_ : R.string.IDS_STOP_);
            str += " " + Common.toStringEx(volume_get) + " " + loadStringEx(R.string.IDS_AT) + " " + Common.toStringEx(price_get, precision);
            str += " (" + loadStringEx(act_lock ? R.string.IDS_LOCK_ : R.string.IDS_NO_LOCK_) + ")";
        }
        if (put_price) {
            str += ", " + loadStringEx(!put_buy ? R.string.IDS_SELL_ : R.string.IDS_BUY_);
            str += " " + loadStringEx(!put_limit ? R.string.IDS_STOP_ : R.string.IDS_LIMIT_);
            str += " " + Common.toStringEx(volume_put) + " " + loadStringEx(R.string.IDS_AT) + " " + Common.toStringEx(price_put, precision);
            str += " (" + loadStringEx(!put_lock ? R.string.IDS_NO_LOCK_ : R.string.IDS_LOCK_) + ")";
        }
        str += ", " + loadStringEx(is_gtc ? R.string.IDS_GTC : R.string.IDS_DAILY);
        if (is_oco) str += ", " + loadStringEx(R.string.IDS_OCO);
        str += ".";
        return str;
    }

    /**
     * SL, TP and TSD are each left out when Common.Is_NL reports them unset, while the position
     * number is always appended. Each label is joined directly to its value, with no separator
     * added here.
     */
    public String getPositionOrderDescription(String symbol, int precision, long number, float sl, float tp, int tsd) {
        String str = Common.toStringEx(symbol);
        if (!Common.Is_NL(sl)) {
            str += ", " + loadStringEx(R.string.IDS_SL) + Common.toString(sl, precision);
        }
        if (!Common.Is_NL(tp)) {
            str += ", " + loadStringEx(R.string.IDS_TP) + Common.toString(tp, precision);
        }
        if (!Common.Is_NL(tsd)) {
            str += ", " + loadStringEx(R.string.IDS_TSD) + Common.toString(tsd);
        }
        str += ", " + loadStringEx(R.string.IDS_POS_NUMBER) + Common.toNumberEx(number);
        str += ".";
        return str;
    }

    /**
     * method is a bit field. Bits 0-3 give the order kind: 0 none, 1 pending, 2 OCO, 3 activation,
     * 4 position. Bits 4-7 give the action: 0x00 set, 0x10 change, 0x20 delete. For example, 0x12
     * gives the change-order error for an OCO order. Any other action value leaves the result
     * empty.
     */
    public String getOrderErrorDescription(long method, String order, String msg) {
        String desc = "";
        // low nibble: order kind
        switch ((int) (method & 0xF)) {
            case 0:
                break;
            case 2:
                desc = loadStringEx(R.string.IDS_OCO);
                break;
            case 4:
                desc = loadStringEx(R.string.IDS_POSITION);
                break;
            case 3:
                desc = loadStringEx(R.string.IDS_ACTIVATION);
                break;
            case 1:
                desc = loadStringEx(R.string.IDS_PENDING);
                break;
        }
        String operation = "";
        // high nibble: action performed on the order
        switch ((int) (method & 0xF0)) {
            case 0:
                operation = String.format(Common.locale, loadStringEx(R.string.IDS_SET_ORDER_ERROR), desc);
                break;
            case 16:
                operation = String.format(Common.locale, loadStringEx(R.string.IDS_CHANGE_ORDER_ERROR), desc);
                break;
            case 32:
                // The delete message does not use the order kind text.
                operation = loadStringEx(R.string.IDS_DELETE_ORDER_ERROR);
                break;
        }
        // The reason is added only together with a non-empty order text. A msg given with an empty
        // order is dropped.
        if (order.length() > 0) {
            operation += " " + order;
            if (msg.length() > 0)
                operation += "\n" + loadStringEx(R.string.IDS_REASON_IS) + "\n" + msg;
        }
        return operation;
    }

    // Login Files

    public String getDictionaryPath(final String name) {
        String s = connection.getCurrentLogin().user;
        return (s.length() > 0) ? s + File.separator + name : name;
    }

    /**
     * Each save calls this first so that the user subfolder from getDictionaryPath exists under
     * getFilesDir(). The mkdirs result is ignored, so an existing folder is fine.
     */
    public void createDictionaryFolder() {
        String s = connection.getCurrentLogin().user;
        if (s.length() > 0) {
            File file = new File(getFilesDir(), s);
            file.mkdirs();
        }
    }

    public TVersion getAccountSettingsVersion() {
        return new TVersion(0L);
    }

    public TVersion loadValutaDictionary() {
        return storage.loadValutaDictionary(getDictionaryPath("ValutaDict.dat"));
    }

    public void saveValutaDictionary() {
        createDictionaryFolder();
        storage.saveValutaDictionary(getDictionaryPath("ValutaDict.dat"));
    }

    public TVersion loadCurrencyDictionary() {
        TVersion res = storage.loadCurrencyDictionary(getDictionaryPath("CurrenciesDict3.dat"));
        // If the per-user file yields no version, the copy under getLoginPath() is read with the
        // Ex loader instead.
        if (!res.isNone()) {
            return res;
        } else {
            String path = getLoginPath();
            path += File.separator + "CurrenciesDict3.dat";
            return storage.loadCurrencyDictionaryEx(path);
        }
    }

    public void saveCurrencyDictionary() {
        createDictionaryFolder();
        storage.saveCurrencyDictionary(getDictionaryPath("CurrenciesDict3.dat"));
    }

    public TVersion loadTTResults() {
        ttResults.load(this, getDictionaryPath("res.txt"));
        return ttResults.getVer(getLanguageID());
    }

    public void saveTTResults() {
        createDictionaryFolder();
        ttResults.save(this, getDictionaryPath("res.txt"));
        ttResults.getVer(getLanguageID());
    }

    public TVersion loadAccountHistoryTypes() {
        // The returned version depends on both the LCID kept by storage and the current
        // getLanguageID().
        return storage.loadAccountHistoryTypes(getDictionaryPath("AHTypesDict.dat")).getVerForLCID(storage.ah_types_LCID, getLanguageID());
    }

    public void saveAccountHistoryTypes() {
        createDictionaryFolder();
        storage.saveAccountHistoryTypes(getDictionaryPath("AHTypesDict.dat"));
    }

    public TVersion loadOrdersHistoryTypes() {
        return storage.loadOrdersHistoryTypes(getDictionaryPath("OHTypesDict.dat")).getVerForLCID(storage.oh_types_LCID, getLanguageID());
    }

    public void saveOrdersHistoryTypes() {
        createDictionaryFolder();
        storage.saveOrdersHistoryTypes(getDictionaryPath("OHTypesDict.dat"));
    }

    public TVersion loadCatInstrDictionary() {
        return storage.loadCatInstrDictionary(getDictionaryPath("CatInstrDict.dat"));
    }

    public void saveCatInstrDictionary() {
        createDictionaryFolder();
        storage.saveCatInstrDictionary(getDictionaryPath("CatInstrDict.dat"));
    }

    public TVersion loadCatInstrLinks() {
        return storage.loadCatInstrLinks(getDictionaryPath("CatInstrLinks.dat"));
    }

    public void saveCatInstrLinks() {
        createDictionaryFolder();
        storage.saveCatInstrLinks(getDictionaryPath("CatInstrLinks.dat"));
    }

    // Settings

    public void loadCommonSettings() {
        curr_ids.clear();
        lock = true;
        use_lock = true;
        view_page = -1;
        volume_start = 100000;
        duration = 2;
        tsd_start = 100;
        deviation = 5;
        sent_timeout = 1800;
        auto_update = true;
        cancelled_ver.put(0L);
        show_order_res = false;
        show_deal_res = true;
        show_balance_res = true;
        show_gobjects = true;
        quotes_expanded = true;
        // Chart fields and the margin are reset only while disconnected, so a reload during a
        // session keeps the live chart state.
        if (!isConnected()) {
            chart_depths = 200;
            chart_scheme = "White";
            chart_interval = 1;
            chart_currency = Common.Set_NL(chart_currency);
            chart_interval_per_cur = false;
            storage.margin.empty();
        }
        balOperSum = Common.Set_NL(balOperSum);
        cancelled_time.Set_NL();
        // These empty values are overwritten from resources just below. They only matter if
        // loadString throws.
        ibCodeReal = "";
        ibCodeDemo = "";
        // current_day is a byte, so -1 is stored directly.
        current_day = -1;
        volumeStandartKB = false;
        priceStandartKB = false;
        historyKB.clear();

        TT_COMPANY_TYPE = loadString(R.string.COMPANY_TYPE);
        ibCodeReal = loadString(R.string.IDS_IBCODE_REAL);
        ibCodeDemo = loadString(R.string.IDS_IBCODE_DEMO);

        SharedPreferences prefs = getSharedPreferences("COMMON", Context.MODE_PRIVATE);
        if (prefs != null) {
            chart_scheme = prefs.getString("chart_scheme", chart_scheme);
            auto_update = prefs.getBoolean("auto_update", auto_update);
            cancelled_ver.put(prefs.getInt("cancelled_ver", cancelled_ver.getInt()));
            cancelled_time.put(prefs.getInt("cancelled_time", cancelled_time.get()));
            SharedPreferences.Editor editor = prefs.edit();
            // startNotifications is written as true on every load, whatever it held before.
            editor.putBoolean("startNotifications", true);
            editor.commit();
        }
        // Per-login preferences are read only when a user is set. With an empty user the defaults
        // and COMMON values stay in place.
        if (connection.getCurrentLogin().user.length() > 0) {
            prefs = getLoginPreferences();
            if (prefs != null) {
                view_page = prefs.getInt("view_page", view_page);
                lock = prefs.getBoolean("lock", lock);
                use_lock = prefs.getBoolean("use_lock", use_lock);
                // Stored as a float. Whole values up to 2^24 (16777216) round-trip exactly, and
                // larger or fractional volumes may lose precision.
                volume_start = prefs.getFloat("volume_start", (float) volume_start);
                // Stored as an int and cast back to byte, so values outside -128..127 wrap.
                duration = (byte) prefs.getInt("duration", duration);
                chart_depths = prefs.getInt("chart_maximum", chart_depths);
                chart_currency = prefs.getInt("chart_currency", chart_currency);
                chart_interval = prefs.getInt("chart_interval", chart_interval);
                chart_interval_per_cur = prefs.getBoolean("chart_interval_per_cur", chart_interval_per_cur);
                tsd_start = prefs.getInt("tsd_start", tsd_start);
                deviation = prefs.getInt("deviation", deviation);
                show_order_res = prefs.getBoolean("show_order_res", show_order_res);
                show_deal_res = prefs.getBoolean("show_deal_res", show_deal_res);
                show_balance_res = prefs.getBoolean("show_balance_res", show_balance_res);
                show_gobjects = prefs.getBoolean("show_gobjects", show_gobjects);
                volumeStandartKB = prefs.getBoolean("volumeStandartKB", volumeStandartKB);
                priceStandartKB = prefs.getBoolean("priceStandartKB", priceStandartKB);
                quotes_expanded = prefs.getBoolean("quotes_expanded", quotes_expanded);
                // historyKB is saved joined by ';', so entries must not contain ';'. Empty pieces
                // are skipped, which means an empty string yields no entries.
                String[] historyStr = prefs.getString("historyKB", "").split("\\;");
                for (String h : historyStr) {
                    if (!h.isEmpty())
                        historyKB.add(h);
                }
            }
        }
    }

    /**
     * Writes the shared values to COMMON and the per-user values to the login preferences.
     * chart_scheme is written to both.
     */
    public void saveCommonSettings() {
        SharedPreferences prefs = getSharedPreferences("COMMON", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor = editor
                    .putInt("sent_timeout", sent_timeout)
                    .putBoolean("auto_update", auto_update)
                    .putString("chart_scheme", chart_scheme)
                    .putInt("cancelled_ver", cancelled_ver.getInt())
                    .putInt("cancelled_time", cancelled_time.get());
            // curr_ids is joined with ';'. For example, [3, 17, 42] becomes "3;17;42", and an
            // empty list becomes "".
            StringBuilder str = new StringBuilder();
            for (int id = 0; id < curr_ids.size(); id++) {
                Integer i = curr_ids.elementAt(id);
                if (str.length() > 0) str.append(";");
                str.append(i);
            }
            editor.putString("curr_ids", str.toString());
            editor.commit();
        }
        // With an empty user nothing per-login is written.
        if (connection.getCurrentLogin().user.length() > 0) {
            prefs = getLoginPreferences();
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                editor
                        .putBoolean("lock", lock)
                        .putInt("view_page", view_page)
                        .putBoolean("use_lock", use_lock)
                        .putFloat("volume_start", (float) volume_start)
                        .putInt("duration", duration)
                        .putInt("chart_maximum", chart_depths)
                        .putInt("chart_currency", chart_currency)
                        .putInt("chart_interval", chart_interval)
                        .putBoolean("chart_interval_per_cur", chart_interval_per_cur)
                        .putInt("tsd_start", tsd_start)
                        .putInt("deviation", deviation)
                        .putBoolean("show_order_res", show_order_res)
                        .putBoolean("show_deal_res", show_deal_res)
                        .putBoolean("show_balance_res", show_balance_res)
                        .putBoolean("show_gobjects", show_gobjects)
                        .putBoolean("volumeStandartKB", volumeStandartKB)
                        .putBoolean("priceStandartKB", priceStandartKB)
                        .putBoolean("quotes_expanded", quotes_expanded)
                        .putString("chart_scheme", chart_scheme);

                StringBuilder historyStr = new StringBuilder();
                for (int id = 0; id < historyKB.size(); id++) {
                    if (historyStr.length() > 0) historyStr.append(";");
                    historyStr.append(historyKB.elementAt(id));
                }
                editor.putString("historyKB", historyStr.toString());
                editor.commit();
            }
        }
    }

    public int getDefaultColor(int color) {
        return IChart.get_default_color(chart_scheme, color);
    }

    /**
     * The scheme is persisted before colors are reset. chartView must be non-null at this point.
     */
    public void applyChartScheme(String scheme) {
        chart_scheme = scheme;
        saveCommonSettings();
        chartView.resetColors();
    }

    /**
     * Preference file names follow the pattern "LOGIN_<login>", "LOGIN_<login>_CHART<id>_COMMON"
     * and "LOGIN_<login>_CHART<id>_FRAME_<n>", with the id zero-padded to 6 digits. For example,
     * login "abc", id 42 and frame 0 give "LOGIN_abc_CHART000042_FRAME_0". Only charts whose ids
     * are currently in curr_ids are cleared.
     */
    public void deleteLoginSettings(String login) {
        int id;
        SharedPreferences prefs = getSharedPreferences(
                String.format(Common.locale, "%1$s_%2$s", "LOGIN", login), Context.MODE_PRIVATE);
        for (id = 0; id < curr_ids.size(); id++) {
            Integer curr_id = curr_ids.elementAt(id);

            // Locale.ENGLISH keeps the padded id in ASCII digits, so names match regardless of the
            // device locale.
            SharedPreferences curr_prefs = getSharedPreferences(String.format(Locale.ENGLISH,
                    "%1$s_%2$s_%3$s%4$06d_%5$s", "LOGIN", login, "CHART", curr_id, "COMMON"), Context.MODE_PRIVATE);
            // frame_count is read before this file is cleared below. Clearing first would leave
            // the frame files untouched.
            int cnt = curr_prefs.getInt("frame_count", 0);
            for (int fid = 0; fid < cnt; fid++) {
                SharedPreferences frame_prefs = getSharedPreferences(String.format(Locale.ENGLISH,
                        "%1$s_%2$s_%3$s%4$06d_%5$s", "LOGIN", login, "CHART", curr_id,
                        String.format(Common.locale, "FRAME_%d", fid)), Context.MODE_PRIVATE);
                SharedPreferences.Editor frame_editor = frame_prefs.edit();
                frame_editor.clear();
                frame_editor.commit();
            }
            SharedPreferences.Editor curr_editor = curr_prefs.edit();
            curr_editor.clear();
            curr_editor.commit();
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        editor.commit();

        // Only files directly inside the login folder are deleted. If the folder holds subfolders,
        // the folder delete fails.
        File current_folder = new File(getFilesDir(), login);
        if (current_folder.exists()) {
            String[] items = current_folder.list();
            for (String item : items)
                new File(current_folder, item).delete();
            current_folder.delete();
        }
    }

    /**
     * Resets the receive state, quote subscriptions and storage, so the next connection starts
     * from an empty cache.
     */
    public void clearCasheDatas() {
        recv_state = 0;
        quotesSubscribed = false;
        subscribeList.clear();
        storage.clear();
    }

    /**
     * Requires newAccountTrans, and returns otherwise. An existing connection is closed first. The
     * real/demo choice comes from real == 1 on the transaction.
     */
    public void connectNew() {
        if (newAccountTrans == null) return;
        if (isConnected()) disconnect();
        connection.setIsReal(newAccountTrans.real == 1);

        // When no active address is found, a non-cancelable dialog is shown and no connection is
        // started.
        if (connection.nextAddress(true)) {
            is_new_account = true;
            sendNotify(Common.ClOperType.eStartConnect);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(TTMain.this);
            builder.setMessage(loadString(R.string.IDS_NO_ACTIVE_ADDRESS))
                    .setCancelable(false)
                    .setPositiveButton(loadString(R.string.IDS_OK), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }


    /**
     * With no saved logins, the new-account flow runs instead of the login dialog.
     */
    public void login() {
        if (isConnected()) return;
        if (connection.logins.size() == 0) {
            createNewAccount();
        } else {
            if (isLoginChanged())
                connection.loadCurrentLogin();
            connection.nextAddress(true);
            // Stays true only if showing the dialog throws. In that case the connection is also
            // torn down.
            reconnectOnAppearing = true;
            try {
                LoginDlg d = new LoginDlg();
                d.show(getSupportFragmentManager(), "LoginDlg");
                reconnectOnAppearing = false;
            } catch (Exception e) {
                disconnect();
            }
        }
    }

    /**
     * The timer is cancelled first so it stops firing against a closing connection. The cache is
     * cleared after the connection is closed. Notification 2 is cancelled explicitly, then all
     * notifications are. notificationManager must be non-null here.
     */
    public void disconnect() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        connection.disconnect();
        clearCasheDatas();
        if (notification != null) {
            notificationManager.cancel(2);
            notification = null;
        }
        notificationManager.cancelAll();
        playEventSound(Common.EVENT_TYPE.etDISCONNECT);
        sendNotify(Common.ClOperType.eTotalDisconnected);
    }

    public void addExistentLogin(boolean isReal) {
        LoginEditDlg d = new LoginEditDlg();
        Bundle b = new Bundle();
        b.putBoolean("save", true);
        d.setArguments(b);
        d.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // A login is added and saved only when the dialog ends with result 1.
                if (d.result == 1) {
                    Connection.ConnLogin login = connection.new ConnLogin(d.user, d.pass, d.real, d.save);
                    connection.logins.add(login);
                    connection.saveLogins();
                }
            }
        });
        d.show(getSupportFragmentManager(), "LoginEditDlg");
    }

    /**
     * Addresses are sorted before login, so nextAddress(true) starts from the sorted order.
     */
    public void logon() {
        connection.sortAddresses();
        if (connection.logins.size() > 0) {
            login();
        } else
            createNewAccount();
    }

	public void createNewAccount(){
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String[] list = {loadString(R.string.IDS_NEW_ACCOUNT_DEMO),
				loadString(R.string.IDS_NEW_ACCOUNT_REAL),
				loadString(R.string.IDS_NEW_ACCOUNT_EXISTS)};

		builder.setTitle(loadString(R.string.IDS_NEW_ACCOUNT_QUESTION));
		builder.setSingleChoiceItems(list, -1, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Runs for every choice, including adding an existing login, before the dialog
				// closes.
				connection.stopSortAddresses(true);
				dialog.dismiss();
				switch (which) {
					case 0:
						// A non-empty link resource selects the web signup dialog. An empty one
						// falls back to the in-app dialog.
						if(getString(R.string.open_new_acc_demo_link).length()>0)
							new NewWebAccountDlg(TTMain.this, false).showDialog();
						else
							new NewDemoAccountDlg(TTMain.this).showDialog();
						break;
					case 1:
						if(getString(R.string.open_new_acc_real_link).length()>0)
							new NewWebAccountDlg(TTMain.this, true).showDialog();
						else
							new CustomerAgreementDlg(TTMain.this).showDialog();
						break;
					case 2:
						addExistentLogin(false);
						break;
				}
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	public void makeDeal(){
		makeDeal(-1);
	}
	public void makeDeal(int id_currency){
		// Returns without any message when offline or not subscribed to quotes.
		if(!isConnected() || !quotesSubscribed || !anySubscribed()) return;

		synchronized(customDialogs){
			if(customDialogs.size()!=0)return;
		}

		MakeDealDlg dlg = new MakeDealDlg(this);
		dlg.idCurrency = id_currency;
		// -1 means "take the instrument selected on the current page".
		if(id_currency==-1)
			switch (view_page) {
				case 0:	dlg.idCurrency = quotesView.getCurrID(); break;
				case 1:	dlg.idCurrency = chart_currency ; break;
				case 2:	dlg.idCurrency = sumposView.getCurrID(); break;
				case 3:	dlg.idCurrency = positionsView.getCurrID(); break;
				case 4:	dlg.idCurrency = ordersView.getCurrID(); break;
				case 7:	dlg.idCurrency = acchistView.getCurrID(); break;
				case 8:	dlg.idCurrency = ordhistView.getCurrID(); break;
			}

		dlg.showDialog();
	}

	public void setOrder(){
		setOrder(-1);
	}
	public void setOrder(int id_currency){
		if(!isConnected() || !quotesSubscribed || !anySubscribed()) return;

		synchronized(customDialogs){
			if(customDialogs.size()!=0)return;
		}

		if(id_currency==-1)
			switch (view_page) {
				case 0:	id_currency = quotesView.getCurrID(); break;
				case 1:	id_currency = chart_currency ; break;
				case 2:	id_currency = sumposView.getCurrID(); break;
				case 3:	id_currency = positionsView.getCurrID(); break;
				case 4:	id_currency = ordersView.getCurrID(); break;
				case 7:	id_currency = acchistView.getCurrID(); break;
				case 8:	id_currency = ordhistView.getCurrID(); break;
			}

		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String[] list = {loadString(R.string.IDS_PENDING),
				loadString(R.string.IDS_OCO),
				loadString(R.string.IDS_ACTIVATION)};

		builder.setTitle(loadString(R.string.IDS_NEW_ORDER_QUESTION));
		// Needs a final copy because the listener captures it and id_currency may have been
		// reassigned above.
		final int id_curr = id_currency;
		builder.setItems(list, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				switch (which) {
					case 0:
						PendingOrderDlg dlg0 = new PendingOrderDlg(TTMain.this);
						dlg0.idCurrency = id_curr;
						dlg0.setOrder();
						break;
					case 1:
						OcoOrderDlg dlg1 = new OcoOrderDlg(TTMain.this);
						dlg1.idCurrency = id_curr;
						dlg1.setOrder();
						break;
					case 2:
						ActivationOrderDlg dlg2=new ActivationOrderDlg(TTMain.this);
						dlg2.idCurrency = id_curr;
						dlg2.setOrder();
						break;
				}
			}
		});
		// Only this dialog is kept in the alertDialog field.
		alertDialog = builder.create();
		alertDialog.show();
	}

	public void closeAllPositions(final int idCurrency){
		if(!isConnected() || !quotesSubscribed || !anySubscribed()) return;

		// Checked before the open-dialog test, so the "nothing to close" message still appears
		// while another dialog is open.
		if(CloseAllPositionsDlg.isPositionListEmpty(this, idCurrency)){
			Common.MessageBox(this, loadString(R.string.IDS_CLOSE_ALLPOSITIONS_EMPTY));
			return;
		}

		synchronized(customDialogs){
			if(customDialogs.size()!=0)return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// When Common.Is_NL returns false, the question names the instrument. Otherwise the
		// generic wording is used.
		if(!Common.Is_NL(idCurrency))
			builder.setMessage(String.format(loadString(R.string.IDS_CLOSE_ALLPOSITIONS_CUR_QUESTION), storage.getCurrencyName(idCurrency)));
		else
			builder.setMessage(loadString(R.string.IDS_CLOSE_ALLPOSITIONS_QUESTION));

		builder.setCancelable(true)
			.setPositiveButton(loadString(R.string.IDS_YES), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
					CloseAllPositionsDlg dlg=new CloseAllPositionsDlg(TTMain.this);
					dlg.idCurrency = idCurrency;
					dlg.showDialog();
				}
			}).setNegativeButton(loadString(R.string.IDS_NO),new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});
		builder.create().show();
	}

	public void closeAllOrders(){
		if(!isConnected() || !quotesSubscribed || !anySubscribed()) return;

		if(CloseAllPositionsDlg.isOrderListEmpty(this)){
			Common.MessageBox(this, loadString(R.string.IDS_CLOSE_ALLORDERS_EMPTY));
			return;
		}

		synchronized(customDialogs){
			if(customDialogs.size()!=0)return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(loadString(R.string.IDS_CLOSE_ALLORDERS_QUESTION));

		builder.setCancelable(true)
			.setPositiveButton(loadString(R.string.IDS_YES), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
					CloseAllPositionsDlg dlg=new CloseAllPositionsDlg(TTMain.this);
					// The same dialog closes orders when this flag is cleared. idCurrency is left
					// unset.
					dlg.isClosingPositions = false;
					dlg.showDialog();
				}
			}).setNegativeButton(loadString(R.string.IDS_NO),new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});
		builder.create().show();
	}

	public void showInstrumentProperty(final int idCurrency){
		if(Common.Is_NL(idCurrency)) return;

		requestInstrumentInfo(idCurrency);
	}

	public void editIndicators(Boolean add) {
		// Unlike the trade actions, this does not require anySubscribed().
		if(!isConnected()|| !quotesSubscribed) return;
		synchronized(customDialogs){
			if(customDialogs.size()!=0)return;
		}

		// checking for indicators
		boolean is_indicator_chosen = false;
		// A chart type other than 0 counts as an indicator. The break leaves only the inner loop,
		// but the flag stays set.
		if(add){
			for(int i=0; i<chartView.draw_frames.size(); ++i){
				DrawFrame df  = chartView.draw_frames.get(i);
				for(int j=0; j<df.chart_list.size(); ++j){
					if(df.chart_list.get(j).getChartType()!=0){
						is_indicator_chosen = true;
						break;
					}
				}
			}
		}

		// Adding with no indicator on any frame opens the add dialog. Every other case opens the
		// editor.
		if(!is_indicator_chosen && add)
		{
			final IndicatorsAddDlg dlg = new IndicatorsAddDlg(this);
			dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					// Redraws the chart so that indicator changes show after the dialog closes.
					chartView.invalidate();
				}
			});

			dlg.showDialog();
		}
		else
		{
			final IndicatorsEditDlg dlg = new IndicatorsEditDlg(this);
			dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					chartView.invalidate();
				}
			});

			dlg.showDialog();
		}
	}

	void messageBox(String st){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(st).setCancelable(true)
				.setPositiveButton(loadString(R.string.IDS_OK), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}

	//-------------------------- Indicators -------------------------------

	// add indicator
	//
	public void addIndicator(int indicator)
	{
	// These locals serve only the counting loop. Each listener declares its own frame and dlg.
	int		i;
	DrawFrame	frame=null;
	IChart	chart;
	int		counter=0, windows=0;
	Dialog	dlg=null;

		// check # of indicators
		for( i=0; i<chartView.draw_frames.size(); i++)
		{
			frame=chartView.draw_frames.get(i);
			for( int k=0; k<frame.chart_list.size(); k++)
			{
				chart=frame.chart_list.get(k);
				// A chart counts toward the window limit by its own isHasWindow(), not by the
				// frame that holds it.
				if( chart.isHasWindow()) windows++;
				// Charts of type 0 are left out of the indicator count.
				if( chart.getChartType()!=0) counter++;
			}
		}
		// The cap counts charts of nonzero type in every frame, whether or not they have their own
		// window. It is checked before any dialog opens, so a full chart never shows one. The test
		// is for exactly 15.
		if( counter==15)		// limit exceeded?
		{
			messageBox(loadString(R.string.IDS_TOO_MANY_INDICATORS));
			return;
		}
		// Codes 1 to 27 each open one indicator dialog. Any other code matches no case and does
		// nothing, with no message, once the 15 cap has passed.
		switch( indicator)
		{
			// Cases 1, 3, 4, 9, 11, 14 and 15 add to the existing frame from getChartFrame() and
			// are held only by the 15 cap.
			case 1:			// add MA
				// Moving average dialog
				dlg=new MovingAverageDlg(this);
				// show() returns at once, so addIndicator ends before the user decides. Both
				// limits are checked only above and are not checked again when this listener
				// accepts.
				dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						DrawFrame frame;
						// This dlg shadows the outer one. The cast is on the dismissed dialog,
						// which is the MovingAverageDlg built just above.
						MovingAverageDlg dlg=(MovingAverageDlg) dialog;

						// A result of 1 marks acceptance. Any other value creates nothing, but
						// editIndicators still runs.
						if( dlg.result==1)
						{
							// An overlay shares the frame that getChartFrame() returns, so it adds
							// nothing to the window count.
							frame = chartView.getChartFrame();
							MovingAverage ma = new MovingAverage(chartView.getBarChart(), chartView, frame);
							// The dialog's values go into the chart before addChart, so the frame
							// never holds an indicator with unset properties.
							dlg.putProperty(ma);
							frame.addChart(ma);
							// A false result from moveCharts() is followed by invalidate() to
							// schedule a redraw. On true, no invalidate is issued here.
							if (!chartView.moveCharts()) chartView.invalidate();
						}
						// This runs on every dismissal, whether the dialog was accepted or
						// cancelled.
						editIndicators(false);
					}
				});
				dlg.show();
				break;

			case 2:				// MACD
				// Indicators that get their own frame are also held to 9 charts reporting
				// isHasWindow(). Overlay cases skip this check because they add no frame. Like the
				// 15 cap, this rejection returns before editIndicators is called.
				if( windows==9)
				{
					messageBox(loadString(R.string.IDS_TOO_MANY_DET_INDICATORS));
					return;
				}
				// Every case without getChartFrame() follows this sequence: window check, dialog,
				// then a new DrawFrame filled and attached on acceptance.
				dlg= new MACDDlg(this);
				dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						DrawFrame frame;
						MACDDlg dlg= (MACDDlg)dialog;

						if( dlg.result==1)
						{
							// TTMain.this is needed because inside the listener, this is the
							// listener itself.
							frame = new DrawFrame(TTMain.this, chartView);
							MACD macd = new MACD(chartView.getBarChart(), chartView, frame);
							dlg.putProperty(macd);
							frame.addChart(macd);
							// The caption is read after putProperty, so it reflects the values the
							// dialog has just applied.
							frame.setCaption(macd.getChartName());
							// The frame is given its chart and caption before addDrawFrame, so the
							// chart view never receives an empty or untitled frame.
							chartView.addDrawFrame(frame);
							if (!chartView.moveCharts()) chartView.invalidate();
						}
						editIndicators(false);
					}
				});
				dlg.show();
				break;

			// This is an overlay and follows case 1.
			case 3:				// Bollinger
				dlg= new BollingerDlg(this);
				dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						DrawFrame frame;
						BollingerDlg dlg= (BollingerDlg)dialog;

						if( dlg.result==1)
						{
							frame = chartView.getChartFrame();
							Bollinger boll = new Bollinger(chartView.getBarChart(), chartView, frame);
							dlg.putProperty(boll);
							frame.addChart(boll);
							if (!chartView.moveCharts()) chartView.invalidate();
						}
						editIndicators(false);
					}
				});
				dlg.show();
				break;

			case 4:				// Envelopes
				dlg= new EnvelopesDlg(this);
				dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						DrawFrame frame;
						EnvelopesDlg dlg= (EnvelopesDlg)dialog;

						if( dlg.result==1)
						{
							frame = chartView.getChartFrame();
							Envelopes ma = new Envelopes(chartView.getBarChart(), chartView, frame);
							dlg.putProperty(ma);
							frame.addChart(ma);
							if (!chartView.moveCharts()) chartView.invalidate();
						}
						editIndicators(false);
					}
				});
				dlg.show();
				break;

			case 5:				// Momentum
				if( windows==9)
				{
					messageBox(loadString(R.string.IDS_TOO_MANY_DET_INDICATORS));
					return;
				}
				dlg= new MomentumDlg(this);
				dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						DrawFrame frame;
						MomentumDlg dlg= (MomentumDlg)dialog;

						if( dlg.result==1)
						{
							frame = new DrawFrame(TTMain.this, chartView);
							Momentum	mom = new Momentum(chartView.getBarChart(), chartView, frame);
							dlg.putProperty(mom);
							frame.addChart(mom);
							frame.setCaption(mom.getChartName());
							chartView.addDrawFrame(frame);
							if (!chartView.moveCharts()) chartView.invalidate();
						}
						editIndicators(false);
					}
				});
				dlg.show();
				break;

			case 6:				// CCI
				if( windows==9)
				{
					messageBox(loadString(R.string.IDS_TOO_MANY_DET_INDICATORS));
					return;
				}
				dlg= new CCIDlg(this);
				dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						DrawFrame frame;
						CCIDlg dlg= (CCIDlg)dialog;

						if( dlg.result==1)
						{
							frame = new DrawFrame(TTMain.this, chartView);
							CCI cci = new CCI(chartView.getBarChart(), chartView, frame);
							dlg.putProperty(cci);
							frame.addChart(cci);
							frame.setCaption(cci.getChartName());
							chartView.addDrawFrame(frame);
							if (!chartView.moveCharts()) chartView.invalidate();
						}
						editIndicators(false);
					}
				});
				dlg.show();
				break;

			case 7:				// RSI
				if( windows==9)
				{
					messageBox(loadString(R.string.IDS_TOO_MANY_DET_INDICATORS));
					return;
				}
				dlg= new RSIDlg(this);
				dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						DrawFrame frame;
						RSIDlg dlg= (RSIDlg)dialog;

						if( dlg.result==1)
						{
							frame = new DrawFrame(TTMain.this, chartView);
							RSI rsi = new RSI(chartView.getBarChart(), chartView, frame);
							dlg.putProperty(rsi);
							frame.addChart(rsi);
							frame.setCaption(rsi.getChartName());
							chartView.addDrawFrame(frame);
							if (!chartView.moveCharts()) chartView.invalidate();
						}
						editIndicators(false);
					}
				});
				dlg.show();
				break;

			case 8:				// stochastic
				if( windows==9)
				{
					messageBox(loadString(R.string.IDS_TOO_MANY_DET_INDICATORS));
					return;
				}
				dlg= new StochasticDlg(this);
				dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						DrawFrame frame;
						StochasticDlg dlg= (StochasticDlg)dialog;

						if( dlg.result==1)
						{
							frame = new DrawFrame(TTMain.this, chartView);
							Stochastic sto = new Stochastic(chartView.getBarChart(), chartView, frame);
							dlg.putProperty(sto);
							frame.addChart(sto);
							frame.setCaption(sto.getChartName());
							chartView.addDrawFrame(frame);
							if (!chartView.moveCharts()) chartView.invalidate();
						}
						editIndicators(false);
					}
				});
				dlg.show();
				break;

			// This is an overlay and follows case 1.
			case 9:				// Parabolic
				dlg= new ParabolicDlg(this);
				dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						DrawFrame frame;
						ParabolicDlg dlg= (ParabolicDlg)dialog;

						if( dlg.result==1)
						{
							frame = chartView.getChartFrame();
							Parabolic par = new Parabolic(chartView.getBarChart(), chartView, frame);
							dlg.putProperty(par);
							frame.addChart(par);
							if (!chartView.moveCharts()) chartView.invalidate();
						}
						editIndicators(false);
					}
				});
				dlg.show();
				break;

			case 10:				// ADX
				if( windows==9)
				{
					messageBox(loadString(R.string.IDS_TOO_MANY_DET_INDICATORS));
					return;
				}
				dlg= new ADXDlg(this);
				dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						DrawFrame frame;
						ADXDlg dlg= (ADXDlg)dialog;

						if( dlg.result==1)
						{
							frame = new DrawFrame(TTMain.this, chartView);
							ADX adx = new ADX(chartView.getBarChart(), chartView, frame);
							dlg.putProperty(adx);
							frame.addChart(adx);
							frame.setCaption(adx.getChartName());
							chartView.addDrawFrame(frame);
							if (!chartView.moveCharts()) chartView.invalidate();
						}
						editIndicators(false);
					}
				});
				dlg.show();
				break;

			// This is an overlay and follows case 1.
			case 11:				// Ichimoku
				dlg= new IchimokuDlg(this);
				dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						DrawFrame frame;
						IchimokuDlg dlg= (IchimokuDlg)dialog;

						if( dlg.result==1)
						{
							frame = chartView.getChartFrame();
							Ichimoku ichi = new Ichimoku(chartView.getBarChart(), chartView, frame);
							dlg.putProperty(ichi);
							frame.addChart(ichi);
							if (!chartView.moveCharts()) chartView.invalidate();
						}
						editIndicators(false);
					}
				});
				dlg.show();
				break;

			case 12:				// Awesome
				if( windows==9)
				{
					messageBox(loadString(R.string.IDS_TOO_MANY_DET_INDICATORS));
					return;
				}
				dlg= new AwesomeDlg(this);
				dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						DrawFrame frame;
						AwesomeDlg dlg= (AwesomeDlg)dialog;

						if( dlg.result==1)
						{
							frame = new DrawFrame(TTMain.this, chartView);
							Awesome awe = new Awesome(chartView.getBarChart(), chartView, frame);
							dlg.putProperty(awe);
							frame.addChart(awe);
							frame.setCaption(awe.getChartName());
							chartView.addDrawFrame(frame);
							if (!chartView.moveCharts()) chartView.invalidate();
						}
						editIndicators(false);
					}
				});
				dlg.show();
				break;

			case 13:				// BW Accelerator
				if( windows==9)
				{
					messageBox(loadString(R.string.IDS_TOO_MANY_DET_INDICATORS));
					return;
				}
				dlg= new AcceleratorDlg(this);
				dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						DrawFrame frame;
						AcceleratorDlg dlg= (AcceleratorDlg)dialog;

						if( dlg.result==1)
						{
							frame = new DrawFrame(TTMain.this, chartView);
							Accelerator awe = new Accelerator(chartView.getBarChart(), chartView, frame);
							dlg.putProperty(awe);
							frame.addChart(awe);
							frame.setCaption(awe.getChartName());
							chartView.addDrawFrame(frame);
							if (!chartView.moveCharts()) chartView.invalidate();
						}
						editIndicators(false);
					}
				});
				dlg.show();
				break;

			// This is an overlay and follows case 1.
			case 14:				// Fractals
				dlg= new FractalsDlg(this);
				dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						DrawFrame frame;
						FractalsDlg dlg= (FractalsDlg)dialog;

						if( dlg.result==1)
						{
							frame = chartView.getChartFrame();
							Fractals frac = new Fractals(chartView.getBarChart(), chartView, frame);
							dlg.putProperty(frac);
							frame.addChart(frac);
							if (!chartView.moveCharts()) chartView.invalidate();
						}
						editIndicators(false);
					}
				});
				dlg.show();
				break;

			// This is an overlay and follows case 1.
			case 15:				// Alligator
				dlg= new AlligatorDlg(this);
				dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						DrawFrame frame;
						AlligatorDlg dlg= (AlligatorDlg)dialog;

						if( dlg.result==1)
						{
							frame = chartView.getChartFrame();
							Alligator all = new Alligator(chartView.getBarChart(), chartView, frame);
							dlg.putProperty(all);
							frame.addChart(all);
							if (!chartView.moveCharts()) chartView.invalidate();
						}
						editIndicators(false);
					}
				});
				dlg.show();
				break;

			case 16:				// GATOR
				if( windows==9)
				{
					messageBox(loadString(R.string.IDS_TOO_MANY_DET_INDICATORS));
					return;
				}
				dlg= new GatorDlg(this);
				dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						DrawFrame frame;
						GatorDlg dlg= (GatorDlg) dialog;

						if( dlg.result==1)
						{
							frame = new DrawFrame(TTMain.this, chartView);
							Gator gator = new Gator(chartView.getBarChart(), chartView, frame);
							dlg.putProperty(gator);
							frame.addChart(gator);
							frame.setCaption(gator.getChartName());
							chartView.addDrawFrame(frame);
							if (!chartView.moveCharts()) chartView.invalidate();
						}
						editIndicators(false);
					}
				});
				dlg.show();
				break;

			case 17:				// BW_MFI
				if( windows==9)
				{
					messageBox(loadString(R.string.IDS_TOO_MANY_DET_INDICATORS));
					return;
				}
				dlg= new BW_MFIDlg(this);
				dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						DrawFrame frame;
						BW_MFIDlg dlg= (BW_MFIDlg)dialog;

						if( dlg.result==1)
						{
							frame = new DrawFrame(TTMain.this, chartView);
							BW_MFI mfi = new BW_MFI(chartView.getBarChart(), chartView, frame);
							dlg.putProperty(mfi);
							frame.addChart(mfi);
							frame.setCaption(mfi.getChartName());
							chartView.addDrawFrame(frame);
							if (!chartView.moveCharts()) chartView.invalidate();
						}
						editIndicators(false);
					}
				});
				dlg.show();
				break;

			case 18:				// ATR
				if( windows==9)
				{
					messageBox(loadString(R.string.IDS_TOO_MANY_DET_INDICATORS));
					return;
				}
				dlg= new ATRDlg(this);
				dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						DrawFrame frame;
						ATRDlg dlg= (ATRDlg)dialog;

						if( dlg.result==1)
						{
							frame = new DrawFrame(TTMain.this, chartView);
							ATR atr = new ATR(chartView.getBarChart(), chartView, frame);
							dlg.putProperty(atr);
							frame.addChart(atr);
							frame.setCaption(atr.getChartName());
							chartView.addDrawFrame(frame);
							if (!chartView.moveCharts()) chartView.invalidate();
						}
						editIndicators(false);
					}
				});
				dlg.show();
				break;

			case 19:				// DeMarker
				if( windows==9)
				{
					messageBox(loadString(R.string.IDS_TOO_MANY_DET_INDICATORS));
					return;
				}
				dlg= new DeMarkerDlg(this);
				dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						DrawFrame frame;
						DeMarkerDlg dlg= (DeMarkerDlg)dialog;

						if( dlg.result==1)
						{
							frame = new DrawFrame(TTMain.this, chartView);
							DeMarker dmarker = new DeMarker(chartView.getBarChart(), chartView, frame);
							dlg.putProperty(dmarker);
							frame.addChart(dmarker);
							frame.setCaption(dmarker.getChartName());
							chartView.addDrawFrame(frame);
							if (!chartView.moveCharts()) chartView.invalidate();
						}
						editIndicators(false);
					}
				});
				dlg.show();
				break;

			case 20:				// RVI
				if( windows==9)
				{
					messageBox(loadString(R.string.IDS_TOO_MANY_DET_INDICATORS));
					return;
				}
				dlg= new RVIDlg(this);
				dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						DrawFrame frame;
						RVIDlg dlg= (RVIDlg)dialog;

						if( dlg.result==1)
						{
							frame = new DrawFrame(TTMain.this, chartView);
							RVI rvi = new RVI(chartView.getBarChart(), chartView, frame);
							dlg.putProperty(rvi);
							frame.addChart(rvi);
							frame.setCaption(rvi.getChartName());
							chartView.addDrawFrame(frame);
							if (!chartView.moveCharts()) chartView.invalidate();
						}
						editIndicators(false);
					}
				});
				dlg.show();
				break;

			case 21:				// %R
				if( windows==9)
				{
					messageBox(loadString(R.string.IDS_TOO_MANY_DET_INDICATORS));
					return;
				}
				dlg= new PercentRangeDlg(this);
				dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						DrawFrame frame;
						PercentRangeDlg dlg= (PercentRangeDlg)dialog;

						if( dlg.result==1)
						{
							frame = new DrawFrame(TTMain.this, chartView);
							PercentRange psr = new PercentRange(chartView.getBarChart(), chartView, frame);
							dlg.putProperty(psr);
							frame.addChart(psr);
							frame.setCaption(psr.getChartName());
							chartView.addDrawFrame(frame);
							if (!chartView.moveCharts()) chartView.invalidate();
						}
						editIndicators(false);
					}
				});
				dlg.show();
				break;

			case 22:				// OsMA
				if( windows==9)
				{
					messageBox(loadString(R.string.IDS_TOO_MANY_DET_INDICATORS));
					return;
				}
				dlg= new OsMADlg(this);
				dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						DrawFrame frame;
						OsMADlg dlg= (OsMADlg)dialog;

						if( dlg.result==1)
						{
							frame = new DrawFrame(TTMain.this, chartView);
							OsMA osma = new OsMA(chartView.getBarChart(), chartView, frame);
							dlg.putProperty(osma);
							frame.addChart(osma);
							frame.setCaption(osma.getChartName());
							chartView.addDrawFrame(frame);
							if (!chartView.moveCharts()) chartView.invalidate();
						}
						editIndicators(false);
					}
				});
				dlg.show();
				break;

			case 23:				// Accumulation/Distribution
				if( windows==9)
				{
					messageBox(loadString(R.string.IDS_TOO_MANY_DET_INDICATORS));
					return;
				}
				dlg= new AccumulationDlg(this);
				dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						DrawFrame frame;
						AccumulationDlg dlg= (AccumulationDlg)dialog;

						if( dlg.result==1)
						{
							frame = new DrawFrame(TTMain.this, chartView);
							Accumulation acc = new Accumulation(chartView.getBarChart(), chartView, frame);
							dlg.putProperty(acc);
							frame.addChart(acc);
							frame.setCaption(acc.getChartName());
							chartView.addDrawFrame(frame);
							if (!chartView.moveCharts()) chartView.invalidate();
						}
						editIndicators(false);
					}
				});
				dlg.show();
				break;

			case 24:				// Money Flow
				if( windows==9)
				{
					messageBox(loadString(R.string.IDS_TOO_MANY_DET_INDICATORS));
					return;
				}
				dlg= new MFIDlg(this);
				dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						DrawFrame frame;
						MFIDlg dlg= (MFIDlg)dialog;

						if( dlg.result==1)
						{
							frame = new DrawFrame(TTMain.this, chartView);
							MFI mfi=new MFI(chartView.getBarChart(), chartView, frame);
							dlg.putProperty(mfi);
							frame.addChart(mfi);
							frame.setCaption(mfi.getChartName());
							chartView.addDrawFrame(frame);
							if (!chartView.moveCharts()) chartView.invalidate();
						}
						editIndicators(false);
					}
				});
				dlg.show();
				break;

			case 25:				// Fractal Chaos
				if( windows==9)
				{
					messageBox(loadString(R.string.IDS_TOO_MANY_DET_INDICATORS));
					return;
				}
				dlg= new FRCDlg(this);
				dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						DrawFrame frame;
						FRCDlg dlg= (FRCDlg)dialog;

						if( dlg.result==1)
						{
							frame = new DrawFrame(TTMain.this, chartView);
							FRC frc=new FRC(chartView.getBarChart(), chartView, frame);
							dlg.putProperty(frc);
							frame.addChart(frc);
							frame.setCaption(frc.getChartName());
							chartView.addDrawFrame(frame);
							if (!chartView.moveCharts()) chartView.invalidate();
						}
						editIndicators(false);
					}
				});
				dlg.show();
				break;

			case 26:				// On Balance Volume
				if( windows==9)
				{
					messageBox(loadString(R.string.IDS_TOO_MANY_DET_INDICATORS));
					return;
				}
				dlg= new OBVDlg(this);
				dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						DrawFrame frame;
						OBVDlg dlg= (OBVDlg)dialog;

						if( dlg.result==1)
						{
							frame = new DrawFrame(TTMain.this, chartView);
							OBV obv=new OBV(chartView.getBarChart(), chartView, frame);
							dlg.putProperty(obv);
							frame.addChart(obv);
							frame.setCaption(obv.getChartName());
							chartView.addDrawFrame(frame);
							if (!chartView.moveCharts()) chartView.invalidate();
						}
						editIndicators(false);
					}
				});
				dlg.show();
				break;

			case 27:				// Volumes
				if( windows==9)
				{
					messageBox(loadString(R.string.IDS_TOO_MANY_DET_INDICATORS));
					return;
				}
				dlg= new VolumesDlg(this);
				dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						DrawFrame frame;
						VolumesDlg dlg= (VolumesDlg)dialog;

						if( dlg.result==1)
						{
							frame = new DrawFrame(TTMain.this, chartView);
							Volumes vol=new Volumes(chartView.getBarChart(), chartView, frame);
							dlg.putProperty(vol);
							frame.addChart(vol);
							frame.setCaption(vol.getChartName());
							chartView.addDrawFrame(frame);
							if (!chartView.moveCharts()) chartView.invalidate();
						}
						editIndicators(false);
					}
				});
				dlg.show();
				break;

		}
	}

	/*
	 * Opens the settings dialog for the given indicator chart, chosen by its type,
	 * and applies the edited values back to the chart when the dialog is closed
	 * with a result of 1.
	 */
	public void editIndicator(final IChart chart, final IndicatorsEditDlg parentDlg)
	{
		// Each chart_type value from 1 to 27 stands for exactly one indicator class, and every
		// case casts chart to that class. A chart whose type number and runtime class disagree
		// throws ClassCastException here, before any dialog is built. Any other value matches no
		// case, so no dialog opens, childDlg keeps its old value and parentDlg.onEdit is never
		// called.
		switch (chart.chart_type) {
		case 1:
			MovingAverageDlg dlgMA = new MovingAverageDlg(TTMain.this);
			// The dialog is filled from the chart before show, so it opens with the chart's
			// current settings. After that the chart is untouched until the dialog closes with
			// result 1.
			dlgMA.getProperty((MovingAverage) chart);
			// The listener is registered before show, so even an immediate dismissal is handled.
			// chart and parentDlg are final because this anonymous class captures them.
			dlgMA.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					// The listener is only ever attached to a MovingAverageDlg, so this cast
					// matches the dialog passed in.
					MovingAverageDlg dlg = (MovingAverageDlg) dialog;
					// Only result 1 applies the edit. Any other value leaves the chart as it was,
					// so closing the dialog by any path that does not set result to 1 discards the
					// changes.
					if (dlg.result == 1) {
						// putProperty writes into the same chart object the view draws, so the
						// change shows up without replacing anything in chartView.
						dlg.putProperty((MovingAverage) chart);
						// invalidate is requested only when moveCharts returns false. When it
						// returns true, no redraw is requested here. chartView must be non-null by
						// the time a dialog is dismissed with result 1, or this line throws
						// NullPointerException.
						if (!chartView.moveCharts())
							chartView.invalidate();
					}
					// This runs on every dismissal, whatever the result, so the parent dialog is
					// told to refresh even when the user cancels. It runs after the chart has been
					// updated, so the parent sees the new values when the result is 1.
					parentDlg.onEdit();
				}});
			// childDlg is set before show, so the parent holds the open child from the moment it
			// appears. The dismiss listener never clears it, so after dismissal it still points to
			// the closed dialog until the next edit replaces it.
			parentDlg.childDlg = dlgMA;
			dlgMA.show();
			break;
		// Cases 2 to 27 repeat case 1 step by step with their own dialog and indicator classes. A
		// new indicator type needs its own case with the same order: load, attach the listener,
		// set childDlg, then show.
		case 2:
			MACDDlg dlgMACD = new MACDDlg(TTMain.this);
			dlgMACD.getProperty((MACD) chart);
			dlgMACD.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					MACDDlg dlg = (MACDDlg) dialog;
					if (dlg.result == 1) {
						dlg.putProperty((MACD) chart);
						if (!chartView.moveCharts())
							chartView.invalidate();
					}
					parentDlg.onEdit();
				}});
			parentDlg.childDlg = dlgMACD;
			dlgMACD.show();
			break;
		case 3:
			BollingerDlg dlgBol = new BollingerDlg(TTMain.this);
			dlgBol.getProperty((Bollinger) chart);
			dlgBol.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					BollingerDlg dlg = (BollingerDlg) dialog;
					if (dlg.result == 1) {
						dlg.putProperty((Bollinger) chart);
						if (!chartView.moveCharts())
							chartView.invalidate();
					}
					parentDlg.onEdit();
				}});
			parentDlg.childDlg = dlgBol;
			dlgBol.show();
			break;
		case 4:
			EnvelopesDlg dlgEnv = new EnvelopesDlg(TTMain.this);
			dlgEnv.getProperty((Envelopes) chart);
			dlgEnv.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					EnvelopesDlg dlg = (EnvelopesDlg) dialog;
					if (dlg.result == 1) {
						dlg.putProperty((Envelopes) chart);
						if (!chartView.moveCharts())
							chartView.invalidate();
					}
					parentDlg.onEdit();
				}});
			parentDlg.childDlg = dlgEnv;
			dlgEnv.show();
			break;
		case 5:
			MomentumDlg dlgMm = new MomentumDlg(TTMain.this);
			dlgMm.getProperty((Momentum) chart);
			dlgMm.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					MomentumDlg dlg = (MomentumDlg) dialog;
					if (dlg.result == 1) {
						dlg.putProperty((Momentum) chart);
						if (!chartView.moveCharts())
							chartView.invalidate();
					}
					parentDlg.onEdit();
				}});
			parentDlg.childDlg = dlgMm;
			dlgMm.show();
			break;
		case 6:
			CCIDlg dlgCCI = new CCIDlg(TTMain.this);
			dlgCCI.getProperty((CCI) chart);
			dlgCCI.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					CCIDlg dlg = (CCIDlg) dialog;
					if (dlg.result == 1) {
						dlg.putProperty((CCI) chart);
						if (!chartView.moveCharts())
							chartView.invalidate();
					}
					parentDlg.onEdit();
				}});
			parentDlg.childDlg = dlgCCI;
			dlgCCI.show();
			break;
		case 7:
			RSIDlg dlgRSI = new RSIDlg(TTMain.this);
			dlgRSI.getProperty((RSI) chart);
			dlgRSI.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					RSIDlg dlg = (RSIDlg) dialog;
					if (dlg.result == 1) {
						dlg.putProperty((RSI) chart);
						if (!chartView.moveCharts())
							chartView.invalidate();
					}
					parentDlg.onEdit();
				}});
			parentDlg.childDlg = dlgRSI;
			dlgRSI.show();
			break;
		case 8:
			StochasticDlg dlgSch = new StochasticDlg(TTMain.this);
			dlgSch.getProperty((Stochastic) chart);
			dlgSch.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					StochasticDlg dlg = (StochasticDlg) dialog;
					if (dlg.result == 1) {
						dlg.putProperty((Stochastic) chart);
						if (!chartView.moveCharts())
							chartView.invalidate();
					}
					parentDlg.onEdit();
				}});
			parentDlg.childDlg = dlgSch;
			dlgSch.show();
			break;
		case 9:
			ParabolicDlg dlgPb = new ParabolicDlg(TTMain.this);
			dlgPb.getProperty((Parabolic) chart);
			dlgPb.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					ParabolicDlg dlg = (ParabolicDlg) dialog;
					if (dlg.result == 1) {
						dlg.putProperty((Parabolic) chart);
						if (!chartView.moveCharts())
							chartView.invalidate();
					}
					parentDlg.onEdit();
				}});
			parentDlg.childDlg = dlgPb;
			dlgPb.show();
			break;
		case 10:
			ADXDlg dlgADX = new ADXDlg(TTMain.this);
			dlgADX.getProperty((ADX) chart);
			dlgADX.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					ADXDlg dlg = (ADXDlg) dialog;
					if (dlg.result == 1) {
						dlg.putProperty((ADX) chart);
						if (!chartView.moveCharts())
							chartView.invalidate();
					}
					parentDlg.onEdit();
				}});
			parentDlg.childDlg = dlgADX;
			dlgADX.show();
			break;
		case 11:
			IchimokuDlg dlgIch = new IchimokuDlg(TTMain.this);
			dlgIch.getProperty((Ichimoku) chart);
			dlgIch.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					IchimokuDlg dlg = (IchimokuDlg) dialog;
					if (dlg.result == 1) {
						dlg.putProperty((Ichimoku) chart);
						if (!chartView.moveCharts())
							chartView.invalidate();
					}
					parentDlg.onEdit();
				}});
			parentDlg.childDlg = dlgIch;
			dlgIch.show();
			break;
		case 12:
			AwesomeDlg dlgAO = new AwesomeDlg(TTMain.this);
			dlgAO.getProperty((Awesome) chart);
			dlgAO.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					AwesomeDlg dlg = (AwesomeDlg) dialog;
					if (dlg.result == 1) {
						dlg.putProperty((Awesome) chart);
						if (!chartView.moveCharts())
							chartView.invalidate();
					}
					parentDlg.onEdit();
				}});
			parentDlg.childDlg = dlgAO;
			dlgAO.show();
			break;
		case 13:
			AcceleratorDlg dlgAC = new AcceleratorDlg(TTMain.this);
			dlgAC.getProperty((Accelerator) chart);
			dlgAC.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					AcceleratorDlg dlg = (AcceleratorDlg) dialog;
					if (dlg.result == 1) {
						dlg.putProperty((Accelerator) chart);
						if (!chartView.moveCharts())
							chartView.invalidate();
					}
					parentDlg.onEdit();
				}});
			parentDlg.childDlg = dlgAC;
			dlgAC.show();
			break;
		case 14:
			FractalsDlg dlgFr = new FractalsDlg(TTMain.this);
			dlgFr.getProperty((Fractals) chart);
			dlgFr.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					FractalsDlg dlg = (FractalsDlg) dialog;
					if (dlg.result == 1) {
						dlg.putProperty((Fractals) chart);
						if (!chartView.moveCharts())
							chartView.invalidate();
					}
					parentDlg.onEdit();
				}});
			parentDlg.childDlg = dlgFr;
			dlgFr.show();
			break;
		case 15:
			AlligatorDlg dlgAl = new AlligatorDlg(TTMain.this);
			dlgAl.getProperty((Alligator) chart);
			dlgAl.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					AlligatorDlg dlg = (AlligatorDlg) dialog;
					if (dlg.result == 1) {
						dlg.putProperty((Alligator) chart);
						if (!chartView.moveCharts())
							chartView.invalidate();
					}
					parentDlg.onEdit();
				}});
			parentDlg.childDlg = dlgAl;
			dlgAl.show();
			break;
		case 16:
			GatorDlg dlgGt = new GatorDlg(TTMain.this);
			dlgGt.getProperty((Gator) chart);
			dlgGt.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					GatorDlg dlg = (GatorDlg) dialog;
					if (dlg.result == 1) {
						dlg.putProperty((Gator) chart);
						if (!chartView.moveCharts())
							chartView.invalidate();
					}
					parentDlg.onEdit();
				}});
			parentDlg.childDlg = dlgGt;
			dlgGt.show();
			break;
		case 17:
			BW_MFIDlg dlgBW = new BW_MFIDlg(TTMain.this);
			dlgBW.getProperty((BW_MFI) chart);
			dlgBW.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					BW_MFIDlg dlg = (BW_MFIDlg) dialog;
					if (dlg.result == 1) {
						dlg.putProperty((BW_MFI) chart);
						if (!chartView.moveCharts())
							chartView.invalidate();
					}
					parentDlg.onEdit();
				}});
			parentDlg.childDlg = dlgBW;
			dlgBW.show();
			break;
		case 18:
			ATRDlg dlgAT = new ATRDlg(TTMain.this);
			dlgAT.getProperty((ATR) chart);
			dlgAT.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					ATRDlg dlg = (ATRDlg) dialog;
					if (dlg.result == 1) {
						dlg.putProperty((ATR) chart);
						if (!chartView.moveCharts())
							chartView.invalidate();
					}
					parentDlg.onEdit();
				}});
			parentDlg.childDlg = dlgAT;
			dlgAT.show();
			break;
		case 19:
			DeMarkerDlg dlgDM = new DeMarkerDlg(TTMain.this);
			dlgDM.getProperty((DeMarker) chart);
			dlgDM.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					DeMarkerDlg dlg = (DeMarkerDlg) dialog;
					if (dlg.result == 1) {
						dlg.putProperty((DeMarker) chart);
						if (!chartView.moveCharts())
							chartView.invalidate();
					}
					parentDlg.onEdit();
				}});
			parentDlg.childDlg = dlgDM;
			dlgDM.show();
			break;
		case 20:
			RVIDlg dlgRV = new RVIDlg(TTMain.this);
			dlgRV.getProperty((RVI) chart);
			dlgRV.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					RVIDlg dlg = (RVIDlg) dialog;
					if (dlg.result == 1) {
						dlg.putProperty((RVI) chart);
						if (!chartView.moveCharts())
							chartView.invalidate();
					}
					parentDlg.onEdit();
				}});
			parentDlg.childDlg = dlgRV;
			dlgRV.show();
			break;
		case 21:
			PercentRangeDlg dlgPR = new PercentRangeDlg(TTMain.this);
			dlgPR.getProperty((PercentRange) chart);
			dlgPR.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					PercentRangeDlg dlg = (PercentRangeDlg) dialog;
					if (dlg.result == 1) {
						dlg.putProperty((PercentRange) chart);
						if (!chartView.moveCharts())
							chartView.invalidate();
					}
					parentDlg.onEdit();
				}});
			parentDlg.childDlg = dlgPR;
			dlgPR.show();
			break;
		case 22:
			OsMADlg dlgOs = new OsMADlg(TTMain.this);
			dlgOs.getProperty((OsMA) chart);
			dlgOs.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					OsMADlg dlg = (OsMADlg) dialog;
					if (dlg.result == 1) {
						dlg.putProperty((OsMA) chart);
						if (!chartView.moveCharts())
							chartView.invalidate();
					}
					parentDlg.onEdit();
				}});
			parentDlg.childDlg = dlgOs;
			dlgOs.show();
			break;
		case 23:
			AccumulationDlg dlgAD = new AccumulationDlg(TTMain.this);
			dlgAD.getProperty((Accumulation) chart);
			dlgAD.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					AccumulationDlg dlg = (AccumulationDlg) dialog;
					if (dlg.result == 1) {
						dlg.putProperty((Accumulation) chart);
						if (!chartView.moveCharts())
							chartView.invalidate();
					}
					parentDlg.onEdit();
				}});
			parentDlg.childDlg = dlgAD;
			dlgAD.show();
			break;
		case 24:
			MFIDlg dlgMF = new MFIDlg(TTMain.this);
			dlgMF.getProperty((MFI) chart);
			dlgMF.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					MFIDlg dlg = (MFIDlg) dialog;
					if (dlg.result == 1) {
						dlg.putProperty((MFI) chart);
						if (!chartView.moveCharts())
							chartView.invalidate();
					}
					parentDlg.onEdit();
				}});
			parentDlg.childDlg = dlgMF;
			dlgMF.show();
			break;
		case 25:
			FRCDlg dlgFRC = new FRCDlg(TTMain.this);
			dlgFRC.getProperty((FRC) chart);
			dlgFRC.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					FRCDlg dlg = (FRCDlg) dialog;
					if (dlg.result == 1) {
						dlg.putProperty((FRC) chart);
						if (!chartView.moveCharts())
							chartView.invalidate();
					}
					parentDlg.onEdit();
				}});
			parentDlg.childDlg = dlgFRC;
			dlgFRC.show();
			break;
		case 26:
			OBVDlg dlgOB = new OBVDlg(TTMain.this);
			dlgOB.getProperty((OBV) chart);
			dlgOB.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					OBVDlg dlg = (OBVDlg) dialog;
					if (dlg.result == 1) {
						dlg.putProperty((OBV) chart);
						if (!chartView.moveCharts())
							chartView.invalidate();
					}
					parentDlg.onEdit();
				}});
			parentDlg.childDlg = dlgOB;
			dlgOB.show();
			break;
		case 27:
			VolumesDlg dlgVl = new VolumesDlg(TTMain.this);
			dlgVl.getProperty((Volumes) chart);
			dlgVl.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					VolumesDlg dlg = (VolumesDlg) dialog;
					if (dlg.result == 1) {
						dlg.putProperty((Volumes) chart);
						if (!chartView.moveCharts())
							chartView.invalidate();
					}
					parentDlg.onEdit();
				}});
			parentDlg.childDlg = dlgVl;
			dlgVl.show();
			break;
		}
	}

    /**
     * Type codes map to dialogs: 0 trendline, 1 horizontal line, 2 channel, 3 Fibonacci extension,
     * 4 Fibonacci, 5 vertical line, 6 rectangle, 7 triangle, 8 oval. Any other type is ignored.
     * The object is changed and the chart redrawn only when the dialog closes with result 1.
     */
    public void editGObject(IGraphObject iGraphObject) {
        switch (iGraphObject.type) {
            case 0: {
                TrendlineObjectDlg dlg = new TrendlineObjectDlg(this, getChartDecDigCount());
                final IGraphObject gobject = iGraphObject;
                dlg.getProperty(iGraphObject);
                dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        TrendlineObjectDlg dlg = (TrendlineObjectDlg) dialog;
                        if (dlg.result == 1) {
                            dlg.putProperty(gobject);
                            chartView.redraw();
                        }
                    }

                });
                dlg.showDialog();
            }
            break;
            case 1: {
                HorzLineObjectDlg dlg = new HorzLineObjectDlg(this, getChartDecDigCount());
                final IGraphObject gobject = iGraphObject;
                dlg.getProperty(iGraphObject);
                dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        HorzLineObjectDlg dlg = (HorzLineObjectDlg) dialog;
                        if (dlg.result == 1) {
                            dlg.putProperty(gobject);
                            chartView.redraw();
                        }
                    }

                });
                dlg.showDialog();
            }
            break;
            case 2: {
                ChannelObjectDlg dlg = new ChannelObjectDlg(this, getChartDecDigCount());
                dlg.getProperty(iGraphObject);
                final IGraphObject gobject = iGraphObject;
                dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        ChannelObjectDlg dlg = (ChannelObjectDlg) dialog;
                        if (dlg.result == 1) {
                            dlg.putProperty(gobject);
                            chartView.redraw();
                        }
                    }

                });
                dlg.showDialog();
            }
            break;
            case 4: {
                FibonacciObjectDlg dlg = new FibonacciObjectDlg(this, getChartDecDigCount());
                final IGraphObject gobject = iGraphObject;
                dlg.getProperty(iGraphObject);
                dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        FibonacciObjectDlg dlg = (FibonacciObjectDlg) dialog;
                        if (dlg.result == 1) {
                            dlg.putProperty(gobject);
                            chartView.redraw();
                        }
                    }

                });
                dlg.showDialog();
            }
            break;
            case 3: {
                FibonacciExtObjectDlg dlg = new FibonacciExtObjectDlg(this, getChartDecDigCount());
                final IGraphObject gobject = iGraphObject;
                dlg.getProperty(iGraphObject);
                dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        FibonacciExtObjectDlg dlg = (FibonacciExtObjectDlg) dialog;
                        if (dlg.result == 1) {
                            dlg.putProperty(gobject);
                            chartView.redraw();
                        }
                    }

                });
                dlg.showDialog();
            }
            break;
            case 5: {
                VertLineObjectDlg dlg = new VertLineObjectDlg(this, getChartDecDigCount());
                final IGraphObject gobject = iGraphObject;
                dlg.getProperty(iGraphObject);
                dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        VertLineObjectDlg dlg = (VertLineObjectDlg) dialog;
                        if (dlg.result == 1) {
                            dlg.putProperty(gobject);
                            chartView.redraw();
                        }
                    }

                });
                dlg.showDialog();
            }
            break;
            case 6: {
                RectangleObjectDlg dlg = new RectangleObjectDlg(this, getChartDecDigCount());
                final IGraphObject gobject = iGraphObject;
                dlg.getProperty(iGraphObject);
                dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        RectangleObjectDlg dlg = (RectangleObjectDlg) dialog;
                        if (dlg.result == 1) {
                            dlg.putProperty(gobject);
                            chartView.redraw();
                        }
                    }

                });
                dlg.showDialog();
            }
            break;
            case 7: {
                TriangleObjectDlg dlg = new TriangleObjectDlg(this, getChartDecDigCount());
                final IGraphObject gobject = iGraphObject;
                dlg.getProperty(iGraphObject);
                dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        TriangleObjectDlg dlg = (TriangleObjectDlg) dialog;
                        if (dlg.result == 1) {
                            dlg.putProperty(gobject);
                            chartView.redraw();
                        }
                    }

                });
                dlg.showDialog();
            }
            break;
            case 8: {
                OvalObjectDlg dlg = new OvalObjectDlg(this, getChartDecDigCount());
                final IGraphObject gobject = iGraphObject;
                dlg.getProperty(iGraphObject);
                dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        OvalObjectDlg dlg = (OvalObjectDlg) dialog;
                        if (dlg.result == 1) {
                            dlg.putProperty(gobject);
                            chartView.redraw();
                        }
                    }

                });
                dlg.showDialog();
            }
            break;
        }
    }

    public void setChart() {
        setChart(-1);
    }

    public void setChart(int currencyID) {
        setChart(currencyID, true);
    }

    /**
     * An id of -1 means "use the selection of the current page". Pages 0, 2, 3, 4, 7 and 8 supply
     * one. Other pages leave the chart currency unchanged but still switch to tab 1 when show is
     * true.
     */
    public void setChart(int currencyID, boolean show) {
        if (currencyID != -1) {
            chartView.setCurrency(currencyID);
            if (show) setCurrentTab(1);
            return;
        }

        switch (view_page) {
            case 0:
                chartView.setCurrency(quotesView.getCurrID());
                break;
            case 2:
                chartView.setCurrency(sumposView.getCurrID());
                break;
            case 3:
                chartView.setCurrency(positionsView.getCurrID());
                break;
            case 4:
                chartView.setCurrency(ordersView.getCurrID());
                break;
            case 7:
                chartView.setCurrency(acchistView.getCurrID());
                break;
            case 8:
                chartView.setCurrency(ordhistView.getCurrID());
                break;
        }

        if (show) setCurrentTab(1);
    }

    /**
     * Despite the name, this can only set login_changed to true. It never clears it, and it does
     * nothing once the flag is set.
     */
    public void resetLoginChanged() {
        if (login_changed) return;

        login_changed = ! getSafeLoginName().equals(getCurrentLogin().user);
    }

    /**
     * Returns true only when this call switched login_changed from false to true. The comparison
     * must run before connection.appendLogin, which may replace the current login.
     */
    boolean appendLogin(Connection.ConnLogin cl, boolean save) {
        boolean changed = false;
        if (save) {
            if (!login_changed) {
                login_changed = ! cl.user.equals(connection.login.user);
                if (login_changed) changed = true;
            }

            connection.appendLogin(cl, save);
        }
        else connection.appendLogin(cl, save);
        return changed;
    }

    public void saveCurrentLogin(boolean save) {
        connection.login.save = save;

        // Every stored entry with the same user name is updated, not just the first, and then all
        // logins are persisted.
        for (int i = 0; i < connection.logins.size(); ++i) {
            Connection.ConnLogin cl = connection.logins.get(i);
            if (cl.user.equals(connection.login.user))
                cl.save = save;
        }

        connection.saveLogins();
    }

    public void saveCurrentLogin(boolean save, String passwd) {
        connection.login.save = save;
        connection.login.pass = passwd;

        for (int i = 0; i < connection.logins.size(); ++i) {
            Connection.ConnLogin cl = connection.logins.get(i);
            if (cl.user.equals(connection.login.user)){
                cl.save = save;
                cl.pass = passwd;
            }
        }

        connection.saveLogins();
    }

    public void setCurrentLogin(String nickname, String passwd, boolean is_real, boolean save){
        // login_changed is sticky: once set, a later call with the original nickname does not
        // clear it. The comparison has to happen before user is overwritten below.
        if (! login_changed)
            login_changed = ! connection.login.user.equals(nickname);

        connection.login.user = nickname;
        connection.login.save = save;
        connection.login.pass = passwd;
        connection.login.real = is_real;

        connection.isReal = connection.login.real;
    }

    public void startConnecting(String nickname, String passwd, boolean is_real, boolean save) {
        // The current login must be set before the no-argument overload opens the connect dialog.
        connection.stopSortAddresses(true);

        chartView.resetLogonSettings();
        setCurrentLogin(nickname, passwd, is_real, save);

        startConnecting();
    }

    public void startConnecting(){
        // Stays true only if showing the dialog throws. In that case disconnect() runs and the
        // flag remains set.
        reconnectOnAppearing = true;
        try {
            connectDlg = new ConnectDlg(this);
            connectDlg.show();
            if (timer == null) {
                timer = new Timer();
                // The timer is created once and reused on later connects: first tick after 1 s,
                // then every 1 s.
                timer.schedule(new OnTimerTask(this), 1000L, 1000L);
            }
            reconnectOnAppearing = false;
        }
        catch(Exception e) {
            disconnect();
        }
    }

    public void cancelConnecting(){
        connection.disconnect();

        setAppTitle();

        clearCasheDatas();
        // Clearing both fields makes the next authorization a normal login instead of an
        // account-opening request.
        newAccountTrans = null;
        is_new_account = false;

        playEventSound(Common.EVENT_TYPE.etDISCONNECT);
        sendNotify(Common.ClOperType.eTotalDisconnected, 1);
    }

    /**
     * The state change and cache clear happen before any transaction is sent, so replies are never
     * merged into stale cached data.
     */
    public void startAuthorization(){
        sendNotify(Common.ClOperType.eAuthoriting);
        connection.setState(Common.ConnState.stAuthoriting);
        clearCasheDatas();

        TranTTConnect3 loginTrans = null;
        if (is_new_account) {
            // The new-account path requires newAccountTrans to be set whenever is_new_account is
            // true. cancelConnecting resets both together.
            int result = send(newAccountTrans, Common.ClOperType.eOpenNewAccount, 0, newAccountTrans.real, newAccountTrans.ChngAccInfoPwd, newAccountTrans.getAccTypeID());
            // A send result of 0 or 1 is treated as failure here and the connection is closed.
            if (result <= 1) {
                connection.closeConnection();
            }
        } else {
            loginTrans = new TranTTConnect3(prtVersion,
                    getAppVersion(),
                    languageID,
                    getAccountSettingsVersion(),
                    loadValutaDictionary(),
                    loadCurrencyDictionary(),
                    loadTTResults(),
                    loadAccountHistoryTypes(),
                    loadOrdersHistoryTypes(),
                    loadCatInstrDictionary(),
                    loadCatInstrLinks(),
                    getCurrentLogin().user,
                    getCurrentLogin().pass, 0x600);

            int result = send(loginTrans, Common.ClOperType.eNone, 0, 0);
            if (result <= 1) {
                connection.closeConnection();
            }
        }
    }

    public void subscribeUsedInstruments(){
        // proceed only once all expected state bits have been received
        if (recv_state != 0x3F) return;

        this.saveValutaDictionary();
        this.saveCurrencyDictionary();
        this.saveAccountHistoryTypes();
        this.saveOrdersHistoryTypes();
        this.saveCatInstrDictionary();
        this.saveCatInstrLinks();

        for (Iterator<Integer> iter = subscribeList.iterator(); iter.hasNext();) {
            Integer checkID = iter.next();
            if (! storage.isCurrencyExists(checkID)) {
                // Removing from a TreeSet while its iterator is live would throw
                // ConcurrentModificationException on the next call to next(), so the scan restarts
                // with a fresh iterator after each removal.
                subscribeList.remove(checkID);
                iter = subscribeList.iterator();
            }
        }

        // Taken after pruning but before the loop below adds anything, so it is true only when no
        // earlier subscription request survived pruning.
        boolean add_some = subscribeList.size() == 0;
        for (Storage.TCurrency currency : storage.currencies.values()) {
            // Currencies that are neither the chart currency nor holding a position are added only
            // if they already have a non-zero subscrState, and that state is dropped back to 1.
            // The chart currency and currencies with positions are always added.
            if (currency.id != chart_currency && currency.getPositionSize() <= 0) {
                if (currency.subscrState != 0) {
                    currency.subscrState = 1;
                    subscribeList.add(currency.id);
                }
                continue;
            }

            subscribeList.add(currency.id);
        }

        if (add_some){
            for (Storage.TCurrency currency : storage.currencies.values()) {
                // First pass prefers currencies with attribute bit 2 set that are still in state
                // 0. The size check comes after the add, so 10 is a target rather than a hard cap.
                if ((currency.attributes & 2) != 0) {
                    if (currency.subscrState != 0) continue;
                } else continue;

                subscribeList.add(currency.id);
                if (subscribeList.size() >= 10) break;
            }

            //add some if we have no more than 10
            if (subscribeList.size() < 10){
                // Tops the list up to 10 with any currencies, in the map's iteration order. Ids
                // already present are ignored by the set.
                for (Storage.TCurrency currency : storage.currencies.values()) {
                    subscribeList.add(currency.id);
                    if (subscribeList.size() >= 10) break;
                }
            }
        } else {
            for (Storage.TCurrency currency : storage.currencies.values()) {
                if (subscribeList.contains(currency.id)) {
                    // In this branch every listed currency is set to 1, so subscribeQuote below
                    // sends a request for it, because that method skips anything at state 2 or
                    // higher.
                    currency.subscrState = 1;
                }
            }
        }

        if (!subscribeList.contains(chart_currency)) {
            try {
                // TreeSet.first() returns the smallest id and throws NoSuchElementException on an
                // empty set. The catch leaves chart_currency unchanged in that case.
                chart_currency = subscribeList.first();
                setChart(chart_currency, false);
            } catch (NoSuchElementException ex) { /* do nothing */ }
        }

        for (int currencyID : subscribeList) {
            curr_ids.add(currencyID);
            subscribeQuote(currencyID, true);
        }

        // Payment info is requested here only when nothing was queued for subscription.
        if (subscribeList.size() == 0) requestPaymentInfo();
        // The list is rebuilt on every call, so the next call starts with add_some true unless
        // something adds to it first.
        subscribeList.clear();
    }

    public int subscribeQuote(int currencyID) {
        return subscribeQuote(currencyID, false);
    }

    public int subscribeQuote(int currencyID, boolean updateReply) {
        if (!isConnected()) return 0;

        Storage.TCurrency currency = storage.getCurrency(currencyID);
        // Only states 0 and 1 start a request. Moving to 2 first means a repeated call for the
        // same currency sends nothing while a request is outstanding.
        if (currency.valid() && currency.subscrState < 2) {
            currency.subscrState = 2; //subscribing
            return send(new TranTTSubscrQuotes(getNextOperId(), currencyID), Common.ClOperType.eQuoteSubscribe, 0, currencyID, "", updateReply ? 1 : 0);
        }
        return 0;
    }

    public int subscribeQuote(Storage.TCurrency currency) {
        return subscribeQuote(currency, false);
    }
    /**
     * Unlike the id overload, this one does not check isConnected() before sending.
     */
    public int subscribeQuote(Storage.TCurrency currency, boolean updateReply) {
        if (currency.valid() && currency.subscrState < 2) {
            currency.subscrState = 2; //subscribing
            return send(new TranTTSubscrQuotes(getNextOperId(), currency.id), Common.ClOperType.eQuoteSubscribe, 0, currency.id, "", updateReply ? 1 : 0);
        }
        return 0;
    }

    public int unsubscribeQuote(int currencyID){
        if (!isConnected()) return 0;

        Storage.TCurrency currency = storage.getCurrency(currencyID);
        // Unsubscribing starts only from state 4 and moves the currency to 8. Any other state
        // returns 0 without sending.
        if (currency.valid() && currency.subscrState == 4) {
            currency.subscrState = 8; //unsubscribing
            return send(new TranCmd32Ex((short) 23, currencyID, getNextOperId()), Common.ClOperType.eQuoteUnSubscribe, 0, currencyID);
        }
        return 0;
    }

    public int getSubscribedCount() {
        int result = 0;
        for (Storage.TCurrency currency : storage.currencies.values()) {
            if (currency.subscrState != 0)
                result++;
        }
        return result;
    }

    public boolean anySubscribed() {
        for (Storage.TCurrency currency : storage.currencies.values()) {
            if (currency.isSubscribed()) return true;
        }

        return false;
    }

    public int getChartDecDigCount() {
        return storage.getCurrencyDecDigCount(chart_currency);
    }

    public String toString(float di_value, int currencyID) {
        int decdigs = storage.getCurrencyDecDigCount(currencyID);
        return Common.toString(di_value, decdigs);
    }

    public float getQuote(int currencyID) {
        Storage.TCurrency currency = storage.getCurrency(currencyID);
        // For a currency that is not valid, callers get this fixed value instead of a price and
        // must compare against it.
        return currency.valid() ? currency.bid : 1.7014117E38F;
    }

    public boolean isCurrencyBusy(Storage.TCurrency currency){
        if (currency.getPositionSize() > 0) return true;
        // The chart currency counts as busy only while the chart is visible: always in the tabled
        // layout, otherwise only on page 1.
        if (currency.id == chart_currency && (isTabled || view_page == 1)) return true;
        // Order iteration is synchronized on storage.orders, the same lock canCurrencyDelete uses.
        synchronized (storage.orders) {
            for (Storage.TOrder order : storage.orders.values()) {
                if (order.IdCurrency == currency.id) return true;
            }
        }

        return false;
    }

    public boolean isCurrencyBusy(int currencyID) {
        return isCurrencyBusy(storage.getCurrency(currencyID));
    }

    /**
     * Also returns true when no currency is subscribed at all.
     */
    public boolean isLastSubscribed(int currencyID) {
        for (Storage.TCurrency currency : storage.currencies.values()) {
            if (currency.isSubscribed() && currency.id != currencyID) return false;
        }
        return true;
    }

    /**
     * Unlike isCurrencyBusy, the chart currency is not protected here. Deletion is refused for the
     * last remaining subscription.
     */
    public boolean canCurrencyDelete(Storage.TCurrency currency){
        if (currency.getPositionSize() > 0) return false;

        synchronized (storage.orders) {
            for (Storage.TOrder order : storage.orders.values()) {
                if (order.IdCurrency == currency.id) return false;
            }
        }

        return !isLastSubscribed(currency.id);
    }

    public boolean canCurrencyDelete(int currencyID) {
        return canCurrencyDelete(storage.getCurrency(currencyID));
    }

    public boolean isCurrencyUnsubscribed(int currencyID) {
        Storage.TCurrency currency = storage.getCurrency(currencyID);

        return currency.subscrState == 0;
    }	public int	requestPaymentInfo()
	{	if (!isConnected())
			return 0;

		return send(new TranCmd32Ex((short)22, 0, getNextOperId()), Common.ClOperType.eAccountPaymentInfo, 0, storage.accountInfo.accountID);
	}
	public int	cancelAllWithdrawalsRequest()
	{	if (!isConnected())
			return 0;

		// Only the first matching request is dropped. The loop leaves right after changing the map
		// it is iterating over.
		for (Connection.TRequest req : connection.requests.values())
			if (req.Type == Common.ClOperType.eWithdrawals)
			{	connection.requests.remove(Integer.valueOf(req.OperId));

				return send(new TranCmd32Ex((short)4, getNextOperId(), 0, ""), Common.ClOperType.eBreakWithdrawals, 0, 0);
			}

		return 0;
	}

	public int	requestWithdrawal(double amount, short WdrMethod, String WdrInfo)
	{	if (!isConnected())
			return 0;

		return send(new TranTTAddMoneyBackReq(getNextOperId(), amount, WdrMethod, WdrInfo), Common.ClOperType.eCreateWithdrawal, getNextOperId(), 0);
	}
	public int	cancelWithdrawalRequest(long requestID)
	{	if (!isConnected())
			return 0;

		return send(new TranCmd64((short)15, requestID, getNextOperId(), ""), Common.ClOperType.eCancelWithdrawal, getNextOperId(), requestID);
	}

	public int	requestAccountInfo()
	{	if (!isConnected())
			return 0;

		return send(new TranCmd32Ex((short)6, 0, getNextOperId()), Common.ClOperType.eAccountInfo, 0, storage.accountInfo.accountID);
	}
	public int	requestAccountHistory(CTTime from, CTTime to, int type, int typesMask, String fileName)
	{	if (!isConnected())
			return 0;

		// Drops any running history request locally, without a break command, and clears stored
		// rows so old and new results do not mix.
		cancelAccountHistoryRequest(false);

		storage.clearAccHistories();

		return send(new TranTTAccHistReq2(getNextOperId(), from, to, type, typesMask), Common.ClOperType.eAccountHistory, 0, 0, fileName);
	}
	public int	cancelAccountHistoryRequest()
	{	return cancelAccountHistoryRequest(true);
	}
	public int	cancelAccountHistoryRequest(boolean sendBreak)
	{	if (!isConnected())
			return 0;

		for (Connection.TRequest req : connection.requests.values())
			if (req.Type == Common.ClOperType.eAccountHistory)
			{	connection.requests.remove(Integer.valueOf(req.OperId));

				if (sendBreak)
					return send(new TranCmd32Ex((short)4, getNextOperId(), 0, ""), Common.ClOperType.eBreakAccountHistory, 0, 0);

				break;
			}

		return 0;
	}

	public int	requestOrderHistory(CTTime setFrom, CTTime setTo, CTTime actFrom, CTTime actTo, CTTime closeFrom, CTTime closeTo, byte typesMask, byte statesMask, int lastCount, String fileName)
	{	if (!isConnected())
			return 0;

		cancelOrderHistoryRequest(false);

		storage.clearOrdHistories();

		TranTTOrdHistReq tran = new TranTTOrdHistReq(getNextOperId());

		// Each filter is sent only when given. NL times, masks of -1 and a lastCount of 0 or less
		// leave that field unset.
		if (!Common.Is_NL(actFrom))
			tran.Set_TtmActFrom(actFrom);
		if (!Common.Is_NL(actTo))
			tran.Set_TtmActTo(actTo);
		if (!Common.Is_NL(closeFrom))
			tran.Set_TtmCloseFrom(closeFrom);
		if (!Common.Is_NL(closeTo))
			tran.Set_TtmCloseTo(closeTo);
		if (!Common.Is_NL(setFrom))
			tran.Set_TtmSetFrom(setFrom);
		if (!Common.Is_NL(setTo))
			tran.Set_TtmSetTo(setTo);
		if (typesMask != (byte)-1)
			tran.Set_TypesMask(typesMask);
		if (statesMask != (byte)-1)
			tran.Set_StatesMask(statesMask);
		if (lastCount > 0)
			tran.Set_LastCount(lastCount);

		return send(tran, Common.ClOperType.eOrderHistory, 0, 0, fileName);
	}
	public int	cancelOrderHistoryRequest()
	{	return cancelOrderHistoryRequest(true);
	}
	public int	cancelOrderHistoryRequest(boolean sendBreak)
	{	if (!isConnected())
			return 0;

		for (Connection.TRequest req : connection.requests.values())
			if (req.Type == Common.ClOperType.eOrderHistory)
			{	connection.requests.remove(Integer.valueOf(req.OperId));

				if (sendBreak)
					return send(new TranCmd32Ex((short)4, getNextOperId(), 0, ""), Common.ClOperType.eBreakOrderHistory, 0, 0);

				break;
			}

		return 0;
	}

	public int	changePassword(String pass)
	{	if (!isConnected())
			return 0;

		return send(new TranCmd32Ex((short)7, 0, getNextOperId(), pass), Common.ClOperType.eChangePassword, 0, 0);
	}
	public int	changePhonePassword(String pass)
	{	if (!isConnected())
			return 0;

		return send(new TranCmd32Ex((short)8, 0, getNextOperId(), pass), Common.ClOperType.eChangePhonePassword, 0, 0);
	}
	public int	checkForUpdates()
	{	if (!isConnected())
			return 0;

		return send(new TranCmd32Ex((short)17, 0, getNextOperId(), ""), Common.ClOperType.eNewTTVersion, 0, 0);
	}

	public int	requestInstrumentInfo(int idInstrument)
	{	if (!isConnected())
			return 0;

		// only one instrument info request at a time
		for (Connection.TRequest req : connection.requests.values())
		{	if (req.Type == Common.ClOperType.eInstrumentInfo)
				return 0;
		}

		return send(new TranCmd32Ex((short)43, idInstrument, getNextOperId()), Common.ClOperType.eInstrumentInfo, 0, idInstrument);
	}

	/**
	 * Forgets the pending chart request locally only. Nothing is sent to the server and no
	 * connection is needed.
	 */
	public void	stopLoadingChart()
	{	for (Connection.TRequest req : connection.requests.values())
		{	if (req.Type == Common.ClOperType.eGraphHistory)
			{	connection.requests.remove(Integer.valueOf(req.OperId));

				break;
			}
		}
	}

	public int	loadChart(int idCurrency, int interval)
	{	stopLoadingChart();

		storage.clearGraphBars();

		// With no current bar, the from-time stays CTTime(-1). Otherwise it is one interval before
		// the current bar's start, e.g. 10:30 for a 5-minute bar at 10:35.
		CTTime timeFrom = new CTTime(-1);

		Storage.TBar bar = storage.getCurrentBar(idCurrency, interval);

		if (bar != null && bar.valid())
		{	timeFrom = new CTTime(bar.Time);
			timeFrom.Shift(-interval * 60);

			storage.setCurrGraphBar(bar);
		}

		TranGraphHistReq tran = new TranGraphHistReq(getNextOperId(), idCurrency, interval, chart_depths, false, new CTTime(-1), timeFrom);

		return send(tran, Common.ClOperType.eGraphHistory, idCurrency, idCurrency);
	}

	void	onQuote(Storage.TCurrency cur)
	{	recalcCurrencyDataByPositions(cur);

		// Updates the current bar for each of the eight intervals, in minutes: 1, 5, 15, 30, 60,
		// 240, 1440 and 10080.
		for (int i=0;i<8;i++)
		{	int interval;

			switch (i)
			{	case 0:		interval = 1;		break;
				case 1:		interval = 5;		break;
				case 2:		interval = 15;		break;
				case 3:		interval = 30;		break;
				case 4:		interval = 60;		break;
				case 5:		interval = 240;		break;
				case 6:		interval = 1440;	break;
				case 7:		interval = 10080;	break;
				default:	interval = 1;		break;
			}

			Storage.TBar bar = storage.getCurrentBar(cur.id, interval);

			if (bar == null)
				continue;

			if (!bar.valid())
			{	bar.IdCurrency = cur.id;
				bar.Interval = interval;
				bar.Time.put(cur.tm.get());
				// Drops the seconds so the bar begins on a whole minute.
				bar.Time.Shift(-bar.Time.GetSecond());
				bar.Volume = 1.0;

				switch (interval)
				{	case 5:	bar.Time.ttime.minute -= bar.Time.ttime.minute%5;	break;
					case 15:bar.Time.ttime.minute -= bar.Time.ttime.minute%15;	break;
					case 30:bar.Time.ttime.minute -= bar.Time.ttime.minute%30;	break;
					case 60:bar.Time.ttime.minute = 0;							break;
					case 240:bar.Time.ttime.minute = 0;bar.Time.ttime.hour -= bar.Time.ttime.hour%4;	break;
					case 1440:bar.Time.ttime.minute = 0;bar.Time.ttime.hour = 0;	break;
				}

				bar.OpenPrice = cur.bid;
				bar.ClosePrice = cur.bid;
				bar.HighPrice = cur.bid;
				bar.LowPrice = cur.bid;

				storage.setCurrentBar(bar);

				if (bar.IdCurrency == chart_currency && bar.Interval == chart_interval)
					storage.addGraphBar(bar, true);

				long id = Common.ComposeBigID(bar.IdCurrency, bar.Interval);
				sendNotify(Common.ClOperType.eBar, 0, bar.IdCurrency, id);
			}
			else
			{	CTTime check = new CTTime(bar.Time);
				check.Shift(bar.Interval * 60); // bar end

				// A quote before the bar's end time updates the current bar. At or after the end,
				// a new bar starts. For example, a 15-minute bar from 10:30 ends at 10:45, so a
				// quote at 10:45:00 opens a new bar.
				if (cur.tm.get() < check.get())
				{	bar.onQuote(cur.bid, bar.Time);

					if (bar.IdCurrency == chart_currency && bar.Interval == chart_interval)
						storage.setCurrGraphBar(bar);
				}
				else
				{	Storage.TBar newbar = storage.new TBar(bar);

					// The new bar starts at the quote time, with seconds cleared and minutes and
					// hours snapped down to the interval as below.
					newbar.Time.put(cur.tm.get());
					newbar.Time.ttime.second = 0;
					newbar.Volume = 1.0;

					switch (interval)
					{	case 5:	newbar.Time.ttime.minute -= newbar.Time.ttime.minute%5;break;
						case 15:newbar.Time.ttime.minute -= newbar.Time.ttime.minute%15;break;
						case 30:newbar.Time.ttime.minute -= newbar.Time.ttime.minute%30;break;
						case 60:newbar.Time.ttime.minute = 0;break;
						case 240:newbar.Time.ttime.minute = 0;newbar.Time.ttime.hour -= newbar.Time.ttime.hour%4;break;
						case 1440:newbar.Time.ttime.minute = 0;newbar.Time.ttime.hour = 0;break;
					}

					newbar.OpenPrice = cur.bid;
					newbar.ClosePrice = cur.bid;
					newbar.HighPrice = Math.max(newbar.OpenPrice, newbar.ClosePrice);
					newbar.LowPrice = Math.min(newbar.OpenPrice, newbar.ClosePrice);

					storage.setCurrentBar(newbar);

					if (newbar.IdCurrency == chart_currency && newbar.Interval == chart_interval)
						storage.addGraphBar(newbar, true);

					long id = Common.ComposeBigID(newbar.IdCurrency, newbar.Interval);
					sendNotify(Common.ClOperType.eBar, 0, bar.IdCurrency, id);
				}
			}
		}
		
		sendNotify(Common.ClOperType.eQuote, 0, cur.id);
	}
	void	onOpenPosition(int operId, int idCurrency, Storage.TPosition pos, int CloseType, String ref, long idOrder)
	{	Storage.TCurrency cur = storage.getCurrency(idCurrency);
		cur.addPosition(pos);
		subscribeQuote(cur);

		// The header is written once, when the description is empty. Each position then appends
		// its own line, so deal_operation_descr must be non-null before the first call.
		if (deal_operation_descr.length() == 0)
		{	if (Common.Is_NL(idOrder))
				deal_operation_descr = String.format(Common.locale, loadString(R.string.IDS_OPEN_POSITION_HEADER_FORMAT), Common.toStringEx(cur.name))+" ";
			else
				deal_operation_descr = String.format(Common.locale, loadString(R.string.IDS_OPEN_POSITION_BY_ORD_HEADER_FORMAT), Common.toNumberEx(idOrder), Common.toStringEx(cur.name))+" ";
		}

		deal_operation_descr += String.format(Common.locale, "\n%1$s %2$s, %3$s %4$s "+loadString(R.string.IDS_AT)+" %5$s", Common.toNumberEx(pos.idDeal), toStringAH(CloseType), loadString(pos.vol1 > 0 ? R.string.IDS_BUY_ : R.string.IDS_SELL_), Common.toStringEx(Math.abs(pos.vol1)), Common.toStringEx(pos.openRate, cur.decDigCount));

		if (ref.length() > 0)
			deal_operation_descr += ", "+loadString(R.string.IDS_REF)+":#"+ref;

		sendNotify(Common.ClOperType.eOpenPositions, operId, idCurrency, 0, pos.idDeal);
	}

	public void	recalcPositions(Storage.TCurrency cur)
	{	if (!cur.valid())
			return;

		// Pips per price unit. With 5 decimal digits this is 100000, so a move of 0.00123 is 123
		// pips.
		int pipval = Common.pow10i(cur.decDigCount);

		// The lock on cur.positions is held for the whole pass, including stop updates.
		synchronized(cur.positions)
		{	for (Storage.TPosition pos : cur.positions.values())
			{	if (pos.vol1 > 0)
				{	pos.profitLoss2 = Common.roundVolume(pos.vol1*(Common.round(cur.bid-pos.openRate, cur.decDigCount)));
					pos.profitLossPips = (int)Common.round((cur.bid-pos.openRate)*pipval, 0);
				}
				else
				{	pos.profitLoss2 = Common.roundVolume(pos.vol1*(Common.round(cur.ask-pos.openRate, cur.decDigCount)));
					pos.profitLossPips = (int)Common.round((pos.openRate-cur.ask)*pipval, 0);
				}

				if (Common.Is_NL(pos.idOrder_StopLoss))
					continue;

				Storage.TOrder ord = storage.getOrder(pos.idOrder_StopLoss);

				if (!ord.valid())
					continue;

				// trailing stop handling
				if (ord.Active && !Common.Is_NL(ord.TSDistance))
				{	if (pos.vol1 > 0)
					{	if (!ord.TSActive && pos.profitLossPips >= ord.TSDistance)
						{	ord.TSActive = true;
							// A stop price is derived only when none is set. An existing PriceABS
							// is kept.
							if (Common.Is_NL(ord.PriceABS))
							{	float dis = (float)ord.TSDistance/pipval;

								ord.PriceABS = cur.bid-dis;
								storage.addOrder(ord);

								subscribeQuote(cur);
							}

							sendNotify(Common.ClOperType.eChangeTSOrder, 0, ord.IdCurrency, 0, ord.IdOrder);
						}

						// Pips between bid and stop. For example, with pipval 100000, bid 1.10250
						// and stop 1.10200, this gives 50. If that exceeds TSDistance 20, the stop
						// moves up to 1.10230.
						int newDistance = (int)Common.round((cur.bid-ord.PriceABS)*pipval, 0);

						if (ord.TSActive && newDistance > ord.TSDistance)
						{	float dis = (float)ord.TSDistance/pipval;

							ord.PriceABS = cur.bid-dis;
							storage.addOrder(ord);

							subscribeQuote(cur);

							sendNotify(Common.ClOperType.eChangeTSOrder, 0, ord.IdCurrency, 0, ord.IdOrder);
						}
					}
					else
					{	if (!ord.TSActive && pos.profitLossPips >= ord.TSDistance)
						{	ord.TSActive = true;
							if (Common.Is_NL(ord.PriceABS))
							{	float dis = (float)ord.TSDistance/pipval;

								ord.PriceABS = cur.ask+dis;
								storage.addOrder(ord);

								subscribeQuote(cur);
							}

							sendNotify(Common.ClOperType.eChangeTSOrder, 0, ord.IdCurrency, 0, ord.IdOrder);
						}

						// Mirror of the long case: the distance runs from the stop down to the
						// ask, and the stop moves down.
						int newDistance = (int)Common.round((ord.PriceABS-cur.ask)*pipval, 0);

						if (ord.TSActive && newDistance > ord.TSDistance)
						{	float dis = (float)ord.TSDistance/pipval;

							ord.PriceABS = cur.ask+dis;
							storage.addOrder(ord);

							subscribeQuote(cur);

							sendNotify(Common.ClOperType.eChangeTSOrder, 0, ord.IdCurrency, 0, ord.IdOrder);
						}
					}
				}
			}
		}
	}
	public void	recalcCurrencyDataByPositions(Storage.TCurrency cur)
	{	if (!cur.valid())
			return;

		// Keeps the old total so eQuoteVal1 is sent only when the net volume changed.
		double vol1Total = cur.vol1Total;

		boolean first = true;
		// Totals start as NL and are zeroed only when at least one position exists. A currency
		// with no positions therefore reports NL, not 0.
		cur.vol1Total = Common.Set_NL(cur.vol1Total);
		cur.vol1TotalBuy = Common.Set_NL(cur.vol1TotalBuy);
		cur.vol1TotalSell = Common.Set_NL(cur.vol1TotalSell);
		cur.vol2Total = Common.Set_NL(cur.vol2Total);
		cur.vol2TotalBuy = Common.Set_NL(cur.vol2TotalBuy);
		cur.vol2TotalSell = Common.Set_NL(cur.vol2TotalSell);
		cur.profitLoss2Total = Common.Set_NL(cur.profitLoss2Total);
		cur.averageTotalPositionRate = Common.Set_NL(cur.averageTotalPositionRate);

		synchronized(cur.positions)
		{	for (Storage.TPosition pos : cur.positions.values())
			{	if (first)
				{	cur.vol1Total = 0;
					cur.vol1TotalBuy = 0;
					cur.vol1TotalSell = 0;
					cur.vol2Total = 0;
					cur.vol2TotalBuy = 0;
					cur.vol2TotalSell = 0;
					cur.profitLoss2Total = 0;
					cur.averageTotalPositionRate = 0;

					first = false;
				}

				if (pos.vol1 > 0)
					cur.vol1TotalBuy += pos.vol1;
				else
					cur.vol1TotalSell += pos.vol1;
				cur.vol1Total += pos.vol1;

				if (pos.vol2 > 0)
					cur.vol2TotalBuy += pos.vol2;
				else
					cur.vol2TotalSell += pos.vol2;
				cur.vol2Total += pos.vol2;

				cur.profitLoss2Total += pos.profitLoss2;
			}
		}

		if (!Common.isVolZero(cur.vol1Total))
			cur.averageTotalPositionRate = Common.round((float)(-cur.vol2Total/cur.vol1Total), cur.decDigCount);
		else
			cur.averageTotalPositionRate = Common.Set_NL(cur.averageTotalPositionRate);

		if (vol1Total != cur.vol1Total)
			sendNotify(Common.ClOperType.eQuoteVal1, 0, cur.id);
	}
	public void	recalcMarginData()
	{	storage.margin.profitLoss = 0;
		for (Storage.TCurrency cur : storage.currencies.values())
			if (!Common.Is_NL(cur.profitLossBalTotal))
				storage.margin.profitLoss += cur.profitLossBalTotal;

		storage.margin.equity = storage.margin.balance+storage.margin.profitLoss;

		// For example, a margin sum of 100000 at leverage 100 needs 1000. Equity of 1500 then
		// gives a margin level of 150.0, which is reported as 0 when no margin is needed.
		storage.margin.neededMargin = storage.margin.marginSumOpenPosition/(double)storage.margin.leverage;

		if (storage.margin.neededMargin > 0)
			storage.margin.marginLevel = Common.round(storage.margin.equity/storage.margin.neededMargin*100.0, 2);
		else
			storage.margin.marginLevel = 0;

		storage.margin.freeMargin = storage.margin.equity-storage.margin.neededMargin;
		// Free margin is clamped at 0, so maxAvailablePosition is never negative.
		if (storage.margin.freeMargin < 0)
			storage.margin.freeMargin = 0;

		storage.margin.maxAvailablePosition = storage.margin.freeMargin*storage.margin.leverage;
	}


    /**
     * Adds the position's stop-loss order to storage if it is missing, then always hands over to
     * onOpenPosition. Because of the validity check, a repeated result for the same position never
     * adds the order twice.
     */
    void onOpenPositionSL(int operId, int idCurrency, Storage.TPosition pos,
            float stopPrice, int tsDistance, boolean tsActive,
            int idBroker, String pszLogin, int mode, String description, long extId)
    {
        if (!storage.getOrder(pos.idOrder_StopLoss).valid()) {
            Storage.TOrder order = storage.new TOrder();
            order.IdCurrency = idCurrency;
            order.IdOrder = pos.idOrder_StopLoss;
            order.Type = 16;
            order.SubType = 1;
            order.State = 1;
            order.Duration = 2;
            order.Vol1ABS = pos.vol1;
            order.PriceABS = stopPrice;
            order.tmSet = pos.openTime;
            order.tmAct = pos.openTime;
            order.Active = true;
            // A negative vol1 marks a short position, so its protective order buys. A long
            // position gets a sell order.
            order.Buy = order.Vol1ABS < 0 ? true : false; //buy if short position
            order.Stop = true;
            order.Lock = false;
            order.pszLogin = pszLogin;
            order.IdBroker = idBroker;
            order.BoundDealId = pos.idDeal;
            order.TSDistance = tsDistance;
            order.TSActive = tsActive;

            storage.addOrder(order);
            sendNotify(Common.ClOperType.eChangeOrder, operId, idCurrency,0, order.IdOrder);
        }
        // сам процесс открытия вызовет обновление или добавление открытой позиции.
        onOpenPosition(operId, idCurrency, pos, mode, description, extId);
    }

    /**
     * Same as onOpenPositionSL, but for the take-profit order, which has no trailing-stop fields.
     */
    void onOpenPositionTP(int operId, int idCurrency, Storage.TPosition pos,
            float takePrice, int idBroker, String pszLogin, int mode,
            String description, long extId)
    {
        if (!storage.getOrder(pos.idOrder_TakeProfit).valid()) {
            Storage.TOrder order = storage.new TOrder();
            order.IdCurrency = idCurrency;
            order.IdOrder = pos.idOrder_TakeProfit;
            order.Type = 16;
            order.SubType = 1;
            order.State = 1;
            order.Duration = 2;
            order.Vol1ABS = pos.vol1;
            order.PriceABS = takePrice;
            order.tmSet = pos.openTime;
            order.tmAct = pos.openTime;
            order.Active = true;
            order.Buy = order.Vol1ABS < 0 ? true : false; //buy if short position
            order.Stop = false;
            order.Lock = false;
            order.pszLogin = pszLogin;
            order.IdBroker = idBroker;
            order.BoundDealId = pos.idDeal;

            storage.addOrder(order);
            sendNotify(Common.ClOperType.eChangeOrder, operId, idCurrency,0,order.IdOrder);
        }
        // сам процесс открытия вызовет обновление или добавление открытой позиции.
        onOpenPosition(operId, idCurrency, pos, mode, description, extId);
    }

    /**
     * Adds the stop-loss and take-profit orders together. Each one is added only if it is not
     * already stored.
     */
    void onOpenPositionSLTP(int operId, int idCurrency, Storage.TPosition pos,
            float stopPrice, float takePrice, int tsDistance, boolean tsActive, int idBroker,
            String pszLogin, int mode, String description, long extId)
    {
        if (!storage.getOrder(pos.idOrder_StopLoss).valid()) {
            Storage.TOrder order = storage.new TOrder();
            order.IdCurrency = idCurrency;
            order.IdOrder = pos.idOrder_StopLoss;
            order.Type = 16;
            order.SubType = 1;
            order.State = 1;
            order.Duration = 2;
            order.Vol1ABS = pos.vol1;
            order.PriceABS = stopPrice;
            order.tmSet = pos.openTime;
            order.tmAct = pos.openTime;
            order.Active = true;
            order.Buy = order.Vol1ABS < 0 ? true : false; //buy if short position
            order.Stop = true;
            order.Lock = false;
            order.pszLogin = pszLogin;
            order.IdBroker = idBroker;
            order.BoundDealId = pos.idDeal;
            // Links the stop-loss to its take-profit. The take-profit below is linked back, so
            // each order of the pair refers to the other.
            order.IdRefOrder2 = pos.idOrder_TakeProfit;
            order.TSDistance = tsDistance;
            order.TSActive = tsActive;

            storage.addOrder(order);
            sendNotify(Common.ClOperType.eChangeOrder, operId, idCurrency,0,order.IdOrder);
        }
        if (!storage.getOrder(pos.idOrder_TakeProfit).valid()) {
            Storage.TOrder order = storage.new TOrder();
            order.IdCurrency = idCurrency;
            order.IdOrder = pos.idOrder_TakeProfit;
            order.Type = 16;
            order.SubType = 1;
            order.State = 1;
            order.Duration = 2;
            order.Vol1ABS = pos.vol1;
            order.PriceABS = takePrice;
            order.tmSet = pos.openTime;
            order.tmAct = pos.openTime;
            order.Active = true;
            order.Buy = order.Vol1ABS < 0 ? true : false; //buy if short position
            order.Stop = false;
            order.Lock = false;
            order.pszLogin = pszLogin;
            order.IdBroker = idBroker;
            order.BoundDealId = pos.idDeal;
            // Back-link to the stop-loss, matching the link set on the stop-loss above.
            order.IdRefOrder2 = pos.idOrder_StopLoss;

            storage.addOrder(order);
            sendNotify(Common.ClOperType.eChangeOrder, operId, idCurrency, 0, order.IdOrder);
        }
        // сам процесс открытия вызовет обновление или добавление открытой позиции.
        onOpenPosition(operId, idCurrency, pos, mode, description, extId);
    }

    /**
     * Appends one closed deal to the deal result text. Then removes the position's stop-loss and
     * take-profit orders and the position itself, sending a notification for each. Returns without
     * any change when the currency is unknown.
     */
    void onClosePosition(int operId, int idCurrency, long idDeal,
            double closeVol, double sumPNL, int idBroker, String pszLogin, long idClosePos, long idOrder)
    {
        Storage.TCurrency currency = storage.getCurrency(idCurrency);
        if (!currency.valid())
            return;
        Storage.TPosition p = currency.getPosition(idClosePos);

        // The header is written only for the first deal after onDealResBegin clears the text.
        // Later deals in the same result only add lines.
        if (deal_operation_descr.length() == 0)
            if (Common.Is_NL(idOrder))
                deal_operation_descr =
                        String.format(Common.locale, loadString(R.string.IDS_OPEN_POSITION_HEADER_FORMAT),
                                      Common.toStringEx(currency.name)) + " ";
            else
                deal_operation_descr =
                        String.format(Common.locale, loadString(R.string.IDS_OPEN_POSITION_BY_ORD_HEADER_FORMAT),
                                      Common.toNumberEx(idOrder), Common.toStringEx(currency.name)) + " ";

        // The close price is recovered from the profit and the volume. For example, sumPNL = -1500
        // and closeVol = 1000 give 1.5, rounded to the currency's decimal digits.
        deal_operation_descr += String.format(Common.locale,
                "\n%1$s %2$s, %3$s %4$s " + loadString(R.string.IDS_AT) + " %5$s",
                Common.toNumberEx(idDeal), toStringAH(idBroker),
                loadString(closeVol > 0 ? R.string.IDS_BUY_ : R.string.IDS_SELL_),
                Common.toStringEx(Math.abs(closeVol)),
                Common.toStringEx(
                        Common.round((float)(-sumPNL / closeVol), currency.decDigCount),
                        currency.decDigCount));

        if (pszLogin.length() > 0)
            deal_operation_descr += ", " + loadString(R.string.IDS_REF) + "\u202a#" + pszLogin + "\u202c\u202a";

        if (!Common.Is_NL(p.idOrder_StopLoss)) {
            Storage.TOrder order = storage.getOrder(p.idOrder_StopLoss);
            // && binds tighter than ||. The test reads as Type 16, or (Type 2 with SubType 2). The
            // execution message is sent only for the order that caused this close.
            if (order.Type == 16 || order.Type == 2 &&
                    order.SubType == 2)
                if (order.IdOrder == idOrder) {
                    String s = String.format(Common.locale, loadStringEx(R.string.IDS_EXECUTE_ORDER_SUCCESS),
                                             Common.toString(p.idOrder_StopLoss));
                    s += " " + getDealRequestDescription(currency.name, currency.decDigCount, Math.abs(order.Vol1ABS), order.PriceABS, order.Buy, order.Lock, Common._TRATE_NULL_, Common._TRATE_NULL_, -1);
                    sendNotify(Common.ClOperType.eExecuteOrder, 0, idCurrency, 0, 0, s);
                }
            // The linked order is deleted whether or not it was the one that executed, because it
            // cannot outlive its position.
            storage.deleteOrder(p.idOrder_StopLoss);
            sendNotify(Common.ClOperType.eDeleteOrder, operId, idCurrency, 0, p.idOrder_StopLoss);
        }
        if (!Common.Is_NL(p.idOrder_TakeProfit)) {
            Storage.TOrder order = storage.getOrder(p.idOrder_TakeProfit);
            if (order.Type == 16 || order.Type == 2 &&
                    order.SubType == 2)
                if (order.IdOrder == idOrder) {
                    String s = String.format(Common.locale, loadStringEx(R.string.IDS_EXECUTE_ORDER_SUCCESS),
                                             Common.toString(p.idOrder_TakeProfit));
                    s += " " + getDealRequestDescription(currency.name, currency.decDigCount, Math.abs(order.Vol1ABS), order.PriceABS, order.Buy, order.Lock, Common._TRATE_NULL_, Common._TRATE_NULL_, -1);
                    sendNotify(Common.ClOperType.eExecuteOrder, 0, idCurrency,0,0, s);
                }
            storage.deleteOrder(p.idOrder_TakeProfit);
            sendNotify(Common.ClOperType.eDeleteOrder, operId, idCurrency,0,p.idOrder_TakeProfit);
        }
        // The notification goes out before the position is removed, so handlers can still find it
        // in the currency.
        sendNotify(Common.ClOperType.eDeletePosition, operId, idCurrency,idDeal,idClosePos,"","","","");
        currency.deletePosition(idClosePos);
    } // onClosePosition


    /**
     * Appends one balance operation to the balance result text and adds its cash to balOperSum.
     * The header is written only while the text is empty.
     */
    void onBalOperation(long idDeal, double cash, int idBroker, String pszCurrency, String pszLogin)
    {
        if (bal_operation_descr.length() == 0)
            bal_operation_descr = loadString(R.string.IDS_BALANCE_OPERATIONS) + " ";

        // Positive amounts get an explicit "+" inside a left-to-right embedding. Other amounts are
        // formatted with their own sign.
        bal_operation_descr += "\n" +
                String.format(Common.locale, "%1$s %2$s, %3$s %4$s", Common.toNumberEx(idDeal), toStringAH(idBroker),
                        (cash > 0)? ("\u202a+"+ Common.toString(cash)+"\u202c") : Common.toStringEx(cash), Common.toStringEx(pszCurrency));

        if (pszLogin.length() > 0)
            bal_operation_descr += ", " + loadString(R.string.IDS_REF) + "\u202a#" + pszLogin + "\u202c";

        balOperSum += cash;
    }

    /**
     * Sets the new balance and recalculates the margin figures from it. For example, balance 1000
     * and profitLoss -200 give equity 800. With neededMargin 400, marginLevel is 200 and
     * freeMargin is 400. With leverage 100, maxAvailablePosition is 40000.
     */
    void onBalOperationRes(double newBalance)
    {
        storage.margin.balance = newBalance;
        // пересчитываем величину свободной и поддерживающей маржи
        storage.margin.equity = storage.margin.balance + storage.margin.profitLoss;
        // Zero needed margin means there is nothing to divide by, so the level is reported as 0.
        if (storage.margin.neededMargin > 0)
            storage.margin.marginLevel = Common.round(storage.margin.equity/storage.margin.neededMargin*100,2);
        else
            storage.margin.marginLevel = 0;
        storage.margin.freeMargin = storage.margin.equity - storage.margin.neededMargin;
        // Free margin is clamped at 0, so maxAvailablePosition is never negative.
        if (storage.margin.freeMargin < 0) storage.margin.freeMargin = 0;
        storage.margin.maxAvailablePosition = storage.margin.freeMargin * storage.margin.leverage;
    }

    /**
     * The notification is sent even when the position is not in storage. In that case no swap
     * value is stored.
     */
    void onPositionSwap(int operId,long idPos, int idCurr, double posSwap)
    {
        Storage.TPosition pos = storage.getPosition(idPos);
        if (pos.valid())
            pos.lastSwap = posSwap;
        sendNotify(Common.ClOperType.eOpenPositions, operId, idCurr, 0, idPos);
    }



    /**
     * Starts a deal result: clears both result texts and the balance sum, since a deal result can
     * carry balance operations too.
     */
    void onDealResBegin(int operId)
    {
        deal_operation_descr = "";
        bal_operation_descr = "";
        balOperSum = 0;
    }

    /**
     * Starts a balance-only result. The deal text is left as it is.
     */
    void onBalOperResBegin()
    {
        bal_operation_descr = "";
        balOperSum = 0;
    }


    /**
     * Dialog id 9 shows errors. Id 8 is the shared success dialog used by the three methods below.
     */
    public void showError(String error)
    {
        operErrorDlg.addError(error);
        showDialog(9);
    }

    public void showDealSuccess(String dealDescr)
    {
        operSuccessDlg.addDealSuccess(dealDescr);
        showDialog(8);
    }

    public void showOrderSuccess(String orderDescr)
    {
        operSuccessDlg.addOrderSuccess(orderDescr);
        showDialog(8);
    }

    void showBalanceSuccess(String balanceDescr)
    {
        operSuccessDlg.addBalanceSuccess(balanceDescr);
        showDialog(8);
    }


    void showDealResult(boolean failed, int broker, String login, String  comment)
    {
        if (failed) {
            String s = loadString(R.string.IDS_DEAL_ERROR);
            if (comment.length() > 0)
                s += "\n" + loadString(R.string.IDS_REASON_IS) + "\n" + comment;
            showError(s);
        }
        else if (show_deal_res)
            showDealSuccess(comment);
    }

    void showOrderResult(boolean failed, long dealId, int broker, String login, String comment)
    {
        if (failed)
            showError(getOrderErrorDescription(dealId, login, comment));
        else if (show_order_res)
            showOrderSuccess(login);
    } // showOrderResult

    void showBalanceResult(boolean failed, int broker, String login, String comment)
    {
        if (failed) {
            String s = loadString(R.string.IDS_DEAL_ERROR);
            if (comment.length() > 0)
                s += " " + loadString(R.string.IDS_REASON_IS) + comment;

            showError(s);
        }
        else if (show_balance_res && bal_operation_descr.length() > 0)
            showBalanceSuccess(comment);
    }

    /**
     * Every request method returns 0 without sending when there is no connection. Otherwise it
     * returns the result of send.
     */
    public int requestWithdrawals(short currID, CTTime tmReqFrom, CTTime tmReqTo,
            CTTime tmPaidFrom, CTTime tmPaidTo, double minSum, double maxSum, int iConsiderStatus,
            short nTypes, short[] aTypes)
    {
        if (!isConnected())
            return 0;

        // Money-back entries are cleared before the request, so the list holds only the rows from
        // this request.
        storage.clearMoneyBacks();
        TranTTGetMoneyBackReqs t = new TranTTGetMoneyBackReqs(getNextOperId(), false, currID, tmReqFrom, tmReqTo,
                                                              tmPaidFrom, tmPaidTo, minSum, maxSum, iConsiderStatus);
        t.SetDestTypes(nTypes, aTypes);

        return send(t, Common.ClOperType.eWithdrawals, 0L, 0L);
    } // requestWithdrawals

    public int requestDeal(int broker, double volume, float quotePrice, boolean buy, boolean withStop, float stopPrice, float takePrice,
            boolean withTake, int tsDistance, int deviation, String descr)
    {
        if (!isConnected())
            return 0;

        TranTTDeal t = new TranTTDeal(getNextOperId(), broker, volume, quotePrice, buy, withStop, stopPrice, takePrice, withTake,
                                      tsDistance, deviation, false);
        return send(t, Common.ClOperType.eMakeDeal, broker, 0, descr);
    } // requestDeal

    public int closePosition(int broker, long idPos, float volCur, float quotePrice, boolean fullClose, int deviation, String descr)
    {
        if (!isConnected())
            return 0;

        // An empty position id closes by summary through TranCloseSumPos. A real id closes that
        // single position.
        if (Common.Is_NL(idPos))
            return send(new TranCloseSumPos(getNextOperId(), broker, volCur, quotePrice, fullClose, deviation),
                    Common.ClOperType.eClosePosition, broker, idPos, descr);

        // idPos не пуст
        return send(new TranClosePos(getNextOperId(), idPos, broker, volCur, quotePrice, fullClose, deviation),
                Common.ClOperType.eClosePosition, broker, idPos, descr);
    } // closePosition

    public int closeAllPositions(int broker, boolean buy, String descr)
    {
        if (!isConnected())
            return 0;

        // ComposeBigID packs the direction flag (1 for buy, 0 for sell) together with the broker
        // into one 64-bit argument.
        TranCmd64 t = new TranCmd64((short) 44,
                                    Common.ComposeBigID((buy)? 1 : 0, broker),
                                    getNextOperId(), "");
        return send(t, Common.ClOperType.eClosePosition, broker, 0L);
    } // closeAllPositions

    public int unlockPositions(int broker, long idPos, long idLockedDeal, String descr)
    {
        if (!isConnected())
            return 0;

        TranUnlockPos t = new TranUnlockPos(getNextOperId(), idPos, idLockedDeal, broker);
        return send(t, Common.ClOperType.eUnlockPositions, broker, idPos, descr);
    } // unlockPositions

    public int confirmBrokerPrice(int broker, int idBrokerPrice, long idBrokerQuote)
    {
        if (!isConnected())
            return 0;

        TranCmd64 t = new TranCmd64((short) 20, idBrokerQuote, idBrokerPrice, "");
        return send(t, Common.ClOperType.eNewBrokerPrice, broker, 0L);
    } // confirmBrokerPrice

    public int rejectBrokerPrice(int broker, int idBrokerPrice, long idBrokerQuote)
    {
        if (!isConnected())
            return 0;

        TranCmd64 t = new TranCmd64((short) 21, idBrokerQuote, idBrokerPrice, "");
        return send(t, Common.ClOperType.eNewBrokerPrice, broker, Common.ComposeBigID(broker, 1));
    } // rejectBrokerPrice

    public int requestPendingOrder(int broker, byte ordType, float priceOrder, double vol1, boolean buy,
                                   boolean withStop, boolean withTake, float stopPrice, float takePrice,
                                   int duration, String descr)
    {
        if (!isConnected())
            return 0;

        TranOrderPend t = new TranOrderPend(getNextOperId(), broker, ordType, priceOrder, vol1, buy,
                withStop, withTake, takePrice, stopPrice, duration);
        return send(t, Common.ClOperType.eMakeOrder, broker, 1L, descr);
    } // requestPendingOrder

    public int requestOCOOrder(int broker, byte ordType, float priceOrder, double vol1, boolean buy,
                               boolean withStop, boolean withTake, float stopPrice, double vol2,
                               boolean oco1Lock, boolean oco1Stop, boolean oco1Act, String descr)
    {
        if (!isConnected())
            return 0;

        TranOrderOCO t = new TranOrderOCO(getNextOperId(), broker, ordType, priceOrder, vol1, buy, withStop,
                withTake, stopPrice, vol2, oco1Lock, oco1Stop, oco1Act);
        return send(t, Common.ClOperType.eMakeOrder, broker, 2L, descr);
    } // requestOCOOrder

    public int requestActivationOrder(int broker, byte ordType, boolean buy, float quotePrice,
                                      boolean withStop, boolean withTake, float stopPrice, double vol2,
                                      boolean oco1Lock, boolean oco1Stop, boolean oco1Act,
                                      float price2SeOCO, double vol3, boolean oco2Lock, boolean oco2Stop,
                                      String descr)
    {
        if (!isConnected())
            return 0;

        // The first secondary order is always set. The second one is added only when oco1Act is
        // set.
        TranOrderAct t = new TranOrderAct(getNextOperId(), broker, ordType, buy, quotePrice, withTake, withStop);
        t.SetSecOrd(true, stopPrice, vol2, oco1Lock, oco1Stop);
        if (oco1Act)
            t.SetSecOrd(false, price2SeOCO, vol3, oco2Lock, oco2Stop);

        return send(t, Common.ClOperType.eMakeOrder, broker, 3L, descr);
    } // requestActivationOrder

    public int changePendingOrder(int broker, byte ordType, long idPendingOrder, float priceOrder, double vol1, boolean buy,
                                  boolean withStop, boolean withTake, long idTakeProfit, boolean delTake, float takePrice,
                                  long idStopLoss, boolean delStop, float stopPrice, int ordDur, String descr)
    {
        if (!isConnected())
            return 0;

        TranOrdersChange t = new TranOrdersChange(getNextOperId(), broker, (byte) 2, ordType, true);
        t.SetOrd_Pending_1st(priceOrder, vol1, buy, withStop, withTake, idPendingOrder);
        // A given take price takes precedence: delTake is used only when no take price is passed.
        if (!Common.Is_NL(takePrice))
            t.SetOrd_Pending_2nd_TP(takePrice, idTakeProfit); //изменение тейка.
        else if (delTake)
            t.DelOrd_Pending_2nd_TP(idTakeProfit); //удаление тейка
        // The stop is changed when either a stop price or a duration is given. delStop is used
        // only when both are empty.
        if (!Common.Is_NL(stopPrice) || !Common.Is_NL(ordDur))
            t.SetOrd_Pending_2nd_SL(stopPrice, idStopLoss, ordDur); //изменение стопа
        else if (delStop)
            t.DelOrd_Pending_2nd_SL(idStopLoss); //удаление стопа

        return send(t, Common.ClOperType.eMakeOrder, broker, 17L, descr);
    } // changePendingOrder


    public int changeOCOOrder(int broker, byte ordType, long idOrder, float price1OCO, double vol1,
                              boolean buy, boolean withSL, boolean withTP, long idOrder2SeOCO, float price2OCO, double vol2,
                              boolean oco1Lock, boolean oco1Stop, boolean oco1Act, String descr)
    {
        if (!isConnected())
            return 0;

        TranOrdersChange t = new TranOrdersChange(getNextOperId(), broker, (byte) 4, ordType, true);
        t.SetOrd_OCO_1(price1OCO, vol1, buy, withSL, withTP, idOrder);
        t.SetOrd_OCO_2(price2OCO, vol2, oco1Lock, oco1Stop, oco1Act, idOrder2SeOCO);

        return send(t, Common.ClOperType.eMakeOrder, broker, 18L, descr);
    } // changeOCOOrder


    public int changeActivationOrder(int broker, byte ordType, boolean buy, long idX_1st, float priceX_1st,
                                     boolean withSL_1st, boolean withTP_1st, long idX_2nd_PO, float stopPrice2,
                                     double vol2_2nd, boolean oco1Lock, boolean oco1Stop, boolean oco1Act,
                                     boolean delX_2nd, long idX_2nd_PO2, float priceX_2nd_2,
                                     double vol2_2nd_2, boolean oco2Lock, boolean oco2Stop,
                                     boolean oco2Activate, String descr)
    {
        if (!isConnected())
            return 0;

        TranOrdersChange t = new TranOrdersChange(getNextOperId(), broker, (byte) 8, ordType, buy);
        if (!Common.Is_NL(idX_1st))
            t.SetOrd_Activation_1st_Price(priceX_1st, withSL_1st, withTP_1st, idX_1st);
        t.SetOrd_Activation_2nd_1(stopPrice2, vol2_2nd, oco1Lock, oco1Stop, oco1Act, idX_2nd_PO);

        if (delX_2nd)
            t.SetOrd_Activation_2nd_2(priceX_2nd_2, vol2_2nd_2, oco2Lock, oco2Stop, oco2Activate, idX_2nd_PO2);
        else if (!Common.Is_NL(idX_2nd_PO2))
            t.DelOrd_Activation_2nd_2(idX_2nd_PO2);

        return send(t, Common.ClOperType.eMakeOrder, broker, 19L, descr);
    } // changeActivationOrder

    public int changePositionOrders(int broker, long idPos, float stopPrice, float takePrice, int tsDistance,
            String descr)
    {
        if (!isConnected())
            return 0;

        TranSetPosOrders t = new TranSetPosOrders(getNextOperId(), idPos, broker, stopPrice, takePrice, tsDistance);

        return send(t, Common.ClOperType.eMakeOrder, broker, 20L, descr);
    }

    public int deleteOrder(int broker, long idOrder, String descr)
    {
        if (!isConnected())
            return 0;

        TranTTOrderDel t = new TranTTOrderDel(getNextOperId(), idOrder, broker);
        return send(t, Common.ClOperType.eDeleteOrder, broker,  32L, descr);
    }



    /**
     * Removes the first pending instrument-info request only.
     */
    public void cancelInstrumentInfo()
    {
        for (Connection.TRequest req :  connection.requests.values())
            if (req.Type == Common.ClOperType.eInstrumentInfo) {
                // The loop breaks right after the removal, so it never steps on through the
                // collection it has just changed.
                connection.requests.remove(Integer.valueOf(req.OperId));
                break;
            }
    }

    void onTimer() {
        // Elapsed times use Math.abs, so a clock moved backwards still yields a positive interval.
        long now = System.currentTimeMillis();
        if (!isConnected()) {
            if (connection.auto_sort_started) {
                // The progress dialog is held for at least 2000 ms of address sorting before logon
                // is retried. Clearing pDialogShown makes this fire only once per dialog.
                if (Math.abs(now - connection.auto_sort_start) >= 2000 && pDialogShown) {
                    pDialogShown = false;
                    pDialog.dismiss();
                    logon();
                }
            }
        }
        // A nonzero lastTransactionTime means logon is in progress. onConnect sets it, and
        // authorization errors and full receipt clear it.
        if (lastTransactionTime != 0) {
            // all initial data received (valutas, currencies, positions, sum positions, categories, links)
            if (recv_state == 63) {
                lastTransactionTime = 0;
                connection.resetAddressSlow();
                connection.saveSettings();
            } else {
                // Initial data must be complete within 10000 ms of the last transaction time.
                // Otherwise the session is torn down and the connection is switched to its
                // slow-address mode before closing.
                if (Math.abs(now - lastTransactionTime) > 10000) {
                    if (timer != null) {
                        timer.cancel();
                        timer = null;
                    }
                    clearCasheDatas();
                    // Notification 2 is cancelled and the reference cleared before all remaining
                    // notifications are removed.
                    if (notification != null) {
                        notificationManager.cancel(2);
                        notification = null;
                    }
                    notificationManager.cancelAll();
                    connection.setAddressSlow();
                    connection.onClose(0);
                    return;
                }
            }
        }
        if (!isConnected()) {
            return;
        }
        // A ping goes out at most every 10 s. ping_time advances only when send returns a positive
        // value, so a failed send is retried on the next tick.
        if (Math.abs(now - ping_time) / 1000 >= 10) {
            TranPingEx trans = new TranPingEx(getNextOperId());
            if (connection.send(trans, Common.ClOperType.ePing, 0, 0, "", 0) > 0) {
                ping_time = now;
            }
        }
        // No ping reply for 20 s closes the connection. onTr_PingEx refreshes ping_time_recv
        // before parsing, so even an unparsable reply resets this timeout.
        if (Math.abs(now - ping_time_recv) / 1000 >= 20) {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
            clearCasheDatas();
            if (notification != null) {
                notificationManager.cancel(2);
                notification = null;
            }
            notificationManager.cancelAll();

            connection.onClose(0);
            return;
        }
        connection.startSortAddresses(now);
        synchronized (storage.currencies) {
            Collection<Storage.TCurrency> coll = storage.currencies.values();
            for (Storage.TCurrency curr : coll) {
                // Integer division makes this skip any currency updated under 3000 ms ago. For
                // example, 2999 / 1000 = 2, which still counts as fresh.
                if (Math.abs(now - curr.BidAskTime) / 1000 <= 2) {
                    continue;
                }
                if (isPriceChanged(curr.quoteState)) {
                    curr.quoteState = 0;
                    onReceiveNotify(Common.ClOperType.eQuote, 0, curr.id, 0, 0, "", "", "", "");
                }
            }
        }

        // The five views are called without null checks, so all of them must be assigned before a
        // connected timer tick.
        quotesView.onTimer();
        chartView.onTimer();
        positionsView.onTimer();
        sumposView.onTimer();
        marginView.onTimer();
    }

    public void newDemoAccountRequest(String first_name, String last_name, String country, String city, String state, String post_index, String email, String address, String phones, byte digest, int leverage, byte acc_type, double balance, int operID) {
        clearCasheDatas();
        if (is_new_account)
            is_new_account = false;
        newAccountTrans = new TranTTConnectNew4(prtVersion, getAppVersion(), getLanguageID(), loadTTResults().getVerForLCID(getLanguageID()), 1536, operID);
        newAccountTrans.real = 0;
        newAccountTrans.Leverage = leverage;
        newAccountTrans.Balance = balance;
        newAccountTrans.EMailType = digest;
        newAccountTrans.FirstName = first_name;
        newAccountTrans.LastName = last_name;
        newAccountTrans.Country = country;
        newAccountTrans.State = state;
        newAccountTrans.City = city;
        newAccountTrans.PostIndex = post_index;
        newAccountTrans.PostAddress = address;
        newAccountTrans.Phones = phones;
        newAccountTrans.Email = email;
        // IdIB keeps the Set_NL value unless the configured IB code parses as an integer. A
        // non-numeric code is ignored.
        newAccountTrans.IdIB = Common.Set_NL(newAccountTrans.IdIB);
        if (getDemoIBCode().length() > 0)
            try {
                newAccountTrans.IdIB = Integer.parseInt(getDemoIBCode());
            } catch (NumberFormatException ex) {
            }
        newAccountTrans.setAccTypeID(acc_type);
        connectNew();
    }

    public void newRealAccountRequest(String title, String first_name, String middle_name, String last_name, String citiz, String pass, String country, String city, String state, String post_index, String email, String address, String phones, byte digest, int leverage, byte acc_type, CTTime birth_date, byte male, byte marital, byte expir, TreeMap<Integer, Storage.TPMSValue> pmsValues, String volInfoPass, int operID) {
        clearCasheDatas();
        if (is_new_account)
            is_new_account = false;
        newAccountTrans = new TranTTConnectNew4(prtVersion, getAppVersion(), getLanguageID(), loadTTResults().getVerForLCID(getLanguageID()), 1536, operID);
        newAccountTrans.real = 1;
        newAccountTrans.Leverage = leverage;
        newAccountTrans.EMailType = digest;
        newAccountTrans.DateOfBirth.put(birth_date.get());
        newAccountTrans.Gender = male;
        newAccountTrans.MaritalStatus = marital;
        newAccountTrans.TradingExpir = expir;
        newAccountTrans.Title = title;
        newAccountTrans.FirstName = first_name;
        newAccountTrans.MiddleName = middle_name;
        newAccountTrans.LastName = last_name;
        newAccountTrans.Citizenship = citiz;
        newAccountTrans.SSN_or_Passport = pass;
        newAccountTrans.Country = country;
        newAccountTrans.State = state;
        newAccountTrans.City = city;
        newAccountTrans.PostIndex = post_index;
        newAccountTrans.PostAddress = address;
        newAccountTrans.Phones = phones;
        newAccountTrans.Email = email;
        newAccountTrans.ChngAccInfoPwd = volInfoPass;
        // IdIB keeps the Set_NL value unless the real-account IB code parses as an integer.
        newAccountTrans.IdIB = Common.Set_NL(newAccountTrans.IdIB);
        if (getRealIBCode().length() > 0)
            try {
                newAccountTrans.IdIB = Integer.parseInt(getRealIBCode());
            } catch (NumberFormatException ex) {
            }
        // The count is stored in a byte, so at most 127 values can be sent. Values are filled in
        // ascending key order of the TreeMap.
        newAccountTrans.PMSValuesCount = (byte) pmsValues.size();
        if (newAccountTrans.PMSValuesCount > 0) {
            newAccountTrans.pPMSValues = new TrRec_PMSValue[newAccountTrans.PMSValuesCount];
            int i = 0;
            for (Storage.TPMSValue val : pmsValues.values()) {
                newAccountTrans.pPMSValues[i] = new TrRec_PMSValue();
                newAccountTrans.pPMSValues[i].IdPMS = val.IdPMS;
                newAccountTrans.pPMSValues[i].IdField = val.IdField;
                newAccountTrans.pPMSValues[i].Value = new String(val.Value);
                newAccountTrans.pPMSValues[i].IdAccount = Common.Set_NL(newAccountTrans.pPMSValues[i].IdAccount);
                i++;
            }
        }
        newAccountTrans.setAccTypeID(acc_type);
        connectNew();
    }

    public void downloadNewVersion() {
        Intent intent = new Intent(TTMain.this, Downloader.class);
        intent.removeExtra("crc");
        intent.putExtra("url", url_for_update);
        intent.putExtra("crc", crc_for_update);
        intent.putExtra("user", connection.http_proxy.user);
        intent.putExtra("pass", connection.http_proxy.pass);
        intent.putExtra("filename", loadString(R.string.files_folder) + ".apk");
        intent.putExtra("languageID", languageID);
        startActivity(intent);
    }

    public void onConnect() {
        // Starts the initial-load watchdog that onTimer checks against the 10000 ms limit.
        lastTransactionTime = System.currentTimeMillis();
        startAuthorization();
    }

    public void onAuthorizeError(int error) {
        // Zeroing lastTransactionTime stops the initial-load watchdog in onTimer.
        lastTransactionTime = 0;
        playEventSound(Common.EVENT_TYPE.etDISCONNECT);
        sendNotify(Common.ClOperType.eAuthorizationFailed, 0, error);
    }

    public void onAuthorizeErrorEx(String err) {
        lastTransactionTime = 0;
        sendNotify(Common.ClOperType.eAuthorizationFailedEx, 0, 0, 0, 0, err);
    }

    void onAuthorized() {
        if (is_new_account)
            is_new_account = false;
        subscribeUsedInstruments();
        sendNotify(Common.ClOperType.eAuthorized);
    }

    /**
     * Dispatches a received transaction by header type. Unknown types are only logged, and the
     * connection stays open.
     */
    public final void onReceive(TRAN_HDR HDR, ByteBuffer buff) {
        switch (HDR.type) {
            case 1106:
                this.onTr_OrderRes(buff);
                break;
            case 1038:
                this.onTr_BalanceChanged(buff);
                break;
            case 1041:
                this.onTr_MargOPvb(buff);
                break;
            case 1045:
                this.onTr_CurPLvb(buff);
                break;
            case 1004:
                this.onTr_Command32(buff);
                break;
            case 1037:
                this.onTr_Command64(buff);
                break;
            case 1086:
                this.onTr_Command64_2(buff);
                break;
            case 1039:
                this.onTr_Command32Ex(buff);
                break;
            case 1029:
                this.onTr_TTQuote(buff);
                break;
            case 1044:
                this.onTr_RecsPacketEx(buff);
                break;
            case 1027:
                this.onTr_TTNewAccount(buff);
                break;
            case 1081:
                this.onTr_AccountSettings(buff);
                break;
            case 1052:
                this.onTr_NewDealPrice(buff);
                break;
            case 1079:
                this.onTr_NewClosePosPrice(buff);
                break;
            case 1009:
                this.onTr_CliOperErr(buff);
                break;
            case 1085:
                this.onTr_ConnectError(buff);
                break;
            case 1063:
                this.onTr_SubscrInit(buff);
                break;
            case 1012:
                this.onTr_TTAnswer(buff);
                break;
            case 1048:
                this.onTr_AddrList(buff);
                break;
            case 1042:
                this.onTr_PingEx(buff);
                break;
            case 1060:
                this.onTr_CurParam(buff);
                break;
            case 1022:
                this.onTr_RecsPacket(buff);
                break;
            case 1023:
                this.onTr_OperConfirm(buff);
                break;
            case 1076:
                this.onTr_NewTTVersion(buff);
                break;
            case 1138:
                this.onTr_InstrInfo(buff);
                break;
            default:
                Log.v("ttan", "Unexpected signal");
                break;
        }
    }

    void onTr_TTAnswer(ByteBuffer buff) {
        TranTTAnswer5 trans = new TranTTAnswer5();
        // A reply that fails to parse drops the connection instead of applying partial data.
        if (!trans.parseRecv(buff)) {
            disconnect();
            return;
        }
        resetLoginChanged();
        connection.saveCurrentLogin();
        isTradeSessionOpened = trans.TradeSessionOpened > 0;
        storage.accountInfo.accountID = trans.IdAccount;

        trade_time.put(trans.ttmTS);
        // Both ping clocks start at logon. The first ping is then sent 10 s later, and the 20 s
        // reply timeout counts from here.
        ping_time = ping_time_recv = System.currentTimeMillis();
        CTTime ttmt = new CTTime(trans.ttmTS);
        time_offset = ttmt.GetLocalOffset();
        storage.margin.balance = trans.Balance;
        storage.margin.leverage = trans.Leverage;
        storage.margin.marginSumOpenPosition = trans.OPMarg_VB;
        // A double division, so leverage 0 gives Infinity or NaN instead of throwing. For example,
        // 10000 / 100 = 100.
        storage.margin.neededMargin = storage.margin.marginSumOpenPosition / (double) storage.margin.leverage;
        // A received dictionary replaces the stored one completely, together with its version and
        // LCID.
        if (trans.getAHTypesDict()) {
            storage.ah_types.clear();
            for (int i = 0; i < trans.ahTypesDict.size(); i++) {
                storage.addAHType(trans.ahTypesDict.elementAt(i));
            }
            storage.ah_types_ver = trans.dvAHTypesDict;
            storage.ah_types_LCID = trans.lcidAHTypesDict;
        }
        if (trans.getOHTypesExDict()) {
            storage.oh_types.clear();
            for (int i = 0; i < trans.ohTypesExDict.size(); i++) {
                storage.addOHTypeEx(trans.ohTypesExDict.elementAt(i));
            }
            storage.oh_types_ver = trans.dvOHTypesExDict;
            storage.oh_types_LCID = trans.lcidOHTypesExDict;
        }

        // mark as already received whatever the server did not resend
        if (trans.isValDictSent()) {
            // Each bit marks one initial set as received: 1 valutas, 2 currencies, 4 positions, 8
            // sum positions, 16 categories, 32 links. A set the server does not resend keeps its
            // cached copy and sets its bit here. A resent set is cleared and must arrive in full
            // before onTimer sees 63, all six bits.
            storage.clearValutas();
        } else {
            recv_state |= 1;
        }
        if (trans.isCatInstrDictSent()) {
            storage.clearCatInstrs();
        } else {
            recv_state |= 16;
        }
        if (trans.isCatInstrLinksSent()) {
            storage.clearCatInstrLinks();
        } else {
            recv_state |= 32;
        }
        if (trans.isCurDictSent()) {
            storage.clearCurrencies();
        } else {
            recv_state |= 2;
        }
        if (trans.isOpenPositionsSent()) {
            storage.clearPositions();
        } else {
            recv_state |= 4;
        }
        if (!trans.isSumOPsSent()) {
            recv_state |= 8;
        }
        if (trans.getResultsDict()) {
            ttResults = new TTResults(trans.ttResults);
            saveTTResults();
        }
        // The connection is marked started before onAuthorized subscribes instruments and sends
        // eAuthorized.
        connection.state = Common.ConnState.stStarted;
        connection.isConnected = true;
        onAuthorized();
        // When currencies are not resent, no currency records will follow, so the cached list is
        // announced now.
        if (!trans.isCurDictSent()) {
            sendNotify(Common.ClOperType.eCurrencies);
        }
        if (!trans.isOrdersSent()) {
            requestPaymentInfo();
        }
    }

    void onTr_TTNewAccount(ByteBuffer buff) {
        TranTTNewAccount trans = new TranTTNewAccount();
        if (!trans.parseRecv(buff)) {
            disconnect();
            return;
        }
        Connection.ConnLogin lg = connection.new ConnLogin();
        lg.user = new String(trans.strLogin);
        lg.pass = new String(trans.strPass);
        int operID = 0;
        long reserved = 0;
        String descr = "";
        Collection<Connection.TRequest> coll = connection.requests.values();
        for (Connection.TRequest r : coll) {
            // Every pending eOpenNewAccount request is consumed. If there are several, the last
            // one visited supplies operID, Extended and Description.
            if (r.Type == Common.ClOperType.eOpenNewAccount) {
                lg.real = r.Reserved2 > 0;
                reserved = r.Extended;
                descr = r.Description;
                operID = r.OperId;
                connection.requests.remove(Integer.valueOf(r.OperId));
            }
        }
        long is_new = 0;
        // is_new is 1 only when appendLogin returns true.
        if (appendLogin(lg, true))
            is_new = 1;
        sendNotify(Common.ClOperType.eOpenNewAccount, operID, trans.AccountID, reserved, is_new, lg.user, lg.pass, new String(trans.strPhonePass), descr);
    }

    void onTr_PingEx(ByteBuffer buff) {
        ping_time_recv = System.currentTimeMillis();
        TranPingEx trans = new TranPingEx();
        if (!trans.parseRecv(buff)) {
            disconnect();
            return;
        }
        connection.getRequest(trans.operId);
        // Half the measured ping is reported as a one-way estimate.
        sendNotify(Common.ClOperType.ePing, 0, trans.GetPing() / 2);
    }

    void onTr_ConnectError(ByteBuffer buff) {
        TranConnectErr trans = new TranConnectErr();
        if (!trans.parseRecv(buff)) {
            disconnect();
            return;
        }
        // Disconnecting comes before reporting the error. onAuthorizeError then zeroes
        // lastTransactionTime, so the initial-load watchdog does not fire afterwards.
        disconnect();
        onAuthorizeError(trans.error);
    }

    void onTr_AddrList(ByteBuffer buff) {
        TranAddrList trans = new TranAddrList();
        if (!trans.parseRecv(buff)) {
            disconnect();
            return;
        }
        connection.onTr_AddrList(trans);
    }

    // Принят пакет данных (или часть пакета) с транспорта
    void onTr_RecsPacket(ByteBuffer bb)
    {
        // Packet of records is received from transport connection
        // Пакет записей принят с транспорта

        TranRecsPacket tran = new TranRecsPacket();

        // A chunk that cannot be parsed ends the session; nothing from it reaches storage.
        if (!tran.parseRecv(bb))
        {
            disconnect();
            return;
        }

        // Only non-last chunks that belong to an operation (operId not 0) are confirmed;
        // unsolicited streams and the final chunk get no transport confirmation.
        if (!tran.last && tran.operId != 0)
        {
            // Not last packet chunk, send confirmation
            // Если еще не последний кусок текущего пакета, пошлем транспортное подтверждение
            final TranOperConfirm c = new TranOperConfirm(tran.operId, tran.recType);
            // A failed confirmation drops the connection before any record of this chunk is
            // applied to storage.
            if (!connection.sendTran(c))
            {
                disconnect();
                return;
            }
        }


        // Locate corresponding request object
        // Ищем исходное клиентское требование
        Connection.TRequest req = connection.getRequest(tran.operId, tran.last);

        // По типу записей в пакете ставим признак принятия соответствующих данных
        switch (tran.recType)
        {

            case 71: {
                lastTransactionTime = System.currentTimeMillis();
                // The dictionary version is stored before the records. Records are added under the
                // currencies lock so readers never see a half-filled map.
                storage.currencies_ver.put(tran.dv.get());
                synchronized (storage.currencies) {
                    while (tran.haveNextRec()) {
                        TrRec_CurDict3 rec = new TrRec_CurDict3();
                        if (tran.parseNextRec(rec))
                            storage.addCurrency(rec);
                    }
                }
                if (tran.last) {
                    sendNotify(Common.ClOperType.eCurrencies);
                    recv_state |= 0x0002;
                    recalcMarginData();

                    // The Is_NL check comes first so getCurrency is only called with a set id. A
                    // chart instrument missing from the new dictionary is reset to the NL marker.
                    if (!Common.Is_NL(chart_currency) && !storage.getCurrency(chart_currency).valid())
                        chart_currency = Common.Set_NL(chart_currency);

                    // Instruments in subscribeList that exist in the new dictionary get
                    // subscrState 1 before subscribeUsedInstruments runs.
                    for (Integer currency_id : subscribeList) {
                        Storage.TCurrency currency = storage.getCurrency(currency_id);
                        if (currency.valid()) {
                            currency.subscrState = 1;
                        }
                    }
                    subscribeUsedInstruments();
                }
                break;
            }
            case 41: {
                lastTransactionTime = System.currentTimeMillis();
                storage.valutas_ver.put(tran.dv.get());
                synchronized (storage.valutas) {
                    while (tran.haveNextRec()) {
                        TrRec_ValDict2 rec = new TrRec_ValDict2();
                        if (tran.parseNextRec(rec))
                            storage.addValuta(rec);
                    }
                }
                if (tran.last) {
                    recv_state |= 0x0001;
                    subscribeUsedInstruments();
                }
                break;
            }
            case 31:
                lastTransactionTime = System.currentTimeMillis();
                while (tran.haveNextRec()) {
                    TrRec_SumOPData rec = new TrRec_SumOPData();
                    if (tran.parseNextRec(rec)) {
                        Storage.TCurrency cur = storage.getCurrency(rec.currency);
                        if (cur.valid()) {
                            cur.profitLossBalTotal = rec.PL_VB;
                            // The first non-NL value replaces the NL marker instead of being added
                            // to it, e.g. NL, then 10, then -3 gives 10 and then 7. Records for
                            // unknown instruments are skipped entirely.
                            if (!Common.Is_NL(rec.PL_VB))
                                if (Common.Is_NL(storage.margin.profitLoss))
                                    storage.margin.profitLoss = rec.PL_VB;
                                else
                                    storage.margin.profitLoss += rec.PL_VB;
                        }
                    }
                }
                if (tran.last) {
                    recv_state |= 0x0008;
                    subscribeUsedInstruments();
                }
                // Sent for every chunk, not only the last.
                sendNotify(Common.ClOperType.eSumOpenPositions);
                break;

            case 45: {
                lastTransactionTime = System.currentTimeMillis();
                storage.instr_categories_ver.put(tran.dv.get());
                while (tran.haveNextRec()) {
                    TrRec_CatInstrDict rec = new TrRec_CatInstrDict();
                    if (tran.parseNextRec(rec))
                        storage.addCatInstr(rec);
                }
                if (tran.last) {
                    recv_state |= 0x0010;
                    subscribeUsedInstruments();
                }
                break;
            }

            case 46: {
                lastTransactionTime = System.currentTimeMillis();
                storage.instr_category_links_ver.put(tran.dv.get());
                while (tran.haveNextRec()) {
                    TrRec_CatInstrLink rec = new TrRec_CatInstrLink();
                    if (tran.parseNextRec(rec))
                        storage.addCatInstrLink(rec);
                }
                if (tran.last) {
                    recv_state |= 0x0020;
                    subscribeUsedInstruments();
                }
                break;
            }

            case 47: {
                lastTransactionTime = System.currentTimeMillis();
                while (tran.haveNextRec()) {
                    TrRec_CurrentOP2 rec = new TrRec_CurrentOP2();
                    if (tran.parseNextRec(rec)) {
                        Storage.TCurrency cur = storage.getCurrency(rec.currency);
                        if (cur.valid()) {
                            cur.addPosition(rec);
                        }
                    }
                }
                if (tran.last) {
                    recv_state |= 0x0004;
                    // Открытые позиции получены, досчитаем
                    // значения по инструментам

                    for (Storage.TCurrency c:storage.currencies.values())
                        recalcCurrencyDataByPositions(c);

                    subscribeUsedInstruments();
                }
                // The notification goes out for every chunk, so listeners may see a partial
                // position list.
                sendNotify(Common.ClOperType.eOpenPositions);

                break;
            }

            case 55:
                // operId 0 means the pushed list of active orders. Any other id is order history
                // for a client request, and it is dropped if that request is not found.
                if (tran.operId == 0)
                {
                    // Пришли активные заявки (или часть списка)
                    while (tran.haveNextRec()) {
                        TrRec_OrdHist4 rec = new TrRec_OrdHist4();
                        if (tran.parseNextRec(rec))
                        {
                            storage.addOrder(rec);
                            // Each order's instrument is subscribed so its quotes are available
                            // while the order is listed.
                            subscribeQuote(rec.CurId);
                        }
                    }

                    // Payment info is requested only once the whole active-order list has arrived.
                    if(tran.last)
                        requestPaymentInfo();

                    sendNotify(Common.ClOperType.eOrders, 0, tran.last?1:0);
                }
                else if (req.valid())
                {
                    // Пришла история ордеров по идентификатору требования
                    synchronized (storage.ordhistories)
                    {
                        while (tran.haveNextRec()) {
                            TrRec_OrdHist4 rec = new TrRec_OrdHist4();
                            if (tran.parseNextRec(rec))
                                storage.addOrdHistory(rec);
                        }
                    }

                    sendNotify(Common.ClOperType.eOrderHistory, req.OperId, tran.last?1:0);
                }
                break;
            case 54:
                if (req.valid())
                {
                    synchronized (storage.acchistories)
                    {
                        while (tran.haveNextRec()) {
                            TrRec_TTAccHist4  rec = new TrRec_TTAccHist4 ();
                            if (tran.parseNextRec(rec))
                                storage.addAccHistory(rec);
                        }
                    }

                    sendNotify(Common.ClOperType.eAccountHistory, req.OperId, tran.last?1:0);
                }
                break;
            case 4:
                if (req.valid())
                {
                    while (tran.haveNextRec())
                    {
                        TrRec_GraphBar rec = new TrRec_GraphBar();
                        if (tran.parseNextRec(rec))
                            storage.addGraphBar((int)req.Reserved2,rec);
                    }

                    sendNotify(Common.ClOperType.eGraphHistory, 0, (int)req.Reserved, 0, tran.last?1:0);
                }
                break;
            case 36:
                synchronized (storage.moneybacks)
                {
                    while (tran.haveNextRec()) {
                        TrRec_TTMoneyBackReq rec = new TrRec_TTMoneyBackReq();
                        if (tran.parseNextRec(rec))
                            storage.addMoneyBack(rec);
                    }
                }
                // The requester is notified only if its request is known; the general withdrawal
                // notice always goes out.
                if (req.valid())
                    sendNotify(req.Type, req.OperId);
                sendNotify(Common.ClOperType.eWithdrawals, 0);
                break;
            case 24:{
                // The list is cleared before each packet's records are added, so afterwards only
                // this packet's values remain.
                storage.clearPMSValues();
                while (tran.haveNextRec()) {
                    TrRec_PMSValue pmsValue = new TrRec_PMSValue();
                    if (tran.parseNextRec(pmsValue)) {
                        storage.addPMSValue(pmsValue);
                    }
                }
                break;
            }

            // Unknown record types are ignored, but a non-last chunk of them has already been
            // confirmed.
            default:
                break;
        }
    }

    /**
     * Handles mixed-record packets carrying deal results (packetType 1) or balance operations
     * (packetType 3).
     */
    void onTr_RecsPacketEx(ByteBuffer buff)
    {
        TranRecsPacketEx rpRecv = new TranRecsPacketEx();

        if (!rpRecv.parseRecv(buff))
        {
            disconnect();
            return;
        }

        // Unlike plain record packets, every non-last chunk is confirmed here, whatever its
        // operId.
        if (!rpRecv.last)
        {
            // Not last packet chunk, send confirmation
            // Если еще не последний кусок текущего пакета, пошлем транспортное подтверждение
            final TranOperConfirm c = new TranOperConfirm(rpRecv.operId, rpRecv.packetType);
            if (!connection.sendTran(c))
            {
                disconnect();
                return;
            }
        }

        // Locate corresponding request object
        // Ищем исходное клиентское требование
        Connection.TRequest req = connection.getRequest(rpRecv.operId);

        // 1 - deal result, 3 - balance operations
        if (rpRecv.packetType == 1)
            onDealResBegin(rpRecv.operId);
        else if (rpRecv.packetType == 3)
            onBalOperResBegin();

        // Stays the NL marker if no record names an instrument. Later records overwrite
        // currencyId, idDeal and resultStr, so the summary reflects the last one.
        int currencyId = Common.Set_NL(0);
        String resultStr = loadStringEx(R.string.IDS_DEAL_SUCCESS);
        String ValutaName = "";
        // Stays 0 unless a position-opening record arrives.
        long idDeal = 0;

        while (rpRecv.haveNextRec())
        {
            int recType = rpRecv.parseNextRecType();
            switch (recType)
            {
                // Record type 0 returns at once, so the request type fix-up, the summary
                // notifications and the reset of balOperSum below are not run for this packet.
                case 0:
                    // End of packet
                    return;

                case 62:
                {
                    TrRec_TTDealRes2 rec = new TrRec_TTDealRes2();
                    if (rpRecv.parseNextRec(rec))
                    {
                        currencyId = rec.curId;
                        // Balance and margin are overwritten only by values that are set; NL
                        // fields keep the previous figures.
                        if (!Common.Is_NL(rec.Balance))
                            storage.margin.balance = rec.Balance;
                        if (!Common.Is_NL(rec.OPMarg_VB_acc))
                            storage.margin.marginSumOpenPosition = rec.OPMarg_VB_acc;
                        Storage.TCurrency cur = storage.getCurrency(rec.curId);
                        if (cur.valid())
                        {
                            cur.profitLossBalTotal = rec.PL_VB_sum_cur;

                            // Записали новые значения, пошлем
                            // пришедшй инструмент со своей позицией в
                            // список Изменившихся

                            onQuote(cur);
                        }
                    }

                }
                break;

                case 48:
                {
                    TrRec_OpenPosition5 rec = new TrRec_OpenPosition5();
                    if (rpRecv.parseNextRec(rec))
                    {
                        if (!Common.Is_NL(rec.idOrder))
                            resultStr = String.format(Common.locale, loadStringEx(R.string.IDS_EXECUTE_ORDER_SUCCESS), Common.toString(rec.idOrder));
                        currencyId = rec.curId;
                        Storage.TPosition OP = storage.new TPosition();
                        OP.idCurrency = currencyId;
                        OP.idDeal = rec.dealId;
                        OP.vol1 = rec.vol1;
                        OP.vol2 = rec.vol2;
                        OP.openTime = rec.ttmDeal;
                        idDeal = OP.idDeal;

                        onOpenPosition(req.OperId, currencyId, OP, rec.ahType, rec.reference, rec.idOrder);
                    }
                    break;
                }

                case 49:
                {
                    TrRec_OpenPosition_SL5 rec = new TrRec_OpenPosition_SL5();
                    if (rpRecv.parseNextRec(rec))
                    {
                        if (!Common.Is_NL(rec.idOrder))
                            resultStr = String.format(Common.locale, loadStringEx(R.string.IDS_EXECUTE_ORDER_SUCCESS), Common.toString(rec.idOrder));
                        currencyId = rec.curId;
                        Storage.TPosition OP = storage.new TPosition();
                        OP.idCurrency = currencyId;
                        OP.idDeal = rec.dealId;
                        OP.vol1 = rec.vol1;
                        OP.vol2 = rec.vol2;
                        OP.openTime = rec.ttmDeal;
                        OP.idOrder_StopLoss = rec.slOrderID;
                        idDeal = OP.idDeal;

                        onOpenPositionSL(req.OperId, currencyId, OP, rec.slOrderPrice, rec.trlStopDist, rec.isTrlStopActive, rec.idBroker, rec.login, rec.ahType, rec.reference, rec.idOrder);
                    }
                    break;
                }

                case 50:
                {
                    TrRec_OpenPosition_TP5 rec = new TrRec_OpenPosition_TP5();
                    if (rpRecv.parseNextRec(rec))
                    {
                        if (!Common.Is_NL(rec.idOrder))
                            resultStr = String.format(Common.locale, loadStringEx(R.string.IDS_EXECUTE_ORDER_SUCCESS), Common.toString(rec.idOrder));
                        currencyId = rec.curId;
                        Storage.TPosition OP = storage.new TPosition();
                        OP.idCurrency = currencyId;
                        OP.idDeal = rec.dealId;
                        OP.vol1 = rec.vol1;
                        OP.vol2 = rec.vol2;
                        OP.openTime = rec.ttmDeal;
                        OP.idOrder_TakeProfit = rec.tpOrderID;

                        idDeal = OP.idDeal;

                        onOpenPositionTP(req.OperId, currencyId, OP, rec.tpOrderPrice, rec.idBroker, rec.login, rec.ahType, rec.reference, rec.idOrder);
                    }
                    break;
                }

                case 51:
                {
                    TrRec_OpenPosition_SL_TP5 rec = new TrRec_OpenPosition_SL_TP5();
                    if (rpRecv.parseNextRec(rec))
                    {
                        if (!Common.Is_NL(rec.idOrder))
                            resultStr = String.format(Common.locale, loadStringEx(R.string.IDS_EXECUTE_ORDER_SUCCESS), Common.toString(rec.idOrder));
                        currencyId = rec.curId;
                        Storage.TPosition OP = storage.new TPosition();
                        OP.idCurrency = currencyId;
                        OP.idDeal = rec.dealId;
                        OP.vol1 = rec.vol1;
                        OP.vol2 = rec.vol2;
                        OP.openTime = rec.ttmDeal;
                        OP.idOrder_StopLoss = rec.slOrderID;
                        OP.idOrder_TakeProfit = rec.tpOrderID;
                        idDeal = OP.idDeal;

                        onOpenPositionSLTP(req.OperId, currencyId, OP, rec.slOrderPrice, rec.tpOrderPrice,rec.trlStopDist,rec.isTrlStopActive, rec.idBroker, rec.login, rec.ahType, rec.reference, rec.idOrder);
                    }
                    break;
                }

                case 52:
                {
                    TrRec_ClosePosition5 rec = new TrRec_ClosePosition5();
                    if (rpRecv.parseNextRec(rec))
                    {
                        if (!Common.Is_NL(rec.idOrder))
                            resultStr = String.format(Common.locale, loadStringEx(R.string.IDS_EXECUTE_ORDER_SUCCESS), Common.toString(rec.idOrder));
                        else
                        if (req.Type == Common.ClOperType.eMakeDeal)
                            resultStr = loadStringEx(R.string.IDS_DEAL_SUCCESS);
                        else
                        if (req.Type == Common.ClOperType.eUnlockPositions)
                            resultStr = loadStringEx(R.string.IDS_UNLOCK_POSITIONS_SUCCESS);
                        else
                            resultStr = loadStringEx(R.string.IDS_CLOSE_POSITION_SUCCESS);

                        currencyId = rec.curId;

                        onClosePosition(req.OperId, currencyId, rec.dealId, rec.vol1, rec.vol2, rec.ahType, rec.reference, rec.closedPosDealId,rec.idOrder);

                        // Setting eClosePosition here keeps the fix-up after the loop from
                        // reporting this close as eMakeDeal.
                        if (req.Type == Common.ClOperType.eNone)
                            req.Type = Common.ClOperType.eClosePosition;
                    }
                    break;
                }

                case 12:
                {
                    TrRec_TTBalOper rec = new TrRec_TTBalOper();
                    if (rpRecv.parseNextRec(rec))
                    {
                        ValutaName = storage.getValuta(rec.valId).ShortName;

                        onBalOperation(rec.balOperId, rec.volume, rec.ahType, ValutaName, rec.reference);
                    }
                    break;
                }

                case 7:
                {
                    TrRec_TTBalOper2 rec = new TrRec_TTBalOper2();
                    if (rpRecv.parseNextRec(rec))
                    {
                        ValutaName = storage.getValuta(rec.valId).ShortName;

                        onBalOperation(rec.balOperId, rec.volume, rec.ahType, ValutaName, rec.reference);
                    }
                    break;
                }

                case 53:
                {
                    TrRec_TTBalOper3 rec = new TrRec_TTBalOper3();
                    if (rpRecv.parseNextRec(rec))
                    {
                        ValutaName = storage.getValuta(rec.valId).ShortName;

                        onBalOperation(rec.balOperId, rec.volume, rec.ahType, ValutaName, rec.reference);
                    }
                    break;
                }

                case 22:
                {
                    TrRec_TTBalOperRes rec = new TrRec_TTBalOperRes();
                    if (rpRecv.parseNextRec(rec))
                    {
                        onBalOperationRes(rec.balance);
                    }
                    break;
                }

                case 23:
                {
                    TrRec_PositionSwap rec = new TrRec_PositionSwap();
                    if (rpRecv.parseNextRec(rec))
                    {
                        onPositionSwap(req.OperId, rec.dealId, rec.curId, rec.lastSwap);
                    }
                    break;
                }

                default:
                    break;
            }
        }

        // Requests still without a type, and requotes, are reported as a plain deal. A close sets
        // its own type earlier, so it is not turned into a deal here.
        if (req.Type == Common.ClOperType.eNone)
            req.Type = Common.ClOperType.eMakeDeal;

        else
        if (req.Type == Common.ClOperType.eNewBrokerPrice)
            req.Type = Common.ClOperType.eMakeDeal;

        if (rpRecv.packetType == 3)
        {
            // Balance operations are reported with an empty result string; the deal summary below
            // is not built for them.
            sendNotify(Common.ClOperType.eChangeBalance, req.OperId, currencyId,0,idDeal, "" ,bal_operation_descr);
            balOperSum = Common.Set_NL(balOperSum);
            return;
        }

        // Формируем в сообщите итоги операций
        if (rpRecv.packetType == 1)
        {
            // Дополним строку суммарной операции с балансом
            if (bal_operation_descr.length() > 0)
                bal_operation_descr += "\n" + String.format(Common.locale, loadString(R.string.IDS_BALANCE_OPERATIONS_SUM_FORMAT), (balOperSum>0 ? "\u202a+"+Common.toString(balOperSum)+"\u202c" : Common.toStringEx(balOperSum)),ValutaName);
            recalcCurrencyDataByPositions(storage.getCurrency(currencyId));
            recalcMarginData();
            sendNotify(req.Type, req.OperId, currencyId, 0, idDeal, resultStr+" "+req.Description, deal_operation_descr+"\n"+bal_operation_descr, Common.toStringEx(balOperSum), ValutaName);
            balOperSum = Common.Set_NL(balOperSum);
            return;
        }

        // Packet types other than 1 and 3 only reset the running sum.
        balOperSum = Common.Set_NL(balOperSum);
    }

// Принято сообщение об ошибке
    void onTr_CliOperErr(ByteBuffer bb)
    {
        // The error message is received from transport connection
        // Пришло сообщение об ошибке с транспорта

        TranCliOperErr c = new TranCliOperErr();

        if (!c.parseRecv(bb))
        {
            disconnect();
            return;
        }

        // The result text for the error code comes first; any text sent with the error follows
        // after " , ".
        String resStr = ""+ttResults.getResultStr(c.errCode);
        if (c.text.length > 0)
            resStr += " , "+new String(c.text);

        // Locate corresponding request object
        // Ищем исходное клиентское требование

        Connection.TRequest req = connection.getRequest(c.operId, false);

        if (req.valid())
        {
            switch (req.Type)
            {
                // A failed subscribe puts the instrument back to subscrState 0, and a failed
                // unsubscribe sets it to 4.
                case eQuoteSubscribe:
                    // Не получилось подписаться на бегунок
                {
                    Storage.TCurrency cur = storage.getCurrency((int)req.Reserved2);
                    if (cur.valid())
                        cur.subscrState = 0;
                }
                break;
                case eQuoteUnSubscribe:
                {
                    Storage.TCurrency cur = storage.getCurrency((int)req.Reserved2);
                    if (cur.valid())
                        cur.subscrState = 4;
                }
                break;
                case eNewBrokerPrice:

                    // Keeps the operation id of the rejected requote.
                    confirmOperIDRecv = c.operId;

                    break;
            }
            // Every known request is notified of the error, including types the switch above does
            // not handle.
            sendNotify(req.Type, req.OperId, (int)req.Reserved2, c.errCode, req.Reserved2, req.Description, resStr);
        }
    }

    void onTr_OperConfirm(ByteBuffer inData) {
        boolean needUpdSaveCurDictionary;
        TranOperConfirm tran = new TranOperConfirm();

        if (!tran.parseRecv(inData)) {
            disconnect();
            return;
        }

        Connection.TRequest request = connection.getRequest(tran.operId);
        // Confirmations for unknown operation ids are ignored.
        if (!request.valid())
            return;

        switch (request.Type) {
            case eQuoteUnSubscribe:
                Storage.TCurrency currency = storage.getCurrency((int) request.Reserved2);
                // An unknown currency id still lets the dictionary check and the notifications
                // run.
                if (currency.valid())
                    currency.subscrState = 0;
                // the dictionary is saved only when no currency is left in state 8
                needUpdSaveCurDictionary = true;
                // Any currency still in state 8 postpones the save and the closing notification
                // with currency 0.
                for (Storage.TCurrency other : storage.currencies.values()) {
                    if (other.subscrState == 8) {
                        needUpdSaveCurDictionary = false;
                        break;
                    }
                }
                if (needUpdSaveCurDictionary)
                    saveCurrencyDictionary();
                sendNotify(Common.ClOperType.eQuoteUnSubscribe, request.OperId, (int) request.Reserved2);
                if (needUpdSaveCurDictionary)
                    sendNotify(Common.ClOperType.eQuoteUnSubscribe, request.OperId, 0);
                break;
            default:
                break;
        }
    }

    void onTr_SubscrInit(ByteBuffer inData) {
        TranTTSubscrInit tran = new TranTTSubscrInit();
        boolean needUpdSaveCurDictionary;

        if (!tran.parseRecv(inData)) {
            disconnect();
            return;
        }

        Storage.TCurrency currency = storage.getCurrency(tran.CurID);
        if (!currency.valid())
        return;

        // Must precede the scan below. Otherwise this currency, if still in state 2, would keep
        // needUpdSaveCurDictionary false and the save would never run.
        currency.subscrState = 4;

        // the dictionary is saved only when no currency is left in state 2
        needUpdSaveCurDictionary = true;
        for (Storage.TCurrency other : storage.currencies.values()) {
            if (other.subscrState == 2) {
                needUpdSaveCurDictionary = false;
                break;
            }
        }
        if (needUpdSaveCurDictionary)
            saveCurrencyDictionary();

        currency.set(tran);

        // заполнение хранилища текущих баров
        for(int i = 0; i < 8; i++)
            if (!Common.Is_NL(tran.llGraphBars[i].OpenBid) && !Common.Is_NL(tran.llGraphBars[i].CloseBid) &&
                !Common.Is_NL(tran.llGraphBars[i].HighBid) && !Common.Is_NL(tran.llGraphBars[i].LowBid) &&
                !Common.Is_NL(tran.llGraphBars[i].Volume) && !Common.Is_NL(tran.llGraphBars[i].Tm)) {

                Storage.TBar bar = storage.new TBar();

                bar.IdCurrency = tran.CurID;
                bar.OpenPrice = tran.llGraphBars[i].OpenBid;
                bar.ClosePrice = tran.llGraphBars[i].CloseBid;
                bar.HighPrice = tran.llGraphBars[i].HighBid;
                bar.LowPrice = tran.llGraphBars[i].LowBid;
                bar.Volume = tran.llGraphBars[i].Volume;
                bar.Time.put(tran.llGraphBars[i].Tm.get());

                // bar interval in minutes
                switch(i) {
                    case 0:bar.Interval = 1; break;
                    case 1:bar.Interval = 5; break;
                    case 2:bar.Interval = 15; break;
                    case 3:bar.Interval = 30; break;
                    case 4:bar.Interval = 60; break;
                    case 5:bar.Interval = 240; break;
                    // 1440 = 24 * 60, so one day.
                    case 6:bar.Interval = 1440; break;
                    // 10080 = 7 * 1440, so one week.
                    case 7:bar.Interval = 10080; break;
                }

                storage.setCurrentBar(bar);
            }

        recalcCurrencyDataByPositions(currency);

        recalcPositions(currency);

        // Margin is recomputed once, when the last pending subscription arrives, not per currency.
        if (needUpdSaveCurDictionary)
            recalcMarginData();

        Connection.TRequest request = connection.getRequest(tran.OperId);
        // Extended is forwarded only when the request is known. Otherwise 0 is sent.
        long szLog = (request.OperId != 0) ? request.Extended: 0L;
        sendNotify(Common.ClOperType.eQuoteSubscribe, 0, tran.CurID, 0, szLog);
        sendNotify(Common.ClOperType.eGraphHistoryInit, 0, tran.CurID);

        // The extra eQuoteSubscribe with currency 0 follows the per-currency one, and only after
        // the last pending subscription.
        if (needUpdSaveCurDictionary)
            sendNotify(Common.ClOperType.eQuoteSubscribe, 0, 0, 0,
                    szLog);
    }

    void onTr_MargOPvb(ByteBuffer inData) {
        TranTTMargOPvb tran = new TranTTMargOPvb();
        if (!tran.parseRecv(inData)) {
            disconnect();
            return;
        }

        storage.margin.marginSumOpenPosition = tran.OP1MargABS_VB_acc;

        recalcMarginData();
        sendNotify(Common.ClOperType.eChangeMarginData);
    }

    void onTr_CurPLvb(ByteBuffer inData) {
        TranTTCurPLvb tran = new TranTTCurPLvb();
        if (!tran.parseRecv(inData)) {
            disconnect();
            return;
        }

        Storage.TCurrency currency = storage.getCurrency(tran.curID);
        if (!currency.valid())
            return;

        // Bit 0x100 of quoteState is raised only when the P/L value actually changes.
        if (currency.profitLossBalTotal != tran.fPL_VB_cur) {
            currency.profitLossBalTotal = tran.fPL_VB_cur;
            currency.quoteState |= 0x100;
        }

        recalcMarginData();
        sendNotify(Common.ClOperType.eChangeMarginData);
    }

    void onTr_CurParam(ByteBuffer inData) {
        TranTTCurParam tran = new TranTTCurParam();
        if (!tran.parseRecv(inData)) {
            disconnect();
            return;
        }

        Storage.TCurrency currency = storage.getCurrency(tran.curID);
        if (!currency.valid())
            return;

        currency.spread = tran.spread;
        currency.minOrderDist = tran.minOrderDist;
        currency.swapBuy = tran.swapBuy;
        currency.swapSell = tran.swapSell;
    }

    void onTr_NewTTVersion(ByteBuffer inData) {
        TranNewTTVersion tran = new TranNewTTVersion();

        if (!tran.parseRecv(inData)) {
            disconnect();
            return;
        }

        // An empty URL keeps the previously stored one, while the CRC is always overwritten.
        if (tran.fileURL.length > 0)
            url_for_update = new String(tran.fileURL);

        crc_for_update = tran.crc;

        Connection.TRequest request = connection.getRequest(tran.operId);
        sendNotify(Common.ClOperType.eNewTTVersion, request.OperId, tran.progVer.getInt(), request.Reserved2);
    }

    void onTr_Command32(ByteBuffer inData) {
        TranCmd32 tran = new TranCmd32();

        if (!tran.parseRecv(inData)) {
            disconnect();
            return;
        }

        switch (tran.cmd) {
            case 9:
                // Commands 9 and 10 toggle the trade-session flag. Codes not listed are ignored.
                isTradeSessionOpened = true;
                break;

            case 10:
                isTradeSessionOpened = false;
                break;

            case 16:
                sendNotify(Common.ClOperType.eSystemMessage, 0, 0, 0, 0, new String(tran.text));
                break;

            case 30:
                // The connection is dropped before the error callback runs.
                disconnect();
                onAuthorizeErrorEx(new String(tran.text));
                break;
        }
    }

    void onTr_Command32Ex(ByteBuffer inData) {
        TranCmd32Ex tran = new TranCmd32Ex();

        if (!tran.parseRecv(inData)) {
            disconnect();
            return;
        }

        switch (tran.cmd) {
            case 7:
                // The new password replaces the one in connection.login and is also forwarded to
                // listeners.
                connection.login.pass = new String(tran.text);
                sendNotify(Common.ClOperType.eChangePassword, 0,0, 0, 0, new String(tran.text));
                break;

            case 8:
                sendNotify(Common.ClOperType.eChangePhonePassword, 0,0, 0, 0, new String(tran.text));
                break;
        }
    }

    void onTr_Command64(ByteBuffer inData) {
        TranCmd64 tran = new TranCmd64();

        if (!tran.parseRecv(inData)) {
            disconnect();
            return;
        }

        short cmd = tran.cmd;
    }

    void onTr_Command64_2(ByteBuffer inData) {
        TranCmd64_2 tr = new TranCmd64_2();

        if (!tr.parseRecv(inData)) {
            disconnect();
            return;
        }

        // Only command 24 is handled. param1 is the currency id and param2 its new trade state.
        if(tr.cmd == 24) {
            Storage.TCurrency currency = storage.getCurrency((int)tr.param1);
            if (!currency.valid())
                return;

            // Listeners are notified only when the trade state really changes.
            if((int)tr.param2 != currency.tradeState) {
                currency.tradeState = (int)tr.param2;
                sendNotify(Common.ClOperType.eQuote, 0, currency.id);
            }
        }
    }

    void onTr_AccountSettings(ByteBuffer inData) {
        TranTTAccSettings tran = new TranTTAccSettings();

        if (!tran.parseRecv(inData)) {
            disconnect();
            return;
        }

        // Settings are stored even when no request matches. Only the notification depends on a
        // known request.
        storage.accountInfo.set(tran);

        // only if operid for eAccountInfo
        Connection.TRequest request = connection.getRequest(tran.operId);
        if (request.OperId != 0)
            sendNotify(Common.ClOperType.eAccountInfo, request.OperId, 0, request.Reserved);
    }

    void onTr_InstrInfo(ByteBuffer inData) {
        TranTTInstrInfo tran = new TranTTInstrInfo();

        if (!tran.parseRecv(inData)) {
            disconnect();
            return;
        }

        storage.instrumentInfo.set(tran);
        sendNotify(Common.ClOperType.eInstrumentInfo);
    }

    void onTr_NewDealPrice(ByteBuffer inData) {
        TranTTNewDealPrice tran = new TranTTNewDealPrice();

        if (!tran.parseRecv(inData)) {
            disconnect();
            return;
        }

        Connection.TRequest request = connection.getRequest(tran.operId, false);
        // Prices are formatted with the currency's own number of decimal digits.
        int decDigCount = storage.getCurrencyDecDigCount(tran.curId);

        sendNotify(Common.ClOperType.eNewBrokerPrice, request.OperId, tran.timeout, tran.reqId, tran.operId,
                Common.toString(tran.priceAsk, decDigCount), Common.toString(tran.priceBid, decDigCount), "", "");
    }

    void onTr_NewClosePosPrice(ByteBuffer inData) {
        TranTTNewClosePosPrice tran = new TranTTNewClosePosPrice();

        if (!tran.parseRecv(inData)) {
            disconnect();
            return;
        }

        Connection.TRequest request = connection.getRequest(tran.operId, false);
        // The close-position reply carries no currency, so the one stored in the request's
        // Reserved field picks the decimal count.
        int decDigCount = storage.getCurrencyDecDigCount((int) request.Reserved);

        sendNotify(Common.ClOperType.eNewBrokerPrice, request.OperId, tran.timeout, tran.reqId, tran.operId,
                Common.toString(tran.priceAsk, decDigCount), Common.toString(tran.priceBid, decDigCount), "", "");
    }

    void onTr_TTQuote(ByteBuffer inData) {
        Storage.TCurrency currency;
        TranTTQuote tran = new TranTTQuote();
        if (!tran.parseRecv(inData)) {
            disconnect();
            return;
        }

        currency = storage.getCurrency(tran.CurID);
        if (!currency.valid())
            return;

        currency.set(tran);

        // quoteState 0 after set() means nothing needs propagating, so positions and listeners are
        // left alone.
        if (currency.quoteState == 0)
            return;

        // Positions are recalculated only for price changes. Other state bits go straight to
        // onQuote.
        boolean isRecalcPosition = isPriceChanged(currency.quoteState);

        if(isRecalcPosition)
            recalcPositions(currency);

        onQuote(currency);
    }

    void onTr_BalanceChanged(ByteBuffer inData) {
        TranTTBalanceChanged tran = new TranTTBalanceChanged();
        if (!tran.parseRecv(inData)) {
            disconnect();
            return;
        }

        storage.margin.balance = tran.balance;

        // Worked example: balance 1000 and profitLoss -200 give equity 800. With neededMargin 400,
        // marginLevel is 800/400*100 = 200.00, freeMargin is 400, and with leverage 100
        // maxAvailablePosition is 40000.
        storage.margin.equity = storage.margin.balance + storage.margin.profitLoss;

        // A zero or negative needed margin would divide by zero, so the level is reported as 0.
        if (storage.margin.neededMargin > 0)
            storage.margin.marginLevel = Common.round((storage.margin.equity / storage.margin.neededMargin) * 100, 2);
        else
            storage.margin.marginLevel = 0;

        storage.margin.freeMargin = storage.margin.equity - storage.margin.neededMargin;
        // Free margin is clamped at 0 so maxAvailablePosition never goes negative.
        if (storage.margin.freeMargin < 0)
            storage.margin.freeMargin = 0;

        storage.margin.maxAvailablePosition = storage.margin.freeMargin * (double) storage.margin.leverage;

        sendNotify(Common.ClOperType.eChangeBalance);
    }

    void onTr_OrderRes(ByteBuffer inData) {
        TranOrderRes tran = new TranOrderRes();
        if (!tran.parseRecv(inData)) {
            disconnect();
            return;
        }

        Storage.TOrder o = storage.new TOrder();
        o.Type = tran.type;
        o.IdCurrency = tran.curId;
        o.Duration = tran.duration;
        o.pszLogin = new String(tran.strLogin);

        Connection.TRequest request = connection.getRequest(tran.operId);
        Storage.TCurrency currency = storage.getCurrency(tran.curId);

        switch (tran.operType) {
            case 0:
            case 1:
            case 3: {
                boolean successSet = false;
                // successSet becomes true if any of the three slots holds a valid order.
                // eMakeOrder reports it as 1 or 0.
                for (int i = 0; i <= 2; i++) {
                    TranOrderRes.TOrder to = tran.getOrder(getOrdnum(i));
                    if (to.valid()) {
                        o.set(to);

                        if (to.SimpleOperType == 2 || to.SimpleOperType == 1)
                            storage.deleteOrder(o.IdOrder);
                        else {
                            storage.addOrder(o);
                            subscribeQuote(currency);
                        }

                        successSet = true;

                        if (tran.operType == 0)
                            sendNotify(Common.ClOperType.eSetOrder, request.OperId, o.IdCurrency, 0, o.IdOrder, request.Description);
                        else if (tran.operType == 1)
                            sendNotify(Common.ClOperType.eChangeOrder, request.OperId, o.IdCurrency, 0, o.IdOrder, request.Description);
                        else
                            sendNotify(Common.ClOperType.eDeleteOrder, request.OperId, o.IdCurrency, 0, o.IdOrder, request.Description);
                    }
                }

                // The summary message needs the originating request. Orders that arrive without
                // one only get the per-order notifications.
                if (request.valid()) {
                    String strOrdType = "";
                    switch (tran.type) {
                        case 2: strOrdType = loadStringEx(R.string.IDS_PENDING); break;
                        case 4: strOrdType = loadStringEx(R.string.IDS_OCO); break;
                        case 8: strOrdType = loadStringEx(R.string.IDS_ACTIVATION); break;
                        case 16: strOrdType = loadStringEx(R.string.IDS_POSITION); break;
                    }

                    String s = "";
                    switch (tran.operType) {
                        case 0:
                            s = String.format(Common.locale, loadStringEx(R.string.IDS_SET_ORDER_SUCCESS), strOrdType) + " " + request.Description;
                            break;

                        case 1:
                            s = String.format(Common.locale, loadStringEx(R.string.IDS_CHANGE_ORDER_SUCCESS), strOrdType) + " " + request.Description;
                            break;

                        case 3:
                            s = loadStringEx(R.string.IDS_DELETE_ORDER_SUCCESS) + " " + request.Description;
                            break;
                    }

                    sendNotify(Common.ClOperType.eMakeOrder, request.OperId, tran.curId, 0, successSet ? 1 : 0, s);
                }
            }
            break;

            case 2:
                for (int i = 0; i <= 2; i++) {
                    TranOrderRes.TOrder to = tran.getOrder(getOrdnum(i));
                    if (!to.valid())
                        continue;

                    o.set(to);

                    if (to.SimpleOperType == 2 || to.SimpleOperType == 1)
                        storage.deleteOrder(o.IdOrder);
                    else {
                        storage.addOrder(o);
                        subscribeQuote(currency);
                    }

                    sendNotify(Common.ClOperType.eDeleteOrder, request.OperId, o.IdCurrency, 0, o.IdOrder, request.Description);

                    // An execution message goes out only for SimpleOperType 1. It is suppressed
                    // for type 8 orders of SubType 1.
                    if(to.SimpleOperType == 1){
                        if (tran.type == 8 && to.SubType == 1)
                            continue;

                        String s = String.format(Common.locale, loadStringEx(R.string.IDS_EXECUTE_ORDER_SUCCESS), Common.toString(o.IdOrder));
                        // Volume is passed unsigned; the side is carried by to.Buy.
                        s += " " + getDealRequestDescription(currency.name, currency.decDigCount, Math.abs(to.Vol1ABS), to.PriceABS, to.Buy, to.Lock, Common._TRATE_NULL_, Common._TRATE_NULL_, -1);
                        sendNotify(Common.ClOperType.eExecuteOrder, 0, tran.curId, 0, 0, s);
                    }
                }

                break;

            case 4:
            case 5:
            case 6:
            case 7: {
                boolean successDel = false;
                for (int i = 0; i <= 2; i++) {
                    TranOrderRes.TOrder to = tran.getOrder(getOrdnum(i));
                    if (!to.valid())
                        continue;

                    o.set(to);

                    // Unlike the other branches, only SimpleOperType 2 removes the order here.
                    // Type 1 is stored like any other.
                    if (to.SimpleOperType == 2)
                        storage.deleteOrder(o.IdOrder);
                    else {
                        storage.addOrder(o);
                        subscribeQuote(currency);
                    }

                    sendNotify(Common.ClOperType.eDeleteOrder, request.OperId, o.IdCurrency, 0, o.IdOrder, request.Description);

                    successDel = true;
                }

                if (request.valid()) {
                    String s = loadStringEx(R.string.IDS_DELETE_ORDER_SUCCESS) + " " + request.Description;
                    sendNotify(Common.ClOperType.eMakeOrder, request.OperId, tran.curId, 0, successDel ? 1 : 0, s);
                }
            }
            break;
        }

        long bindToDealId = -1L;
        long idOrderTakeProfit = -1L;
        long idOrderStopLoss = -1L;
        byte flagOrder = 0;

        // Collects the position link from all three order slots. A later valid slot overrides an
        // earlier one of the same kind, and bindToDealId ends as the bound deal of the last slot
        // that has one.
        for (int ordnum = 0; ordnum <= 2; ordnum++) {
            TranOrderRes.TOrder to = tran.getOrder(getOrdnum(ordnum));

            if (!to.valid() || Common.Is_NL(to.BoundDealId))
                continue;

            bindToDealId = to.BoundDealId;
            // State 1 marks the order as attached to the position. Any other state detaches it by
            // clearing the kind's bit: 0x01 for limit (take profit), 0x02 for the rest (stop
            // loss).
            if (to.State == 1) {
                if (to.Limit) {
                    idOrderTakeProfit = to.Id;
                    flagOrder |= 0x01;
                } else {
                    idOrderStopLoss = to.Id;
                    flagOrder |= 0x02;
                }
            } else {
                if (to.Limit) {
                    idOrderTakeProfit = to.Id;
                    flagOrder &= ~0x01;
                } else {
                    idOrderStopLoss = to.Id;
                    flagOrder &= ~0x02;
                }
            }
        }

        // Without a currency or a bound deal there is no position to update.
        if (Common.Is_NL(tran.curId) || Common.Is_NL(bindToDealId))
            return;

        Storage.TPosition p = currency.getPosition(bindToDealId);

        boolean isChanged = false;

        // A slot kind is written only when some order of that kind was seen. A cleared bit resets
        // the position's id through Set_NL instead of keeping the old one.
        if (!Common.Is_NL(idOrderTakeProfit)) {
            if ((flagOrder & 0x01) > 0)
                p.idOrder_TakeProfit = idOrderTakeProfit;
            else
                p.idOrder_TakeProfit = Common.Set_NL(p.idOrder_TakeProfit);

            isChanged = true;
        }
        if (!Common.Is_NL(idOrderStopLoss)) {
            if ((flagOrder & 0x02) > 0)
                p.idOrder_StopLoss = idOrderStopLoss;
            else
                p.idOrder_StopLoss = Common.Set_NL(p.idOrder_StopLoss);

            isChanged = true;
        }

        // The position is re-added and announced only when at least one of its order links was
        // touched.
        if (isChanged) {
            currency.addPosition(p);
            subscribeQuote(currency);
            sendNotify(Common.ClOperType.eOpenPositions, request.OperId, tran.curId, 0, p.idDeal);
        }
    }

    /**
     * Handles incoming server notifications and routes each one to the dialogs,
     * views and notifications that need it.
     */
    public void onReceiveNotify(Common.ClOperType type, int status, int value, long code, long id, String text, String reason, String text2, String text3) {
	String title, message;

	// Most data cases end early with isConnected() false, so messages that arrive after a
	// disconnect never reach the views.
	switch (type) {
	    case eConnecting:
		connectDlg.onReceiveData(type, status, value, text);
		break;
	    case eWaitingConnect:
	    case eAuthoriting:
		connectDlg.onReceiveData(type, status, value, text);
		break;
	    case eDisconnected:
		// The timer is nulled as well as cancelled, so every path that stops it can test for null
		// and repeat the stop without harm.
		if (timer != null) {
		    timer.cancel();
		    timer = null;
		}
		trace(R.string.IDS_CONNECTION_CLOSED);
		playEventSound(Common.EVENT_TYPE.etDISCONNECT);
		connectDlg.onReceiveData(type, status, value, text);
		notifyWindows(type, status, value, code, id, text, reason);
		operSuccessDlg.cancel();
		// value 1 on a disconnect is the only case that shows the "Server not found" toast.
		if (value == 1) {
		    Toast.makeText(this, "Server not found", Toast.LENGTH_LONG).show();
		}
		// The session state is reset before the views are told, so a reconnect starts from a zero
		// time offset and an empty currency list.
		time_offset = 0;
		recv_state = 0;
		storage.clearCurrencies();
		prepareMainMenu();
		quotesView.onReceiveData(type, 0);
		chartView.onReceiveData(type, 0);
		sumposView.onReceiveData(type, 0);
		positionsView.onReceiveData(type, 0);
		ordersView.onReceiveData(type, 0);
		marginView.onReceiveData(type, 0);
		acchistView.onReceiveData(type, 0);
		ordhistView.onReceiveData(type, 0);

		// The short-circuit means nextAddress(true) runs only when nextAddress(false) returns
		// false. A reconnect starts only if one of them returns true.
		if (connection.nextAddress(false) || connection.nextAddress(true))
		    startConnecting();
		break;
	    // Unlike eDisconnected, this path never starts a reconnect. It also cancels any open alert
	    // dialog.
	    case eTotalDisconnected:
		if (timer != null) {
		    timer.cancel();
		    timer = null;
		}
		time_offset = 0;
		notifyWindows(type, status, value, code, id, text, reason);
		operSuccessDlg.cancel();
		if (alertDialog != null)
		    alertDialog.cancel();
		prepareMainMenu();
		quotesView.onReceiveData(type, 0);
		chartView.onReceiveData(type, 0);
		sumposView.onReceiveData(type, 0);
		positionsView.onReceiveData(type, 0);
		ordersView.onReceiveData(type, 0);
		marginView.onReceiveData(type, 0);
		acchistView.onReceiveData(type, 0);
		ordhistView.onReceiveData(type, 0);

		// status 1 suppresses the disconnect trace.
		if (status != 1)
		    trace(R.string.IDS_TERMINAL_IS_DISCONNECTED_FORMAT, getCurrentLogin().user);
		setAppTitle();
		crosshairButton.setBackgroundDrawable(null);
		break;
	    case eConnected:
		connectDlg.onReceiveData(type, status, value, text);
		break;
	    case eAuthorized:
		connectDlg.onReceiveData(type, status, value, text);
		notifyWindows(type, status, value, code, id, text, reason);
		trace(R.string.IDS_TERMINAL_IS_CONNECTED_FORMAT, getCurrentLogin().user);
		playEventSound(Common.EVENT_TYPE.etCONNECT);
		setAppTitle();
		// Settings load once per login change, because login_changed is cleared at the end of this
		// case. view_page -1 means no page is chosen and becomes 0. When isTabled is set, page 0
		// becomes 1.
		if (login_changed) {
		    loadCommonSettings();
		    if (view_page == -1)
			view_page = 0;

		    if (isTabled && view_page == 0)
			view_page = 1;
		    setCurrentTab(view_page);
		    chartView.updateAutoscrollButton();
		}

		chartView.updateCrosshairButton();
		prepareMainMenu();
		// Only quotesView gets value here; the other views get 0.
		quotesView.onReceiveData(type, value);
		chartView.onReceiveData(type, 0);
		sumposView.onReceiveData(type, 0);
		positionsView.onReceiveData(type, 0);
		ordersView.onReceiveData(type, 0);
		marginView.onReceiveData(type, 0);
		acchistView.onReceiveData(type, 0);
		ordhistView.onReceiveData(type, 0);
		chartView.updateAutoscrollButton();
		chartView.updateCrosshairButton();
		login_changed = false;
		break;
	    case eAuthorizationFailed:
		// is_new_account is cleared on the first failure, so only that failure is traced as "New
		// Account". Later ones use the current login's user.
		if (is_new_account) {
		    is_new_account = false;
		    trace(R.string.IDS_AUTHORIZE_ERROR_FORMAT, "New Account");
		} else
		    trace(R.string.IDS_AUTHORIZE_ERROR_FORMAT, getCurrentLogin().user);
		playEventSound(Common.EVENT_TYPE.etDISCONNECT);
		if (timer != null) {
		    timer.cancel();
		    timer = null;
		}
		connectDlg.onReceiveData(type, status, value, text);
		notifyWindows(type, status, value, code, id, text, reason);
		break;
	    case eAuthorizationFailedEx:
		if (is_new_account) {
		    is_new_account = false;
		    trace(R.string.IDS_AUTHORIZE_TEXT_ERROR_FORMAT, "New Account", text);
		} else {
		    trace(R.string.IDS_AUTHORIZE_TEXT_ERROR_FORMAT, getCurrentLogin().user, text);
		}
		playEventSound(Common.EVENT_TYPE.etDISCONNECT);
		if (timer != null) {
		    timer.cancel();
		    timer = null;
		}
		connectDlg.onReceiveData(type, status, value, text);
		notifyWindows(type, status, value, code, id, text, reason);
		break;
	    case eAccountInfo:
		if (!isConnected())
		    break;
		notifyWindows(type, status, value, code, id, text, reason);
		break;
	    case eQuoteSubscribe:
		if (!isConnected())
		    break;
		// quotesSubscribed is set whatever the code is. The views are updated only when code is 0.
		quotesSubscribed = true;
		notifyWindows(type, status, value, code, id, text, reason);
		if (code == 0) {
		    quotesView.onReceiveData(type, value, code, id);
		    sumposView.onReceiveData(type, value, code, id);
		    positionsView.onReceiveData(type, value, code, id);
		}
		break;
	    case eQuoteUnSubscribe:
		if (!isConnected())
		    break;
		notifyWindows(type, status, value, code, id, text, reason);
		if (code == 0) {
		    quotesView.onReceiveData(type, value);
		    sumposView.onReceiveData(type, value);
		}
		break;
	    case eInstrumentInfo:
		if (!isConnected())
		    break;
		// reason must be non-null here because its length is read. A non-empty reason adds a
		// second line to the alert.
		if (code != 0) {
		    title = loadString(R.string.IDS_INSTRUMENT_PROPERTY_E);
		    if (reason.length() > 0)
			title += "\n" + loadString(R.string.IDS_REASON_IS) + reason;
		    new AlertDialog.Builder(this).setMessage(title).setPositiveButton(loadString(R.string.IDS_OK),
			    new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				    dialog.dismiss();
				}
			    }).create().show();
		    break;
		}
		InstrumentPropertyDlg dlg = new InstrumentPropertyDlg();
		dlg.show(getSupportFragmentManager(), "InstrumentPropertyDlg");
		break;
	    case eExecuteOrder:
		if (!isConnected())
		    break;
		trace(text);
		break;
	    case eAccountHistory:
		if (!isConnected())
		    break;
		acchistView.onReceiveData(type, status, value, code, id, text, reason);
		break;
	    case eOrderHistory:
		if (!isConnected())
		    break;
		ordhistView.onReceiveData(type, value, code, id, text, reason);
		break;
	    case eChartViewInit:
		chartView.loadStates(true);
		break;
	    case eBar:
	    case eGraphHistory:
	    case eGraphHistoryInit:
		if (!isConnected())
		    break;
		notifyWindows(type, status, value, code, id, text, reason);
		chartView.onReceiveData(type, value, code, id, text, reason);
		break;
	    case eQuote:
		if (!isConnected())
		    break;
		notifyWindows(type, status, value, code, id, text, reason);
		quotesView.onReceiveData(type, value);
		chartView.onReceiveData(type, value);
		sumposView.onReceiveData(type, value);
		positionsView.onReceiveData(type, value);
		marginView.onReceiveData(type, value);
		break;
	    case eQuoteVal1:
		if (!isConnected())
		    break;
		notifyWindows(type, status, value, code, id, text, reason);
		sumposView.onReceiveData(type, value);
		break;
	    case eNewBrokerPrice:
		if (!isConnected())
		    break;
		notifyWindows(type, status, value, code, id, text, reason);
		break;
	    case eCurrencies:
		if (!isConnected())
		    break;
		notifyWindows(type, status, value, code, id, text, reason);
		break;
	    case eMakeOrder:
		if (!isConnected())
		    break;
		// A successful order with id 0 is neither traced nor shown in a result dialog. When
		// notifyWindows returns true, the result dialog is skipped.
		if (code == 0) {
		    if (id != 0)
			trace(text);
		} else
		    trace(getOrderErrorDescription(id, text, reason));
		if (notifyWindows(type, status, value, code, id, text, reason))
		    break;
		if (id != 0)
		    showOrderResult(code != 0, id, value, text, reason);
		break;
	    case eSetOrder:
		if (!isConnected())
		    break;
		if (code != 0) {
		    trace_error(String.format(Common.locale, loadString(R.string.IDS_SET_ORDER_ERROR)), text,
			    reason);
		}
		chartView.onReceiveData(type, value, code, id, text, reason);
		ordersView.onReceiveData(type, value, code, id, text, reason);
		break;
	    case eMakeDeal:
		if (!isConnected())
		    break;
		if (code == 0) {
		    if (status != 0)
			trace(text);
		} else
		    trace_error(R.string.IDS_DEAL_ERROR, text, reason);
		sumposView.onReceiveData(type, value, code, id, text, reason);
		positionsView.onReceiveData(type, value, code, id, text, reason);
		// This notifyWindows form also passes text2 and text3.
		if (notifyWindows(type, status, value, code, id, text, reason, text2, text3))
		    break;
		showDealResult(code != 0, value, text, reason);
		break;
	    case eClosePosition:
		if (!isConnected())
		    break;
		if (code == 0) {
		    if (status != 0)
			trace(text);
		} else
		    trace_error(R.string.IDS_CLOSE_POSITION_ERROR, text, reason);
		sumposView.onReceiveData(type, value, code, id, text, reason);
		positionsView.onReceiveData(type, value, code, id, text, reason);
		if (notifyWindows(type, status, value, code, id, text, reason, text2, text3))
		    break;
		showDealResult(code != 0, value, text, reason);
		break;
	    case eChangePassword:
		if (!isConnected())
		    break;
		if (code == 0)
		    trace(loadStringEx(R.string.IDS_PASSWORD_IS_CHANGED));
		else
		    trace_error(R.string.IDS_CHANGE_PASSWORD_ERROR, reason);
	    {
		String newpass = text;
		if (code != 0) {
		    title = loadString(R.string.IDS_CHANGE_PASSWORD_ERROR);
		    if (reason.length() > 0)
			title += "\n" + loadString(R.string.IDS_REASON_IS) + reason;
		    new AlertDialog.Builder(this).setMessage(title)
			    .setPositiveButton(loadString(R.string.IDS_OK), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				    dialog.dismiss();
				}
			    }).create().show();
		    break;
		}
		PasswordConfirmationDlg confirm_pass_dlog = new PasswordConfirmationDlg();
		Bundle main_bundle = new Bundle();
		main_bundle.putBoolean("isPhone", false);
		main_bundle.putString("password", newpass);
		confirm_pass_dlog.setArguments(main_bundle);
		confirm_pass_dlog.show(getSupportFragmentManager(), "PasswordConfirmationDlg");
	    }
	    break;
	    case eChangePhonePassword:
		if (!isConnected())
		    break;
		if (code == 0)
		    trace(loadString(R.string.IDS_PHONE_PASSWORD_IS_CHANGED));
		else
		    trace_error(R.string.IDS_CHANGE_PHONE_PASSWORD_ERROR, reason);
	    {
		String newpass = text;
		if (code != 0) {
		    title = loadString(R.string.IDS_CHANGE_PHONE_PASSWORD_ERROR);
		    if (reason.length() > 0)
			title += "\n" + loadString(R.string.IDS_REASON_IS) + reason;
		    new AlertDialog.Builder(this).setMessage(title)
			    .setPositiveButton(loadString(R.string.IDS_OK), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				    dialog.dismiss();
				}
			    }).create().show();
		    break;
		}
		PasswordConfirmationDlg confirm_pass_dlog = new PasswordConfirmationDlg();
		Bundle main_bundle = new Bundle();
		main_bundle.putBoolean("isPhone", true);
		main_bundle.putString("password", newpass);
		confirm_pass_dlog.setArguments(main_bundle);
		confirm_pass_dlog.show(getSupportFragmentManager(), "PasswordConfirmationDlg");
	    }
	    break;
	    case eTimer:
		onTimer();
		break;
	    case eCreateWithdrawal:
	    case eCancelWithdrawal:
		if (!isConnected())
		    break;
		if (notifyWindows(type, status, value, code, id, text, reason))
		    break;
		showBalanceResult(code != 0, value, text, reason);
		break;
	    case eWithdrawals:
		if (!isConnected())
		    break;
		notifyWindows(type, status, value, code, id, text, reason);
		break;
	    case eChangeBalance:
		if (!isConnected())
		    break;
		notifyWindows(type, status, value, code, id, text, reason);
		marginView.onReceiveData(type, value);
		showBalanceResult(code != 0, value, text, reason);
		break;
	    case eChangeMarginData:
		if (!isConnected())
		    break;
		sumposView.onReceiveData(type, value);
		marginView.onReceiveData(type, value);
		break;
	    case eDeleteOrder:
		if (!isConnected())
		    break;
		if (code != 0) {
		    trace_error(loadStringEx(R.string.IDS_DELETE_ORDER_ERROR), text, reason);
		}
		chartView.onReceiveData(type, value, code, text, reason);
		positionsView.onReceiveData(type, value, code, id, text, reason);
		ordersView.onReceiveData(type, value, code, id, text, reason);
		if (notifyWindows(type, status, value, code, id, text, reason))
		    break;
		// A delete shows a result dialog only on error.
		if (code != 0)
		    showOrderResult(code != 0, id, value, text, reason);
		break;
	    case eChangeOrder:
		if (!isConnected())
		    break;
		if (code != 0 && status != 0) {
		    trace_error(String.format(Common.locale, loadStringEx(R.string.IDS_CHANGE_ORDER_ERROR)), text,
			    reason);
		}
		if (chartView != null)
		    chartView.onReceiveData(type, value, code, id, text, reason);
		positionsView.onReceiveData(type, value, code, id, text, reason);
		ordersView.onReceiveData(type, value, code, id, text, reason);
		break;
	    case eChangeTSOrder:
		if (!isConnected())
		    break;
		chartView.onReceiveData(type, value, code, id, text, reason);
		positionsView.onReceiveData(type, value, code, id, text, reason);
		ordersView.onReceiveData(type, value, code, id, text, reason);
		break;
	    case eDeletePosition:
		if (!isConnected())
		    break;
		if (chartView != null)
		    chartView.onReceiveData(type, value, code, id, text, reason);
		sumposView.onReceiveData(type, value, code, id, text, reason);
		positionsView.onReceiveData(type, value, code, id, text, reason);
		break;
	    case eOpenPositions:
		if (!isConnected())
		    break;
		chartView.onReceiveData(type, value, code, id, text, reason);
		sumposView.onReceiveData(type, value, code, id, text, reason);
		positionsView.onReceiveData(type, value, code, id, text, reason);
		break;
	    case eSumOpenPositions:
		if (!isConnected())
		    break;
		marginView.onReceiveData(type, value);
		break;
	    case eUnlockPositions:
		if (!isConnected())
		    break;
		if (code == 0) {
		    if (status != 0)
			trace(text);
		} else
		    trace_error(R.string.IDS_UNLOCK_POSITIONS_ERROR, text, reason);
		sumposView.onReceiveData(type, value, code, id, text, reason);
		positionsView.onReceiveData(type, value, code, id, text, reason);
		if (notifyWindows(type, status, value, code, id, text, reason))
		    break;
		showDealResult(code != 0, value, text, reason);
		break;
	    case eOrders:
		if (!isConnected())
		    break;
		positionsView.onReceiveData(type, value, code, id, text, reason);
		ordersView.onReceiveData(type, value, code, id, text, reason);
		break;
	    case eOpenNewAccount:
		// A non-zero id restores settings before the dialog appears.
		if (id != 0)
		    restoreSettings(false);
		notifyWindows(type, status, value, code, id, text, reason);
		String title_msg, description_msg;
		// A non-empty text3 selects the real-account texts, which also format text3. Otherwise the
		// demo texts are used. The first lookup argument is 1 for real and 0 for demo, and code is
		// cast to int as the account type id. A returned id of 0 leaves only the base account
		// name.
		if (text3.length() > 0) {
		    title_msg = loadString(R.string.IDS_NEW_REAL_ACCOUNT);
		    String couragen_name = loadString(R.string.IDS_REAL_ACCOUNT);

		    TTTradeInfo.TAccountTypeInfo typeAccount = new TTTradeInfo(this)
			    .AccountTypeInfoFindByID(1, (int) code, getLanguageID());
		    if (typeAccount.id != 0)
			    couragen_name += " / " + typeAccount.name;

		    description_msg = String.format(Common.locale, loadString(R.string.IDS_NEW_ACCOUNT_DESC_REAL), Common.toString(value), couragen_name, text, reason, text2, text3);
		} else {
		    title_msg = loadString(R.string.IDS_NEW_DEMO_ACCOUNT);
		    String couragen_name = loadString(R.string.IDS_DEMO_ACCOUNT);

		    TTTradeInfo.TAccountTypeInfo typeAccount = new TTTradeInfo(this)
			    .AccountTypeInfoFindByID(0, (int) code, getLanguageID());
		    if (typeAccount.id != 0)
			    couragen_name += " / " + typeAccount.name;

		    description_msg = String.format(Common.locale, loadString(R.string.IDS_NEW_ACCOUNT_DESC_DEMO), Common.toString(value), couragen_name, text, reason, text2);
		}
		AccountConfirmationDlg account_confirm_dlg = new AccountConfirmationDlg();
		Bundle bundle = new Bundle();
		bundle.putString("title", title_msg);
		bundle.putString("description", description_msg);
		account_confirm_dlg.setArguments(bundle);
		account_confirm_dlg.show(getSupportFragmentManager(), "AccountConfirmationDlg");
		break;
	    // A new version is offered only when the app was installed manually, the session is
	    // connected, the announced version is newer than the running one, and auto_update is on.
	    // available_ver is updated from value before any of the later checks, so it holds the last
	    // announced version even when no notification follows.
	    case eNewTTVersion:
		if (!app_installed_manually)
		    break;
		if (!isConnected())
		    break;
		notifyWindows(type, status, value, code, id, text, reason);
		available_ver.put(value);
		if (!getAppVersion().less(available_ver))
		    break;
		if (!auto_update)
		    break;
		curTime.GetCurTTime(time_offset);
		int elapsed = 0;
		if (!cancelled_ver.isNone())
		    elapsed = CTTime.GetDiff_Slow(curTime, cancelled_time);
		// a cancelled version is not offered again within a day
		if (!cancelled_ver.isNone() && !cancelled_ver.less(available_ver)
				&& elapsed <= (3600 * 24))
		    break;
		message = String.format(Common.locale, loadString(R.string.IDS_NEWTTVER_TEXT_FORMAT),
				available_ver.toString(), null);
		title = loadString(R.string.company_name) + " " + loadString(R.string.IDS_MESSAGE_FIELD);

		Intent ntnIntent = new Intent(this, Downloader.class);
		ntnIntent.removeExtra("crc");
		ntnIntent.putExtra("url", url_for_update);
		ntnIntent.putExtra("crc", crc_for_update);
		ntnIntent.putExtra("user", connection.http_proxy.user);
		ntnIntent.putExtra("pass", connection.http_proxy.pass);
		ntnIntent.putExtra("filename", loadString(R.string.files_folder) + ".apk");
		ntnIntent.putExtra("languageID", languageID);

		// FLAG_UPDATE_CURRENT makes a matching pending intent carry these new extras.
		// FLAG_IMMUTABLE is required for pending intents on recent Android releases.
		int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, ntnIntent, flags);
		// Update offers post under notification id 2 and system messages under id 1. Any earlier
		// notification is cancelled before a new one is posted.
		if (notification != null) {
		    notificationManager.cancel(2);
		    notification = null;
		}
		notification = WrapNew.showNotification(this, CHANNEL_ID, pendingIntent, title, message,
			R.drawable.icon_318_s);
		notificationManager.notify(2, notification);
		break;
	    case eSystemMessage:
		if (!isConnected())
		    break;
		trace(text);
		title = loadString(R.string.company_name) + " " + loadString(R.string.IDS_MESSAGE_FIELD);
		// Server CRLF line breaks are turned into LF for display.
		message = text.replaceAll("\r\n", "\n");
		// The startNotifications preference defaults to true. The first system message that sees
		// it empties notification_message and clears the flag, and commit() writes the change
		// before the method goes on. Later messages are appended with a blank line between them,
		// so one notification shows them all. notification_message must therefore already be
		// non-null whenever the flag is false.
		SharedPreferences prefs = getSharedPreferences("COMMON", MODE_PRIVATE);
		if (prefs != null) {
		    boolean startNotifications = prefs.getBoolean("startNotifications", true);
		    if (startNotifications) {
			notification_message = "";
			SharedPreferences.Editor ed = prefs.edit();
			ed.putBoolean("startNotifications", false);
			ed.commit();
		    }
		}
		if (!notification_message.isEmpty()) {
		    notification_message += "\n\n";
		}
		notification_message += message;
		Intent usrIntent = new Intent(this, SystemMessage.class);
		usrIntent.putExtra("title", title);
		usrIntent.putExtra("message", notification_message);
		usrIntent.putExtra("languageID", languageID);

		// flags and pendingIntent were declared in the eNewTTVersion case. Java case labels share
		// one scope, so here they are only assigned, never read before assignment.
		flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
		pendingIntent = PendingIntent.getActivity(this, 0, usrIntent, flags);
		if (notification != null) {
		    notificationManager.cancel(1);
		    notification = null;
		}
		notification = WrapNew.showNotification(this, CHANNEL_ID, pendingIntent, title, notification_message,
			R.drawable.icon_317_s);
		notificationManager.notify(1, notification);
		break;
	    // UDP replies are ignored while connected and until isAddressesProcessed(3) is true.
	    // pDialogShown is cleared before logon(), so only the first qualifying reply dismisses the
	    // progress dialog and logs on.
	    case eUDPRecv:
		if (isConnected())
		    break;
		if (!connection.isAddressesProcessed(3))
		    break;
		if (pDialogShown) {
		    pDialogShown = false;
		    pDialog.dismiss();
		    logon();
		}
		break;
	    case eStartConnect:
		startConnecting();
		break;
	    default:
		break;
	}
    }
	
	
	/**
	 * Type 1 gives 2, type 2 gives 4, anything else gives 1.
	 */
	int getOrdnum(int ordType) {
		switch (ordType) {
			case 1:
				return 2;
			case 2:
				return 4;
			default:
				return 1;
		}
	}


	// True if any of the low four flag bits is set.
	public boolean isPriceChanged(int flags) {
		return ((flags & 0xF) > 0);
	}


	public void playEventSound(Common.EVENT_TYPE et) {

	}
}
