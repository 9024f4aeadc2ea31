/*
 * Dialog for placing or editing an OCO pair: two orders on one subscribed symbol that share a
 * duration, each with its own price, volume, direction and lock flag. setOrder shows it for a new
 * pair, while editOrder first stores the two existing orders and sets isEditing. onCreate then
 * binds the views, sizes the form beside an optional chart, sets up the custom keyboard and runs
 * onInitDialog, which fills either defaults or the stored orders. onOrderOk validates the fields,
 * works out each leg's stop flag from the current bid/ask and sends the request through kernel,
 * then block() freezes the form. onReceiveData handles the answer and the quote and connection
 * events that refresh the market label and the enabled controls.
 */
package com.ixdavel.tt.ui;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixdavel.tt.OnCustomKeyboardListener;
import com.ixdavel.tt.R;
import com.ixdavel.tt.Storage;
import com.ixdavel.tt.TTMain;
import com.ixdavel.tt.trans.Common;

import java.util.Comparator;
import java.util.Locale;
import java.util.Vector;

public class OcoOrderDlg extends CustomDialog
{
	/**
	 * Stays null on tablets and whenever the layout has no scrollButton, so every use is guarded
	 * by a null check.
	 */
	Button		scrollButton = null;
	/**
	 * True while the horizontal container is scrolled by scrollX to reveal more of the chart. The
	 * scroll button toggles it, and a switch to portrait resets it.
	 */
	boolean		scrolledX = false;
	//---
	int			scrollX;
	//controls
	TextView	stcTitle;
	Spinner		cmbSymbol;
	Button		btnSymbol;	
	TextView	stcMarket;

	Spinner		cmbDuration;
	/**
	 * The four EditTextEx fields are registered with customKeyboard in initKeyboard. Volume fields
	 * get 2 decimals, price fields the symbol's decimal count.
	 */
	EditTextEx	edtPrice1;
	EditTextEx	edtVolume1;
	Spinner		cmbDirection1;
	CheckBox	chkLock1;
	
	EditTextEx	edtPrice2;
	EditTextEx	edtVolume2;
	Spinner		cmbDirection2;
	CheckBox	chkLock2;
	
	Button		btnOK;
	Button		btnCancel;
	//content
	CustomKeyboard	customKeyboard;
	ChartViewEx 	chartView;
	
	/**
	 * Item ids differ per adapter: currency id for symbols, 2 or 1 for the two durations, 1 for
	 * buy and 0 for sell in both direction lists.
	 */
	ArrayAdapter<ListItem>		adpSymbol;
	ArrayAdapter<ListItem>		adpDuration;
	ArrayAdapter<ListItem>		adpDirection1;
	ArrayAdapter<ListItem>		adpDirection2;

	/**
	 * Orders items by display text upper-cased in the default locale, so the symbol list sorts
	 * without regard to case; "eurusd" and "EURUSD" compare as equal.
	 */
	public class EmpComparator implements Comparator<ListItem>
	{
		@Override
		public int compare( ListItem el1, ListItem el2 )
		{
			return el1.toString().toUpperCase(Locale.getDefault()).compareTo(el2.toString().toUpperCase(Locale.getDefault()));
		}
	}
	/**
	 * One shared instance, used by every sort of adpSymbol.
	 */
	EmpComparator cmpSymbol = new EmpComparator();

	/**
	 * True from block() until an error reply or reconnect. While true, back does nothing, quotes
	 * are ignored and a symbol-list refresh does not unblock.
	 */
	boolean				processing;
	public int			result;
	/**
	 * Ids of the two legs being edited, starting as the Common.Set_NL value; isEditingOrder and
	 * the stop-flag rules test them with Common.Is_NL.
	 */
	public long			order1ID, order2ID;
	/**
	 * Selected symbol id. Most handlers return early while Common.Is_NL reports it unset.
	 */
	public int			idCurrency;
	/**
	 * Last bid/ask shown in stcMarket. Resetting them with Common.Set_NL makes the next
	 * setMarketPrices see a change and redraw.
	 */
	float				ask, bid;
	int					tradeState;
	/**
	 * Looked up in onSelchangeComboSymbol; setMarketPrices, setDescription, fillOrder1/2 and
	 * onOrderOk all read it, so a symbol must be selected before them.
	 */
	Storage.TCurrency	currency;

	/**
	 * Built empty in the constructor and replaced by editOrder, so unblock and the eMakeOrder
	 * branch can read IdOrder and Lock in either mode.
	 */
	Storage.TOrder		order1;
	Storage.TOrder		order2;
	boolean				isPriceSetted;
	boolean				isEditing;

	//
	String				description;
   
	/**
	 * Only prepares state; no views exist until onCreate. The dialog theme comes from the main
	 * activity, and kernel is that activity as held by CustomDialog.
	 */
	public OcoOrderDlg(TTMain _main)
	{
		super(_main, _main.getThemeId(true));

		adpSymbol = new ArrayAdapter<ListItem>(kernel, R.layout.support_simple_spinner_dropdown_item);
		adpSymbol.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
		adpDuration = new ArrayAdapter<ListItem>(kernel, R.layout.support_simple_spinner_dropdown_item);
		adpDuration.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
		adpDirection1 = new ArrayAdapter<ListItem>(kernel, R.layout.support_simple_spinner_dropdown_item);
		adpDirection1.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
		adpDirection2 = new ArrayAdapter<ListItem>(kernel, R.layout.support_simple_spinner_dropdown_item);
		adpDirection2.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
	
		// Every id and price starts in the Common.Set_NL state so Is_NL checks treat it as not
		// chosen yet. tradeState 0 is the starting comparison value for setMarketPrices.
		order1ID	= Common.Set_NL(order1ID);
		order2ID	= Common.Set_NL(order2ID);
		idCurrency	= Common.Set_NL(idCurrency);
		ask			= Common.Set_NL(ask);
		bid			= Common.Set_NL(bid);
		tradeState	= 0;
	
		// Placeholder orders so later code never reads a missing order when no pair is edited.
		order1		= kernel.storage.new TOrder();
		order2		= kernel.storage.new TOrder();
		isEditing	= false;
		// Saves the main chart's states as the dialog is built; onDismiss does the same for the
		// dialog's own chartView.
		kernel.chartView.saveStates();
	}

