/*
 * Runs a dialog that places a new activation order or edits an existing one: a main trigger price
 * plus a first linked order and an optional second one, each with its own price, volume, direction
 * and lock, with a shared duration and an OCO flag. setOrder or editOrder picks the mode and shows
 * the dialog. onCreate binds the views and listeners, sizes the side chart on phones, sets up the
 * custom keyboard and calls onInitDialog to fill the combos and fields. Edits to the inputs
 * rebuild the description text through setDescription. OK validates, sends the request through the
 * kernel and blocks the controls until onReceiveData gets the result, which either closes the
 * dialog or unblocks it for another try. idCurrency, currency, isEditing, processing and the
 * cached ask, bid and tradeState are shared by all of these steps.
 */
package com.ixdavel.tt.ui;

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
import com.ixdavel.tt.Storage.TCurrency;
import com.ixdavel.tt.Storage.TOrder;
import com.ixdavel.tt.TTMain;
import com.ixdavel.tt.trans.Common;

import java.util.Comparator;
import java.util.Locale;
import java.util.Vector;

/**
 * Activation order dialog; the kernel, the requestID field and showDialog come from CustomDialog.
 */
public class ActivationOrderDlg extends CustomDialog {
    CustomKeyboard customKeyboard;
    ChartViewEx chartView;
    /**
     * Toggles the horizontal scroll that reveals the chart in landscape; stays null on tablets,
     * where no scroll layout is set up.
     */
    Button scrollButton = null;
    /**
     * True while the layout is scrolled to scrollX, which decides the next animation target and
     * the button icon.
     */
    boolean scrolledX = false;
    
    TextView stcTitle;
    Spinner cmbSymbol;
    Button btnSymbol;
    TextView stcMarket;
    EditTextEx edtPrice;
    Spinner cmbDuration;
    CheckBox chkOCO;
    EditTextEx edtPrice1;
    EditTextEx edtVolume1;
    Spinner cmbDirection1;
    CheckBox chkLock1;
    CheckBox chkOrder2;
    EditTextEx edtPrice2;
    EditTextEx edtVolume2;
    Spinner cmbDirection2;
    CheckBox chkLock2;
    Button btnOK;
    Button btnCancel;
    
    /**
     * Field initializers run after the CustomDialog constructor, so kernel is already set when
     * these adapters are built.
     */
    ArrayAdapter<ListItem> adpSymbol = new ArrayAdapter<ListItem>(kernel, R.layout.support_simple_spinner_dropdown_item);
    ArrayAdapter<ListItem> adpDuration = new ArrayAdapter<ListItem>(kernel, R.layout.support_simple_spinner_dropdown_item);
    ArrayAdapter<ListItem> adpDirection1 = new ArrayAdapter<ListItem>(kernel, R.layout.support_simple_spinner_dropdown_item);
    ArrayAdapter<ListItem> adpDirection2 = new ArrayAdapter<ListItem>(kernel, R.layout.support_simple_spinner_dropdown_item);
    /**
     * Keeps the symbol list alphabetical whenever it is rebuilt.
     */
    EmpComparator cmpSymbol = new EmpComparator();
    
    /**
     * Server ids of the orders being edited; they hold the null marker until fillActivation,
     * fillOrder1 or fillOrder2 copies a real id in.
     */
    public long activationOrderID;
    public long order1ID;
    public long order2ID;
    public int idCurrency;
    /**
     * Reset to 0 by onInitDialog.
     */
    public int result;
    /**
     * True between block and the server reply; while set, quotes do not refresh the prices and
     * Back does not cancel the dialog.
     */
    boolean processing;
    /**
     * Last market prices shown in stcMarket; setMarketPrices redraws only when these differ from
     * the currency, so resetting them forces a redraw.
     */
    float ask, bid;
    int tradeState = 0;
    /**
     * Trade state the market text was last built for; starts at 0 so the first real state counts
     * as a change.
     */
    boolean isPriceSetted;
    
    String description;
    
    /**
     * Copies of the linked orders in edit mode; new mode keeps these empty orders, whose Lock
     * flags unblock still reads.
     */
    TOrder order1 = kernel.storage.new TOrder(), order2 = kernel.storage.new TOrder();
    /**
     * Set only by editOrder; it switches onInitDialog, onSelchangeComboSymbol and unblock into
     * edit behaviour.
     */
    boolean isEditing = false;
    TCurrency currency;
    TOrder activationOrder;
    /**
     * When false, the next check of chkOrder2 copies order 1's price, volume and lock into order
     * 2; when true, order 2's current values are kept.
     */
    boolean isOrder2CheckedFirstTime = false;
    
    /**
     * Pixels the horizontal layout must scroll to show all of the chart; 0 or less means no scroll
     * button is shown.
     */
    int scrollX;
    
    public ActivationOrderDlg(TTMain kernelContext) {
        super(kernelContext, kernelContext.getThemeId(true));
        adpSymbol.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
        adpDuration.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
        adpDirection1.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
        adpDirection2.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
        // Starts every id and price in the null marker state that Common.Is_NL tests for
        // elsewhere.
        activationOrderID = Common.Set_NL(activationOrderID);
        order1ID = Common.Set_NL(order1ID);
        order2ID = Common.Set_NL(order2ID);
        idCurrency = Common.Set_NL(idCurrency);
        ask = Common.Set_NL(ask);
        bid = Common.Set_NL(bid);
        kernel.chartView.saveStates();
    }
    
    @Override
    public void onConfigurationChanged() {
        super.onConfigurationChanged();
        final int orientation = kernel.getResources().getConfiguration().orientation;
        final boolean portrait = (orientation == Configuration.ORIENTATION_PORTRAIT);
        View chartViewLayout = findViewById(R.id.chart_view); 
        if (chartViewLayout != null) {
            chartViewLayout.setVisibility(portrait ? View.GONE : View.VISIBLE);
            if (scrollButton != null) {
                scrollButton.setVisibility((!portrait && scrollX > 0) ? View.VISIBLE : View.GONE);
                // Portrait hides the chart, so any scroll offset is dropped and the icon goes back
                // to its unscrolled form to stay in step with scrolledX.
                if (portrait) {
                    scrolledX = false;
                    findViewById(R.id.hlinear).setScrollX(0);
                    scrollButton.setBackgroundDrawable(kernel.getResources().getDrawable(R.drawable.icon_324_t));
                }
            }
    	}
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activation_order_dlg);
		// On tablets the window gets a semitransparent background instead of the phone
		// side-by-side layout built below.
		if(kernel.isTabled){
		    getWindow().setBackgroundDrawable(new ColorDrawable(kernel.getResources().getColor(R.color.COLOR_SEMITRANSPARENT))); 
		}
		
