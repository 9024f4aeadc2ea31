package com.ixdavel.tt;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import com.ixdavel.tt.trans.Common;
import com.ixdavel.tt.ui.AccHistView;
import com.ixdavel.tt.ui.ChartView;
import com.ixdavel.tt.ui.CurrenciesBrowserDlg;
import com.ixdavel.tt.ui.CurrenciesInUsedDlg;
import com.ixdavel.tt.ui.MarginView;
import com.ixdavel.tt.ui.OperResultDlg;
import com.ixdavel.tt.ui.OrdHistView;
import com.ixdavel.tt.ui.OrdersView;
import com.ixdavel.tt.ui.PositionsView;
import com.ixdavel.tt.ui.QuotesView;
import com.ixdavel.tt.ui.SumPosView;
import java.util.Collections;
import java.util.Comparator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class TTMain extends AppCompatActivity {

	AlertDialog alertDialog;
	public Button autoscrollButton;
	Button closeOrdersButton;
	Button closePositionsButton;
	int clrBG;
	int clrFG;
	public Button crosshairButton;
	Button currencyDlgButton;
	Button dealButton;
	Button filterButton;
	Button gobjectsButton;
	Button indicatorsButton;
	Button instrPropButton;
	Button instrumentButton;
	Button intervalButton;
	Button inuseButton;
	public boolean isTabled;
	int languageID;
	ImageView logButton;
	LinearLayout logLayout;
	TextView logView;
	NotificationManager notificationManager;
	OperResultDlg operErrorDlg;
	OperResultDlg operSuccessDlg;
	Button orderButton;
	ProgressDialog pDialog;
	boolean pDialogShown;
	Button refreshButton;
	ImageView slideLeftButton;
	Button sortButton;
	Button sortQButton;
	public TabHost tabHost;
	HorizontalScrollView toolbarScrollView;
	Button typeButton;
	Button unlockButton;
	public QuotesView quotesView = null;
	public ChartView chartView = null;
	public SumPosView sumposView = null;
	public PositionsView positionsView = null;
	public OrdersView ordersView = null;
	public MarginView marginView = null;
	public AccHistView acchistView = null;
	public OrdHistView ordhistView = null;
	/**
	 * Open receiver dialogs are kept here and searched to stop a second copy of the same dialog
	 * class from opening.
	 */
	final Vector<IReceiverWnd> customDialogs = new Vector<>();
	public Connection connection = new Connection(this);
	public Storage storage = new Storage(this);
	boolean log_expanded = false;
	boolean quotes_expanded = true;
	/**
	 * -1 until a page is chosen. Otherwise it is the page number used by setCurrentTab and the
	 * toolbar switches.
	 */
	public int view_page = -1;
	/**
	 * Currency id shown on the chart, compared against Storage currency ids.
	 */
	public int chart_currency;
	Timer timer;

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

  }