	/** ***************************************************************
	*	call on orientation change
	*/
	@Override
	public void onConfigurationChanged()
	{
		// Shows the chart only in landscape. The scroll button appears only in landscape and only
		// when scrollX is positive.
		super.onConfigurationChanged();

		boolean portrait = (kernel.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);

		View chartView = findViewById(R.id.chart_view);
		if(chartView != null)
		{
			chartView.setVisibility(portrait ? View.GONE : View.VISIBLE);
			if(scrollButton != null)
			{
				scrollButton.setVisibility(!portrait && scrollX > 0 ? View.VISIBLE : View.GONE);
				// In portrait the form is scrolled back to 0 and the icon restored, so the next
				// landscape layout starts unscrolled.
				if(portrait)
				{
					scrolledX = false;
					findViewById(R.id.hlinear).setScrollX(0);
					scrollButton.setBackgroundDrawable(kernel.getResources().getDrawable(R.drawable.icon_324_t));
				}
			}
		}
	}

	/** ***************************************************************
	*	called when dialog first appears on screen
	*/
	@Override
	public void	onCreate(Bundle SavedInstanceState)
	{
		// Steps run in order: bind views, attach listeners, size the phone layout, then
		// initKeyboard and onInitDialog. The keyboard must exist first because
		// onSelchangeComboSymbol calls customKeyboard.initSelection.
		super.onCreate(SavedInstanceState);
		setContentView(R.layout.oco_order_dlg);

		// On tablets the window background becomes semi-transparent.
		if(kernel.isTabled)
			getWindow().setBackgroundDrawable(new ColorDrawable(kernel.getResources().getColor(R.color.COLOR_SEMITRANSPARENT)));

		stcTitle = (TextView)findViewById(R.id.stcTitle);
		// The overridden setTitle also writes into stcTitle, so stcTitle must be bound before any
		// title change.
		setTitle(stcTitle.getText());

		cmbSymbol	= (Spinner)  findViewById(R.id.cmbSymbol);
		btnSymbol	= (Button)   findViewById(R.id.btnSymbol);
		stcMarket	= (TextView) findViewById(R.id.stcMarket);
		cmbDuration	= (Spinner)  findViewById(R.id.cmbDuration);
		
		edtPrice1	= (EditTextEx)        findViewById(R.id.edtPrice1);
		edtVolume1	= (EditTextEx)        findViewById(R.id.edtVolume1);
		cmbDirection1= (Spinner) findViewById(R.id.cmbDirection1);
		chkLock1	= (CheckBox) findViewById(R.id.chkLock1);
		
		edtPrice2	= (EditTextEx)        findViewById(R.id.edtPrice2);
		edtVolume2	= (EditTextEx)        findViewById(R.id.edtVolume2);
		cmbDirection2= (Spinner) findViewById(R.id.cmbDirection2);
		chkLock2	= (CheckBox) findViewById(R.id.chkLock2);
		
		btnOK		= (Button)   findViewById(R.id.btnOK);
		btnCancel	= (Button)   findViewById(R.id.btnCancel);
		// Created before onInitDialog, which calls chartView.setCurrencyDirectly.
		chartView	= new ChartViewEx(kernel, this);

		// Fires for user picks and for setSelection calls whose position differs from the current
		// one.
		cmbSymbol.setOnItemSelectedListener(
				new AdapterView.OnItemSelectedListener()
				{
					@Override public void onItemSelected(AdapterView<?> adapter, View v, int position, long id)
					{
						onSelchangeComboSymbol();
					}
					@Override public void onNothingSelected(AdapterView<?> parent) 
					{
					}
		});

		// Opens the currency browser in select mode. The custom keyboard is hidden first so it
		// does not sit over the browser.
		btnSymbol.setOnClickListener
		(
			new View.OnClickListener()
			{
				@Override	public void onClick(View v)
				{
					customKeyboard.hideCustomKeyboard();

					CurrenciesBrowserDlg dlg = new CurrenciesBrowserDlg();
					Bundle args = new Bundle();
					args.putBoolean("select_mode", true);
		            args.putBoolean("dontProcessOnDismiss", true);
					dlg.setArguments(args);
					dlg.setOnDismissListener
					(
						new DialogInterface.OnDismissListener()
						{
							@Override public void onDismiss(DialogInterface dialog)
							{
								// Runs the browser's own dismiss handling before its idCurrency is
								// read.
								dlg.onDismiss();

								// A browser id of 0 counts as no choice and keeps the current
								// symbol.
								if(dlg.idCurrency != 0)
									idCurrency = dlg.idCurrency;

								// Rebuilds the symbol list from the currently subscribed
								// currencies so it matches storage after the browser closes.
								adpSymbol.clear();
								for(Storage.TCurrency curr : kernel.storage.currencies.values())
									if(curr.isSubscribed())
										adpSymbol.add(new ListItem(curr.name, curr.id));
								adpSymbol.sort(cmpSymbol);
								cmbSymbol.setAdapter(adpSymbol);
	
								int i;
								// If the chosen id is not in the list, the selection stays where
								// it was; with no id, the first sorted symbol is taken.
								if (!(Common.Is_NL(idCurrency)))
								{
									for (i = 0; i < adpSymbol.getCount(); i++)
									{
										if (adpSymbol.getItem(i).toID() == idCurrency)
										{
											cmbSymbol.setSelection(i, true);
											break;
										}
									}
								}
								else
								{
									idCurrency = adpSymbol.getItem(0).toID();
									cmbSymbol.setSelection(0, true);								
								}
								// Called directly because the spinner listener only fires when the
								// position changes, and prices, chart and description must refresh
								// either way.
								onSelchangeComboSymbol();
							}
						}
					);
					dlg.show(kernel.getSupportFragmentManager(), "CurrenciesBrowserDlg");
				}
			}
		);

		// Lock and direction changes only rebuild the description text.
		chkLock1.setOnClickListener
		(
			new View.OnClickListener()
			{
				@Override	public void onClick(View v)
				{
					onCheckLock1();
				}
			}
		);

		cmbDirection1.setOnItemSelectedListener
		(
			new AdapterView.OnItemSelectedListener()
			{
				@Override	public void onItemSelected(AdapterView<?> adapter,View v,int position, long id)
				{
					onSelchangeComboDirection1();
				}
				@Override public void onNothingSelected(AdapterView<?> parent) 
				{
				}
			}
		);

		chkLock2.setOnClickListener
		(
			new View.OnClickListener()
			{
				@Override	public void onClick(View v)
				{
					onCheckLock2();
				}
			}
		);

		cmbDirection2.setOnItemSelectedListener
		(
			new AdapterView.OnItemSelectedListener()
			{
				@Override	public void onItemSelected(AdapterView<?> adapter,View v,int position, long id)
				{
					onSelchangeComboDirection2();
				}
				@Override public void onNothingSelected(AdapterView<?> parent) 
				{
				}
			}
		);

		// OK sends the request; Cancel closes the dialog with no request.
		btnOK.setOnClickListener
		(
			new View.OnClickListener()
			{
				@Override	public void onClick(View v)
				{
					onOrderOk();
				}
			}
		);

		btnCancel.setOnClickListener
		(
			new View.OnClickListener()
			{
				@Override	public void onClick(View v)
				{
					cancel();
				}
			}
		);

		// Phone layout: the form and chart share a horizontal strip that can be wider than the
		// screen, and the scroll button slides it by scrollX.
		if(kernel.isTabled == false)
		{
			DisplayMetrics metr = new DisplayMetrics();
			kernel.getWindowManager().getDefaultDisplay().getMetrics(metr);
			// Pixels per dip. At densityDpi 240, pixel is 1.5 and the 82dip unit is 123 px.
			float pixel = metr.densityDpi / 160f;
			int unitWidth = Math.round(82 * pixel);
			boolean portrait = (kernel.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
			// Sizes use the long and short screen sides, not the current width, so the same widths
			// hold in both orientations.
			int chartWidth, bigSide = Math.max(metr.heightPixels, metr.widthPixels), smallSide = Math.min(metr.heightPixels, metr.widthPixels);
			//---
			int frWidth = bigSide - (int) (4 * pixel);

			// the form takes the smaller screen side, at most the whole frame
			int scrollWidth = Math.min(frWidth, smallSide - (int) (4 * pixel));

			// the chart takes the rest, at least 3 * 82dip and at most 80% of the frame
			chartWidth = frWidth - scrollWidth;
			chartWidth = Math.max(unitWidth * 3, chartWidth);
			chartWidth = Math.min(chartWidth, (int)(frWidth * 0.8));

			// How far the strip overflows the frame. At 240 dpi on 800x600: frWidth 794,
			// scrollWidth min(794, 594) = 594, chart 200 raised to 369 and below 635, so scrollX =
			// 594 + 369 - 794 = 169.
			scrollX = scrollWidth + chartWidth - frWidth;

			findViewById(R.id.scrollView).getLayoutParams().width = scrollWidth;
			findViewById(R.id.chart_view). getLayoutParams().width = chartWidth;
			findViewById(R.id.chart_view).setVisibility(portrait ? View.GONE : View.VISIBLE);
			// chart scroll button in landscape
			scrollButton = (Button) findViewById(R.id.scrollButton);
			if(scrollButton != null)
			{
				// Hidden in portrait, where the chart is gone, and when nothing overflows (scrollX
				// 0 or less).
				scrollButton.setVisibility(portrait || scrollX <= 0 ? View.GONE : View.VISIBLE);
				scrollButton.setBackgroundDrawable(kernel.getResources().getDrawable(R.drawable.icon_324_t));
				scrollButton.setOnClickListener
				(
					new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							// Rechecks orientation at click time. Animates the container's scrollX
							// to scrollX or back to 0 over 400 ms, then flips scrolledX and the
							// icon to match the new position.
							if(kernel.getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT && scrollX > 0)
							{
								int x = scrolledX ? 0 : scrollX; 
								Animator current = ObjectAnimator.ofInt(((LinearLayout) findViewById(R.id.hlinear)), "scrollX", x);
								AnimatorSet anim = new AnimatorSet();
								anim.setDuration(400);
								anim.playTogether(current);

								anim.start();
								scrolledX = !scrolledX;
								scrollButton.setBackgroundDrawable(kernel.getResources()
										.getDrawable(scrolledX ? R.drawable.icon_323_t : R.drawable.icon_324_t));
							}
						}
					}
				);
			}
		}

