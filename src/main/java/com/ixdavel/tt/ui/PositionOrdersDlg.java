/*
 * Edits the stop-loss, take-profit and trailing-stop distance attached to one open position,
 * beside a price chart of its currency. setPositionOrders stores the position and its currency and
 * shows the dialog; onCreate binds the views, sizes the form and chart on phones, builds the
 * custom keyboard and calls onInitDialog to fill the fields from the position's existing orders.
 * onOrderOk validates through onFinish and checkInput, sends the change through the kernel and
 * blocks the controls, and onReceiveData then unblocks, closes or forwards events to the chart as
 * server results, quotes and connection changes arrive. The processing flag shared by these paths
 * holds off quote refreshes and back-button cancel while a request is pending.
 */
package com.ixdavel.tt.ui;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixdavel.tt.OnCustomKeyboardListener;
import com.ixdavel.tt.R;
import com.ixdavel.tt.Storage;
import com.ixdavel.tt.TTMain;
import com.ixdavel.tt.trans.Common;

import java.util.Vector;

/**
 * onInitDialog reads position and currency, so setPositionOrders must have set both before
 * onCreate runs.
 */
public class PositionOrdersDlg extends CustomDialog
{

    /**
     * constructor
     * @param k 
     */
    public PositionOrdersDlg(TTMain k)
    {
        super(k, k.getThemeId(true));
        // Rates and cached prices start as Common's null marker, so the first real quote compared
        // in setMarketPrices always counts as a change.
        stopLossRate = Common.Set_NL(stopLossRate);
        takeProfitRate = Common.Set_NL(takeProfitRate);
        ask = Common.Set_NL(ask);
        bid = Common.Set_NL(bid);
        // A zero trade state, like the null prices, makes the first setMarketPrices call see a
        // difference and refresh the market line.
        tradeState = 0;
        isTakeProfitCheckedFirstTime = false;
        isStopLossCheckedFirstTime = false;
        // The main chart's state is saved on opening; onDismiss saves the dialog's own chart
        // state.
        kernel.chartView.saveStates();
    }

