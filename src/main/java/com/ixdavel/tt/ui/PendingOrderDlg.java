/*
 * Drives a dialog for placing a new pending order, or changing an existing one, together with its
 * stop-loss, take-profit and trailing-stop settings, next to a chart of the chosen instrument. The
 * constructor resets ids and prices, and onCreate binds views and listeners, sizes the form and
 * chart on phones, builds the custom keyboard and then runs onInitDialog. onInitDialog fills the
 * lists and, after editOrder, loads the stored orders through fillMain and fillPosition. Field
 * changes feed setDescription, which rebuilds the summary sent with each request. onOrderOk
 * validates with onFinish and checkInput, sends the request through the kernel and calls block.
 * Replies come back through onReceiveData, which refreshes quotes, re-opens the form with unblock,
 * or closes the dialog on success, all sharing idCurrency, currency, ask, bid, tradeState and
 * processing.
 */
package com.ixdavel.tt.ui;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.InputFilter;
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

/**
 * Both modes share one layout; isEditing, set only by editOrder, decides which request onOrderOk
 * sends and whether the symbol can be changed.
 */
public class PendingOrderDlg extends CustomDialog
{
     TextView stcTitle;
         Spinner cmbSymbol;
          Button btnSymbol;
        TextView stcMarket;
         Spinner cmbDuration;
     EditTextEx edtPrice;
     EditTextEx edtVolume;
         Spinner cmbDirection;
        CheckBox chkLock;
        CheckBox chkStopLoss;
        CheckBox chkTakeProfit;
        CheckBox chkTSDistance;
     EditTextEx edtStopLoss;
     EditTextEx edtTakeProfit;
        EditText edtTSDistance;
          Button btnOK;
          Button btnCancel;

         /**
          * Chart shown beside the form in landscape; onReceiveData forwards quote, disconnect and
          * unhandled events to it, and onDismiss saves its state.
          */
         ChartViewEx chartView;
    /**
     * Created in initKeyboard; only the volume, price, stop-loss and take-profit editors are
     * registered with it, not edtTSDistance.
     */
    CustomKeyboard customKeyboard;

    /**
     * Id of the selected instrument; the constructor resets it with Common.Set_NL, so onInitDialog
     * takes the first sorted symbol unless a caller assigns an id or editOrder copies one from the
     * order.
     */
    public int idCurrency;
    ArrayAdapter<ListItem> adpSymbol;
    ArrayAdapter<ListItem> adpDuration;
    ArrayAdapter<ListItem> adpDirection;
    /**
     * Shared by every place that rebuilds adpSymbol, so the list order is the same after each
     * rebuild.
     */
    EmpComparator cmpSymbol;

    /**
     * Summary text built by setDescription and passed with each request to the kernel.
     */
    String description;

    /**
     * Last quote shown in stcMarket; setMarketPrices compares these and tradeState with the
     * currency and returns early when nothing changed, so resetting them with Common.Set_NL forces
     * the next repaint.
     */
    float ask;
    float bid;
    int tradeState;

    /**
     * True between block and unblock while a request is in flight; it stops onBackPressed from
     * cancelling and stops quotes from refreshing the form.
     */
    boolean processing;
    public int result;

    public PendingOrderDlg(TTMain kernel)
    {
        super(kernel, kernel.getThemeId(true));

        // All three adapters use the same simple item for the closed and dropdown views; their
        // ListItem ids carry the currency id, the duration code (2 for the IDS_GTC entry, 1 for
        // IDS_DAILY) and the direction (1 buy, 0 sell).
        adpSymbol = new ArrayAdapter<ListItem>(kernel, R.layout.support_simple_spinner_dropdown_item);
        adpSymbol.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
        adpDuration = new ArrayAdapter<ListItem>(kernel, R.layout.support_simple_spinner_dropdown_item);
        adpDuration.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
        adpDirection = new ArrayAdapter<ListItem>(kernel, R.layout.support_simple_spinner_dropdown_item);
        adpDirection.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
        cmpSymbol = new EmpComparator();

        // Every order id starts unset, so isEditingOrder matches nothing until editOrder, fillMain
        // or fillPosition stores real ids.
        mainOrderID = Common.Set_NL(mainOrderID);
        stopLossOrderID = Common.Set_NL(stopLossOrderID);
        takeProfitOrderID = Common.Set_NL(takeProfitOrderID);
        idCurrency = Common.Set_NL(idCurrency);
        ask = Common.Set_NL(ask);
        bid = Common.Set_NL(bid);
        tradeState = 0;
        isEditing = false;

        // Blank orders keep order and both refs non-null for a new order, because unblock and the
        // eMakeOrder reply still read them.
        order = kernel.storage.new TOrder();
        ref_order1 = kernel.storage.new TOrder();
        ref_order2 = kernel.storage.new TOrder();

        isTakeProfitCheckedFirstTime = false;
        isStopLossCheckedFirstTime = false;

        // Saves the main chart's state before this dialog's own chart is created in onCreate.
        kernel.chartView.saveStates();
    }

    /**
     * Phone-only button that slides the form sideways to reveal the chart when both do not fit;
     * scrolledX records which end is shown and scrollX is the hidden width computed in onCreate.
     */
    Button scrollButton = null;
    boolean scrolledX = false;
    int scrollX;

    /**
     * Re-applies the orientation rules after a rotation: portrait hides the chart and undoes any
     * sideways scroll so the whole form is visible.
     */
    public void onConfigurationChanged()
    {
        super.onConfigurationChanged();

        boolean isPortrait = kernel.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        View chart = findViewById(R.id.chart_view);
        if(chart != null) {
            // the chart is shown only in landscape
            chart.setVisibility(isPortrait ? View.GONE : View.VISIBLE);
            if(scrollButton != null) {
                // The button is shown only in landscape and only when form plus chart are wider
                // than the screen.
                scrollButton.setVisibility(!isPortrait && scrollX > 0 ? View.VISIBLE : View.GONE);
                if(isPortrait) {
                    scrolledX = false;
                    // Jumps back to the start and restores the closed-state icon, keeping
                    // scrolledX in step with what is shown.
                    findViewById(R.id.hlinear).setScrollX(0);
                    scrollButton.setBackgroundDrawable(kernel.getResources().getDrawable(R.drawable.icon_324_t));
                }
            }
        }
    }

