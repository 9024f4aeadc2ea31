/*
 * Presents a dialog for opening a market deal on a subscribed instrument. The user picks a symbol,
 * volume, optional stop loss, take profit, trailing stop distance and a deviation, then presses
 * buy or sell. onCreate wires views and listeners, builds the custom keyboard and calls
 * onInitDialog, which fills the symbol list and resets the inputs; symbol changes flow through
 * onSelchangeComboSymbol into the price buttons and the embedded chart. requestDeal validates the
 * input, sends the request through the kernel and blocks the form, and onReceiveData then unblocks
 * it, closes the dialog or opens a BrokerPriceDlg depending on the event.
 */
package com.ixdavel.tt.ui;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Spannable;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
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

public class MakeDealDlg extends CustomDialog {

	TextView stcTitle;
	
	/**
	 * Reset to 0 each time onInitDialog runs.
	 */
	public int result;
	
	Spinner cmbSymbol;
	Button btnSymbol;
	CheckBox chkLock;
	CheckBox chkStopLoss;
	CheckBox chkTakeProfit;
	CheckBox chkTSDistance;
	RelativeLayout btnBuy;
	RelativeLayout btnSell;
	TextView btnBuy1;
	TextView btnBuy2;
	TextView btnSell1;
	TextView btnSell2;
	EditTextEx edtVolume;
	EditTextEx edtStopLoss;
	EditTextEx edtTakeProfit;
	EditText edtTSDistance;
	TextView edtDeviation;
	Button btnDeviation;
	ChartViewEx chartView;
	CustomKeyboard customKeyboard;
	
	/**
	 * Stays null on tablets, or when the layout has no scroll button; scrolledX records whether
	 * the horizontal layout is currently shifted by scrollX.
	 */
	Button scrollButton = null;
	boolean scrolledX = false;
		
	/**
	 * price, volume and isLock hold the values of the last submitted request, so eNewBrokerPrice
	 * can describe that deal again.
	 */
	float price;
	
	double volume;
	boolean isLock;
	/**
	 * processing is true from block() until unblock or blockOnDisconnect; while set, back presses
	 * and quote redraws are ignored.
	 */
	boolean processing;
	boolean isClosing;
	boolean wasBuy;
	/**
	 * idCurrency is the instrument in use and is public, so a caller can preset it before the
	 * dialog is shown; idCurrencyOrig is assigned only in the constructor.
	 */
	public int idCurrency, idCurrencyOrig;
	Storage.TCurrency currency;
	
	boolean isValid;
	
	ArrayAdapter<ListItem> adpSymbol;
	/**
	 * Orders symbols by their default-locale upper-cased names, so the sort ignores case.
	 */
	public class EmpComparator implements Comparator<ListItem>
	{
		public int compare(ListItem o1, ListItem o2) 
		{
			return o1.toString().toUpperCase(Locale.getDefault()).compareTo(o2.toString().toUpperCase(Locale.getDefault()));
		}
	}
	EmpComparator cmpSymbol;
	
	/**
	 * Last ask, bid and trade state painted on the buttons; setButtonsText compares them with the
	 * currency to redraw only on change.
	 */
	float ask;
	float bid;
	int tradeState;
	float priceTextSize;
	
	/**
	 * Non-null only while a requote dialog opened by eNewBrokerPrice is active;
	 * closeBrokerPriceDlg clears it.
	 */
	BrokerPriceDlg broker_price_dlg;
	/**
	 * -1 is shown as none, 0 as any, and any other value through the deviation format string.
	 */
	int deviation;
	
	public MakeDealDlg(TTMain kernel) {
		super(kernel, kernel.getThemeId(true));
		adpSymbol = new ArrayAdapter<>(this.kernel, R.layout.support_simple_spinner_dropdown_item);
		adpSymbol.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
		cmpSymbol = new EmpComparator();
		
		// onInitDialog later tests idCurrency with Common.Is_NL to choose between searching the
		// list for it and taking the first entry.
		idCurrency = idCurrencyOrig = Common.Set_NL(idCurrency);
		ask = Common.Set_NL(ask);
		bid = Common.Set_NL(bid);
		tradeState = 0;
		broker_price_dlg = null;
		deviation = this.kernel.deviation;
		
		// Saves the main chart's state before this dialog's own ChartViewEx is created; onDismiss
		// saves that second chart.
		this.kernel.chartView.saveStates();
	}
	