    // The chart is shown only in landscape; portrait resets the horizontal scroll
    @Override
    public void onConfigurationChanged()
    {
        super.onConfigurationChanged();
        boolean isPortrait = kernel.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        View view = findViewById(R.id.chart_view);
        // Without a chart view in the current layout, neither the chart nor the scroll button is
        // touched.
        if (view != null)
        {
            view.setVisibility(isPortrait ? View.GONE : View.VISIBLE);
            if (scrollButton != null)
            {
                // The button appears only in landscape when the form and chart together are wider
                // than the screen, which is what a positive scrollX means.
                scrollButton.setVisibility(!isPortrait && (scrollX > 0) ? View.VISIBLE : View.GONE);
                if (isPortrait)
                {
                    // Clearing scrolledX together with the scroll offset and icon means the next
                    // landscape press scrolls out to scrollX again instead of back to 0.
                    scrolledX = false;
                    findViewById(R.id.hlinear).setScrollX(0);
                    scrollButton.setBackgroundDrawable(kernel.getResources().getDrawable(R.drawable.icon_324_t));
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.position_order_dlg);
        // Tablets get a semi-transparent window background instead of the theme's.
        if ( kernel.isTabled ) {
            getWindow().setBackgroundDrawable( new ColorDrawable(kernel.getResources().getColor(R.color.COLOR_SEMITRANSPARENT)) );
        }
        stcTitle = (TextView) findViewById(R.id.stcTitle);
        // The overridden setTitle also writes to stcTitle, so stcTitle must be bound before this
        // call.
        setTitle(stcTitle.getText());
        stcSymbol = (TextView) findViewById(R.id.stcSymbol);
        stcMarket = (TextView) findViewById(R.id.stcMarket);
        edtDealNum = (TextView) findViewById(R.id.edtDeal);
        edtOpenRate = (TextView) findViewById(R.id.edtOpenRate);
        edtVolume1 = (TextView) findViewById(R.id.edtVolume1);
        edtOpenTime = (TextView) findViewById(R.id.edtOpenTime);
        chkStopLoss = (CheckBox) findViewById(R.id.chkStopLoss);
        chkTakeProfit = (CheckBox) findViewById(R.id.chkTakeProfit);
        chkTSDistance = (CheckBox) findViewById(R.id.chkTSDistance);
        edtStopLoss = (EditTextEx) findViewById(R.id.edtStopLoss);
        edtTakeProfit = (EditTextEx) findViewById(R.id.edtTakeProfit);
        edtTSDistance = (EditText) findViewById(R.id.edtTSDistance);
        btnOK = (Button) findViewById(R.id.btnOK);
        btnCancel = (Button) findViewById(R.id.btnCancel);
        // The chart must exist before onInitDialog, which points it at this dialog's currency.
        chartView = new ChartViewEx(kernel, this);
        chkStopLoss.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                onCheckStopLoss();
            }
        });
        chkTakeProfit.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                onCheckTakeProfit();
            }
        });
        chkTSDistance.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                onCheckTSDistance();
            }
        });
        btnOK.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                onOrderOk();
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                cancel();
            }
        });
        // On phones the form scroll view and the chart sit side by side in one horizontally
        // scrollable row, sized here from the screen.
        if (!kernel.isTabled)
        {
            DisplayMetrics metrics = new DisplayMetrics();
            kernel.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // densityDpi divided by 160 gives pixels per dp; at 320 dpi the factor is 2.0, so the
            // 82 dp unit becomes 164 px.
            float density = metrics.densityDpi / 160.0f;
            int perScrollButtonDP = Math.round(82 * density);
            boolean isPortrait = kernel.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
            int pixelsForScrollView, pixelsForGraphView;
            int maxSide = Math.max(metrics.heightPixels, metrics.widthPixels);
            int minSide = Math.min(metrics.heightPixels, metrics.widthPixels);
            int gap = (int) (4 * density);
            maxSide -= gap;
            minSide -= gap;
            // The form gets the shorter screen side and the chart at least three 82 dp units but
            // at most 80% of the longer side. With 1200x1600 px at factor 2: gap 8, sides 1592 and
            // 1192, form 1192, chart max(492, 400) = 492 (below the 1273 cap), so scrollX = 1192 +
            // 492 - 1592 = 92 px of overflow.
            pixelsForScrollView = Math.min(maxSide, minSide);
            pixelsForGraphView = Math.max(perScrollButtonDP * 3, maxSide - pixelsForScrollView);
            pixelsForGraphView = Math.min(pixelsForGraphView, (int) (maxSide * 0.8));
            scrollX = pixelsForScrollView + pixelsForGraphView - maxSide;
            findViewById(R.id.scrollView).getLayoutParams().width = pixelsForScrollView;
            findViewById(R.id.chart_view).getLayoutParams().width = pixelsForGraphView;
            findViewById(R.id.chart_view).setVisibility(isPortrait ? View.GONE : View.VISIBLE);
            scrollButton = (Button) findViewById(R.id.scrollButton);
            if (scrollButton != null)
            {
                scrollButton.setVisibility(!isPortrait && (scrollX > 0) ? View.VISIBLE : View.GONE);
                scrollButton.setBackgroundDrawable(kernel.getResources().getDrawable(R.drawable.icon_324_t));
                scrollButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        boolean isPortrait = kernel.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
                        if (isPortrait)
                        {
                            return;
                        }
                        // Each press animates the row over 400 ms, out to scrollX when not
                        // scrolled and back to 0 when scrolled, then flips scrolledX and swaps the
                        // icon to match.
                        if (scrollX > 0)
                        {
                            int move = scrolledX ? 0 : scrollX;
                            LinearLayout layout = (LinearLayout) findViewById(R.id.hlinear);
                            AnimatorSet set = new AnimatorSet();
                            set.setDuration(400L);
                            set.playTogether(
                                    ObjectAnimator.ofInt(layout, "scrollX", move)
                            );
                            set.start();
                            scrolledX = !scrolledX;
                            scrollButton.setBackgroundDrawable(kernel.getResources().getDrawable(
                                    scrolledX ? R.drawable.icon_323_t : R.drawable.icon_324_t));
                        }
                    }
                });
            }
        }
        // The keyboard is built before onInitDialog fills the fields it is registered on.
        initKeyboard();
        onInitDialog();
    }

    @Override
    public void onDismiss()
    {
        // Saves the dialog chart's state before the base class handles the dismissal.
        chartView.saveStates();
        super.onDismiss();
    }

    @Override
    public void setTitle(CharSequence title)
    {
        super.setTitle(title);
        stcTitle.setText(title);
    }

    @Override
    public void initKeyboard()
    {
        // Only the stop-loss and take-profit fields use the custom price keyboard; the
        // trailing-stop distance field does not.
        customKeyboard = new CustomKeyboard(this);
        customKeyboard.registerEditText(edtStopLoss);
        customKeyboard.registerEditText(edtTakeProfit);
        customKeyboard.setOnCustomKeyboardListener(new OnCustomKeyboardListener()
        {
            @Override
            public View getCurrentFocus()
            {
                return PositionOrdersDlg.this.getCurrentFocus();
            }

            @Override
            public int getResolution(View forView)
            {
                // Price entry precision is the number of decimal digits of the position's
                // currency, so idCurrency must already be set.
                return kernel.storage.getCurrency(idCurrency).decDigCount;
            }

            @Override
            public boolean isStandartKeyboard(View forView)
            {
                return kernel.priceStandartKB;
            }

            @Override
            public void setStandartKeyboard(View forView, boolean isStandartKeyboard)
            {
                kernel.priceStandartKB = isStandartKeyboard;
            }

            @Override
            public View getNextFocusable(View forView)
            {
                // Focus moves stop-loss, then take-profit, then trailing-stop distance. A disabled
                // target is skipped by recursing from it, and the chain ends with null after the
                // distance field.
                View view = null;
                if (forView == edtStopLoss)
                {
                    view = edtTakeProfit;
                }
                else if (forView == edtTakeProfit)
                {
                    view = edtTSDistance;
                }
                // skip disabled fields
                return view != null && !view.isEnabled() ? getNextFocusable(view) : view;
            }

            @Override
            public void setNextFocusable(View next)
            {
                InputMethodManager imm = (InputMethodManager) kernel.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(next, 0);
            }

            @Override
            public String loadString(int resID)
            {
                return kernel.loadString(resID);
            }

            // No field here is a volume field, and there is no input history to offer or record.
            @Override
            public boolean isVolumeEdit(View forView)
            {
                return false;
            }

            @Override
            public Vector<String> OnHistory(View forView)
            {
                return null;
            }

            @Override
            public void appendHistory(View forView, String item)
            {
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
        // Back first closes the custom keyboard; it cancels the dialog only when no request is
        // pending, so while one is in flight it does nothing else.
        if (customKeyboard.isCustomKeyboardVisible())
        {
            customKeyboard.hideCustomKeyboard();
        }
        else if (!processing)
        {
            cancel();
        }
    }

    public void setPositionOrders(Storage.TPosition position)
    {
        // Stores a new TPosition built from the given one. Currency and idCurrency are set before
        // showDialog so the dialog's setup can use them.
        this.position = kernel.storage.new TPosition(position);
        currency = kernel.storage.getCurrency(position.idCurrency);
        idCurrency = position.idCurrency;
        showDialog();
    }

    public void onInitDialog()
    {
        // Resets the result and the pending flag along with the cached prices, so each fill starts
        // with nothing in flight and forces a market refresh.
        result = 0;
        processing = false;
        ask = Common.Set_NL(ask);
        bid = Common.Set_NL(bid);
        tradeState = 0;
        setTitle(kernel.loadString(R.string.IDS_POSITION_ORDER));
        stcSymbol.setText(currency.name);
        edtDealNum.setText(Common.toString(position.idDeal));
        edtVolume1.setText(Common.toString(position.vol1));
        // The open rate is the negated second volume over the first, rounded to the currency's
        // digits; vol1 = 1000 and vol2 = -1234.5 give 1.2345 at four digits.
        openRate = (float) Common.round(-position.vol2 / position.vol1, currency.decDigCount);
        edtOpenRate.setText(Common.toPrice(openRate, currency.decDigCount, currency.smallDigCount, 0));
        edtOpenTime.setText(Common.toString(position.openTime, true, false));
        // An existing stop-loss order with a price fills the field and checks the box. The
        // first-time flag is set so onCheckStopLoss keeps that price instead of the open rate; the
        // trailing distance comes from the same order or falls back to kernel.tsd_start.
        if (!Common.Is_NL(position.idOrder_StopLoss))
        {
            Storage.TOrder order = kernel.storage.getOrder(position.idOrder_StopLoss);
            if (!Common.Is_NL(order.PriceABS))
            {
                edtStopLoss.setText(Common.toString(order.PriceABS, currency.decDigCount, false));
                chkStopLoss.setChecked(true);
                isStopLossCheckedFirstTime = true;
            }
            else
            {
                edtStopLoss.setText(Common.toString(openRate, currency.decDigCount, false));
                chkStopLoss.setChecked(false);
            }
            if (!Common.Is_NL(order.TSDistance))
            {
                edtTSDistance.setText(Common.toString(order.TSDistance));
                chkTSDistance.setChecked(true);
            }
            else
            {
                edtTSDistance.setText(Common.toString(kernel.tsd_start));
                chkTSDistance.setChecked(false);
            }
        }
        else
        {
            edtStopLoss.setText(Common.toString(openRate, currency.decDigCount));
            chkStopLoss.setChecked(false);
            edtTSDistance.setText(Common.toString(kernel.tsd_start));
            chkTSDistance.setChecked(false);
        }
        // Take-profit follows the same rule: the existing order's price when present, otherwise
        // the open rate, left unchecked.
        if (!Common.Is_NL(position.idOrder_TakeProfit))
        {
            Storage.TOrder order = kernel.storage.getOrder(position.idOrder_TakeProfit);
            if (!Common.Is_NL(order.PriceABS))
            {
                edtTakeProfit.setText(Common.toString(order.PriceABS, currency.decDigCount, false));
                chkTakeProfit.setChecked(true);
                isTakeProfitCheckedFirstTime = true;
            }
            else
            {
                edtTakeProfit.setText(Common.toString(openRate, currency.decDigCount, false));
                chkTakeProfit.setChecked(false);
            }
        }
        else
        {
            edtTakeProfit.setText(Common.toString(openRate, currency.decDigCount));
            chkTakeProfit.setChecked(false);
        }
        // These calls set each editor's enabled state from its box. Each leaves its first-time
        // flag true, so later toggles keep whatever text the field holds.
        onCheckStopLoss();
        onCheckTakeProfit();
        onCheckTSDistance();
        // With an invalid currency the market line is left untouched and the cached prices stay at
        // the null marker.
        if( currency.valid() )
        {
            bid = currency.bid;
            ask = currency.ask;
            if( Common.isTradeEnabled(currency.tradeState) ) {
                stcMarket.setText(Common.toPrice(bid, ask, currency.decDigCount, currency.smallDigCount));
            }
            else if( Common.isCloseOnly(currency.tradeState) ) {
                stcMarket.setText(kernel.loadString(R.string.IDS_CLOSE_ONLY));
            }
            else
            {
                stcMarket.setText(R.string.IDS_OUT_OF_TRADE);
            }
        }
        // Switches the dialog's chart to the position's currency.
        chartView.setCurrencyDirectly(idCurrency);
    }

    void onCheckStopLoss()
    {
        if (chkStopLoss.isChecked())
        {
            edtStopLoss.setEnabled(true);
            edtStopLoss.setClickable(true);
            edtStopLoss.setFocusable(true);
            edtStopLoss.setFocusableInTouchMode(true);
            // The field is reset to the open rate only on a first check that has no price of its
            // own loaded.
            if (!isStopLossCheckedFirstTime)
            {
                edtStopLoss.setText(Common.toString(openRate, currency.decDigCount, false));
            }
        }
        else
        {
            edtStopLoss.setEnabled(false);
            edtStopLoss.setClickable(false);
            edtStopLoss.setFocusable(false);
            edtStopLoss.setFocusableInTouchMode(false);
        }
        // From now on re-checking never overwrites the user's text.
        isStopLossCheckedFirstTime = true;;
    }

    void onCheckTakeProfit()
    {
        if (chkTakeProfit.isChecked())
        {
            edtTakeProfit.setEnabled(true);
            edtTakeProfit.setClickable(true);
            edtTakeProfit.setFocusable(true);
            edtTakeProfit.setFocusableInTouchMode(true);
            if (!isTakeProfitCheckedFirstTime)
            {
                edtTakeProfit.setText(Common.toString(openRate, currency.decDigCount, false));
            }
        }
        else
        {
            edtTakeProfit.setEnabled(false);
            edtTakeProfit.setClickable(false);
            edtTakeProfit.setFocusable(false);
            edtTakeProfit.setFocusableInTouchMode(false);
        }
        isTakeProfitCheckedFirstTime = true;
        isPriceSetted = false;
    }

    void onCheckTSDistance()
    {
        if (chkTSDistance.isChecked())
        {
            edtTSDistance.setEnabled(true);
            // An empty distance field is filled with kernel.tsd_start when checked; existing text
            // is kept.
            if (edtTSDistance.getText().toString().length() == 0)
            {
                edtTSDistance.setText(Common.toString(kernel.tsd_start));
            }
        }
        else
        {
            edtTSDistance.setEnabled(false);
        }
    }

    void setMarketPrices()
    {
    // Nothing is compared until setPositionOrders has given the dialog a currency.
    if( Common.Is_NL(idCurrency) )
        return;
        // The display is redrawn only when ask, bid or trade state differ from the cached values,
        // and the cache is updated in the same pass.
        if ((ask != currency.ask) || (bid != currency.bid) || (tradeState != currency.tradeState))
        {
            tradeState = currency.tradeState;
            // Trading allowed shows the prices and enables OK. Close-only keeps the prices but
            // disables OK; out of trade also clears the cached prices, so the next quote counts as
            // a change.
            if ( Common.isTradeEnabled(currency.tradeState) ) {
                ask = currency.ask;
                bid = currency.bid;
                stcMarket.setText(Common.toPrice(bid, ask, currency.decDigCount, currency.smallDigCount));
                if ( !btnOK.isEnabled() ) {
                    btnOK.setEnabled(true);
                }
            } else if( Common.isCloseOnly(currency.tradeState) ) {
                ask = currency.ask;
                bid = currency.bid;
                stcMarket.setText(kernel.loadString(R.string.IDS_CLOSE_ONLY));
                if ( btnOK.isEnabled() ) {
                    btnOK.setEnabled(false);
                }
            }
            else
            {
                ask = Common.Set_NL(ask);
                bid = Common.Set_NL(bid);
                stcMarket.setText(kernel.loadString(R.string.IDS_OUT_OF_TRADE));
                if ( btnOK.isEnabled() ) {
                    btnOK.setEnabled(false);
                }
            }
        }
    }

    public boolean onFinish()
    {
        // Only checked fields are validated, stop-loss first, then take-profit, then distance; the
        // first failure ends the check.
        if (chkStopLoss.isChecked())
        {
            String temp = edtStopLoss.getText().toString();
            if (!Common.DDV_IsRateValid(kernel, temp, R.string.IDS_STOP_LOSS))
            {
                return false;
            }
        }
        if (chkTakeProfit.isChecked())
        {
            String temp = edtTakeProfit.getText().toString();
            if (!Common.DDV_IsRateValid(kernel, temp, R.string.IDS_TAKE_PROFIT))
            {
                return false;
            }
        }
        if (chkTSDistance.isChecked())
        {
            String temp = edtTSDistance.getText().toString();
            if (!Common.DDV_IsLongValid(kernel, temp, R.string.IDS_TRAIDING_STOP_DISTANCE))
            {
                return false;
            }
            // A distance that parses as a long but exceeds 999999999, for example 1000000000, is
            // reported as badly formatted.
            if (Common.toInt(temp) > 999999999)
            {
                Common.MessageBox(kernel, R.string.IDS_FIELD_HAS_BAD_FORMAT, R.string.IDS_TRAIDING_STOP_DISTANCE);
                return false;
            }
        }
        return true;
    }

    String checkInput(boolean onMarket)
    {
        // Price-side checks run only while the currency is valid and tradable; otherwise the empty
        // string, meaning no error, is returned.
        if (currency.valid() && Common.isTradeEnabled(currency.tradeState))
        {
            // For a buy (onMarket) take-profit must be above bid and stop-loss below bid; for a
            // sell take-profit must be below ask and stop-loss above ask. With bid 1.2000 on a
            // buy, take-profit 1.1990 fails the first test. When both are wrong, the take-profit
            // error is returned.
            if (chkTakeProfit.isChecked())
            {
                if (onMarket)
                {
                    if (Common.toFloat(edtTakeProfit.getText().toString()) <= bid)
                    {
                        return kernel.loadString(R.string.IDS_ORDER_INPUT_ERROR_LIM_HI);
                    }
                }
                else
                {
                    if (Common.toFloat(edtTakeProfit.getText().toString()) >= ask)
                    {
                        return kernel.loadString(R.string.IDS_ORDER_INPUT_ERROR_LIM_LO);
                    }
                }
            }
            if (chkStopLoss.isChecked())
            {
                if (onMarket)
                {
                    if (Common.toFloat(edtStopLoss.getText().toString()) >= bid)
                    {
                        return kernel.loadString(R.string.IDS_ORDER_INPUT_ERROR_STOP_LO);
                    }
                }
                else
                {
                    if (Common.toFloat(edtStopLoss.getText().toString()) <= ask)
                    {
                        return kernel.loadString(R.string.IDS_ORDER_INPUT_ERROR_STOP_HI);
                    }
                }
            }
        }
        return "";
    }

    void onOrderOk()
    {
        // The custom keyboard is closed before anything else so its pending edit does not hide the
        // dialog's state.
        if (customKeyboard.isCustomKeyboardVisible())
        {
            customKeyboard.hideCustomKeyboard();
        }
        // While disconnected, OK does nothing and shows no message.
        if (!kernel.isConnected())
        {
            return;
        }
        if (!onFinish())
        {
            return;
        }
        // A buy position closes at the bid, so it takes the on-market rules.
        String inputError = checkInput(position.vol1 > 0);
        if (inputError.length() > 0)
        {
            Common.MessageBox(kernel, kernel.loadString(R.string.IDS_INPUT_ERROR) + " - " + inputError);
            return;
        }
        // Unchecked values are sent as the null rate and a distance of -1, so the request only
        // carries values the user ticked.
        stopLossRate = Common._TRATE_NULL_;
        takeProfitRate = Common._TRATE_NULL_;
        tsDistance = -1;
        if (chkTakeProfit.isChecked())
        {
            takeProfitRate = Common.toFloat(edtTakeProfit.getText().toString());
        }
        if (chkStopLoss.isChecked())
        {
            stopLossRate = Common.toFloat(edtStopLoss.getText().toString());
        }
        if (chkTSDistance.isChecked())
        {
            tsDistance = Common.toInt(edtTSDistance.getText().toString());
        }
        // One description string goes both into the request and into the trace line.
        description = kernel.getPositionOrderDescription(currency.name, currency.decDigCount, position.idDeal, stopLossRate, takeProfitRate, tsDistance);
        String str = String.format(Common.locale, kernel.loadStringEx(R.string.IDS_CHANGE_ORDER_REQUEST), kernel.loadStringEx(R.string.IDS_POSITION)) + " " + description;
        requestID = kernel.changePositionOrders(currency.id, position.idDeal, stopLossRate, takeProfitRate, tsDistance, description);
        kernel.trace(str);
        // Controls stay locked until an eMakeOrder result, a disconnect or a reauthorization
        // arrives in onReceiveData.
        block();
    }

    void block()
    {
        // Setting processing also stops onQuote and eQuote refreshes and makes back do nothing
        // beyond closing the keyboard.
        processing = true;
        setCancelable(false);
        setTitle(kernel.loadString(R.string.IDS_POSITION_ORDER_P));
        chkStopLoss.setEnabled(false);
        chkTakeProfit.setEnabled(false);
        chkTSDistance.setEnabled(false);
        edtStopLoss.setEnabled(false);
        edtTakeProfit.setEnabled(false);
        edtTSDistance.setEnabled(false);
        btnOK.setEnabled(false);
        btnCancel.setEnabled(false);
    }

    void unblock()
    {
        processing = false;
        setCancelable(true);
        chkStopLoss.setEnabled(true);
        chkTakeProfit.setEnabled(true);
        chkTSDistance.setEnabled(true);
        // Each editor comes back enabled only if its box is checked, and OK only if the currency
        // is tradable.
        edtStopLoss.setEnabled(chkStopLoss.isChecked());
        edtTakeProfit.setEnabled(chkTakeProfit.isChecked());
        edtTSDistance.setEnabled(chkTSDistance.isChecked());
        if (Common.isTradeEnabled(currency.tradeState))
        {
            btnOK.setEnabled(true);
        }
        btnCancel.setEnabled(true);
        setTitle("Position Order(s)");
    }

    void blockOnDisconnect()
    {
        // Unlike block, processing is cleared and the dialog stays cancelable, so back can still
        // close it while every control, Cancel included, is disabled.
        processing = false;
        setCancelable(true);
        chkStopLoss.setEnabled(false);
        chkTakeProfit.setEnabled(false);
        chkTSDistance.setEnabled(false);
        edtStopLoss.setEnabled(false);
        edtTakeProfit.setEnabled(false);
        edtTSDistance.setEnabled(false);
        btnOK.setEnabled(false);
        btnCancel.setEnabled(false);
        setTitle("Position Order(s)");
    }

    void onQuote()
    {
        // Quotes are ignored while a request is pending, so the market line stays as it was when
        // OK was pressed.
        if (processing)
        {
            return;
        }
        else
        {
            setMarketPrices();
        }
    }

    @Override
    public boolean onReceiveData(Common.ClOperType operType, int result, int idCurrency, long subres, long orderNum, String info1, String info2, String descr, String clientID)
    {
        switch (operType)
        {
            case eDisconnected:
            {
                // Prices are refreshed before the controls are locked; the chart is told about the
                // disconnect as well.
                onQuote();
                blockOnDisconnect();
                chartView.onReceiveData(operType, idCurrency, subres, orderNum, info1, info2);
            }
            break;
            case eTotalDisconnected:
            {
                // After a full disconnect the controls are restored and the dialog closes.
                unblock();
                cancel();
            }
            break;
            case eAuthorized:
            {
                unblock();
                onQuote();
            }
            break;
            case eQuote:
            {
                // Only quotes for this dialog's currency, and only while no request is pending,
                // reach the market line and the chart.
                if ((idCurrency == this.idCurrency) && !processing)
                {
                    onQuote();
                    chartView.onReceiveData(operType, idCurrency, subres, orderNum, info1, info2);
                }
            }
            break;
        case eQuoteSubscribe: {
                if ( (subres == 0) && (idCurrency == 0) && (idCurrency == this.idCurrency) ) {
                    // Clearing the cached prices and reloading the currency makes the next
                    // setMarketPrices comparison see a change.
                    ask = Common.Set_NL(ask);
                    bid = Common.Set_NL(bid);
                    currency = kernel.storage.getCurrency(this.idCurrency);
                    onQuote();
                    unblock();
                }
            } break;
            case eMakeOrder:
            {
                // A nonzero subres is a failed change. The error text gains the reason from info2
                // when present, and the controls are unblocked so the user can retry.
                if (subres != 0)
                {
                    String message = String.format(Common.locale, kernel.loadString(R.string.IDS_CHANGE_ORDER_ERROR), kernel.loadString(R.string.IDS_POSITION));
                    if (info2.length() > 0)
                    {
                        message = message + '\n' + kernel.loadString(R.string.IDS_REASON_IS)
                                + '\n' + info2;
                    }
                    kernel.showError(message);
                    unblock();
                }
                else
                {
                    cancel();
                    // On success the dialog closes, and a success notice is shown only when the
                    // kernel asks for results and an order number came back.
                    if ( kernel.show_order_res && (orderNum != 0) ) {
                        kernel.showOrderSuccess(info1);
                    }
                }
            }
            break;
            default:
                // Unhandled events go to the chart and return false; every handled case returns
                // true.
                chartView.onReceiveData(operType, idCurrency, subres, orderNum, info1, info2);
                return false;
        }
        return true;
    }

    //On-duty fields
    boolean processing;
    /**
     * Rate derived in onInitDialog, used as the default text for stop-loss and take-profit.
     */
    float openRate;
    /**
     * Last ask shown; the null marker means none shown, so any real quote differs.
     */
    float ask;
    float bid;
    /**
     * Trade state last applied by setMarketPrices, compared to detect changes.
     */
    int tradeState;
    /**
     * Values sent with the last change request; the null rate or -1 when the box was unchecked.
     */
    public float stopLossRate;
    public float takeProfitRate;
    public int tsDistance;
    String description;

    //Children views
    ChartViewEx chartView;
    //Children functions
    CustomKeyboard customKeyboard;

    //Object context fields
    TextView stcTitle;
    TextView stcSymbol;
    TextView stcMarket;
    TextView edtDealNum;
    TextView edtOpenRate;
    TextView edtVolume1;
    TextView edtOpenTime;
    CheckBox chkStopLoss;
    CheckBox chkTakeProfit;
    CheckBox chkTSDistance;
    EditTextEx edtStopLoss;
    EditTextEx edtTakeProfit;
    EditText edtTSDistance;
    Button btnOK;
    Button btnCancel;
    public int result;
    Storage.TPosition position;
    Storage.TCurrency currency;
    int idCurrency;
    /**
     * Pixels by which form plus chart exceed the screen; zero or less means no scrolling.
     */
    int scrollX;
    Button scrollButton = null;
    /**
     * True while the row is scrolled out to scrollX.
     */
    boolean scrolledX = false;
    /**
     * Once true, checking the box no longer resets its field to the open rate.
     */
    public boolean isTakeProfitCheckedFirstTime;
    public boolean isStopLossCheckedFirstTime;
    boolean isPriceSetted;
}
