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
}