		stcTitle = (TextView)findViewById(R.id.stcTitle);
		// Sends the title text from the layout through setTitle so the window title and stcTitle
		// match from the start.
		setTitle(stcTitle.getText());
		
		cmbSymbol = (Spinner)findViewById(R.id.cmbSymbol);
		btnSymbol = (Button)findViewById(R.id.btnSymbol);
		stcMarket = (TextView)findViewById(R.id.stcMarket);
		edtPrice = (EditTextEx)findViewById(R.id.edtPrice);
		cmbDuration = (Spinner)findViewById(R.id.cmbDuration);
		chkOCO = (CheckBox)findViewById(R.id.chkOCO);
		edtPrice1 = (EditTextEx)findViewById(R.id.edtPrice1); 
		edtVolume1 = (EditTextEx)findViewById(R.id.edtVolume1);
		cmbDirection1 = (Spinner)findViewById(R.id.cmbDirection1);
		chkLock1 = (CheckBox)findViewById(R.id.chkLock1);
		chkOrder2 = (CheckBox)findViewById(R.id.chkOrder2);
		edtPrice2 = (EditTextEx)findViewById(R.id.edtPrice2);
		edtVolume2 = (EditTextEx)findViewById(R.id.edtVolume2);
		cmbDirection2 = (Spinner)findViewById(R.id.cmbDirection2);
		chkLock2 = (CheckBox)findViewById(R.id.chkLock2);
		btnOK = (Button)findViewById(R.id.btnOK);
		btnCancel = (Button)findViewById(R.id.btnCancel);

		// A separate chart for this dialog; it gets the currency in onInitDialog and forwarded
		// quote and disconnect events in onReceiveData.
		chartView = new ChartViewEx(kernel, this);
		