	/**
	 * Portrait hides the side chart and the scroll button and snaps the layout back to offset 0
	 * with the matching icon. Landscape shows the chart, and the button only when scrollX is
	 * positive.
	 */
	public void onConfigurationChanged() {
		super.onConfigurationChanged();
		int orientation = kernel.getResources().getConfiguration().orientation;
		boolean isPortrait = orientation == Configuration.ORIENTATION_PORTRAIT;
		
		View v = findViewById(R.id.chart_view);
		if (v!=null) {
			v.setVisibility(isPortrait ? View.GONE : View.VISIBLE);
			if (scrollButton != null) {
				scrollButton.setVisibility(!isPortrait && scrollX>0 ? View.VISIBLE : View.GONE);
				if (isPortrait) {
					scrolledX = false;
					findViewById(R.id.hlinear).setScrollX(0);
					scrollButton.setBackgroundDrawable(kernel.getResources().getDrawable(R.drawable.icon_324_t));
				}
			}
		}
	}
	/**
	 * Horizontal offset in pixels needed to bring the whole chart into view; computed in onCreate
	 * on phones and left at 0 on tablets.
	 */
	int scrollX;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.make_deal_dlg);
		// Tablets get a semitransparent window background instead of the theme's.
		if (kernel.isTabled) getWindow().setBackgroundDrawable(new ColorDrawable(kernel.getResources().getColor(R.color.COLOR_SEMITRANSPARENT)));
		
		stcTitle = (TextView)findViewById(R.id.stcTitle);
		// Routes the layout's title text through setTitle so the window title and stcTitle start
		// out equal.
		setTitle(stcTitle.getText());
		
		cmbSymbol = (Spinner)findViewById(R.id.cmbSymbol);
		btnSymbol = (Button)findViewById(R.id.btnSymbol);
		chkLock = (CheckBox)findViewById(R.id.chkLock);
		chkStopLoss = (CheckBox)findViewById(R.id.chkStopLoss);
		chkTakeProfit = (CheckBox)findViewById(R.id.chkTakeProfit);
		chkTSDistance = (CheckBox)findViewById(R.id.chkTSDistance);
		btnBuy = (RelativeLayout)findViewById(R.id.btnBuy);
		btnSell = (RelativeLayout)findViewById(R.id.btnSell);
		btnBuy1 = (TextView)findViewById(R.id.btnBuy1);
		btnBuy2 = (TextView)findViewById(R.id.btnBuy2);
		btnSell1 = (TextView)findViewById(R.id.btnSell1);
		btnSell2 = (TextView)findViewById(R.id.btnSell2);
		edtVolume = (EditTextEx)findViewById(R.id.edtVolume);
		edtStopLoss = (EditTextEx)findViewById(R.id.edtStopLoss);
		edtTakeProfit = (EditTextEx)findViewById(R.id.edtTakeProfit);
		edtTSDistance = (EditText)findViewById(R.id.edtTSDistance);
		edtDeviation = (TextView)findViewById(R.id.edtDeviation);
		btnDeviation = (Button)findViewById(R.id.btnDeviation);
		
		chartView = new ChartViewEx(kernel, this);
		
		cmbSymbol.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				onSelchangeComboSymbol();
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
			
		});
		
		btnSymbol.setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) {
				// The custom keyboard is hidden first so it does not stay over the browser dialog.
				customKeyboard.hideCustomKeyboard();
				
				final CurrenciesBrowserDlg dlg = new CurrenciesBrowserDlg();
				Bundle b = new Bundle();
				b.putBoolean("select_mode", true);
				b.putBoolean("dontProcessOnDismiss", true);
				dlg.setArguments(b);
				
				dlg.setOnDismissListener(new DialogInterface.OnDismissListener(){

					public void onDismiss(DialogInterface dialog) {
						dlg.onDismiss();
						// The browser reports 0 when nothing was picked; in that case the current
						// symbol is kept.
						if (dlg.idCurrency != 0) {
							idCurrency = dlg.idCurrency;
						}

						// The list is rebuilt from storage because it holds only currencies
						// subscribed at build time, and the browser may have changed that.
						adpSymbol.clear();
						
						for (Storage.TCurrency curr : kernel.storage.currencies.values()) {
							if(!curr.isSubscribed()) continue;
							adpSymbol.add(new ListItem(curr.name, curr.id));
						}
	
						adpSymbol.sort(cmpSymbol);
						cmbSymbol.setAdapter(adpSymbol);
						
						if (!Common.Is_NL(idCurrency)) {
							for (int i=0; i<adpSymbol.getCount(); i++) {
								if (adpSymbol.getItem(i).toID() == idCurrency) {
									cmbSymbol.setSelection(i, true);
									break;
								}
							}
						} else {
							idCurrency = adpSymbol.getItem(0).toID();
							cmbSymbol.setSelection(0, true);
						}
						
						// Called explicitly so prices, edits and the chart follow the new id even
						// if the spinner position did not change.
						onSelchangeComboSymbol();
					}});
				dlg.show(kernel.getSupportFragmentManager(), "CurrenciesBrowserDlg");
			}});
		
		chkStopLoss.setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) {
				onCheckStopLoss();
			}});
		
		chkTakeProfit.setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) {
				onCheckTakeProfit();
			}});
		
		chkTSDistance.setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) {
				onCheckTSDistance();
			}});
		
		btnDeviation.setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) {
				final DeviationDlg dlg = new DeviationDlg();					
				
				Bundle bundle = new Bundle();
				bundle.putInt("deviation", deviation);
				dlg.setArguments(bundle);
				
				dlg.setOnValueChangedListener(new DeviationDlg.OnValueChangedListener(){

					public void onValueChanged(int value) {
						deviation = value;
						// Same three-way labelling as in onInitDialog; the value is stored before
						// display so the next request uses it.
						if (deviation == -1) {
							edtDeviation.setText(kernel.loadString(R.string.IDS_NONE));
						} else if (deviation == 0) {
							edtDeviation.setText(kernel.loadString(R.string.IDS_ANY));
						} else {
							edtDeviation.setText(String.format(Common.locale, kernel.loadString(R.string.IDS_DEVIATION_FORMAT), Common.toString(deviation)));
						}
					} });
				
				dlg.show(kernel.getSupportFragmentManager(), "DeviationDlg");
			}});
		
		btnBuy.setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) {
				// Buy and sell share requestDeal; the flag selects ask or bid as the price and the
				// direction of the stop checks.
				requestDeal(true);
			}});
		
		btnSell.setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) {
				requestDeal(false);
			}});
		
		if (!kernel.isTabled) {
		
			DisplayMetrics dm = new DisplayMetrics();
			kernel.getWindowManager().getDefaultDisplay().getMetrics(dm);
			
			// Converts dp to pixels; a 320 dpi screen gives scale 2, so the 82 dp minimum chart
			// column becomes 164 px.
			float scale = (float)dm.densityDpi / 160;
	
			int w1 = Math.round(82 * scale);
			int orientation = kernel.getResources().getConfiguration().orientation;
			boolean isPortrait = orientation == Configuration.ORIENTATION_PORTRAIT;
			int maxWidth = Math.max(dm.heightPixels, dm.widthPixels) - (int)(4 * scale);
			int minWidth = Math.min(maxWidth, Math.min(dm.heightPixels, dm.widthPixels) - (int)(4 * scale));
			
			// The chart takes at least three columns and at most 80% of the long side. With a
			// 1200x1000 screen at scale 2, maxWidth is 1192 and minWidth 992, chartW is max(492,
			// 200) = 492, and scrollX = 992 + 492 - 1192 = 292, so the scroll button appears.
			int chartW = Math.max(w1 * 3, maxWidth - minWidth);
			chartW = Math.min(chartW, (int)(0.8 * (double)maxWidth));
			scrollX = minWidth + chartW - maxWidth;
	
			// Buy and sell each take half of the form width, so the form fits the short side of
			// the screen.
			btnBuy.getLayoutParams().width = btnSell.getLayoutParams().width = minWidth / 2;
			btnBuy.requestLayout();
			btnSell.requestLayout();
			findViewById(R.id.scrollView).getLayoutParams().width = minWidth;
			findViewById(R.id.chart_view).getLayoutParams().width = chartW;
			findViewById(R.id.chart_view).setVisibility(isPortrait ? View.GONE : View.VISIBLE);
			
			scrollButton = (Button)findViewById(R.id.scrollButton);
			if (scrollButton != null) {
				scrollButton.setVisibility(!isPortrait && scrollX > 0 ? View.VISIBLE : View.GONE);
				scrollButton.setBackgroundDrawable(kernel.getResources().getDrawable(R.drawable.icon_324_t));
				scrollButton.setOnClickListener(new View.OnClickListener(){
	
					public void onClick(View v) {
						int orientation = kernel.getResources().getConfiguration().orientation;
						// In portrait the chart is hidden, so there is nothing to scroll to.
						if (orientation == Configuration.ORIENTATION_PORTRAIT) return;
						if (scrollX <= 0) return;
						
						AnimatorSet set0 = new AnimatorSet();
						// Toggles between offset 0 and scrollX; the flag and icon flip after the
						// 400 ms animation has started.
						int x = scrolledX ? 0 : scrollX;
						set0.setDuration(400).playTogether(ObjectAnimator.ofInt((LinearLayout)findViewById(R.id.hlinear), "scrollX", x));
						set0.start();
						scrolledX = !scrolledX;
						scrollButton.setBackgroundDrawable(kernel.getResources().getDrawable(scrolledX ? R.drawable.icon_323_t : R.drawable.icon_324_t));
					} });
			}
		}

		// Must come before onInitDialog, whose symbol selection calls
		// customKeyboard.initSelection.
		initKeyboard();
		
		onInitDialog();
		
		setOnShowListener(new DialogInterface.OnShowListener(){
			public void onShow(DialogInterface dialog) {
				// Button widths are 0 until layout, so the font fitting skipped during onCreate is
				// redone once the dialog is shown.
				initButtonFont();
			} });
		
		edtVolume.requestFocus();
	}
	
	public void onDismiss() {
		chartView.saveStates();
		super.onDismiss();
	}
	
	/**
	 * The dialog draws its own title view, so every title change is copied into stcTitle.
	 */
	public void setTitle(CharSequence title) {
		super.setTitle(title);
		stcTitle.setText(title);
	}
	
	public void initKeyboard() {
		customKeyboard = new CustomKeyboard(this);
		customKeyboard.registerEditText(edtVolume);
		customKeyboard.registerEditText(edtStopLoss);
		customKeyboard.registerEditText(edtTakeProfit);
		
		customKeyboard.setOnCustomKeyboardListener(new OnCustomKeyboardListener(){
			
			public View getCurrentFocus() {
				return MakeDealDlg.this.getCurrentFocus();
			}

			public int getResolution(View editText) {
				// Volume takes 2 decimals; the price fields take the current currency's decimal
				// digit count.
				if (editText == edtVolume) return 2;		// volume input
				Storage.TCurrency currency = kernel.storage.getCurrency(idCurrency);
				return currency.decDigCount;
			}

			public boolean isVolumeEdit(View editText) {
				return editText == edtVolume;
			}

			public boolean isStandartKeyboard(View editText) {
				return editText == edtVolume ? kernel.volumeStandartKB : kernel.priceStandartKB;
			}

			public void setStandartKeyboard(View editText, boolean standartKB) {
				if (editText == edtVolume) kernel.volumeStandartKB = standartKB;
				else kernel.priceStandartKB = standartKB;
			}

			public Vector<String> OnHistory(View editText) {
				// Only the volume field has an input history; price fields get null.
				return editText == edtVolume ? kernel.historyKB : null;
			}

			public void appendHistory(View editText, String value) {
				if (editText != edtVolume) return;
				
				// Keeps the history free of duplicates, newest first and at most 10 entries: with
				// 10 stored, index 9 is dropped before the new value goes to index 0.
				for (int i=0; i<kernel.historyKB.size(); i++) {
					if (kernel.historyKB.get(i).equals(value)) return;
				}
				
				if (kernel.historyKB.size() == 10) kernel.historyKB.remove(9);
				
				kernel.historyKB.insertElementAt(value, 0);
			}

			public View getNextFocusable(View editText) {
				View res = null;
				if (editText == edtVolume) res = edtStopLoss;
				else if (editText == edtStopLoss) res = edtTakeProfit;
				else if (editText == edtTakeProfit) res = edtTSDistance;
				
				// Recurses past disabled fields, so with stop loss unchecked, volume leads to take
				// profit or further; after the trailing stop field the result is null.
				if (res != null && !res.isEnabled()) res = getNextFocusable(res);
				
				return res;
			}

			public void setNextFocusable(View editText) {
				((InputMethodManager)kernel.getSystemService(Context.INPUT_METHOD_SERVICE))
					.showSoftInput(editText, 0);
			}

			public String loadString(int res_id) {
				return kernel.loadString(res_id);
			} });
	}
	
	/**
	 * A result belongs to this dialog if it matches either the requote dialog's request or the
	 * requestID set by requestDeal.
	 */
	public boolean isMineRequest(int id) {
		if (broker_price_dlg != null && broker_price_dlg.isMineRequest(id)) return true;
		return id == requestID;
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Back first closes the custom keyboard; otherwise it cancels, except while a request is in
	 * flight.
	 */
	public void onBackPressed() {
		if (customKeyboard.isCustomKeyboardVisible()) customKeyboard.hideCustomKeyboard();
		else if (!processing) cancel();
	}
	
	/**
	 * Resets the form to a fresh state; it runs from onCreate after the views and keyboard exist.
	 */
	public void onInitDialog() {
		this.result = 0;
		processing = false;
		isValid = false;
		wasBuy = false;
		isClosing = false;
		
		ask = Common.Set_NL(ask);
		bid = Common.Set_NL(bid);
		tradeState = 0;

		adpSymbol.clear();
		
		for (Storage.TCurrency curr : kernel.storage.currencies.values()) {
			if(!curr.isSubscribed()) continue;
			adpSymbol.add(new ListItem(curr.name, curr.id));
		}

		adpSymbol.sort(cmpSymbol);
		cmbSymbol.setAdapter(adpSymbol);
		
		// A preset idCurrency is selected if it is in the list; otherwise the first entry of the
		// sorted list is used.
		if (!Common.Is_NL(idCurrency)) {
			for (int i=0; i<adpSymbol.getCount(); i++) {
				if (adpSymbol.getItem(i).toID() == idCurrency) {
					cmbSymbol.setSelection(i, true);
					break;
				}
			}
		} else {
			idCurrency = adpSymbol.getItem(0).toID();
			cmbSymbol.setSelection(0, true);
		}
		
		onSelchangeComboSymbol();
		
		if (deviation == -1) edtDeviation.setText(kernel.loadString(R.string.IDS_NONE));
		else if (deviation == 0) edtDeviation.setText(kernel.loadString(R.string.IDS_ANY));
		else edtDeviation.setText(String.format(Common.locale, kernel.loadString(R.string.IDS_DEVIATION_FORMAT), Common.toString(deviation)));
		
		// Volume starts from the kernel's configured starting volume.
		edtVolume.setText(Common.toString(kernel.volume_start, false));
		
		// The lock checkbox is usable only when locking is enabled in the kernel, and then starts
		// from its saved value.
		if (kernel.use_lock) {
			chkLock.setEnabled(true);
			chkLock.setChecked(kernel.lock);
		}
		else chkLock.setEnabled(false);
		
		// Each option starts unchecked, and the matching onCheck call applies the disabled state
		// to its edit field.
		chkStopLoss.setChecked(false);
		onCheckStopLoss();
		chkTakeProfit.setChecked(false);
		onCheckTakeProfit();
		chkTSDistance.setChecked(false);
		onCheckTSDistance();
		
		chartView.setCurrency(idCurrency);
	}
	
	/**
	 * Returns when nothing is selected. For a valid currency it seeds both stop fields with the
	 * current bid, or zero when Common.Is_NL reports the bid, and repaints the buttons by force.
	 */
	void onSelchangeComboSymbol() {
		int i = cmbSymbol.getSelectedItemPosition();
		if (i < 0) return;
		idCurrency = adpSymbol.getItem(i).toID();
		currency = kernel.storage.getCurrency(idCurrency);
		if (currency.valid()) {
			if (!Common.Is_NL(currency.bid)) {
				edtStopLoss.setText(Common.toString(currency.bid, currency.decDigCount, false));
				edtTakeProfit.setText(Common.toString(currency.bid, currency.decDigCount, false));
			} else {
				edtStopLoss.setText(Common.toString(0.0));
				edtTakeProfit.setText(Common.toString(0.0));
			}
			
			// Clearing the cached quote makes the next setButtonsText treat every value as
			// changed.
			ask = Common.Set_NL(ask);
			bid = Common.Set_NL(bid);
			
			setButtonsText(true);
			customKeyboard.initSelection(null);
		}
		
		// Runs even for an invalid currency, since it only needs the digit counts to size the
		// button fonts.
		initButtonFont();
		chartView.setCurrencyDirectly(idCurrency);
	}
	
	/**
	 * Disabling focus as well keeps the custom keyboard's focus traversal off an unchecked field.
	 */
	void onCheckStopLoss() {
		if (chkStopLoss.isChecked()) {
			edtStopLoss.setEnabled(true);
			edtStopLoss.setClickable(true);
			edtStopLoss.setFocusable(true);
			edtStopLoss.setFocusableInTouchMode(true);
		}
		else {
			edtStopLoss.setEnabled(false);
			edtStopLoss.setClickable(false);
			edtStopLoss.setFocusable(false);
			edtStopLoss.setFocusableInTouchMode(false);
		}
	}
	
	void onCheckTakeProfit() {
		if (chkTakeProfit.isChecked()) {
			edtTakeProfit.setEnabled(true);
			edtTakeProfit.setClickable(true);
			edtTakeProfit.setFocusable(true);
			edtTakeProfit.setFocusableInTouchMode(true);
		}
		else {
			edtTakeProfit.setEnabled(false);
			edtTakeProfit.setClickable(false);
			edtTakeProfit.setFocusable(false);
			edtTakeProfit.setFocusableInTouchMode(false);
		}
	}
	
	void onCheckTSDistance() {
		if (chkTSDistance.isChecked()) {
			edtTSDistance.setEnabled(true);
			// A checked but empty distance field is filled with the kernel's starting trailing
			// stop distance.
			if (edtTSDistance.getText().toString().length() == 0) edtTSDistance.setText(Common.toString(kernel.tsd_start));
		}
		else {
			edtTSDistance.setEnabled(false);
		}
	}

	/**
	 * Sizes the price and label fonts of the buttons. The sample price is the larger of ask and
	 * bid, or, with no quote, a run of nines split by the digit count: 5 digits give "99", the
	 * decimal separator and "99999".
	 */
	void initButtonFont() {
		float bid = 0.0f;
		if (Common.Is_NL(currency.ask) || Common.Is_NL(currency.bid)) {
			String i = "9999999".substring(0, 7 - currency.decDigCount);
			String f = "9999999".substring(7 - currency.decDigCount);
			bid = Common.toFloat(i + Common.cDecimal + f);
		} else bid = Math.max(currency.ask, currency.bid);
		Spannable buf = Common.toPrice(bid, currency.decDigCount, currency.smallDigCount, currency.bigDigCount);
		
		btnBuy1.setText(buf);
		// Width is 0 before layout; sizing is then skipped and redone from the show listener.
		if (btnBuy1.getWidth() <= 0) {} 
		else {
			float textSize = 0;
			
			textSize = 23;
			Rect r = new Rect();
			// Grows the size from 23 upward until the text fills at least 70% of the button width;
			// the sell button gets the same size so both match.
			while (true) {
				btnBuy1.setTextSize(textSize);
				btnBuy1.getPaint().getTextBounds(buf.toString(), 0, buf.length(), r);
				if (r.width() >= btnBuy1.getWidth() * 0.7) break;
				textSize++;
			}
		
			btnSell1.setTextSize(textSize);
		}
	
		// The out-of-trade label is used as the sample for the second line of both buttons.
		btnBuy2.setText(kernel.loadString(R.string.IDS_OUT_OF_TRADE));
		if (btnBuy2.getWidth() <= 0) {} 
		else {
			float textSize = 0;
			
			textSize = 23;
			Rect r = new Rect();
			while (true) {
				btnBuy2.setTextSize(textSize);
				btnBuy2.getPaint().getTextBounds(kernel.loadString(R.string.IDS_OUT_OF_TRADE).toString(), 0, kernel.loadString(R.string.IDS_OUT_OF_TRADE).length(), r);
				if (r.width() >= btnBuy2.getWidth() * 0.7) break;
				textSize++;
			}
		
			btnSell2.setTextSize(textSize);
		}
		
		// The sample text is replaced with the live quote and state labels.
		setButtonsText(true);
	}
	
	void setButtonsText() {
		setButtonsText(false);
	}
	
	/**
	 * Without force it repaints only when ask, bid or trade state differ from the cached values;
	 * it does nothing for an invalid currency.
	 */
	void setButtonsText(boolean force) {
		if (!currency.valid()) return;
		if (ask != currency.ask || bid != currency.bid || tradeState != currency.tradeState || force) {
			ask = currency.ask;
			bid = currency.bid;
			tradeState = currency.tradeState;
			
			String sBuy, sSell;
			
			// When trading is disabled, both buttons are disabled and show the same reason,
			// close-only or out of trade.
			if (Common.isTradeEnabled(currency.tradeState)) {
				
				sBuy = kernel.loadString(R.string.IDS_BUY_B_VERB);
				if (!btnBuy.isEnabled()) btnBuy.setEnabled(true);
				sSell = kernel.loadString(R.string.IDS_SELL_B_VERB);
				if (!btnSell.isEnabled()) btnSell.setEnabled(true);
				
			} else {
				
				if (Common.isCloseOnly(currency.tradeState)) {
					sBuy = kernel.loadString(R.string.IDS_CLOSE_ONLY);
				} else {
					sBuy = kernel.loadString(R.string.IDS_OUT_OF_TRADE);
				}
				
				if (btnBuy.isEnabled()) btnBuy.setEnabled(false);
				if (btnSell.isEnabled()) btnSell.setEnabled(false);
				
				sSell = sBuy;
			}
			
			btnBuy1.setText(Common.toPrice(currency.ask, currency.decDigCount, currency.smallDigCount, currency.bigDigCount));
			btnBuy2.setText(sBuy);
			btnSell1.setText(Common.toPrice(currency.bid, currency.decDigCount, currency.smallDigCount, currency.bigDigCount));
			btnSell2.setText(sSell);
		}
	}
	
	/**
	 * Checks only the format of each enabled field, showing a message and returning false at the
	 * first bad one.
	 */
	public boolean onFinish() {
		String sTmp;

		sTmp = edtVolume.getText().toString();
		if (!Common.DDV_IsVolumeValid(kernel, sTmp, R.string.IDS_VOLUME)) return false;
		
		if (chkStopLoss.isChecked()) {
			sTmp = edtStopLoss.getText().toString();
			if (!Common.DDV_IsRateValid(kernel, sTmp, R.string.IDS_STOP_LOSS)) return false;
		}

		if (chkTakeProfit.isChecked()) {
			sTmp = edtTakeProfit.getText().toString();
			if (!Common.DDV_IsRateValid(kernel, sTmp, R.string.IDS_TAKE_PROFIT)) return false;
		}

		if (chkTSDistance.isChecked()) {
			sTmp = edtTSDistance.getText().toString();
			if (!Common.DDV_IsLongValid(kernel, sTmp, R.string.IDS_TRAIDING_STOP_DISTANCE)) return false;
			// Caps the distance at 999999999 even when the long check passes.
			if (Common.toInt(sTmp) > 999999999) {
				Common.MessageBox(kernel, R.string.IDS_FIELD_HAS_BAD_FORMAT, R.string.IDS_TRAIDING_STOP_DISTANCE);
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Returns an error text, or empty when fine. Buy needs take profit above bid and stop loss
	 * below bid; sell needs take profit below ask and stop loss above ask. With bid 1.1000, a buy
	 * take profit of 1.0990 is rejected. A missing quote counts as 0.
	 */
	String checkInput(boolean bBuy) {
		if (!currency.valid()) return "";
		
		float realBid = Common.Is_NL(bid) ? 0.0f : bid;
		float realAsk = Common.Is_NL(ask) ? 0.0f : ask;
		
		if (chkTakeProfit.isChecked()) {
			if (bBuy) {
				if (Common.toFloat(edtTakeProfit.getText().toString()) <= realBid) return kernel.loadString(R.string.IDS_ORDER_INPUT_ERROR_LIM_HI);
			} else {
				if (Common.toFloat(edtTakeProfit.getText().toString()) >= realAsk) return kernel.loadString(R.string.IDS_ORDER_INPUT_ERROR_LIM_LO);
			}
		}
		if (chkStopLoss.isChecked()) {
			if (bBuy) {
				if (Common.toFloat(edtStopLoss.getText().toString()) >= realBid) return kernel.loadString(R.string.IDS_ORDER_INPUT_ERROR_STOP_LO);
			} else {
				if (Common.toFloat(edtStopLoss.getText().toString()) <= realAsk) return kernel.loadString(R.string.IDS_ORDER_INPUT_ERROR_STOP_HI);
			}
		}
		
		return "";
	}
	
	void requestDeal(boolean bBuy) {
		if (customKeyboard.isCustomKeyboardVisible()) customKeyboard.hideCustomKeyboard();
		
		// Without a connection the press is ignored silently.
		if (!kernel.isConnected()) return;
		
		if (!onFinish()) return;
		
		String sErr = checkInput(bBuy);
		if (sErr.length() > 0) {
			sErr = kernel.loadString(R.string.IDS_INPUT_ERROR) + " - " + sErr;
			Common.MessageBox(kernel, sErr);
			return;
		}
		
		if (!currency.valid()) return;
		
		// Uses the cached quote shown on the buttons; a missing quote is sent as 0.
		price = bBuy ? ask : bid;
		if (Common.Is_NL(price)) price = 0.0f;
		
		volume = Common.toDouble(edtVolume.getText().toString());
		// Common._TRATE_NULL_ marks an unset stop loss / take profit, -1 an unset trailing stop
		float stopLoss = chkStopLoss.isChecked() ? Common.toFloat(edtStopLoss.getText().toString()) : Common._TRATE_NULL_;
		float takeProfit = chkTakeProfit.isChecked() ? Common.toFloat(edtTakeProfit.getText().toString()) : Common._TRATE_NULL_;
		int dTrailingStop = chkTSDistance.isChecked() ? Common.toInt(edtTSDistance.getText().toString()) : -1;
			
		isLock = chkLock.isChecked();
		String deal_desc = kernel.getDealRequestDescription(currency.name, currency.decDigCount, volume, price, bBuy, isLock, stopLoss, takeProfit, dTrailingStop);
		String mess = kernel.loadStringEx(R.string.IDS_DEAL_REQUEST) + " " + deal_desc;
		
		// The returned id is kept in requestID so isMineRequest can match the answer; the
		// deviation flag is set unless Common.Is_NL reports the deviation.
		requestID = kernel.requestDeal(idCurrency, volume, price, bBuy, chkLock.isChecked(), stopLoss, takeProfit, !Common.Is_NL(deviation), deviation, dTrailingStop, deal_desc);
		kernel.trace(mess);
		
		// Blocking follows the send so no second request can start before the answer.
		block();
		
		wasBuy = bBuy;
	}
	
	/**
	 * Locks every input and makes the dialog non-cancellable while the request is pending.
	 */
	void block() {
		processing = true;
		
		setCancelable(false);
		setCanceledOnTouchOutside(false);

		setTitle(kernel.loadString(R.string.IDS_MAKE_DEAL_P));
		
		cmbSymbol.setEnabled(false);
		btnSymbol.setEnabled(false);
		btnDeviation.setEnabled(false);
		chkLock.setEnabled(false);
		chkStopLoss.setEnabled(false);
		chkTakeProfit.setEnabled(false);
		chkTSDistance.setEnabled(false);
		edtVolume.setEnabled(false);
		edtStopLoss.setEnabled(false);
		edtTakeProfit.setEnabled(false);
		edtTSDistance.setEnabled(false);
		btnBuy.setEnabled(false);
		btnSell.setEnabled(false);
	}
	
	/**
	 * Restores editing after an answer; the lock box follows kernel.use_lock, the edit fields
	 * follow their checkboxes, and buy and sell return only when trading is enabled.
	 */
	void unblock() {
		processing = false;
		
		setButtonsText(true);
		
		setCancelable(true);
		setCanceledOnTouchOutside(true);

		cmbSymbol.setEnabled(true);
		btnSymbol.setEnabled(true);
		btnDeviation.setEnabled(true);
		chkLock.setEnabled(kernel.use_lock);
		chkStopLoss.setEnabled(true);
		chkTakeProfit.setEnabled(true);
		chkTSDistance.setEnabled(true);
		edtVolume.setEnabled(true);
		onCheckStopLoss();
		onCheckTakeProfit();
		onCheckTSDistance();
		
		if (Common.isTradeEnabled(currency.tradeState)) {
			btnBuy.setEnabled(true);
			btnSell.setEnabled(true);
		}
		
		setTitle(kernel.loadString(R.string.IDS_MAKE_DEAL));
	}
	
	/**
	 * Clears processing and allows cancelling, but keeps every input disabled until a reconnect
	 * unblocks the form.
	 */
	void blockOnDisconnect() {
		processing = false;
		
		setButtonsText(true);
		
		setCancelable(true);
		setCanceledOnTouchOutside(true);

		cmbSymbol.setEnabled(false);
		btnSymbol.setEnabled(false);
		btnDeviation.setEnabled(false);
		chkLock.setEnabled(false);
		chkStopLoss.setEnabled(false);
		chkTakeProfit.setEnabled(false);
		chkTSDistance.setEnabled(false);
		edtVolume.setEnabled(false);
		edtStopLoss.setEnabled(false);
		edtTakeProfit.setEnabled(false);
		edtTSDistance.setEnabled(false);
		btnBuy.setEnabled(false);
		btnSell.setEnabled(false);

		setTitle(kernel.loadString(R.string.IDS_MAKE_DEAL));
	}
	
	void closeBrokerPriceDlg() {
		if (broker_price_dlg != null) {
			// Setting the flag before cancel makes the requote dialog's dismiss listener unblock
			// this form.
			broker_price_dlg.isPriceCancelled = true;
			broker_price_dlg.cancel();
			broker_price_dlg = null;
		}
	}
	
	void onQuote() {
		setButtonsText();
	}
	
	/**
	 * Returns true for handled events; anything else goes to the chart and returns false.
	 */
	public boolean onReceiveData(Common.ClOperType operId, int idOper, int idObj, long lResult, long lValue, String sResult, String sResult2, String sResult3, String sResult4) {
		switch(operId) {
		case eDisconnected:
			closeBrokerPriceDlg();
			blockOnDisconnect();
			chartView.onReceiveData(operId, idObj, lResult, lValue, sResult, sResult2);
			break;
			
		case eTotalDisconnected:
			// Unblocked first so the dialog can be cancelled, then closed together with any
			// requote dialog.
			unblock();
			closeBrokerPriceDlg();
			cancel();
			break;
			
		case eAuthorized:
			unblock();
			onQuote();
			break;
			
		case eQuote:
			// Quotes for other symbols, or any quote while a request is pending, are ignored.
			if (idObj == idCurrency && !processing) {
				onQuote();
				chartView.onReceiveData(operId, idObj, lResult, lValue, sResult, sResult2);
			}
			break;
			
		case eQuoteSubscribe:
			// Handles only a successful subscription result with idObj 0, rebuilding the list and
			// taking the first subscribed currency in storage order when idCurrency is unset.
			if (lResult == 0 && idObj == 0) {
				adpSymbol.clear();
				
				for (Storage.TCurrency curr : kernel.storage.currencies.values()) {
					if(!curr.isSubscribed()) continue;
					adpSymbol.add(new ListItem(curr.name, curr.id));
					if (Common.Is_NL(idCurrency)) idCurrency = curr.id;
				}

				adpSymbol.sort(cmpSymbol);
				cmbSymbol.setAdapter(adpSymbol);
				
				if (!Common.Is_NL(idCurrency)) {
					for (int i=0; i<adpSymbol.getCount(); i++) {
						if (adpSymbol.getItem(i).toID() == idCurrency) {
							cmbSymbol.setSelection(i, true);
							break;
						}
					}
				} else {
					idCurrency = adpSymbol.getItem(0).toID();
					cmbSymbol.setSelection(0, true);
				}
				
				onSelchangeComboSymbol();
				
				if (!processing)
					unblock();
			}
			break;
			
		case eMakeDeal:
			closeBrokerPriceDlg();
			
			// A zero result means the deal succeeded: the dialog closes and, if enabled, the
			// success text is shown.
			if (lResult == 0) {
				cancel();
				if (kernel.show_deal_res) kernel.showDealSuccess(sResult2);
			}
			
			else {
				// The error text is shown only when Common.ParseBigID2 yields 0; the form is
				// unblocked in every failure case.
				int iError = Common.ParseBigID2(lResult);
				if (iError == 0) {
					String sTmp = kernel.loadString(R.string.IDS_DEAL_ERROR);
					if (sResult2.length()>0) sTmp += "\n" + kernel.loadString(R.string.IDS_REASON_IS) + "\n" + sResult2;
					kernel.showError(sTmp);
				}
				
				unblock();
			}
			
			break;
			
		case eNewBrokerPrice:
			// A zero result is a rejection: the form is unblocked and the reason, if any, is
			// appended to the error.
			if (lResult == 0) {
				closeBrokerPriceDlg();
				unblock();
				
				String sErr = kernel.loadString(R.string.IDS_DEAL_ERROR);
				if (sResult2.length()>0) sErr += "\n" + kernel.loadString(R.string.IDS_REASON_IS) + "\n" + sResult2;
				kernel.showError(sErr);
				
			} else {
				// The new price is taken from sResult for buy and sResult2 for sell, matching the
				// side of the pending request.
				String mess = wasBuy ? sResult : sResult2;
	
				String deal_desc = String.format(Locale.ENGLISH, "%1$s: " + kernel.loadString(R.string.IDS_INSTRUMENT_) + " - %2$s, " + kernel.loadString(R.string.IDS_VOLUME_) + " - %3$s, "+kernel.loadString(R.string.IDS_PRICE_)
						+" - %4$s, %5$s", kernel.loadString(wasBuy ? R.string.IDS_BUY_B_VERB : R.string.IDS_SELL_B_VERB), currency.name, Common.toString(volume), Common.toString(price, currency.decDigCount), kernel.loadString(isLock ? R.string.IDS_LOCK_ : R.string.IDS_NO_LOCK_));
				
				deal_desc = kernel.getNewPriceDealDescription(deal_desc, mess, chkStopLoss.isChecked() || chkTakeProfit.isChecked());
				
				broker_price_dlg = new BrokerPriceDlg(kernel, currency.id, (int)lValue, lResult, deal_desc, wasBuy ? Common.toFloat(sResult) : Common.toFloat(sResult2), kernel.loadString(wasBuy ? R.string.IDS_BUY_B_VERB : R.string.IDS_SELL_B_VERB), wasBuy, idObj);
				broker_price_dlg.setOnDismissListener(new DialogInterface.OnDismissListener(){

					public void onDismiss(DialogInterface dialog) {
						// Only a cancelled requote unblocks here; other dismissals wait for a
						// later deal result.
						if (((BrokerPriceDlg)dialog).isPriceCancelled) {
							unblock();
						}
					} });
				broker_price_dlg.show();
			}
			break;
			
		default:
			chartView.onReceiveData(operId, idObj, lResult, lValue, sResult, sResult2);
			return false;
		}
		
		return true;
	}
	
	/**
	 * Spinner entry whose toString gives the name shown by the adapter, while toID returns the
	 * currency id used for selection.
	 */
	public class ListItem
	{
		String name;
		int id;
		
		public ListItem(String _name, int _id) {
			name = _name;
			id = _id;
		}
		
		public String toString()
		{
			return name;
		}
		
		public int toID()
		{
			return id;
		}
	}

}