    /**
     * Order matters: widgets and chartView are bound first, then the keyboard is built, and only
     * then onInitDialog runs, because onInitDialog reaches onSelchangeComboSymbol, which uses
     * customKeyboard and chartView.
     */
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);

        setContentView(R.layout.pending_order_dlg);

        // On tablets the window background is replaced by the semi-transparent colour.
        if(kernel.isTabled)
            getWindow().setBackgroundDrawable(new ColorDrawable(kernel.getResources().getColor(R.color.COLOR_SEMITRANSPARENT)));

        stcTitle = (TextView)findViewById(R.id.stcTitle);
        // Routes the layout's own title through the overridden setTitle so the window title and
        // stcTitle agree from the start.
        setTitle(stcTitle.getText());
        cmbSymbol = (Spinner)findViewById(R.id.cmbSymbol);
        btnSymbol = (Button)findViewById(R.id.btnSymbol);
        stcMarket = (TextView)findViewById(R.id.stcMarket);
        cmbDuration = (Spinner)findViewById(R.id.cmbDuration);
        edtPrice = (EditTextEx)findViewById(R.id.edtPrice);
        edtVolume = (EditTextEx)findViewById(R.id.edtVolume);
        cmbDirection = (Spinner)findViewById(R.id.cmbDirection);
        chkLock = (CheckBox)findViewById(R.id.chkLock);
        chkStopLoss = (CheckBox)findViewById(R.id.chkStopLoss);
        chkTakeProfit = (CheckBox)findViewById(R.id.chkTakeProfit);
        chkTSDistance = (CheckBox)findViewById(R.id.chkTSDistance);
        edtStopLoss = (EditTextEx)findViewById(R.id.edtStopLoss);
        edtTakeProfit = (EditTextEx)findViewById(R.id.edtTakeProfit);
        edtTSDistance = (EditText)findViewById(R.id.edtTSDistance);
        btnOK = (Button)findViewById(R.id.btnOK);
        btnCancel = (Button)findViewById(R.id.btnCancel);
        edtVolume.setFilters(new InputFilter[]{new VolumeTextWatcher.NumericFilter()});

        // Created before any listener can fire, since every symbol change calls
        // chartView.setCurrency.
        chartView = new ChartViewEx(kernel, this);

        cmbSymbol.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                onSelchangeComboSymbol();
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        btnSymbol.setOnClickListener(new Button.OnClickListener () {
            public void onClick (View v)
            {
                // The custom keyboard is hidden before the currency browser opens in select mode.
                customKeyboard.hideCustomKeyboard();
                CurrenciesBrowserDlg dlg = new CurrenciesBrowserDlg();
                Bundle args = new Bundle();
                args.putBoolean("select_mode", true);
                args.putBoolean("dontProcessOnDismiss", true);
                dlg.setArguments(args);
                // On dismiss the list is rebuilt from the currently subscribed currencies, and the
                // browser's id replaces idCurrency only when it is non-zero.
                dlg.setOnDismissListener(new android.content.DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface dialog) {
                        dlg.onDismiss();
                        if(dlg.idCurrency != 0)
                            idCurrency = dlg.idCurrency;

                        adpSymbol.clear();
                        for(Storage.TCurrency c : kernel.storage.currencies.values()) {
                            if(!c.isSubscribed())
                                continue;
                            adpSymbol.add(new ListItem(c.name, c.id));
                        }
                        adpSymbol.sort(cmpSymbol);
                        cmbSymbol.setAdapter(adpSymbol);

                        // A set id selects its row; with no id the first row of the sorted list
                        // becomes the selection.
                        if(!Common.Is_NL(idCurrency)) {
                            for(int i = 0; i < adpSymbol.getCount(); i++) {
                                if(adpSymbol.getItem(i).toID() == idCurrency) {
                                    cmbSymbol.setSelection(i, true);
                                    break;
                                }
                            }
                        } else {
                            idCurrency = adpSymbol.getItem(0).toID();
                            cmbSymbol.setSelection(0, true);
                        }
                        // Called directly so price fields and chart follow the choice even when
                        // the spinner position did not change.
                        onSelchangeComboSymbol();
                    }
                });
                dlg.show(kernel.getSupportFragmentManager(), "CurrenciesBrowserDlg");
            }
        });

        chkLock.setOnClickListener(new CheckBox.OnClickListener() {
            public void onClick (View v)
            {
                onCheckLock();
            }
        });
        cmbDirection.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                onSelchangeComboDirection();
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        chkStopLoss.setOnClickListener(new CheckBox.OnClickListener() {
            public void onClick (View v)
            {
                onCheckStopLoss();
            }
        });
        chkTakeProfit.setOnClickListener(new CheckBox.OnClickListener() {
            public void onClick (View v)
            {
                onCheckTakeProfit();
            }
        });
        chkTSDistance.setOnClickListener(new CheckBox.OnClickListener() {
            public void onClick (View v)
            {
                onCheckTSDistance();
            }
        });
        btnOK.setOnClickListener(new Button.OnClickListener() {
            public void onClick (View v)
            {
                onOrderOk();
            }
        });
        btnCancel.setOnClickListener(new Button.OnClickListener() {
            public void onClick (View v)
            {
                cancel();
            }
        });

        // Phone layout: form and chart sit side by side in a horizontal strip, and their widths
        // come from the screen's longer and shorter sides, so the sizes are the same in either
        // orientation.
        if(!kernel.isTabled) {
            DisplayMetrics metrics = new DisplayMetrics();
            kernel.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // Converts dp to pixels; for example densityDpi 240 gives scaleFactor 1.5, delta
            // round(82 × 1.5) = 123 and sc_d 6.
            float scaleFactor = metrics.densityDpi / 160f;
            int delta = Math.round(82f * scaleFactor);

            boolean isPortrait = kernel.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

            int maxWidth  = Math.max(metrics.heightPixels, metrics.widthPixels);
            int maxHeight = Math.min(metrics.heightPixels, metrics.widthPixels);

            int sc_d = (int)(4f * scaleFactor);
            int screenWidth = maxWidth - sc_d;
            int dialogWidth = Math.min(screenWidth, maxHeight - sc_d);
            // The chart takes the width the form leaves, but at least three deltas and at most 80%
            // of the screen; at 800×480 and 240 dpi, screenWidth is 794, dialogWidth min(794, 474)
            // = 474, chartWidth min(max(369, 320), 635) = 369.
            int chartWidth = Math.min(Math.max(delta * 3, screenWidth - dialogWidth), (int)((double)screenWidth * 0.8));
            // Width hidden off screen: the example above gives 474 + 369 − 794 = 49, so the scroll
            // button appears; at 1920×1080 and 320 dpi it is 1072 + 840 − 1912 = 0 and the button
            // stays hidden.
            scrollX = dialogWidth + chartWidth - screenWidth;

            View v = findViewById(R.id.scrollView);
            v.getLayoutParams().width = dialogWidth;
            v = findViewById(R.id.chart_view);
            v.getLayoutParams().width = chartWidth;
            findViewById(R.id.chart_view).setVisibility(isPortrait ? View.GONE : View.VISIBLE);

            // findViewById can return null for this id, so the button is handled only when
            // present, here and in onConfigurationChanged.
            scrollButton = (Button)findViewById(R.id.scrollButton);
            if(scrollButton != null) {
                scrollButton.setVisibility(!isPortrait && scrollX > 0 ? View.VISIBLE : View.GONE);
                scrollButton.setBackgroundDrawable(kernel.getResources().getDrawable(R.drawable.icon_324_t));

                scrollButton.setOnClickListener(new View.OnClickListener () {
                    public void onClick (View v) {
                        boolean isPortrait = kernel.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
                        // Does nothing in portrait or when nothing is hidden, since the chart is
                        // then not reached by scrolling.
                        if(isPortrait || scrollX <= 0)
                            return;

                        // Alternates targets: the first tap animates the strip's scrollX to
                        // scrollX over 400 ms to show the chart, the next animates it back to 0.
                        int sx = !scrolledX ? scrollX : 0;
                        LinearLayout layout = (LinearLayout)findViewById(R.id.hlinear);
                        AnimatorSet slideSet = new AnimatorSet();
                        slideSet.setDuration(400);
                        ObjectAnimator xscroller = ObjectAnimator.ofInt(layout, "scrollX", sx);
                        slideSet.playTogether(xscroller);
                        slideSet.start();

                        // The flag flips at once, before the animation ends, and the icon follows
                        // the flag.
                        scrolledX = !scrolledX;
                        scrollButton.setBackgroundDrawable(kernel.getResources().getDrawable(scrolledX ? R.drawable.icon_323_t : R.drawable.icon_324_t));
                    }
                });
            }
        }

        // Volume gets focus last, after onInitDialog has filled it with the starting volume.
        initKeyboard();

        onInitDialog();
        edtVolume.requestFocus();
    }

    /**
     * Saves this dialog's chart state before the base class dismisses.
     */
    public void onDismiss() {
        chartView.saveStates();
        super.onDismiss();
    }

    /**
     * Mirrors every title into stcTitle; block, unblock, blockOnDisconnect and onInitDialog use
     * this to show progress and mode titles.
     */
    public void setTitle(CharSequence cs)
    {
        super.setTitle(cs);
        stcTitle.setText(cs);
    }


    /**
     * Supplies the callbacks the keyboard uses for decimal counts, keyboard type, volume history
     * and moving between fields.
     */
    public void initKeyboard() {
        customKeyboard = new CustomKeyboard(this);
        customKeyboard.registerEditText(edtVolume);
        customKeyboard.registerEditText(edtPrice);
        customKeyboard.registerEditText(edtStopLoss);
        customKeyboard.registerEditText(edtTakeProfit);

        customKeyboard.setOnCustomKeyboardListener(new OnCustomKeyboardListener() {

            public View getCurrentFocus() {
                return PendingOrderDlg.this.getCurrentFocus();
            }

            public int getResolution(View v) {
                // Volume always uses two decimals; price fields use the instrument's decDigCount,
                // looked up on each call so a symbol change takes effect.
                if (v == edtVolume) return 2;
                else {
                    Storage.TCurrency c = kernel.storage.getCurrency(idCurrency);
                    return c.decDigCount;
                }
            }

            public boolean isVolumeEdit(View v) {
                return v == edtVolume;
            }

            public boolean isStandartKeyboard(View v) {
                // The standard-or-custom choice lives on the kernel, kept apart for the volume
                // field and the price fields.
                return v == edtVolume ? kernel.volumeStandartKB : kernel.priceStandartKB;
            }

            public void setStandartKeyboard(View v, boolean isStandart) {
                if (v == edtVolume) kernel.volumeStandartKB = isStandart;
                else kernel.priceStandartKB = isStandart;
            }

            // Only the volume field has a history list; price fields get null.
            public Vector<String> OnHistory(View v) {
                return v == edtVolume ? kernel.historyKB : null;
            }

            // Keeps at most ten volume entries, newest first, skipping values already stored; with
            // ten stored, a new value drops the tenth and goes to the front.
            public void appendHistory(View v, String number) {
                if (v != edtVolume) return;
                for (int i = 0; i < kernel.historyKB.size(); i++)
                    if (kernel.historyKB.get(i).equals(number)) return;

                if (kernel.historyKB.size() == 10)
                    kernel.historyKB.remove(9);
                kernel.historyKB.insertElementAt(number, 0);
            }

            // Focus order is volume, price, stop-loss, take-profit, trailing distance; disabled
            // fields are skipped by recursion, and null comes back after the distance field or
            // when every later field is disabled.
            public View getNextFocusable(View v) {
                View nxt = null;
                if (v == edtVolume) nxt = edtPrice;
                else if (v == edtPrice)		nxt = edtStopLoss;
                else if (v == edtStopLoss) nxt = edtTakeProfit;
                else if (v == edtTakeProfit) nxt = edtTSDistance;
                if (nxt != null && !nxt.isEnabled()) nxt = getNextFocusable(nxt);
                return nxt;
            }

            public void setNextFocusable(View v) {
                InputMethodManager iMgr = (InputMethodManager) kernel.getSystemService(Context.INPUT_METHOD_SERVICE);
                iMgr.showSoftInput(v, 0);
            }
            public String loadString(int id) {
                return kernel.loadString(id);
            }
        });

    }



    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Back first closes the custom keyboard; otherwise it cancels the dialog unless a request is
     * in flight.
     */
    public void onBackPressed() {
        if (customKeyboard.isCustomKeyboardVisible()) customKeyboard.hideCustomKeyboard();
        else if (!processing) cancel();
    }


    /**
     * Working orders: new blanks for a new order, or new TOrder objects built from the caller's
     * orders by editOrder.
     */
    Storage.TOrder order;
    Storage.TOrder ref_order1;
    Storage.TOrder ref_order2;

    /**
     * Ids of the orders this dialog edits, checked by isEditingOrder and sent with a change
     * request; a linked order that does not exist leaves its id unset.
     */
    public long mainOrderID;
    public long stopLossOrderID;
    public long takeProfitOrderID;

    boolean isEditing;

    /**
     * Opens the dialog for a new order; isEditing stays false from the constructor.
     */
    public void setOrder()
    {
        showDialog();
    }

    /**
     * If only the second linked order exists, it is swapped into the first slot so ref_order1 is
     * filled whenever either is, and the main order's reference ids are rewritten to match the
     * swap.
     */
    public void editOrder(Storage.TOrder order, Storage.TOrder ref_order1, Storage.TOrder ref_order2)
    {
        this.order = kernel.storage.new TOrder(order);
        if(Common.Is_NL(ref_order1.IdOrder) && !Common.Is_NL(ref_order2.IdOrder)) {
            this.ref_order1 = kernel.storage.new TOrder(ref_order2);
            this.ref_order2 = kernel.storage.new TOrder(ref_order1);
            this.order.IdRefOrder1 = this.ref_order1.IdOrder;
            this.order.IdRefOrder2 = this.ref_order2.IdOrder;
        } else {
            this.ref_order1 = kernel.storage.new TOrder(ref_order1);
            this.ref_order2 = kernel.storage.new TOrder(ref_order2);
        }

        idCurrency = this.order.IdCurrency;
        mainOrderID = Common.Set_NL(mainOrderID);
        stopLossOrderID = Common.Set_NL(stopLossOrderID);
        takeProfitOrderID = Common.Set_NL(takeProfitOrderID);
        isEditing = true;

        // Below, ref_order1 and ref_order2 are the caller's parameters, not the swapped fields;
        // the first set linked order's Stop flag decides whether its id is the stop-loss or
        // take-profit id, and the other parameter's id fills the other slot.
        mainOrderID = this.order.IdOrder;
        if(!Common.Is_NL(ref_order1.IdOrder)) {
            if(ref_order1.Stop) {
                stopLossOrderID = ref_order1.IdOrder;
                takeProfitOrderID = ref_order2.IdOrder;
            } else {
                takeProfitOrderID = ref_order1.IdOrder;
                stopLossOrderID = ref_order2.IdOrder;
            }
        } else if(!Common.Is_NL(ref_order2.IdOrder)) {
            if(ref_order2.Stop) {
                takeProfitOrderID = ref_order1.IdOrder;
                stopLossOrderID = ref_order2.IdOrder;
            } else {
                stopLossOrderID = ref_order1.IdOrder;
                takeProfitOrderID = ref_order2.IdOrder;
            }
        }

        showDialog();
    }

    /**
     * Loads a main order: selects duration and direction by matching ListItem ids, fills price and
     * volume, and sets the trailing-stop box. It formats with the currency field, so
     * onSelchangeComboSymbol must already have run for this order's symbol.
     */
    void fillMain(Storage.TOrder order)
    {
        // duration
        int i;
        for(i = 0; i < adpDuration.getCount(); i++)
        {
            ListItem sym = adpDuration.getItem(i);
            if(sym.toID() == order.Duration)
            {
                cmbDuration.setSelection(i, true);
                break;
            }
        }

        // direction
        for(i = 0; i < adpDirection.getCount(); i++)
        {
            ListItem type = adpDirection.getItem(i);
            // Direction ids are 1 for buy and 0 for sell, as onInitDialog adds them.
            if(type.toID() == (order.Buy ? 1 : 0))
            {
                cmbDirection.setSelection(i, true);
                break;
            }
        }

        chkLock.setChecked(order.Lock);                                             // Lock
        edtPrice.setText(Common.toString(order.PriceABS, currency.decDigCount, false));             // ABS_LimitPrice
        edtVolume.setText(Common.toString(order.Vol1ABS, false));                        // Volume

        edtPrice.setEnabled(true);
        edtVolume.setEnabled(true);
        cmbDuration.setEnabled(true);
        cmbDirection.setEnabled(true);

        // Lock stays enabled for an order that already has it, even when kernel.use_lock is off.
        chkLock.setEnabled(order.Lock || kernel.use_lock);
        mainOrderID = order.IdOrder;

        // TS Distance
        if(!Common.Is_NL(order.TSDistance))
        {
            chkTSDistance.setChecked(true);
            edtTSDistance.setText(Common.toString(order.TSDistance));
            edtTSDistance.setEnabled(true);
        }
        else
        {
            // With no TSDistance the box is cleared and kernel.tsd_start is pre-entered, ready if
            // the user ticks it.
            chkTSDistance.setChecked(false);
            edtTSDistance.setText(Common.toString(kernel.tsd_start));
            edtTSDistance.setEnabled(false);
        }
    }

    /**
     * Loads a linked order: a Stop order fills the stop-loss field and the trailing distance, any
     * other order fills take-profit. Setting the first-time flags keeps onCheckStopLoss and
     * onCheckTakeProfit from replacing these values with the main price.
     */
    void fillPosition(Storage.TOrder order)
    {
        if(order.Stop)
        {
            // A stop order without a price still records its id but leaves the stop-loss box
            // untouched.
            if (!Common.Is_NL(order.PriceABS)) {
                isStopLossCheckedFirstTime = true;
                edtStopLoss.setText(Common.toString(order.PriceABS, currency.decDigCount, false));  // ABS_StopLossTriggerPrice
                chkStopLoss.setChecked(true);
            }

            stopLossOrderID = order.IdOrder;

            // TS Distance
            if(!Common.Is_NL(order.TSDistance))
            {
                chkTSDistance.setChecked(true);
                edtTSDistance.setText(Common.toString(order.TSDistance));
                edtTSDistance.setEnabled(true);
            }
            else
            {
                chkTSDistance.setChecked(false);
                edtTSDistance.setText(Common.toString(kernel.tsd_start));
                edtTSDistance.setEnabled(false);
            }
        }
        else
        {
            isTakeProfitCheckedFirstTime = true;
            edtTakeProfit.setText(Common.toString(order.PriceABS, currency.decDigCount, false));  // ABS_TakeProfitTriggerPrice
            chkTakeProfit.setChecked(true);
            takeProfitOrderID = order.IdOrder;
        }
    }

    /**
     * Resets state and fills all three lists, then takes one of two paths: a new order gets kernel
     * defaults, an edit loads the stored orders with the symbol locked. Both paths end by
     * refreshing the market label, the description and the chart's currency.
     */
    public void onInitDialog()
    {
        result = 0;
        processing = false;
        ask = Common.Set_NL(ask);
        bid = Common.Set_NL(bid);
        tradeState = 0;

        adpSymbol.clear();
        for(Storage.TCurrency c : kernel.storage.currencies.values()) {
            if(!c.isSubscribed())
                continue;
            adpSymbol.add(new ListItem(c.name, c.id));
        }
        adpSymbol.sort(cmpSymbol);
        cmbSymbol.setAdapter(adpSymbol);

        adpDuration.add(new ListItem(kernel.loadString(R.string.IDS_GTC), 2));
        adpDuration.add(new ListItem(kernel.loadString(R.string.IDS_DAILY), 1));
        cmbDuration.setAdapter(adpDuration);

        // Duration falls back to id 2, the IDS_GTC entry, when the kernel has none stored.
        byte defaultDuration = kernel.duration;
        if(Common.Is_NL(kernel.duration))
            defaultDuration = 2;
        edtVolume.setText(Common.toString(kernel.volume_start, false));

        adpDirection.add(new ListItem(kernel.loadString(R.string.IDS_BUY_VERB), 1));
        adpDirection.add(new ListItem(kernel.loadString(R.string.IDS_SELL_VERB), 0));
        cmbDirection.setAdapter(adpDirection);

        // A preset id selects its row and loads that symbol at once; with none, the first sorted
        // symbol is taken, and a new order runs onSelchangeComboSymbol again below.
        if(!Common.Is_NL(idCurrency)) {
            // выбранный инструмент
            for(int i = 0; i < adpSymbol.getCount(); i++) {
                if(adpSymbol.getItem(i).toID() == idCurrency) {
                    cmbSymbol.setSelection(i, true);
                    onSelchangeComboSymbol();
                    break;
                }
            }
        } else {
            idCurrency = adpSymbol.getItem(0).toID();
            cmbSymbol.setSelection(0, true);
        }

        for(int i = 0; i < adpDuration.getCount(); i++) {
            // default from storage
            ListItem itm = adpDuration.getItem(i);
            if(itm.toID() == defaultDuration) {
                cmbDuration.setSelection(i, true);
                break;
            }
        }
        // Direction starts at the first entry, buy; fillMain may change it when editing.
        cmbDirection.setSelection(0, true);
        // For a new order, each onCheck handler runs with its box cleared, which disables the
        // matching field.
        if(!isEditing)
        {
            setTitle(kernel.loadString(R.string.IDS_SET_PEN_ORDER_FIELD));
            onSelchangeComboSymbol();

            // Lock is offered only when the kernel allows it, starting from kernel.lock.
            if(kernel.use_lock) {
                chkLock.setEnabled(true);
                chkLock.setChecked(kernel.lock);
            } else chkLock.setEnabled(false);
            chkStopLoss.setChecked(false);
            onCheckStopLoss();
            chkTakeProfit.setChecked(false);
            onCheckTakeProfit();
            chkTSDistance.setChecked(false);
            onCheckTSDistance();

        } else {
            // Editing first disables and blanks every field; fillMain and fillPosition then
            // re-enable and fill what the stored orders contain.
            setTitle(kernel.loadString(R.string.IDS_EDIT_PEN_ORDER_FIELD));

            cmbSymbol.setEnabled(false);
            cmbDuration.setEnabled(false);
            btnSymbol.setEnabled(false);
            edtPrice.setText("0.0");
            edtPrice.setEnabled(false);
            edtVolume.setEnabled(false);
            cmbDirection.setEnabled(false);
            chkLock.setChecked(false);
            chkLock.setEnabled(false);
            chkStopLoss.setChecked(false);
            chkTakeProfit.setChecked(false);
            chkTSDistance.setChecked(false);
            edtStopLoss.setText("0.0");
            edtTakeProfit.setText("0.0");
            edtTSDistance.setText(Common.toString(kernel.tsd_start));

            cmbSymbol.setEnabled(false);
            cmbDuration.setEnabled(false);
            btnSymbol.setEnabled(false);

            // With SubType 1 the edited order is loaded as the main order and its refs as linked
            // orders; otherwise it is loaded as a linked order, and ref_order1 as the main order.
            if(order.SubType == 1)
            {
                fillMain(order);

                // если есть реф.ордера на один или два самостоятельных ордера
                if(!Common.Is_NL(order.IdRefOrder1))
                    fillPosition(ref_order1);
                if(!Common.Is_NL(order.IdRefOrder2))
                    fillPosition(ref_order2);
            } else {
                fillPosition(order);

                // если имеется реф.ордер на самостоятельный ордер
                fillMain(ref_order1);
                if(!Common.Is_NL(order.IdRefOrder2))
                    fillPosition(ref_order2);
            }

            // The handlers re-apply enabled states from the boxes that were just set; the
            // first-time flags stop them overwriting loaded values with the price.
            onCheckTakeProfit();
            onCheckStopLoss();
            onCheckTSDistance();
            isPriceSetted = false;
        }
        // Cleared so that a box the user ticks later starts from the current price.
        isTakeProfitCheckedFirstTime = false;
        isStopLossCheckedFirstTime = false;

        setMarketPrices();
        setDescription();

        chartView.setCurrencyDirectly(idCurrency);
    }

    Storage.TCurrency currency;

    /**
     * Applies a newly selected symbol: stores its id and TCurrency, and for a new order pre-fills
     * the price, plus any ticked take-profit and stop-loss, with the ask for a buy or the bid for
     * a sell. Clearing ask and bid forces setMarketPrices to repaint, and the chart follows the
     * selection even when the currency is not valid.
     */
    void onSelchangeComboSymbol()
    {
        int index = cmbSymbol.getSelectedItemPosition();
        // With no selection, as with an empty list, nothing changes.
        if(index < 0) return;

        idCurrency = adpSymbol.getItem(index).toID();
        currency = kernel.storage.getCurrency(idCurrency);
        if(currency.valid())
        {
            // Direction is only read here, so changing buy/sell alone does not re-price the
            // fields; onSelchangeComboDirection just rebuilds the description.
            boolean isBuy = adpDirection.getItem(cmbDirection.getSelectedItemPosition()).toID() == 1;
            if(!isEditing)
            {
                if(isBuy) {
                    edtPrice.setText(Common.toString(currency.ask, currency.decDigCount, false));
                } else {
                    edtPrice.setText(Common.toString(currency.bid, currency.decDigCount, false));
                }

                if(!chkTakeProfit.isChecked()) {
                    edtTakeProfit.setText("");
                    isTakeProfitCheckedFirstTime = false;
                } else {
                    isTakeProfitCheckedFirstTime = true;
                    if(isBuy) {
                        edtTakeProfit.setText(Common.toString(currency.ask, currency.decDigCount, false));
                    } else {
                        edtTakeProfit.setText(Common.toString(currency.bid, currency.decDigCount, false));
                    }
                }

                if(!chkStopLoss.isChecked()) {
                    edtStopLoss.setText("");
                    isStopLossCheckedFirstTime = false;
                } else {
                    isStopLossCheckedFirstTime = true;
                    if(isBuy) {
                        edtStopLoss.setText(Common.toString(currency.ask, currency.decDigCount, false));
                    } else {
                        edtStopLoss.setText(Common.toString(currency.bid, currency.decDigCount, false));
                    }
                }
            }
            ask = Common.Set_NL(ask);
            bid = Common.Set_NL(bid);

            setMarketPrices();
            setDescription();
            isPriceSetted = false;
            customKeyboard.initSelection(null);
        }
        chartView.setCurrency(idCurrency);
    }

    /**
     * Direction and lock changes only affect the summary text, and both wait until an instrument
     * is known.
     */
    void onSelchangeComboDirection()
    {
        if(Common.Is_NL(idCurrency))
            return;

        setDescription();
    }

    void onCheckLock()
    {
        if (Common.Is_NL(idCurrency)) {
            return;
        }

        setDescription();
    }

    /**
     * When true, the next tick of the box keeps the field's text instead of copying the main
     * price; fillPosition and onSelchangeComboSymbol set them when they fill the fields
     * themselves.
     */
    public boolean isStopLossCheckedFirstTime;
    public boolean isTakeProfitCheckedFirstTime;
    boolean isPriceSetted;

    /**
     * Enables the stop-loss field to match its box; the first tick copies the main price as a
     * start value, and setting the flag afterwards keeps what the user typed on later ticks.
     */
    void onCheckStopLoss()
    {
        if(Common.Is_NL(idCurrency))
            return;

        if(chkStopLoss.isChecked()) {
            edtStopLoss.setEnabled(true);
            edtStopLoss.setClickable(true);
            edtStopLoss.setFocusable(true);
            edtStopLoss.setFocusableInTouchMode(true);

            if(!isStopLossCheckedFirstTime)
                edtStopLoss.setText(edtPrice.getText().toString());
        } else {
            edtStopLoss.setEnabled(false);
            edtStopLoss.setClickable(false);
            edtStopLoss.setFocusable(false);
            edtStopLoss.setFocusableInTouchMode(false);
        }
        isStopLossCheckedFirstTime = true;
        setDescription();
    }

    void onCheckTakeProfit()
    {
        if(Common.Is_NL(idCurrency))
            return;

        if(chkTakeProfit.isChecked()) {
            edtTakeProfit.setEnabled(true);
            edtTakeProfit.setClickable(true);
            edtTakeProfit.setFocusable(true);
            edtTakeProfit.setFocusableInTouchMode(true);

            if(!isTakeProfitCheckedFirstTime)
                edtTakeProfit.setText(edtPrice.getText().toString());

        } else {
            edtTakeProfit.setEnabled(false);
            edtTakeProfit.setClickable(false);
            edtTakeProfit.setFocusable(false);
            edtTakeProfit.setFocusableInTouchMode(false);
        }
        isTakeProfitCheckedFirstTime = true;
        isPriceSetted = false;
        setDescription();
    }

    /**
     * Unlike the price fields, the distance field keeps its text when disabled, and a ticked box
     * with empty text gets kernel.tsd_start.
     */
    void onCheckTSDistance()
    {
        if(Common.Is_NL(idCurrency)) return;

        if(chkTSDistance.isChecked()) {
            edtTSDistance.setEnabled(true);
            String s = edtTSDistance.getText().toString();
            if(s.length() == 0)
                edtTSDistance.setText(Common.toString(kernel.tsd_start));
        } else {
            edtTSDistance.setEnabled(false);
        }
    }

    /**
     * Updates stcMarket and the OK button from the trade state. A tradable instrument shows the
     * bid/ask pair and enables OK; close-only keeps the prices but shows a notice and disables OK;
     * any other state clears the prices and disables OK.
     */
    void setMarketPrices()
    {
        if(Common.Is_NL(idCurrency))
            return;

        if(ask == currency.ask && bid == currency.bid && tradeState == currency.tradeState)
            return;

        tradeState = currency.tradeState;
        if(Common.isTradeEnabled(currency.tradeState)) {
            ask = currency.ask;
            bid = currency.bid;
            stcMarket.setText(Common.toPrice(bid, ask, currency.decDigCount, currency.smallDigCount));
            if(!btnOK.isEnabled())
                btnOK.setEnabled(true);
        } else {
            if(Common.isCloseOnly(currency.tradeState)) {
                ask = currency.ask;
                bid = currency.bid;
                stcMarket.setText(kernel.loadString(R.string.IDS_CLOSE_ONLY));

                if(btnOK.isEnabled())
                    btnOK.setEnabled(false);
            } else {
                ask = Common.Set_NL(ask);
                bid = Common.Set_NL(bid);
                stcMarket.setText(kernel.loadString(R.string.IDS_OUT_OF_TRADE));

                if(btnOK.isEnabled())
                    btnOK.setEnabled(false);
            }
        }
    }

    /**
     * An order counts as pending when a buy is priced below the ask or a sell above the bid: with
     * ask 1.2000, a buy at 1.1950 is pending and a buy at 1.2050 is not. Editing without a main
     * order id always counts as not pending.
     */
    void setDescription()
    {
        if(Common.Is_NL(idCurrency)) return;

        if(cmbDuration.getSelectedItemPosition() < 0)
            return;

        boolean isBuy = adpDirection.getItem(cmbDirection.getSelectedItemPosition()).toID() == 1;
        float price = Common.toFloat(edtPrice.getText().toString());
        double volume = Common.toDouble(edtVolume.getText().toString());
        boolean isPendingOrder;
        if(isEditing && Common.Is_NL(mainOrderID))
            isPendingOrder = false;
        else
        {
            float limit = isBuy ? currency.ask : currency.bid;
            if(isBuy)
                isPendingOrder = price < limit;
            else
                isPendingOrder = price > limit;
        }
        // Common._TRATE_NULL_ marks a value that is not set
        float takeProfit = chkTakeProfit.isChecked() ? Common.toFloat(edtTakeProfit.getText().toString()) : Common._TRATE_NULL_;
        float stopLoss = chkStopLoss.isChecked() ? Common.toFloat(edtStopLoss.getText().toString()) : Common._TRATE_NULL_;
        // -1 is passed when the distance box is clear; the last argument is true only for duration
        // id 2, the IDS_GTC entry.
        int TSDistance = chkTSDistance.isChecked() ? Common.toInt(edtTSDistance.getText().toString()) : -1;

        description = kernel.getPendingOrderDescription(isBuy, chkLock.isChecked(), isPendingOrder, currency.name, currency.decDigCount, volume, price, stopLoss, takeProfit, TSDistance, (byte)adpDuration.getItem(cmbDuration.getSelectedItemPosition()).toID() == 2);
    }

    /**
     * Format checks run in a fixed order: price, volume, then each ticked stop-loss, take-profit
     * and distance field; the first failing check returns false.
     */
    public boolean onFinish()
    {
        String sPrice;        // цена
        String sVolume;       // объем
        String sStopLoss;     // стоплосс
        String sTakeProfit;   // тейкпрофит
        String sTSDistance;

        sPrice = edtPrice.getText().toString();
        sVolume = edtVolume.getText().toString();

        if(!Common.DDV_IsRateValid(kernel, sPrice, R.string.IDS_MAIN_ORDER_PRICE))
            return false;
        if(!Common.DDV_IsVolumeValid(kernel, sVolume, R.string.IDS_VOLUME))
            return false;

        if(chkStopLoss.isChecked())
        {
            sStopLoss = edtStopLoss.getText().toString();
            if(!Common.DDV_IsRateValid(kernel, sStopLoss, R.string.IDS_STOP_LOSS))
                return false;
        }
        if(chkTakeProfit.isChecked())
        {
            sTakeProfit = edtTakeProfit.getText().toString();
            if(!Common.DDV_IsRateValid(kernel, sTakeProfit, R.string.IDS_TAKE_PROFIT))
                return false;
        }
        if(chkTSDistance.isChecked())
        {
            sTSDistance = edtTSDistance.getText().toString();
            if(!Common.DDV_IsLongValid(kernel, sTSDistance, R.string.IDS_TRAIDING_STOP_DISTANCE))
                return false;
            // Distances above 999999999 get a bad-format message even after passing the long
            // check.
            if(Common.toInt(sTSDistance) > 999999999)
            {
                Common.MessageBox(kernel, R.string.IDS_FIELD_HAS_BAD_FORMAT, R.string.IDS_TRAIDING_STOP_DISTANCE);
                return false;
            }
        }

        return true;
    }

    /**
     * Checks exit levels against the entry price and returns the first error text, or an empty
     * string when all pass or the instrument cannot trade. For a buy take-profit must be strictly
     * above and stop-loss strictly below the price, the reverse for a sell; buying at 1.2000 with
     * take-profit 1.1900 returns IDS_ORDER_INPUT_ERROR_LIM_HI.
     */
    String checkInput(boolean isBuy)
    {
        if(!currency.valid() || !Common.isTradeEnabled(currency.tradeState))
            return "";

        float price = Common.toFloat(edtPrice.getText().toString());

        if(chkTakeProfit.isChecked())
            if(isBuy)
            {
                if(Common.toFloat(edtTakeProfit.getText().toString()) <= price)
                    return kernel.loadString(R.string.IDS_ORDER_INPUT_ERROR_LIM_HI);
            }
            else
            {
                if(Common.toFloat(edtTakeProfit.getText().toString()) >= price)
                    return kernel.loadString(R.string.IDS_ORDER_INPUT_ERROR_LIM_LO);
            }
        if(chkStopLoss.isChecked())
            if(isBuy)
            {
                if(Common.toFloat(edtStopLoss.getText().toString()) >= price)
                    return kernel.loadString(R.string.IDS_ORDER_INPUT_ERROR_STOP_LO);
            }
            else
            {
                if(Common.toFloat(edtStopLoss.getText().toString()) <= price)
                    return kernel.loadString(R.string.IDS_ORDER_INPUT_ERROR_STOP_HI);
            }

        return "";
    }

    /**
     * Steps run in order: hide the keyboard, require a connection, check formats, then check
     * levels; any failure returns before a request is built.
     */
    void onOrderOk()
    {
        // check for Ok
        if (customKeyboard.isCustomKeyboardVisible()) customKeyboard.hideCustomKeyboard();

        if(!kernel.isConnected())
            return;

        if(!onFinish()) return;

        boolean isBuy = adpDirection.getItem(cmbDirection.getSelectedItemPosition()).toID() == 1;

        String inputError = checkInput(isBuy);
        if(inputError.length() > 0) {
            String err = kernel.loadString(R.string.IDS_INPUT_ERROR) + " - " + inputError;
            Common.MessageBox(kernel, err);
            return;
        }

        // Values are read again from the fields, using the same pending rule as setDescription.
        if(currency.valid())
        {
            byte duration = (byte)adpDuration.getItem(cmbDuration.getSelectedItemPosition()).toID();
            float price = Common.toFloat(edtPrice.getText().toString());
            double volume = Common.toDouble(edtVolume.getText().toString());
            boolean isPendingOrder;
            if(isEditing && Common.Is_NL(mainOrderID))
                isPendingOrder = false;
            else
            {
                float limit = isBuy ? currency.ask : currency.bid;
                if(isBuy)
                    isPendingOrder = price < limit;
                else
                    isPendingOrder = price > limit;
            }
            float takeProfit = chkTakeProfit.isChecked() ? Common.toFloat(edtTakeProfit.getText().toString()) : Common._TRATE_NULL_;
            float stopLoss = chkStopLoss.isChecked() ? Common.toFloat(edtStopLoss.getText().toString()) : Common._TRATE_NULL_;
            int TSDistance = chkTSDistance.isChecked() ? Common.toInt(edtTSDistance.getText().toString()) : -1;

            // Refreshed so the request and the trace line carry the current form values.
            setDescription();
            String s;
            if(isEditing)
            {
                s = String.format(Locale.ENGLISH, kernel.loadStringEx(R.string.IDS_CHANGE_ORDER_REQUEST), kernel.loadStringEx(R.string.IDS_PENDING)) + " " + description;

                // Each remove flag is true when a linked order exists but its box is now clear; an
                // edit with a take-profit id and chkTakeProfit unticked passes true for
                // take-profit.
                requestID = kernel.changePendingOrder(idCurrency, duration, mainOrderID, price, volume, isBuy, isPendingOrder, chkLock.isChecked(),
                        takeProfitOrderID, !Common.Is_NL(takeProfitOrderID) && !chkTakeProfit.isChecked(), takeProfit,
                        stopLossOrderID, !Common.Is_NL(stopLossOrderID) && !chkStopLoss.isChecked(), stopLoss, TSDistance, description);
            }
            else
            {
                s = String.format(Locale.ENGLISH, kernel.loadStringEx(R.string.IDS_SET_ORDER_REQUEST), kernel.loadStringEx(R.string.IDS_PENDING)) + " " + description;
                requestID = kernel.requestPendingOrder(idCurrency, duration, price, volume, isBuy, isPendingOrder, chkLock.isChecked(), takeProfit, stopLoss, TSDistance, description);
            }

            kernel.trace(s);
        }
        // With a request sent, every control is disabled and processing is set until an
        // eMakeOrder or eAuthorized reply calls unblock. While processing is set, quotes no longer
        // refresh the prices.
        if (currency.valid()) block();
    }

    /**
     * True when the id matches any order loaded into this dialog; unset ids never match.
     */
    boolean isEditingOrder(long id)
    {
        if(!Common.Is_NL(mainOrderID) && mainOrderID == id) return true;
        if(!Common.Is_NL(stopLossOrderID) && stopLossOrderID == id) return true;
        return !Common.Is_NL(takeProfitOrderID) && takeProfitOrderID == id;
    }

    /**
     * Locks the form while a request is pending: back cannot cancel, the title shows progress and
     * every control is disabled.
     */
    void block()
    {
        processing = true;
        setCancelable(false);
        if(isEditing)
            setTitle(kernel.loadString(R.string.IDS_EDIT_ORDER_P));
        else
            setTitle(kernel.loadString(R.string.IDS_SET_ORDER_P));

        cmbSymbol.setEnabled(false);
        btnSymbol.setEnabled(false);
        cmbDuration.setEnabled(false);
        edtPrice.setEnabled(false);
        edtVolume.setEnabled(false);
        cmbDirection.setEnabled(false);
        chkLock.setEnabled(false);
        chkStopLoss.setEnabled(false);
        chkTakeProfit.setEnabled(false);
        chkTSDistance.setEnabled(false);
        edtStopLoss.setEnabled(false);
        edtTakeProfit.setEnabled(false);
        edtTSDistance.setEnabled(false);
        btnOK.setEnabled(false);
        btnCancel.setEnabled(false);
    }

    /**
     * Restores the form after a reply. The symbol stays locked when editing, and lock is allowed
     * when the kernel enables it or the edited main order (order for SubType 1, otherwise
     * ref_order1) already had it. Price editors follow their boxes, and OK is enabled only when
     * the currency can trade, since block left it disabled.
     */
    void unblock()
    {
        processing = false;
        setCancelable(true);
        if(!isEditing)
        {
            cmbSymbol.setEnabled(true);
            btnSymbol.setEnabled(true);
        }
        cmbDuration.setEnabled(true);
        edtPrice.setEnabled(true);
        edtVolume.setEnabled(true);
        cmbDirection.setEnabled(true);
        chkLock.setEnabled(kernel.use_lock || (isEditing && (order.SubType == 1 ? order : ref_order1).Lock));
        chkStopLoss.setEnabled(true);
        chkTakeProfit.setEnabled(true);
        chkTSDistance.setEnabled(true);
        edtStopLoss.setEnabled(chkStopLoss.isChecked());
        edtTakeProfit.setEnabled(chkTakeProfit.isChecked());
        edtTSDistance.setEnabled(chkTSDistance.isChecked());

        if(Common.isTradeEnabled(currency.tradeState))
            btnOK.setEnabled(true);
        btnCancel.setEnabled(true);

        if(isEditing)
            setTitle(kernel.loadString(R.string.IDS_EDIT_PEN_ORDER_FIELD));
        else
            setTitle(kernel.loadString(R.string.IDS_SET_PEN_ORDER_FIELD));
    }

    /**
     * Every control is disabled, yet processing is cleared and the dialog made cancelable, so
     * onBackPressed can still close it until eAuthorized calls unblock.
     */
    void blockOnDisconnect()
    {
        processing = false;
        setCancelable(true);
        cmbSymbol.setEnabled(false);
        btnSymbol.setEnabled(false);
        cmbDuration.setEnabled(false);
        edtPrice.setEnabled(false);
        edtVolume.setEnabled(false);
        cmbDirection.setEnabled(false);
        chkLock.setEnabled(false);
        chkStopLoss.setEnabled(false);
        chkTakeProfit.setEnabled(false);
        chkTSDistance.setEnabled(false);
        edtStopLoss.setEnabled(false);
        edtTakeProfit.setEnabled(false);
        edtTSDistance.setEnabled(false);
        btnOK.setEnabled(false);
        btnCancel.setEnabled(false);

        if(isEditing)
            setTitle(kernel.loadString(R.string.IDS_EDIT_PEN_ORDER_FIELD));
        else
            setTitle(kernel.loadString(R.string.IDS_SET_PEN_ORDER_FIELD));
    }

    void onQuote()
    {
        if(!processing)
            setMarketPrices();
    }

    /**
     * Returns true when this dialog handled the event; unhandled events go to the chart and return
     * false. The idCurrency parameter is the event's instrument, while this.idCurrency is the
     * dialog's.
     */
    public boolean onReceiveData(Common.ClOperType oper, int RequestId, int idCurrency, long result, long orderID, String posFilter, String ordFilter, String modFilter, String histFilter)
    {
        switch(oper)
        {
            case eAuthorized:
                unblock();
                onQuote();
                break;

            // Prices are refreshed before the form is locked, and the chart gets the event as
            // well.
            case eDisconnected:
                onQuote();
                blockOnDisconnect();
                chartView.onReceiveData(oper, idCurrency, result, orderID, posFilter, ordFilter);
                break;

            // A total disconnect re-enables the form and then closes the dialog.
            case eTotalDisconnected:
                unblock();
                cancel();
                break;

            // Only quotes for the shown instrument count, and while a request is pending they
            // reach neither the label nor the chart.
            case eQuote:
                if(idCurrency != this.idCurrency)
                    break;
                if(!processing) {
                    onQuote();
                    chartView.onReceiveData(oper, idCurrency, result, orderID, posFilter, ordFilter);
                }
                break;

            // Only a successful reply with currency id 0 rebuilds the symbol list. If no symbol
            // was chosen, the first subscribed currency met in the storage iteration becomes the
            // choice before sorting, so it need not be first alphabetically.
            case eQuoteSubscribe:
                if (result != 0) break;
                if (idCurrency != 0) break;

                adpSymbol.clear();
                for (Storage.TCurrency c : kernel.storage.currencies.values()) {
                    if (!c.isSubscribed()) continue;

                    adpSymbol.add(new ListItem(c.name, c.id));

                    if (Common.Is_NL(this.idCurrency))
                        this.idCurrency = c.id;
                }
                adpSymbol.sort(cmpSymbol);
                cmbSymbol.setAdapter(adpSymbol);

                if (!Common.Is_NL(this.idCurrency)) {
                    for (int i = 0; i < adpSymbol.getCount(); i++) {
                        if (adpSymbol.getItem(i).toID() == this.idCurrency) {
                            cmbSymbol.setSelection(i, true);
                            break;
                        }
                    }
                } else {
                    this.idCurrency = adpSymbol.getItem(0).toID();
                    cmbSymbol.setSelection(0, true);
                }

                onSelchangeComboSymbol();
                // The form is re-enabled only when no request is in flight.
                if (!processing)
                    unblock();
                break;

            // A non-zero result shows the error, adding the reason from ordFilter when present,
            // and re-opens the form. Success closes the dialog and, if kernel.show_order_res is on
            // and an order id came back, passes posFilter to kernel.showOrderSuccess.
            case eMakeOrder:
                if (result != 0) {
                    // Picks the change or set wording by whether the dialog's order id is among
                    // the edited ids.
                    String s = kernel.loadString(isEditingOrder(this.order.IdOrder) ? R.string.IDS_CHANGE_ORDER_ERROR : R.string.IDS_SET_ORDER_ERROR);
                    s = String.format(Locale.ENGLISH, s, kernel.loadString(R.string.IDS_PENDING));
                    if(ordFilter.length() > 0) s += "\n" + kernel.loadString(R.string.IDS_REASON_IS) + "\n" + ordFilter;
                    kernel.showError(s);
                    unblock();
                } else {
                    cancel();
                    if(kernel.show_order_res && orderID != 0) kernel.showOrderSuccess(posFilter);
                }
                break;

            default:
                chartView.onReceiveData(oper, idCurrency, result, orderID, posFilter, ordFilter);
                return false;
        }
        return true;
    }

    /**
     * Orders symbols by name after upper-casing both in the default locale, so names differing
     * only in case sort together.
     */
    public class EmpComparator implements Comparator<ListItem>
    {
        public int compare(ListItem o1, ListItem o2)
        {
            String s1 = o1.toString().toUpperCase(Locale.getDefault());
            String s2 = o2.toString().toUpperCase(Locale.getDefault());
            return s1.compareTo(s2);
        }
    }
}