		cmbSymbol.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				onSelchangeComboSymbol();
			}
			public void onNothingSelected(AdapterView<?> parent) {}
		});
		// Opens the currency browser in selection mode so the user can pick or subscribe a symbol,
		// then rebuilds the symbol list when it closes.
		btnSymbol.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hidden first so the custom keyboard does not stay above the browser dialog.
                customKeyboard.hideCustomKeyboard();
                final CurrenciesBrowserDlg dlg = new CurrenciesBrowserDlg();
                Bundle argumets = new Bundle();
                argumets.putBoolean("select_mode", true);
                argumets.putBoolean("dontProcessOnDismiss", true);
                dlg.setArguments(argumets);
                dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        dlg.onDismiss();
                        // An id of 0 means nothing was picked, so the current symbol stays.
                        if (dlg.idCurrency != 0) idCurrency = dlg.idCurrency;
                        // Rebuilt from the subscribed currencies as they are after the browser
                        // closes, then sorted and selected again the same way as in onInitDialog.
                        adpSymbol.clear();
                        for (TCurrency c: kernel.storage.currencies.values()) {
                            if (!c.isSubscribed()) continue;
                            adpSymbol.add(new ListItem(c.name, c.id));
                        }
                        adpSymbol.sort(cmpSymbol);
                        cmbSymbol.setAdapter(adpSymbol);
                        if (!Common.Is_NL(idCurrency)) {	
                            for (int i = 0; i < adpSymbol.getCount(); i ++)
                                if (adpSymbol.getItem(i).toID() == idCurrency) {
                                    cmbSymbol.setSelection(i, true);
                                    break;
                                }
                        } else {
                            idCurrency = adpSymbol.getItem(0).toID();
                            cmbSymbol.setSelection(0, true);
                        }
                        // Called directly as well so prices and the description refresh even when
                        // the spinner position does not change.
                        onSelchangeComboSymbol();
                    }
                });
                dlg.show(kernel.getSupportFragmentManager(), "CurrenciesBrowserDlg");
            }
        });// btnSymbol
		
		chkOCO.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onCheckOCO();
			}
		});// chkOCO
		chkLock1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onCheckLock1();
			}
		});// chkLock1
		cmbDirection1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				onSelchangeComboDirection1();
			}
			public void onNothingSelected(AdapterView<?> parent) {}
		});// cmbDirection1
		chkOrder2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onCheckOrder2();
			}
		});// chkOrder2
		chkLock2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onCheckLock2();
			}
		});// chkLock2
		cmbDirection2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				onSelchangeComboDirection2();
			}
			public void onNothingSelected(AdapterView<?> parent) {}
		});// cmbDirection2
		btnOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onOrderOk();
			}
		});// btnOK
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancel();
			}
		});// btnCancel
		
        // Phones get a side-by-side layout: the form is as wide as the short screen side and the
        // chart takes the rest, with horizontal scrolling when both do not fit. Example at 240 dpi
        // on 800x480: scale 1.5, min_view_width 123, padding 6, current_menu_width 794, maxw 474,
        // wcv = max(369, 320) = 369, so scrollX = 474 + 369 - 794 = 49 and the button is shown.
        if (!kernel.isTabled) {
            DisplayMetrics dm = new DisplayMetrics();
            kernel.getWindowManager().getDefaultDisplay().getMetrics(dm);
            float scale = dm.densityDpi / 160f;
            int min_view_width = Math.round(82 * scale);
            final int orientation = kernel.getResources().getConfiguration().orientation;
            final boolean landscape = (orientation != Configuration.ORIENTATION_PORTRAIT);
            int max_width = Math.max(dm.heightPixels, dm.widthPixels);
            int padding =  (int)(4 * scale);
            int current_menu_width = max_width - padding;
            
            int w = Math.min(dm.heightPixels, dm.widthPixels) - padding;
            int maxw = Math.min(current_menu_width, w);
            
            // The chart is at least three minimum views wide but never more than 80% of the long
            // side.
            int wcv = Math.max(min_view_width * 3, current_menu_width - maxw);
            wcv = (int)Math.min(wcv, 0.8 * current_menu_width);
            
            // Overflow of form plus chart beyond the long side; at 1920x1080 and 320 dpi this is
            // 1072 + 840 - 1912 = 0, so no scrolling.
            scrollX = maxw + wcv - current_menu_width;
            
            findViewById(R.id.scrollView).getLayoutParams().width = maxw;
            findViewById(R.id.chart_view).getLayoutParams().width = wcv;
            findViewById(R.id.chart_view).setVisibility(landscape ? View.VISIBLE : View.GONE);
            scrollButton = (Button)findViewById(R.id.scrollButton);
            if (scrollButton != null) {
                scrollButton.setVisibility((landscape && scrollX > 0) ? View.VISIBLE : View.GONE);                
                scrollButton.setBackgroundDrawable(kernel.getResources().getDrawable(R.drawable.icon_324_t));
                scrollButton.setOnClickListener(new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        // Orientation is read again on each click because the device may have
                        // turned since the listener was set.
                        int orientation = kernel.getResources().getConfiguration().orientation;
                        boolean landscape = (orientation != Configuration.ORIENTATION_PORTRAIT);
                        if (landscape && scrollX > 0) {                            
                            // Scrolls to the overflow when not yet scrolled, back to 0 when
                            // scrolled, animating the view's scrollX property over 400 ms.
                            int newPos = scrolledX ? 0 : scrollX;
                            LinearLayout view = (LinearLayout)findViewById(R.id.hlinear);
                            AnimatorSet animSet = new AnimatorSet();
                            animSet.setDuration(400);
                            ObjectAnimator anim3 = ObjectAnimator.ofInt(view, "scrollX", newPos);
                            animSet.playTogether(anim3);
                            animSet.start();
                            
                            scrolledX = !scrolledX;
                            int res = scrolledX ? R.drawable.icon_323_t : R.drawable.icon_324_t;
                            scrollButton.setBackgroundDrawable(kernel.getResources().getDrawable(res));
                        }
                    }
                });
            }
        }// !kernel.isTabled
        
		// The keyboard must exist before onInitDialog, which registers edtPrice with it and calls
		// initSelection through onSelchangeComboSymbol.
		initKeyboard();
		onInitDialog();
	}
	
	@Override
	public void initKeyboard() {
        // Only order fields are registered here; edtPrice is registered later by onInitDialog when
        // the main price is editable.
        customKeyboard = new CustomKeyboard(this);
        customKeyboard.registerEditText(edtVolume1);
        customKeyboard.registerEditText(edtVolume2);
        customKeyboard.registerEditText(edtPrice1);
        customKeyboard.registerEditText(edtPrice2);
        customKeyboard.setOnCustomKeyboardListener(new OnCustomKeyboardListener() {
            @Override
            public Vector<String> OnHistory(View view) {
                // Volume fields share the kernel's typed-value history; price fields get none.
                return (view == edtVolume1 || view == edtVolume2) ? kernel.historyKB : null;
            }
            @Override
            public void appendHistory(View view, String s) {
                // Keeps at most ten distinct volume strings, newest first; a value already present
                // is not moved, and when the list is full the oldest at index 9 is dropped before
                // the insert.
                if (view != edtVolume1 && view != edtVolume2) return;
                for (int i = 0; i < kernel.historyKB.size(); i++) {
                    if (kernel.historyKB.get(i).equals(s)) return;
                }
                if (kernel.historyKB.size() == 10) kernel.historyKB.remove(9);
                kernel.historyKB.insertElementAt(s, 0);
            }
            @Override
            public boolean isVolumeEdit(View view) {
                return (view == edtVolume1 || view == edtVolume2);
            }
            @Override
            public int getResolution(View view) {
                // Volumes use two decimals; prices use the selected currency's digit count.
                if (view == edtVolume1 || view == edtVolume2) return 2;
                return kernel.storage.getCurrency(idCurrency).decDigCount;
            }
            @Override
            public boolean isStandartKeyboard(View view) {
                // The choice between the system and the custom keyboard is stored in the kernel
                // separately for volumes and prices, so it carries over to other dialogs.
                return ((view == edtVolume1 || view == edtVolume2) ? kernel.volumeStandartKB : kernel.priceStandartKB);
            }
            @Override
            public void setStandartKeyboard(View view, boolean b) {
                if (view == edtVolume1 || view == edtVolume2) {
                    kernel.volumeStandartKB = b;
                    return;
                }
                kernel.priceStandartKB = b;
            }
            public View getCurrentFocus() {
                return ActivationOrderDlg.this.getCurrentFocus();
            }
            @Override
            public void setNextFocusable(View view) {
                ((InputMethodManager) kernel.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(view, 0);
            }
            @Override
            public View getNextFocusable(View view) {
                // Focus moves edtPrice, edtVolume1, edtPrice1, edtVolume2, edtPrice2 and then
                // ends. Disabled fields are skipped by recursion, so with order 2 unchecked
                // edtPrice1 leads past both disabled order 2 fields to null.
                View nextFocusable = null;
                if (view == edtPrice) {
                    nextFocusable = edtVolume1;
                } else if (view == edtVolume1) {
                    nextFocusable = edtPrice1;
                } else if (view == edtPrice1) {
                    nextFocusable = edtVolume2;
                } else if (view == edtVolume2) {
                    nextFocusable = edtPrice2;
                }
                return (nextFocusable != null && !nextFocusable.isEnabled()) ? getNextFocusable(nextFocusable) : nextFocusable;
            }
            @Override
            public String loadString(int uid) {
                return kernel.loadString(uid);
            }
        });
    }
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
    public void onBackPressed() {
        // Back first closes the custom keyboard; the dialog is cancelled only when no request is
        // waiting for a reply.
        if (customKeyboard.isCustomKeyboardVisible()) customKeyboard.hideCustomKeyboard();
        else if (!processing) cancel();
    }
	
	public void setOrder() {
		showDialog();
	}
	
	/**
	 * Must be called before the dialog content is created, because onInitDialog reads isEditing
	 * and the copies made here. SubType 1 marks the main activation order, whose linked orders
	 * arrive as order1 and order2; when only the second reference is set, that order fills the
	 * first slot. Any other SubType makes the given order itself order 1.
	 */
	public void editOrder(TOrder order, TOrder order1, TOrder order2) {
		activationOrder = kernel.storage.new TOrder(order);
		if (order.SubType == 1) {
			activationOrder = kernel.storage.new TOrder(order);  
			if (!Common.Is_NL(order.IdRefOrder1)) this.order1 = kernel.storage.new TOrder(order1);
			if (!Common.Is_NL(order.IdRefOrder2)) {
				if (!Common.Is_NL(order.IdRefOrder1)) this.order2 = kernel.storage.new TOrder(order2);
				else this.order1 = kernel.storage.new TOrder(order2);
			}
		} else {
			this.order1 = kernel.storage.new TOrder(order);
			if (!Common.Is_NL(order.IdRefOrder2)) this.order2 = kernel.storage.new TOrder(order2);
		}
		// The symbol is taken from order 1, and editing later locks the symbol controls so it
		// cannot change.
		idCurrency = this.order1.IdCurrency;
		isEditing = true;
		showDialog();
	}
	
	void fillActivation(TOrder order) {
		// Matches the stored duration id against the combo items (2 GTC, 1 daily).
		for (int i = 0; i < adpDuration.getCount(); i ++) if (adpDuration.getItem(i).toID() == order.Duration) {
			cmbDuration.setSelection(i, true);
			break;
		}
		cmbDuration.setEnabled(true);
		// Writing the main price also makes the main price field editable again.
		edtPrice.setText(Common.toString(order.PriceABS, currency.decDigCount, false));
		edtPrice.setEnabled(true);
		// Storing the id here is what marks the edit as having a main activation order for
		// onFinish, onOrderOk and unblock.
		activationOrderID = order.IdOrder;
	}
	
	void fillOrder1(TOrder order) {
		for (int i = 0; i < adpDuration.getCount(); i ++) if (adpDuration.getItem(i).toID() == order.Duration) {
			cmbDuration.setSelection(i, true);
			break;
		}
		// Direction combo ids are 1 for buy and 0 for sell, so the order's Buy flag maps straight
		// onto them.
		for (int i = 0; i < adpDirection1.getCount(); i ++) if (adpDirection1.getItem(i).toID() == (order.Buy ? 1 : 0)) {
			cmbDirection1.setSelection(i, true);
			break;
		}
		edtPrice1.setText(Common.toString(order.PriceABS, currency.decDigCount, false));
		edtVolume1.setText(Common.toString(order.Vol1ABS, false));
		chkLock1.setChecked(order.Lock);
		// An order that already has a lock keeps its checkbox usable even when locking is turned
		// off in the kernel.
		chkLock1.setEnabled((order.Lock || kernel.use_lock) ? true : false);
		// OCO is shown as checked when the order refers to a second order.
		chkOCO.setChecked(!Common.Is_NL(order.IdRefOrder2));
		order1ID = order.IdOrder;
	}
	
	void fillOrder2(TOrder order) {
		for (int i = 0; i < adpDuration.getCount(); i ++) if (adpDuration.getItem(i).toID() == order.Duration) {
			cmbDuration.setSelection(i, true);
			break;
		}
		for (int i = 0; i < adpDirection2.getCount(); i ++) if (adpDirection2.getItem(i).toID() == (order.Buy ? 1 : 0)) {
			cmbDirection2.setSelection(i, true);
			break;
		}
		edtPrice2.setText(Common.toString(order.PriceABS, currency.decDigCount, false));
		edtVolume2.setText(Common.toString(order.Vol1ABS, false));
		chkLock2.setChecked(order.Lock);
		chkLock2.setEnabled((order.Lock || kernel.use_lock) ? true : false);
		order2ID = order.IdOrder;
		chkOrder2.setChecked(true);
		// Marks order 2 as already filled so a later onCheckOrder2 does not overwrite the loaded
		// values with order 1's.
		isOrder2CheckedFirstTime = true;
	}
	
	@Override
	public void onDismiss() {
	    // Chart state is saved before the base class handles the dismiss.
	    chartView.saveStates();
	    super.onDismiss();
	}
	
	@Override
	public void setTitle(CharSequence title){
	    super.setTitle(title);
	    // Mirrors the title into the in-layout text view so both show the same progress or mode
	    // text.
	    stcTitle.setText(title);
	}
	
	/*********Dialog Handler**********/
	public void onInitDialog() {
	    // Resets the per-show state and refills the adapters; ask and bid go back to the null
	    // marker so the first setMarketPrices call always draws.
	    result = 0;
	    processing = false;
	    
	    ask = Common.Set_NL(ask);
	    bid = Common.Set_NL(bid);
	    tradeState = 0;
	    
        adpSymbol.clear();
        for (TCurrency c: kernel.storage.currencies.values()) {
            if (!c.isSubscribed()) continue;
            adpSymbol.add(new ListItem(c.name, c.id));
        }
        adpSymbol.sort(cmpSymbol);
        cmbSymbol.setAdapter(adpSymbol);

		// Duration ids are 2 for GTC and 1 for daily; kernel.duration picks the default, and GTC
		// is used when it is unset.
		adpDuration.add(new ListItem(kernel.loadString(R.string.IDS_GTC), 2));
		adpDuration.add(new ListItem(kernel.loadString(R.string.IDS_DAILY), 1));
		cmbDuration.setAdapter(adpDuration);
		byte dwDuration = kernel.duration;
		if (Common.Is_NL(dwDuration)) dwDuration = 2;
		
		// Both volumes start at the kernel's default volume.
		edtVolume1.setText(Common.toString(kernel.volume_start, false));
		edtVolume2.setText(Common.toString(kernel.volume_start, false));

		adpDirection1.add(new ListItem(kernel.loadString(R.string.IDS_BUY_VERB), 1));
		adpDirection1.add(new ListItem(kernel.loadString(R.string.IDS_SELL_VERB), 0));
		cmbDirection1.setAdapter(adpDirection1);
		
		adpDirection2.add(new ListItem(kernel.loadString(R.string.IDS_BUY_VERB), 1));
		adpDirection2.add(new ListItem(kernel.loadString(R.string.IDS_SELL_VERB), 0));
		cmbDirection2.setAdapter(adpDirection2);
		
		// A preset currency is looked up in the sorted list; when none is set, the first sorted
		// subscribed symbol is used.
		if (!Common.Is_NL(idCurrency)) {	
			for (int i = 0; i < adpSymbol.getCount(); i ++)
				if (adpSymbol.getItem(i).toID() == idCurrency) {
					cmbSymbol.setSelection(i, true);
					onSelchangeComboSymbol();
					break;
				}
		} else {
			idCurrency = adpSymbol.getItem(0).toID();
			cmbSymbol.setSelection(0, true);
		}
		for (int i = 0; i < adpDuration.getCount(); i ++) {
			if (adpDuration.getItem(i).toID() == dwDuration) {
				cmbDuration.setSelection(i, true);
				break;
			}
		}
		cmbDirection1.setSelection(0, true);
		cmbDirection2.setSelection(0, true);
		
		// Order 2 starts unchecked; edit mode checks it again in fillOrder2 when a second order
		// exists.
		chkOrder2.setChecked(false);
		
		if (!isEditing) {
			setTitle(kernel.loadString(R.string.IDS_SET_ACT_ORDER_FIELD));
			// Prefills the prices from the current quote, then the lock checkboxes follow
			// kernel.use_lock and default to kernel.lock.
			onSelchangeComboSymbol();
			if (kernel.use_lock) {
				chkLock1.setEnabled(true);
				chkLock1.setChecked(kernel.lock);
				chkLock2.setEnabled(true);
				chkLock2.setChecked(kernel.lock);
			} else {
				chkLock1.setEnabled(false);
				chkLock2.setEnabled(false);
			}
			// Applies the unchecked order 2 state, which disables its fields and the OCO box.
			onCheckOrder2();
			customKeyboard.registerEditText(edtPrice);
            edtPrice.requestFocus();
		} else {
			setTitle(kernel.loadString(R.string.IDS_EDIT_ACT_ORDER_FIELD));
			cmbSymbol.setEnabled(false);
			btnSymbol.setEnabled(false);
			cmbSymbol.setEnabled(false);
			btnSymbol.setEnabled(false);
			
			// Refills the fields with the same slot rules editOrder used to store the copies.
			if (activationOrder.SubType == 1) {  
				fillActivation(activationOrder);
				if (!Common.Is_NL(activationOrder.IdRefOrder1)) fillOrder1(order1);
				if (!Common.Is_NL(activationOrder.IdRefOrder2)) {
					if (!Common.Is_NL(activationOrder.IdRefOrder1)) fillOrder2(order2);
					else fillOrder1(order1);
				}
			} else {
				fillOrder1(activationOrder);
				if (!Common.Is_NL(activationOrder.IdRefOrder2)) fillOrder2(order2);
			}
			
			// If either loaded order holds a lock, both lock boxes stay usable so the lock can be
			// removed.
			if (chkLock1.isChecked() || chkLock2.isChecked()) {
				chkLock1.setEnabled(true);
				chkLock2.setEnabled(true);
			}
			
			onCheckOrder2();
			chkOrder2.setEnabled(true);
			// Without a main activation order, the second order cannot be added while editing.
			if (Common.Is_NL(activationOrderID)) if (!chkOrder2.isChecked()) chkOrder2.setEnabled(false); 
			
			// A main activation id of 0 means the main price cannot be changed, so editing starts
			// at the first order's volume.
			if (activationOrderID == 0) {
				chkOrder2.setEnabled(!Common.Is_NL(activationOrder.IdRefOrder2));
				edtPrice.setEnabled(false);
				edtVolume1.requestFocus();
			} else {
				customKeyboard.registerEditText(edtPrice);
                edtPrice.requestFocus();
			}
			
			isPriceSetted = false;
		}
		// After setup, the next check of order 2 copies order 1's values again.
		isOrder2CheckedFirstTime = false;
		
		setMarketPrices();
		setDescription();
		chartView.setCurrencyDirectly(idCurrency);
	}
	
	/**
	 * Handles a new symbol choice: it updates idCurrency and currency and, only in new mode,
	 * prefills prices from the quote. A buy order 1 starts at the ask and a sell at the bid, and
	 * the main price always starts at the bid.
	 */
	private void onSelchangeComboSymbol() {
		int iSymbol = cmbSymbol.getSelectedItemPosition();
		if (iSymbol < 0) return;
		idCurrency = adpSymbol.getItem(iSymbol).toID();
		currency = kernel.storage.getCurrency(idCurrency);
		if (currency.valid()) {
			if (!isEditing) {
				edtPrice.setText(Common.toString(currency.bid, currency.decDigCount, false));
				boolean dir1 = (adpDirection1.getItem(cmbDirection1.getSelectedItemPosition()).toID() == 1);
				if (dir1) edtPrice1.setText(Common.toString(currency.ask, currency.decDigCount, false));
				else edtPrice1.setText(Common.toString(currency.bid, currency.decDigCount, false));
				// An unchecked order 2 is reset to zero price and volume so stale values from the
				// previous symbol are not kept.
				if (!chkOrder2.isChecked()) {
					edtVolume2.setText(Common.toString(0.0, false));
					edtPrice2.setText(Common.toString(0.0F, currency.decDigCount));
					isOrder2CheckedFirstTime = false;
				}
				else {
				    isOrder2CheckedFirstTime = true;
				    boolean dir2 = (adpDirection2.getItem(cmbDirection2.getSelectedItemPosition()).toID() == 1);
				    if (dir2) edtPrice2.setText(Common.toString(currency.ask, currency.decDigCount, false));
				    else edtPrice2.setText(Common.toString(currency.bid, currency.decDigCount, false));
				}
			}
			// Clearing the cache forces setMarketPrices to redraw for the new symbol even if its
			// prices equal the old ones.
			ask = Common.Set_NL(ask);
			bid = Common.Set_NL(bid);
			setMarketPrices();
			setDescription();
			isPriceSetted = false;
			customKeyboard.initSelection(null);
		}
		// The chart follows the selection even when the currency is not valid.
		chartView.setCurrency(idCurrency);
	}
	
	private void onCheckOCO() {
		if (Common.Is_NL(idCurrency)) return;
		setDescription();
	}
	
	private void onCheckLock1() {
		if (Common.Is_NL(idCurrency)) return;
		setDescription();
	}
	
	/**
	 * Enables or disables every order 2 control and OCO together. The lock box follows chkLock1's
	 * state because both depend on the same lock setting.
	 */
	private void onCheckOrder2() {
		if (Common.Is_NL(idCurrency)) return;
		if (chkOrder2.isChecked())	{
			edtVolume2.setEnabled(true);
			edtPrice2.setEnabled(true);
			chkLock2.setEnabled(chkLock1.isEnabled());
			cmbDirection2.setEnabled(true);
			chkOCO.setEnabled(true);
			// On the first check, order 2 starts as a copy of order 1, and its lock defaults to
			// kernel.lock.
			if (!isOrder2CheckedFirstTime) {
				edtPrice2.setText(edtPrice1.getText().toString());
				edtVolume2.setText(edtVolume1.getText().toString());
				if (chkLock2.isEnabled()) chkLock2.setChecked(kernel.lock);
			}
		} else {
			edtVolume2.setEnabled(false);
			edtPrice2.setEnabled(false);
			chkLock2.setEnabled(false);
			cmbDirection2.setEnabled(false);
			chkOCO.setEnabled(false);
		}
		isOrder2CheckedFirstTime = true;
		setDescription();
	}
	
	private void onCheckLock2() {
		if (Common.Is_NL(idCurrency)) return;
		setDescription();
	}
	
	private void onSelchangeComboDirection1() {
		if (Common.Is_NL(idCurrency)) return;
		setDescription();
	}
	
	private void onSelchangeComboDirection2() {
		if (Common.Is_NL(idCurrency)) return;
		setDescription();
	}
	
	/**
	 * Redraws the market line and OK button only when ask, bid or trade state changed. Trading
	 * shows bid/ask and enables OK; close-only shows text and disables OK; any other state shows
	 * out-of-trade, disables OK and clears the cache so the next quote is drawn.
	 */
	private void setMarketPrices() {
		if (Common.Is_NL(idCurrency)) return;
		if (ask != currency.ask || bid != currency.bid || tradeState != currency.tradeState) {
			tradeState = currency.tradeState;
			if (Common.isTradeEnabled(tradeState)) {
				ask = currency.ask;
			    bid = currency.bid;
				stcMarket.setText(Common.toPrice(bid, ask, currency.decDigCount, currency.smallDigCount));
				if (!btnOK.isEnabled()) btnOK.setEnabled(true);
			} else if (Common.isCloseOnly(tradeState)) {
				ask = currency.ask;
				bid = currency.bid;
				stcMarket.setText(kernel.loadString(R.string.IDS_CLOSE_ONLY));
				if (btnOK.isEnabled()) btnOK.setEnabled(false);
			} else {
				ask = Common.Set_NL(ask);
				bid = Common.Set_NL(bid);
				stcMarket.setText(kernel.loadString(R.string.IDS_OUT_OF_TRADE));
				if (btnOK.isEnabled()) btnOK.setEnabled(false);
			}
		}
	}
	
	/**
	 * Builds the text for the trace log and for the request from the current inputs. An order is
	 * "over" when a buy is below the ask or a sell is above the bid; for example, a buy at 1.2000
	 * with ask 1.2050 is over. Editing an order slot with no id never counts as over.
	 */
	private void setDescription() {
		if (Common.Is_NL(idCurrency)) return;
		float price = Common.toFloat(edtPrice.getText().toString());
		boolean dir1 = (adpDirection1.getItem(cmbDirection1.getSelectedItemPosition()).toID() == 1);
		float price1 = Common.toFloat(edtPrice1.getText().toString());
		double volume1 = Common.toDouble(edtVolume1.getText().toString());
		
		boolean over1 = !(isEditing && Common.Is_NL(order1ID)) && ((dir1 ? (price1 < currency.ask) : (price1 > currency.bid)));
		boolean dir2 = (adpDirection2.getItem(cmbDirection1.getSelectedItemPosition()).toID() == 1);
		// values passed when there is no second order
		float price2 = Common._TRATE_NULL_;
		double volume2 = Common._TVOLUME_NULL_;
		boolean over2 = false; 
		if (chkOrder2.isChecked()) {
			dir2 = (adpDirection2.getItem(cmbDirection2.getSelectedItemPosition()).toID() == 1);
			price2 = Common.toFloat(edtPrice2.getText().toString());
			volume2 = Common.toDouble(edtVolume2.getText().toString());
			over2 = !(isEditing && Common.Is_NL(order2ID)) && ((dir2 ? (price2 < currency.ask) : (price2 > currency.bid)));
		}
		description = kernel.getActivationOrderDescription(currency.name, currency.decDigCount,
				        price, true, dir1, over1, chkLock1.isChecked(), volume1, price1,
						chkOrder2.isChecked(), dir2, over2, chkLock2.isChecked(), volume2, price2,
						(byte)adpDuration.getItem(cmbDuration.getSelectedItemPosition()).toID() == 2, chkOCO.isChecked());
	}
	
	/**
	 * Checks each text field and stops at the first failure. The main price is skipped when
	 * editing without a main activation order (id null or 0), and order 2 is checked only when it
	 * is enabled.
	 */
	private boolean onFinish() {
	    if (!isEditing || (!Common.Is_NL(activationOrderID) && activationOrderID != 0)) {
            String price = edtPrice.getText().toString();
            if (!Common.DDV_IsRateValid(kernel, price, R.string.IDS_MAIN_ORDER_PRICE)) return false;
        }
        String price1 = edtPrice1.getText().toString();
        String volume1 = edtVolume1.getText().toString();
        if (!Common.DDV_IsRateValid(kernel, price1, R.string.IDS_FIRST_ORDER_PRICE)) return false;
        if (!Common.DDV_IsVolumeValid(kernel, volume1, R.string.IDS_FIRST_ORDER_VOLUME)) return false;
        
        if (chkOrder2.isChecked()) {
            String price2 = edtPrice2.getText().toString();
            String volume2 = edtVolume2.getText().toString();
            
            if (!Common.DDV_IsRateValid(kernel, price2, R.string.IDS_SECOND_ORDER_PRICE)) return false;
            if (!Common.DDV_IsVolumeValid(kernel, volume2, R.string.IDS_SECOND_ORDER_VOLUME)) return false;
        }
		
		return true;
	}
	
	private String checkInput(boolean first) {
		if (currency.valid()) {
			Common.isTradeEnabled(currency.tradeState);
		}
		return "";
	}
	
	/**
	 * Sends the order. The keyboard is hidden, nothing happens while disconnected, and invalid
	 * input returns before any request is built.
	 */
	private void onOrderOk() {
	    if (customKeyboard.isCustomKeyboardVisible()) customKeyboard.hideCustomKeyboard();
        if (!kernel.isConnected()) return;
        if (!onFinish()) return;
		
		float price = Common.toFloat(edtPrice.getText().toString());
		// The main order is a buy when its price is above the bid (price 1.2100 against bid 1.2000
		// gives true); editing without a main activation order always passes false.
		boolean mainBuy = (price > currency.bid);
		mainBuy = (isEditing && (Common.Is_NL(activationOrderID) || activationOrderID == 0)) ? false : mainBuy;
		
		float price1, price2;
		double volume1, volume2;
		int duration;
		boolean dir1, lock1;
		boolean dir2, lock2;
		boolean oco;
		boolean over1, over2;
		
		String strInput;
		
		strInput = checkInput(false);
		if (strInput.length() > 0) {
			Common.MessageBox(kernel, kernel.loadString(R.string.IDS_INPUT_ERROR) + " - " + strInput);
			return;
		}
		
		if (currency.valid()) {
			duration = adpDuration.getItem(cmbDuration.getSelectedItemPosition()).toID();
			oco = chkOCO.isChecked();
			
			dir1 = (adpDirection1.getItem(cmbDirection1.getSelectedItemPosition()).toID() == 1);
			price1 = Common.toFloat(edtPrice1.getText().toString());
			volume1 = Common.toDouble(edtVolume1.getText().toString());
			lock1 = chkLock1.isChecked();
			
			over1 = !(isEditing && Common.Is_NL(order1ID)) && ((dir1 ? (price1 < currency.ask) : (price1 > currency.bid)));
			
			if (chkOrder2.isChecked()) {
				dir2 = (adpDirection2.getItem(cmbDirection2.getSelectedItemPosition()).toID() == 1);
				price2 = Common.toFloat(edtPrice2.getText().toString());
				volume2 = Common.toDouble(edtVolume2.getText().toString());
				lock2 = chkLock2.isChecked();
				over2 = !(isEditing && Common.Is_NL(order2ID)) && ((dir2 ? (price2 < currency.ask) : (price2 > currency.bid)));
				
			} else {
				// values passed when there is no second order
				dir2 = true;
				price2 = Common._TRATE_NULL_;
				volume2 = Common._TVOLUME_NULL_;
				lock2 = chkLock2.isChecked();
				over2 = false;
			}
			

			// Refreshed just before sending so the description matches the values being sent.
			setDescription();
			
			String traceMsg;
			if (isEditing) {
				
				traceMsg = String.format(Locale.ENGLISH, 
				                kernel.loadStringEx(R.string.IDS_CHANGE_ORDER_REQUEST), 
				                kernel.loadStringEx(R.string.IDS_ACTIVATION))
		                        + " " + description;
				
				// A change request carries the stored ids of the main and linked orders; an
				// activation id of 0 is sent as -1.
				requestID = kernel.changeActivationOrder(
	                    idCurrency, (byte)duration, oco,
				        activationOrderID == 0 ? -1L : activationOrderID,
				                price, false, mainBuy,                 
				        order1ID, price1, volume1, dir1, over1, lock1,
				        chkOrder2.isChecked(), order2ID, price2, volume2, dir2, over2, lock2,
				        description);
			} else {
				traceMsg = String.format(Locale.ENGLISH, 
                            kernel.loadStringEx(R.string.IDS_SET_ORDER_REQUEST), 
                            kernel.loadStringEx(R.string.IDS_ACTIVATION))
                            + " " + description;
				// A new request carries no ids and no over flags.
				requestID = kernel.requestActivationOrder(idCurrency, (byte)duration, oco,
				        price, false, mainBuy,                 
				        price1, volume1, dir1, lock1, 
				        chkOrder2.isChecked(), price2, volume2, dir2, lock2,
				        description);
			}
			kernel.trace(traceMsg);
		} // currency.valid
		
		// Controls stay blocked until onReceiveData handles the reply; with an invalid currency
		// nothing was sent, so nothing is blocked.
		if (currency.valid()) block();
	}
	
	/***********Controller Blocking**********/
	private void block() {
		// Disables every input, Back and outside-touch cancelling while the request is pending,
		// and shows the progress title.
		processing = true;
		setCancelable(false);
		if (isEditing) setTitle(kernel.loadString(R.string.IDS_EDIT_ORDER_P));
		else setTitle(kernel.loadString(R.string.IDS_SET_ORDER_P));
		cmbSymbol.setEnabled(false);
		btnSymbol.setEnabled(false);
		cmbDuration.setEnabled(false);
		edtPrice.setEnabled(false);
		edtPrice1.setEnabled(false);
		edtVolume1.setEnabled(false);
		cmbDirection1.setEnabled(false);
		chkLock1.setEnabled(false);
		chkOrder2.setEnabled(false);
		edtPrice2.setEnabled(false);
		edtVolume2.setEnabled(false);
		cmbDirection2.setEnabled(false);
		chkLock2.setEnabled(false);
		btnOK.setEnabled(false);
		btnCancel.setEnabled(false);
	}
	
	/**
	 * Undoes block after an error or reconnect. The symbol stays fixed when editing, the main
	 * price stays disabled for an edit with activation id 0, order 2 fields and OCO follow
	 * chkOrder2, and OK is enabled only when trading is allowed.
	 */
	void unblock() {
		processing = false;
		setCancelable(true);
		if (!isEditing) {
			cmbSymbol.setEnabled(true);
			btnSymbol.setEnabled(true);
		}
		
		cmbDuration.setEnabled(true);
		edtPrice1.setEnabled(true);
		edtVolume1.setEnabled(true);
		cmbDirection1.setEnabled(true);
		chkLock1.setEnabled(kernel.use_lock || (isEditing && (order1.Lock || order2.Lock)));
		chkOrder2.setEnabled(true);
		if (isEditing && activationOrderID != 0) edtPrice.setEnabled(true);
		else if (!isEditing) edtPrice.setEnabled(true);
		if (chkOrder2.isChecked())
		{
			edtPrice2.setEnabled(true);
			edtVolume2.setEnabled(true);
			cmbDirection2.setEnabled(true);
			chkLock2.setEnabled(kernel.use_lock || (isEditing && (order1.Lock || order2.Lock)));
		}
		chkOCO.setEnabled(chkOrder2.isChecked());
		
		if (Common.isTradeEnabled(currency.tradeState)) btnOK.setEnabled(true);
		btnCancel.setEnabled(true);
		
		if (isEditing) setTitle(kernel.loadString(R.string.IDS_EDIT_ACT_ORDER_FIELD));
		else setTitle(kernel.loadString(R.string.IDS_SET_ACT_ORDER_FIELD));
	}
	
	/**
	 * Disables all controls, Cancel included, but leaves the dialog cancelable so Back can still
	 * close it while offline.
	 */
	private void blockOnDisconnect() {
		processing = false;
		setCancelable(true);
		cmbSymbol.setEnabled(false);
		btnSymbol.setEnabled(false);
		
		cmbDuration.setEnabled(false);
		edtPrice.setEnabled(false);
		edtPrice1.setEnabled(false);
		edtVolume1.setEnabled(false);
		cmbDirection1.setEnabled(false);
		chkLock1.setEnabled(false);
		chkOrder2.setEnabled(false);
		edtPrice2.setEnabled(false);
		edtVolume2.setEnabled(false);
		cmbDirection2.setEnabled(false);
		chkLock2.setEnabled(false);
		btnOK.setEnabled(false);
		btnCancel.setEnabled(false);
		
		if (isEditing) setTitle(kernel.loadString(R.string.IDS_EDIT_ACT_ORDER_FIELD));
		else setTitle(kernel.loadString(R.string.IDS_SET_ACT_ORDER_FIELD));
	}
	
	/**
	 * Tells whether an id belongs to any order loaded in this dialog; ids that hold the null
	 * marker never match.
	 */
	private boolean isEditingOrder(long idOrder) {
		if (!Common.Is_NL(activationOrderID) && activationOrderID == idOrder) return true;
		if (!Common.Is_NL(order1ID) && order1ID == idOrder) return true;
		if (!Common.Is_NL(order2ID) && order2ID == idOrder) return true;
		return false;
	}
	
	private void onQuote() {
	    // No price redraw while a request is pending, which keeps OK disabled.
	    if (!processing) setMarketPrices();
	}
	
	/**Public receive data notifier**/
	@Override
	public boolean onReceiveData(Common.ClOperType op, int flags, int id, long error, long reqID, String str0, String str1, String str2, String str3) {
		int resStr;
		switch (op) {
		case eAuthorized:
			// After a new login the controls come back and the market line is redrawn.
			unblock();
			onQuote();
			break;
		case eTotalDisconnected:
			unblock();
			cancel();
			break;
		case eDisconnected:
		    onQuote();
			blockOnDisconnect();
			chartView.onReceiveData(op, id, error, reqID, str0, str1);
			break;
		case eQuote:
			// Only quotes for the selected currency are used, and none while a request is pending.
			if (id == idCurrency && !processing) {
				onQuote();
				chartView.onReceiveData(op, id, error, reqID, str0, str1);
			}
			break;
		case eQuoteSubscribe:
			// A subscription change with error 0 and id 0 rebuilds the symbol list. If no currency
			// is set yet, the first subscribed currency in storage order is chosen before sorting.
			if (error == 0 && id == 0) {
				adpSymbol.clear();
				for (TCurrency c: kernel.storage.currencies.values()) {
				    if (!c.isSubscribed()) continue;
					adpSymbol.add(new ListItem(c.name, c.id));
					if (Common.Is_NL(idCurrency)) idCurrency = c.id; 
				}
				adpSymbol.sort(cmpSymbol);
				cmbSymbol.setAdapter(adpSymbol);
				if (!Common.Is_NL(idCurrency)) {	
					for (int i = 0; i < adpSymbol.getCount(); i ++)
						if (adpSymbol.getItem(i).toID() == idCurrency) {
							cmbSymbol.setSelection(i, true);
							break;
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
		case eMakeOrder:
			if (error != 0) {
				// The error text says "change" when either linked order is one being edited,
				// otherwise "set".
				resStr = isEditingOrder(order1.IdOrder) || isEditingOrder(order2.IdOrder)
						? R.string.IDS_CHANGE_ORDER_ERROR : R.string.IDS_SET_ORDER_ERROR;
				
				String msg = String.format(Locale.ENGLISH, kernel.loadString(resStr), kernel.loadString(R.string.IDS_ACTIVATION));  	
				
				// The reason from str1 is appended only when both strings are non-empty.
				if (str0.length() > 0 && str1.length() > 0) 
					msg += "\n" + kernel.loadString(R.string.IDS_REASON_IS) + "\n" + str1;
				
				kernel.showError(msg);
				// Unblocked so the user can correct the input and send again.
				unblock();
			} else {
				cancel();
				// The success message needs both the kernel setting and a nonzero request id.
				if (kernel.show_order_res && reqID != 0) kernel.showOrderSuccess(str0);
			}
			break;
		default:
		    chartView.onReceiveData(op, id, error, reqID, str0, str1);
			return false;
		}
		return true;
	}
	
	/**
	 * Sorts list items by their text, ignoring case by comparing upper-case forms in the default
	 * locale.
	 */
	public class EmpComparator implements Comparator<ListItem> {
		@Override
		public int compare(ListItem arg0, ListItem arg1) {
			return arg0.toString().toUpperCase(Locale.getDefault()).compareTo(arg1.toString().toUpperCase(Locale.getDefault()));
		}
	}
}