		// Must come before onInitDialog, which reaches customKeyboard through
		// onSelchangeComboSymbol.
		initKeyboard();

		onInitDialog();
		
		// Focus starts on the first leg's volume.
		edtVolume1.requestFocus();
	}

	/** dialog dismissing */
	@Override
	public void onDismiss()
	{
		// The dialog's chart saves its states before the base dismiss handling runs.
		chartView.saveStates();
		super.onDismiss();
	}

	/** Set dialog title */
	@Override
	public	void setTitle(CharSequence Title)
	{
		super.setTitle(Title);
		stcTitle.setText(Title);
	}
 
	/** ***************************************************************
	*	call on create dialog to init custom keyboard for edt volume and price
	*/
	@Override
	public void initKeyboard()
	{
		// All four numeric fields share one keyboard; the listener below tells it per field how to
		// behave.
		customKeyboard = new CustomKeyboard(this);
		customKeyboard.registerEditText(edtVolume1);
		customKeyboard.registerEditText(edtVolume2);
		customKeyboard.registerEditText(edtPrice1);
		customKeyboard.registerEditText(edtPrice2);
		
		customKeyboard.setOnCustomKeyboardListener(new OnCustomKeyboardListener()
		{
			@Override
			public View getCurrentFocus()
			{
				return OcoOrderDlg.this.getCurrentFocus();
			}

			@Override
			public int getResolution(View v)
			{
				// Volumes get 2 decimal places and prices the current symbol's decDigCount, so
				// this needs a valid idCurrency.
				if(v == edtVolume1 || v == edtVolume2)
					return 2;
				else
					return kernel.storage.getCurrency(idCurrency).decDigCount;
			}

			@Override
			public boolean isVolumeEdit(View v)
			{
				return v == edtVolume1 || v == edtVolume2;
			}

			@Override
			public boolean isStandartKeyboard(View v)
			{
				// The choice between standard and custom keyboard is stored on kernel, one flag
				// for volume fields and one for price fields.
				return v == edtVolume1 || v == edtVolume2 ? kernel.volumeStandartKB : kernel.priceStandartKB;
			}

			@Override
			public void setStandartKeyboard(View v, boolean b)
			{
				if (v == edtVolume1 || v == edtVolume2)
					kernel.volumeStandartKB = b;
				else
					kernel.priceStandartKB = b;
			}
			
			@Override
			public Vector<String> OnHistory(View v)
			{
				// Only volume fields offer history; price fields get null.
				return v == edtVolume1 || v == edtVolume2 ? kernel.historyKB : null;
			}
			
			@Override
			public void appendHistory(View v, String s)
			{
				// Keeps kernel.historyKB newest first, without duplicates, at most 10 entries.
				// With 10 entries a new value drops index 9 and goes in at 0. A value already
				// present returns early and keeps its place.
				if(v == edtVolume1 || v == edtVolume2)
				{
					for(int i = 0; i < kernel.historyKB.size(); i++)
						if(kernel.historyKB.get(i).equals(s))
							return; //already in history
										
					if(kernel.historyKB.size() == 10)
						kernel.historyKB.remove(9);
					kernel.historyKB.insertElementAt(s, 0);
				}
			}

			@Override
			public View getNextFocusable(View v)
			{
				// Focus order is volume1, price1, volume2, price2, ending in null after price2.
				// Disabled targets are skipped recursively: with price1 disabled, volume1 moves to
				// volume2.
				View nextFocusObj = null;

				if(v == edtVolume1)
					nextFocusObj = edtPrice1;
				else if(v == edtPrice1)
					nextFocusObj = edtVolume2;
				else if(v == edtVolume2)
					nextFocusObj = edtPrice2;
				
				// skip disabled fields
				if(nextFocusObj != null && !nextFocusObj.isEnabled())
					return getNextFocusable(nextFocusObj);

				return nextFocusObj;
			}
			
			@Override
			public void setNextFocusable(View v)
			{
				// Asks the system input method to show its soft keyboard for v.
				InputMethodManager imm = (InputMethodManager)kernel.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(v, 0);
			}

			@Override
	        public String loadString(int id_string)
	        {
	        	return kernel.loadString(id_string);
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
		// Back first closes the custom keyboard. Otherwise it cancels only when no request is
		// pending; during processing it does nothing.
		if (customKeyboard.isCustomKeyboardVisible())
			customKeyboard.hideCustomKeyboard();
		else if (!processing)
			cancel();
	}

	/** ***************************************************************
	 * Set order dialog data
	 */
	public void	setOrder()
	{
		// New-order entry point; isEditing stays false from the constructor.
		showDialog();
	}
	
	/**
	 * The first leg always comes from o1. The second comes from o3 only when o2 has no id
	 * (Common.Is_NL) and o3 has one, otherwise from o2. idCurrency follows the first leg so
	 * onInitDialog selects its symbol.
	 */
	public void editOrder(Storage.TOrder o1, Storage.TOrder o2, Storage.TOrder o3)
	{
		order1ID = o1.IdOrder;
		order1 = kernel.storage.new TOrder(o1);

		if(Common.Is_NL(o2.IdOrder) && !Common.Is_NL(o3.IdOrder))
		{
			order2ID = o3.IdOrder;
			order2 = kernel.storage.new TOrder(o3);
		}
		else
		{
			order2ID = o2.IdOrder;
			order2 = kernel.storage.new TOrder(o2);
		}
		idCurrency = order1.IdCurrency;

		isEditing = true;
		showDialog();
	}
	
	/**
	 * Needs currency set, since the price is formatted with its decDigCount; onInitDialog selects
	 * the symbol first.
	 */
	void fillOrder1()
	{
		int i;

		for (i = 0; i < adpDuration.getCount(); i++)
		{
			if (adpDuration.getItem(i).toID() == order1.Duration)
			{
				cmbDuration.setSelection(i, true);
				break;
			}
		}

		for (i = 0; i < adpDirection1.getCount(); i++)
		{
			// Direction ids map from Buy: true to 1, false to 0.
			if (adpDirection1.getItem(i).toID() == (order1.Buy?1:0))
			{
				cmbDirection1.setSelection(i, true);
				break;
			}
		}
		edtPrice1.setText(Common.toString(order1.PriceABS, currency.decDigCount, false));
		edtVolume1.setText(Common.toString(order1.Vol1ABS, false));
		chkLock1.setChecked(order1.Lock);
		// The lock box stays usable for an already locked order even when kernel.use_lock is off.
		chkLock1.setEnabled(order1.Lock || kernel.use_lock);
		order1ID = order1.IdOrder;
	}

	void fillOrder2()
	{
		int i;

		// Runs after fillOrder1, so if the legs' durations differ the second leg's wins in
		// cmbDuration.
		for (i = 0; i < adpDuration.getCount(); i++)
		{
			if (adpDuration.getItem(i).toID() == order2.Duration)
			{
				cmbDuration.setSelection(i, true);
				break;
			}
		}

		for (i = 0; i < adpDirection2.getCount(); i++)
		{
			if (adpDirection2.getItem(i).toID() == (order2.Buy?1:0))
			{
				cmbDirection2.setSelection(i, true);
				break;
			}
		}
		edtPrice2.setText(Common.toString(order2.PriceABS, currency.decDigCount, false));
		edtVolume2.setText(Common.toString(order2.Vol1ABS, false));
		chkLock2.setChecked(order2.Lock);
		chkLock2.setEnabled(order2.Lock || kernel.use_lock);
		order2ID = order2.IdOrder;
	}
	
	/** ***************************************************************
	 * dialog created
	 */
	public void onInitDialog()
	{
		// Resets request state and the market cache, fills all four lists, selects the symbol,
		// duration and directions, then applies new-order defaults or the edited orders.
		result = 0;
		processing = false;

		ask	= Common.Set_NL(ask);
		bid	= Common.Set_NL(bid);
		tradeState = 0;

		adpSymbol.clear();
		for(Storage.TCurrency curr : kernel.storage.currencies.values())
		{
			if(curr.isSubscribed() == false)	continue;
			adpSymbol.add(new ListItem(curr.name, curr.id));
		}
		adpSymbol.sort(cmpSymbol);
		cmbSymbol.setAdapter(adpSymbol);

		// Duration ids are 2 for GTC and 1 for daily; setDescription treats id 2 as GTC.
		adpDuration.add(new ListItem(kernel.loadString(R.string.IDS_GTC  ), 2));
		adpDuration.add(new ListItem(kernel.loadString(R.string.IDS_DAILY), 1));
		cmbDuration.setAdapter(adpDuration);

		byte duration = kernel.duration;
		// With no stored default duration, GTC (id 2) is used.
		if (Common.Is_NL(duration))
			duration = 2;
		// Both volumes start at kernel.volume_start; in edit mode fillOrder1/2 overwrite them.
		edtVolume1.setText(Common.toString(kernel.volume_start, false));
		edtVolume2.setText(Common.toString(kernel.volume_start, false));

		// Buy comes first, so setSelection(0) below defaults both legs to buy.
		adpDirection1.add(new ListItem(kernel.loadString(R.string.IDS_BUY_VERB), 1));
		adpDirection1.add(new ListItem(kernel.loadString(R.string.IDS_SELL_VERB), 0));
		cmbDirection1.setAdapter(adpDirection1);

		adpDirection2.add(new ListItem(kernel.loadString(R.string.IDS_BUY_VERB), 1));
		adpDirection2.add(new ListItem(kernel.loadString(R.string.IDS_SELL_VERB), 0));
		cmbDirection2.setAdapter(adpDirection2);

		int i;
		// A preset id (edit mode or an earlier choice) is looked up in the sorted list. Otherwise
		// the first symbol is selected.
		if (!(Common.Is_NL(idCurrency)))
		{			
			for (i = 0; i < adpSymbol.getCount(); i++)
			{
				if (adpSymbol.getItem(i).toID() == idCurrency)
				{
					cmbSymbol.setSelection(i, true);
					onSelchangeComboSymbol();
					break;
				}
			}
		}
		else
		{
			idCurrency = adpSymbol.getItem(0).toID();
			cmbSymbol.setSelection(0, true);
		}
		
		for (i = 0; i < adpDuration.getCount(); i++)
		{
			if (adpDuration.getItem(i).toID() == duration)
			{
				cmbDuration.setSelection(i, true);
				break;
			}
		}

		// Both legs default to buy; in edit mode fillOrder1/2 then select each order's direction.
		cmbDirection1.setSelection(0, true);
		cmbDirection2.setSelection(0, true);

		if (!isEditing)
		{
			setTitle(kernel.loadString(R.string.IDS_SET_OCO_ORDER_FIELD));
			// Fills both prices for the new pair; both legs are buy here, so both start at the
			// ask.
			onSelchangeComboSymbol();

			if (kernel.use_lock)
			{
				chkLock1.setEnabled(true);
				chkLock1.setChecked(kernel.lock);
				chkLock2.setEnabled(true);
				chkLock2.setChecked(kernel.lock);
			}
			else
			{
				chkLock1.setEnabled(false);
				chkLock2.setEnabled(false);
			}
		}
		else
		{
			setTitle(kernel.loadString(R.string.IDS_EDIT_OCO_ORDER_FIELD));
			cmbSymbol.setEnabled(false);
			btnSymbol.setEnabled(false);
			cmbSymbol.setEnabled(false);
			btnSymbol.setEnabled(false);

			fillOrder1();
			fillOrder2();

			// If either leg is locked, both lock boxes are usable.
			if (chkLock1.isChecked() || chkLock2.isChecked())
			{
				chkLock1.setEnabled(true);
				chkLock2.setEnabled(true);
			}
			isPriceSetted = false;
		}

		// Market label first, then description, which reads the fields just filled.
		setMarketPrices();
		setDescription();

		chartView.setCurrencyDirectly(idCurrency);
	}

	/** ***************************************************************
	 * comboSymbol value changed
	 */
	void onSelchangeComboSymbol()
	{
		// Position -1 means nothing is selected, so there is nothing to load.
		int idx = cmbSymbol.getSelectedItemPosition();
		if(idx < 0)	return;

		idCurrency = adpSymbol.getItem(idx).toID();
		currency = kernel.storage.getCurrency(idCurrency);

		// For a new pair each leg's price is prefilled from the market, ask for buy and bid for
		// sell. When editing, the orders' prices are kept.
		if(currency.valid())
		{
			if(isEditing == false)
			{
				if(adpDirection1.getItem(cmbDirection1.getSelectedItemPosition()).toID() == 1)
					edtPrice1.setText(Common.toString(currency.ask, currency.decDigCount, false));
				else
					edtPrice1.setText(Common.toString(currency.bid, currency.decDigCount, false));

				if(adpDirection2.getItem(cmbDirection2.getSelectedItemPosition()).toID() == 1)
					edtPrice2.setText(Common.toString(currency.ask, currency.decDigCount, false));
				else
					edtPrice2.setText(Common.toString(currency.bid, currency.decDigCount, false));
			}
			// Clearing the cached prices forces setMarketPrices to redraw for the new symbol.
			ask	= Common.Set_NL(ask);
			bid	= Common.Set_NL(bid);
			setMarketPrices();
			setDescription();
			isPriceSetted = false;
			customKeyboard.initSelection(null);
		}
		// The chart follows the selection even when the currency is not valid.
		chartView.setCurrency(idCurrency);
	}

	/** ***************************************************************
	 * check Lock1 changed
	 */
	void onCheckLock1()
	{
		// Before a symbol is chosen there is no currency to describe, so these handlers return
		// early.
		if (Common.Is_NL(idCurrency)) return;
		setDescription();
	}

	/** ***************************************************************
	 * check lock 2 changed
	 */
	void onCheckLock2()
	{
		if(Common.Is_NL(idCurrency)) return;
		setDescription();
	}
	
	/** ***************************************************************
	 * direction 1 changed
	 */
	void onSelchangeComboDirection1()
	{
		if(Common.Is_NL(idCurrency)) return;

		setDescription();
	}	
	
	/** ***************************************************************
	 * direction 2 changed
	 */
	void onSelchangeComboDirection2()
	{
		if (Common.Is_NL(idCurrency)) return;		
	
		setDescription();
	}

	/** set market bid/ask */
	void setMarketPrices()
	{
		// Redraws only when bid, ask or trade state differ from the last shown values, so repeated
		// identical quotes do nothing.
		if(Common.Is_NL(idCurrency))	return;

		if(ask != currency.ask || bid != currency.bid || tradeState != currency.tradeState)
		{
			tradeState = currency.tradeState;
			// Three cases: trading allowed shows bid/ask and enables OK; close-only keeps the
			// prices but shows the close-only text and disables OK; anything else clears the
			// cache, shows out-of-trade and disables OK.
			if(Common.isTradeEnabled(currency.tradeState))
			{
				ask	= currency.ask;
				bid	= currency.bid;
				stcMarket.setText(Common.toPrice(bid, ask, currency.decDigCount, currency.smallDigCount));
				if(btnOK.isEnabled() == false)
					btnOK.setEnabled(true);
			}
			else if(Common.isCloseOnly(currency.tradeState))
			{
				ask	= currency.ask;
				bid	= currency.bid;
				stcMarket.setText(kernel.loadString(R.string.IDS_CLOSE_ONLY));
				if(btnOK.isEnabled() == true)
					btnOK.setEnabled(false);
			}
			else
			{
				// Reset to Common.Set_NL so the next quote always counts as a change.
				ask	= Common.Set_NL(ask);
				bid	= Common.Set_NL(bid);
				stcMarket.setText(kernel.loadString(R.string.IDS_OUT_OF_TRADE));
				if(btnOK.isEnabled() == true)
					btnOK.setEnabled(false);
			}	
		}
	}
	
	void setDescription()
	{
		if(Common.Is_NL(idCurrency)) return;
		
		// A leg's stop flag compares its price with the market: a buy uses the ask and is stop
		// when price is below it, a sell uses the bid and is stop when price is above it. With ask
		// 1.2050, a buy at 1.2000 is stop and a buy at 1.2100 is not. An edited leg without an id
		// is never stop.
		boolean buy1 = adpDirection1.getItem(cmbDirection1.getSelectedItemPosition()).toID() == 1 ? true : false;
		float   price1 = Common.toFloat(edtPrice1.getText().toString());
		double	volume1  = Common.toDouble(edtVolume1.getText().toString());
		boolean stopOrder1;
		if(isEditing && Common.Is_NL(order1ID))
			stopOrder1 = false;
		else
		{
			float ask1 = buy1 ? currency.ask : currency.bid;
			stopOrder1 = buy1 ? price1 < ask1 : price1 > ask1;
		}
		boolean buy2 = adpDirection2.getItem(cmbDirection2.getSelectedItemPosition()).toID() == 1 ? true : false;
		float   price2 = Common.toFloat(edtPrice2.getText().toString());
		double	volume2  = Common.toDouble(edtVolume2.getText().toString());
		boolean stopOrder2;
		if(isEditing && Common.Is_NL(order2ID))
			stopOrder2 = false;
		else
		{
			float ask2 = buy2 ? currency.ask : currency.bid;
			stopOrder2 = buy2 ? price2 < ask2 : price2 > ask2;
		}
		
		// The last argument is true when the selected duration id is 2 (GTC).
		description = kernel.getOcoOrderDescription(currency.name, currency.decDigCount,
									buy1, stopOrder1, chkLock1.isChecked(), volume1, price1,
									buy2, stopOrder2, chkLock2.isChecked(), volume2, price2,
									(byte) adpDuration.getItem(cmbDuration.getSelectedItemPosition()).toID() == 2);
	}

	/** ***************************************************************
	*	final check of the entered prices and volumes
	*/
	public boolean onFinish()
	{
		// Checks price then volume of leg 1, then of leg 2, stopping at the first failure. Each
		// check gets a string id naming the field.
		String strPrice, strVolume;
	
		strPrice = edtPrice1.getText().toString();
		strVolume = edtVolume1.getText().toString();
	
		if (!(Common.DDV_IsRateValid(kernel, strPrice, R.string.IDS_FIRST_ORDER_PRICE)))
			return false;
		if (!(Common.DDV_IsVolumeValid(kernel, strVolume, R.string.IDS_FIRST_ORDER_VOLUME)))
			return false;

		strPrice = edtPrice2.getText().toString();
		strVolume = edtVolume2.getText().toString();
		
		if (!(Common.DDV_IsRateValid(kernel, strPrice, R.string.IDS_SECOND_ORDER_PRICE)))
			return false;
		if (!(Common.DDV_IsVolumeValid(kernel, strVolume, R.string.IDS_SECOND_ORDER_VOLUME)))
			return false;
		return true;
	}
	
	String checkInput(boolean buy)
	{
		if(currency.valid())
		{
			Common.isTradeEnabled(currency.tradeState);
		}
		return "";
	}
	
	/** ***************************************************************
	*	ok pressed
	*/
	void onOrderOk()
	{
		// first of all close the keyboard if it is shown
		if(customKeyboard.isCustomKeyboardVisible())
			customKeyboard.hideCustomKeyboard();

		// With no connection the press is ignored and the dialog stays open.
		if (kernel.isConnected() == false)	return;
	
		if (!onFinish())
			return;

		// read the data from the controls
		boolean buy1 = adpDirection1.getItem(cmbDirection1.getSelectedItemPosition()).toID() == 1 ? true : false;
		boolean buy2 = adpDirection2.getItem(cmbDirection2.getSelectedItemPosition()).toID() == 1 ? true : false;
		
		// An empty string means no error; any other text is shown after the input-error prefix and
		// nothing is sent.
		String strErrMsg = checkInput(buy1);
		if (strErrMsg.length() > 0)
		{
			String strError = kernel.loadString(R.string.IDS_INPUT_ERROR) + " - " + strErrMsg;
			Common.MessageBox(kernel, strError);
			return;
		}
		
		if (currency.valid())
		{
			// Duration is sent as the adapter id: 2 GTC, 1 daily.
			byte duration = (byte)adpDuration.getItem(cmbDuration.getSelectedItemPosition()).toID();

			float   price1 = Common.toFloat(edtPrice1.getText().toString());
			double	volume1  = Common.toDouble(edtVolume1.getText().toString());

			boolean stopOrder1;
			// Same stop-flag rule as setDescription, recomputed from the prices being sent.
			if(isEditing && Common.Is_NL(order1ID))
				stopOrder1 = false;
			else
			{
				float ask1 = buy1 ? currency.ask : currency.bid;
				stopOrder1 = buy1 ? price1 < ask1 : price1 > ask1;
			}

			float   price2 = Common.toFloat(edtPrice2.getText().toString());
			double	volume2  = Common.toDouble(edtVolume2.getText().toString());

			boolean stopOrder2;
			if(isEditing && Common.Is_NL(order2ID))
				stopOrder2 = false;
			else
			{
				float ask2 = buy2 ? currency.ask : currency.bid;
				stopOrder2 = buy2 ? price2 < ask2 : price2 > ask2;
			}
			
			// Refreshes description so the text sent with the request and written to the trace
			// matches these values.
			setDescription();
			if (isEditing)
			{
				String strError = String.format(Locale.ENGLISH, kernel.loadStringEx(R.string.IDS_CHANGE_ORDER_REQUEST), kernel.loadStringEx(R.string.IDS_OCO));
				strError += " " + description;
				
				// The change request carries both order ids; the new-order request below has none.
				// The returned id is kept in requestID.
				requestID = kernel.changeOCOOrder(idCurrency, duration, order1ID, price1, volume1, buy1, stopOrder1, chkLock1.isChecked(),
											order2ID, price2, volume2, buy2, stopOrder2, chkLock2.isChecked(), description);
				kernel.trace(strError);
			}
			else
			{
				String strError = String.format(Locale.ENGLISH, kernel.loadStringEx(R.string.IDS_SET_ORDER_REQUEST), kernel.loadStringEx(R.string.IDS_OCO));
				strError += " " + description;

				requestID = kernel.requestOCOOrder(idCurrency, duration, price1, volume1, buy1, stopOrder1, chkLock1.isChecked(),
										  price2, volume2, buy2, stopOrder2, chkLock2.isChecked(), description);
				kernel.trace(strError);
			}
		}
		// Controls are frozen only when a request was built.
		if (currency.valid()) block();
	}
	
	/** ***************************************************************
	*	request successfully send
	*/
	void	block()
	{
		// Marks a request as pending, makes the dialog non-cancelable, shows the in-progress title
		// and disables every control until onReceiveData reports the outcome.
		processing	= true;
		setCancelable(false);
		if (isEditing)
			setTitle(kernel.loadString(R.string.IDS_EDIT_ORDER_P));
		else
			setTitle(kernel.loadString(R.string.IDS_SET_ORDER_P));
		cmbSymbol.setEnabled(false);
		btnSymbol.setEnabled(false);
		cmbDuration.setEnabled(false);
		edtPrice1.setEnabled(false);
		edtVolume1.setEnabled(false);
		cmbDirection1.setEnabled(false);
		chkLock1.setEnabled(false);
		edtPrice2.setEnabled(false);
		edtVolume2.setEnabled(false);
		cmbDirection2.setEnabled(false);
		chkLock2.setEnabled(false);
		btnOK.setEnabled(false);
		btnCancel.setEnabled(false);
	}

	/** ***************************************************************
	*	unblock screen after disconnect or error response
	*/
	void	unblock()
	{
		// Clears pending state. The symbol stays locked in edit mode. Lock boxes are usable if
		// kernel.use_lock is on or an edited leg is locked, and OK is enabled only if the symbol
		// can trade now.
		processing	= false;
		setCancelable(true);
		if (!isEditing)
		{
			cmbSymbol.setEnabled(true);
			btnSymbol.setEnabled(true);
		}

		cmbDuration.setEnabled(true);
		edtPrice1.setEnabled(true);
		edtVolume1.setEnabled(true);
		cmbDirection1.setEnabled(true);
		chkLock1.setEnabled(kernel.use_lock || (isEditing && (order1.Lock || order2.Lock)));
		edtPrice2.setEnabled(true);
		edtVolume2.setEnabled(true);
		cmbDirection2.setEnabled(true);
		chkLock2.setEnabled(kernel.use_lock || (isEditing && (order1.Lock || order2.Lock)));
		if (Common.isTradeEnabled(currency.tradeState))
			btnOK.setEnabled(true);
		btnCancel.setEnabled(true);

		if (isEditing)
			setTitle(kernel.loadString(R.string.IDS_EDIT_OCO_ORDER_FIELD));
		else
			setTitle(kernel.loadString(R.string.IDS_SET_OCO_ORDER_FIELD));
	}
	
	/** ***************************************************************
	* disable significant controls
	*/
	void	blockOnDisconnect()
	{
		// Disables every control, Cancel too, but stays cancelable with processing false, so the
		// back key can still close the dialog.
		processing	= false;
		setCancelable(true);
		cmbSymbol.setEnabled(false);
		btnSymbol.setEnabled(false);
		cmbDuration.setEnabled(false);
		edtPrice1.setEnabled(false);
		edtVolume1.setEnabled(false);
		cmbDirection1.setEnabled(false);
		chkLock1.setEnabled(false);
		edtPrice2.setEnabled(false);
		edtVolume2.setEnabled(false);
		cmbDirection2.setEnabled(false);
		chkLock2.setEnabled(false);
		btnOK.setEnabled(false);
		btnCancel.setEnabled(false);

		if (isEditing)
			setTitle(kernel.loadString(R.string.IDS_EDIT_OCO_ORDER_FIELD));
		else
			setTitle(kernel.loadString(R.string.IDS_SET_OCO_ORDER_FIELD));
	}

	/** checks whether the order is one of the orders being edited */
	boolean		isEditingOrder(long idOrder)
	{
		// Ids in the Common.Is_NL state never match, so a new pair is never treated as edited.
		if (!(Common.Is_NL(order1ID)))
		{
			if (order1ID == idOrder)
				return true;
		}
		
		if (!(Common.Is_NL(order2ID)))
		{
			if (order2ID == idOrder)
				return true;
		}
		return false;
	}

	/** ***************************************************************
	*	client quote notification
	*/
	void onQuote()
	{
		// Quotes are ignored while a request is pending so the OK button is not re-enabled under
		// block().
		if (processing == false)
			setMarketPrices();
	}
	
	/** ***************************************************************
	*	обрабатывает сообщения, возвращает true если сообщение обработано и перерисовывать ничего не нужно 
	*/
	@Override
	public boolean onReceiveData(	Common.ClOperType	action,	//operation type
									int						param,
									int idCurrency1,
									long					code,			//result code
									long					idOrder,
									String					argument,
									String					transid,
									String					trades,
									String					extid)	
	{
		// Handled cases return true; anything else goes to the chart and returns false.
		switch(action)
		{
		case eAuthorized:
			// Unblocks first, then refreshes the market label, which may disable OK again for
			// close-only or out-of-trade states.
			unblock();
			onQuote();				//появится возможность торговать
			break;

		case eDisconnected:
			// Market state is refreshed before the controls are disabled; the chart also gets the
			// event.
			onQuote();
			blockOnDisconnect();
			chartView.onReceiveData(action,	idCurrency1, code, idOrder, argument, transid);
			break;
			
		case eTotalDisconnected:
			// A total disconnect unblocks and closes the dialog.
			unblock();
			cancel();
			break;

		case eQuote:
			// Only quotes for the shown symbol, and only when no request is pending, reach the
			// label and chart.
			if( idCurrency1 == idCurrency && processing == false)
			{
				onQuote();
				chartView.onReceiveData(action,	idCurrency1, code, idOrder, argument, transid);
			}
			break;

		case eQuoteSubscribe:
			// Handled only when code is 0 and the event names no currency; it then rebuilds the
			// symbol list. With no current id, the last subscribed currency seen in storage
			// iteration becomes the choice, before sorting.
			if(code == 0 && idCurrency1 == 0)
			{
				adpSymbol.clear();
				for(Storage.TCurrency curr : kernel.storage.currencies.values())
				{
					if(curr.isSubscribed() == false)	continue;
					adpSymbol.add(new ListItem(curr.name, curr.id));
					if (Common.Is_NL(idCurrency))
					{
						idCurrency = curr.id;
					}
				}
				adpSymbol.sort(cmpSymbol);
				cmbSymbol.setAdapter(adpSymbol);
	
				int i;
				if (!(Common.Is_NL(idCurrency)))
				{
					for (i = 0; i < adpSymbol.getCount(); i++)
					{
						if (adpSymbol.getItem(i).toID() == idCurrency)
						{
							cmbSymbol.setSelection(i, true);
							break;
						}
					}
				}
				else
				{
					idCurrency = adpSymbol.getItem(0).toID();
					cmbSymbol.setSelection(0, true);								
				}
				// Called directly for the same reason as after the browser closes: setSelection
				// may not fire the listener.
				onSelchangeComboSymbol();
				// Re-enables the form unless a request is still pending.
				if (!processing)
					unblock();
			}
			break;
			
		case eMakeOrder:
			{
				// A nonzero code is a rejection. Edit mode is detected by matching the stored
				// order ids, and the error text is built to match.
				if(code != 0)
				{
					String text = "";
					boolean		edit = false;

					if (isEditingOrder(order1.IdOrder) || isEditingOrder(order2.IdOrder))
						edit = true;

					if (edit)
						text = String.format(Locale.ENGLISH, kernel.loadString(R.string.IDS_CHANGE_ORDER_ERROR), kernel.loadString(R.string.IDS_OCO));
					else
						text = String.format(Locale.ENGLISH, kernel.loadString(R.string.IDS_SET_ORDER_ERROR), kernel.loadString(R.string.IDS_OCO));
	
					// the error reason comes in the second string
					if(transid.length() > 0)
					{
						text += "\n";
						text += kernel.loadString(R.string.IDS_REASON_IS) + "\n";
						text += transid;
					}
					kernel.showError(text);
					unblock();
				}
				else
				{
					// Success closes the dialog; the success message is shown only when enabled
					// and an order id came back.
					cancel();
					if (kernel.show_order_res && idOrder != 0)
						kernel.showOrderSuccess(argument);
				}
			}
			break;

		default:
			// Other events go to the chart; false reports them as not handled here.
			chartView.onReceiveData(action,	idCurrency1, code, idOrder, argument, transid);
			return false;
		}
		return true;
	}	
}
