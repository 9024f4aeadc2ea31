/*
 * Asks the user to confirm closing one open position and sends the close request through the
 * TTMain kernel. The deal id comes from the "deal" argument. On each start, initDialog reads the
 * position and its currency from kernel.storage, sizes the close button and shows the deviation
 * setting, and the show listener then fits the price text. Clicking the button calls
 * closePosition, which blocks the dialog until onReceiveData gets a result, a new broker price
 * (shown in a BrokerPriceDlg) or a connection event. The fields ask, bid and tradeState cache the
 * last painted quote so that setButtonsText redraws only when something changed.
 */
package com.ixdavel.tt.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Spannable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.ixdavel.tt.IReceiverWnd;
import com.ixdavel.tt.R;
import com.ixdavel.tt.Storage;
import com.ixdavel.tt.TTMain;
import com.ixdavel.tt.trans.Common;

import java.util.Locale;

/**
 * Acts as an IReceiverWnd of the kernel; isMineRequest and onReceiveData decide which replies this
 * dialog consumes.
 */
public class ClosePositionDlg extends DialogFragment implements IReceiverWnd {
    protected TTMain kernel;
    public int idCurrency;
    public long idDeal;

    private RelativeLayout btnClose;
    private TextView btnClose1;
    private TextView btnClose2;
    private TextView edtDeviation;
    private Button btnDeviation;
    protected int requestID;
    /**
     * True from block() until unblock() or blockOnDisconnect(); while it is set, eQuote events do
     * not repaint and initDialog keeps broker_price_dlg.
     */
    private boolean processing;
    Storage.TCurrency currency;
    private DialogInterface.OnDismissListener onDismissListener = null;
    private BrokerPriceDlg broker_price_dlg;
    /**
     * True when position.vol1 is zero or positive; it selects bid as the closing price and the
     * sell-style button.
     */
    private boolean wasBuy;
    /**
     * The quote last painted on the buttons, compared against currency in setButtonsText; reset
     * through Common.Set_NL whenever the dialog starts or the quote subscription is renewed.
     */
    private float ask, bid;
    private int tradeState;

    /**
     * -1 is shown as none, 0 as any, and other values through IDS_DEVIATION_FORMAT; it is copied
     * from kernel.deviation on every start and changed only locally through DeviationDlg.
     */
    private int deviation;

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        kernel = (TTMain) getActivity();

        // Falls back to Common.Set_NL(idDeal) when no "deal" argument was passed.
        idDeal = getLong("deal", Common.Set_NL(idDeal));

        LayoutInflater inflater = getActivity().getLayoutInflater();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder
                .setView(inflater.inflate(R.layout.close_position_dlg, null))
                .setTitle(R.string.IDS_CLOSE_POSITION);

        Dialog dialog =  builder.create();

        // Fonts are fitted on show rather than here because the labels have no width before
        // layout; initButtonFont skips fitting while a width is 0.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                initButtonFont();
            }
        });

        return dialog;
    }

    /**
     * Returns def when the fragment has no arguments or lacks the key, so a missing value never
     * reads as the Bundle's own default.
     */
    int getInt(String key, int def) {
        if (getArguments() == null)
            return  def;
        if (!getArguments().containsKey(key))
            return def;
        return getArguments().getInt(key);
    }

    /**
     * Same lookup as getInt for long values; used for the deal id.
     */
    long getLong(String key, long def) {
        if (getArguments() == null)
            return  def;
        if (!getArguments().containsKey(key))
            return def;
        return getArguments().getLong(key);
    }

    /**
     * Runs the fragment teardown first, then kernel.replaceWindow through onDismiss(), then the
     * external listener, which receives getDialog() rather than the dialog argument.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        onDismiss();

        if (onDismissListener != null)
            onDismissListener.onDismiss(getDialog());
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
        this.onDismissListener = onDismissListener;
    }

    public void onDismiss() {
        kernel.replaceWindow(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        initDialog();
    }

    /**
     * Runs on every onStart, so the position is re-read and the listeners rebuilt each time the
     * fragment becomes visible; it needs the dialog's views, so it cannot run before
     * onCreateDialog.
     */
    void initDialog() {
        // The same replaceWindow call that onDismiss makes comes before appendWindow, so each
        // start goes through it before this dialog is appended again.
        kernel.replaceWindow(this);
        kernel.appendWindow(this);

        idCurrency = Common.Set_NL(idCurrency);
        ask = Common.Set_NL(ask);
        bid = Common.Set_NL(bid);
        tradeState = 0;
        // processing is saved here and restored below, so a restart during a pending request keeps
        // the blocked state and its BrokerPriceDlg; otherwise the old BrokerPriceDlg reference is
        // dropped.
        boolean pending = processing;
        if (!pending) broker_price_dlg = null;

        deviation = kernel.deviation;

        TextView stcDescription = (TextView) getDialog().findViewById(R.id.stcDescription);
        btnClose = (RelativeLayout) getDialog().findViewById(R.id.btnClose);
        btnClose1 = (TextView) getDialog().findViewById(R.id.btnClose1);
        btnClose2 = (TextView) getDialog().findViewById(R.id.btnClose2);
        edtDeviation = (TextView) getDialog().findViewById(R.id.edtDeviation);
        btnDeviation = (Button) getDialog().findViewById(R.id.btnDeviation);
        // The value chosen in DeviationDlg goes only into this dialog's deviation field and is
        // shown with the same -1/0/other rule used at the end of initDialog.
        btnDeviation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DeviationDlg deviation_dlg = new DeviationDlg();
                Bundle bundle = new Bundle();
                bundle.putInt("deviation", deviation);
                deviation_dlg.setArguments(bundle);
                deviation_dlg.setOnValueChangedListener(new DeviationDlg.OnValueChangedListener() {
                    @Override
                    public void onValueChanged(int value) {
                        deviation = value;
                        if (deviation == -1) {
                            edtDeviation.setText(kernel.loadString(R.string.IDS_NONE));
                        } else if (deviation == 0) {
                            edtDeviation.setText(kernel.loadString(R.string.IDS_ANY));
                        } else {
                            edtDeviation.setText(String.format(Common.locale, kernel.loadString(R.string.IDS_DEVIATION_FORMAT), Common.toString(deviation)));
                        }
                    }
                });
                deviation_dlg.show(kernel.getSupportFragmentManager(), "DeviationDlg");
            }
        });

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closePosition();
            }
        });

        // On phones the button is 85% of the shorter screen side, so 1080x1920 gives 918 px. On
        // tablets the window is 40% of the longer side and the button 90% of that, so 2560x1600
        // gives a 1024 px window and a 921 px button.
        if (!kernel.isTabled) {
            DisplayMetrics displaymetrics = new DisplayMetrics();
            kernel.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
            ViewGroup.LayoutParams params = btnClose.getLayoutParams();
            params.width = (int) (Math.min(displaymetrics.heightPixels, displaymetrics.widthPixels) * 0.85);
            btnClose.requestLayout();
        } else {
            DisplayMetrics displaymetrics = new DisplayMetrics();
            kernel.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
            double width = Math.max(displaymetrics.heightPixels, displaymetrics.widthPixels) * 0.4;

            getDialog().getWindow().setLayout((int) width, ViewGroup.LayoutParams.WRAP_CONTENT);
            btnClose.getLayoutParams().width = (int)(width * 0.9);
            btnClose.requestLayout();
        }

        processing = pending;
        wasBuy = false;
        ask = Common.Set_NL(ask);
        bid = Common.Set_NL(bid);
        tradeState = 0;

        // Expects the position for idDeal to still be in storage; its idCurrency selects the
        // instrument whose quote the button shows.
        Storage.TPosition position = kernel.storage.getPosition(idDeal);

        idCurrency = position.idCurrency;
        currency = kernel.storage.getCurrency(idCurrency);

        // A zero vol1 counts as a buy.
        if (position.vol1 >= 0) {
            wasBuy = true;
        } else {
            wasBuy = false;
        }
        stcDescription.setText(String.format(Locale.ENGLISH, kernel.loadString(R.string.IDS_CLOSE_POSITION_QUESTION), Common.toString(position.idDeal), Common.toStringEx(currency.name), Common.toStringEx(Math.abs(position.vol1)), Common.toStringEx(Math.abs(position.vol2))));


        // Closing a buy shows the sell drawable, and closing a sell shows the buy drawable.
        btnClose.setBackgroundDrawable(kernel.getResources().getDrawable(!wasBuy ? R.drawable.buy_button : R.drawable.sell_button));

        if (deviation == -1) {
            edtDeviation.setText(kernel.loadString(R.string.IDS_NONE));
        } else if (deviation == 0) {
            edtDeviation.setText(kernel.loadString(R.string.IDS_ANY));
        } else {
            edtDeviation.setText(String.format(Common.locale, kernel.loadString(R.string.IDS_DEVIATION_FORMAT), Common.toString(deviation)));
        }

    }

    /**
     * Sizes the font on the larger of ask and bid when both are set. Otherwise it uses a
     * placeholder of seven nines split at decDigCount; for example, 2 gives "99999", then
     * Common.cDecimal, then "99". setButtonsText(true) later replaces this text with the real
     * price.
     */
    public void initButtonFont() {
        float price;
        if (!Common.Is_NL(currency.ask) && !Common.Is_NL(currency.bid)) {
            price  = Math.max(currency.ask, currency.bid);
        } else {
            String a = "9999999".substring(0, 7 - currency.decDigCount);
            String b = "9999999".substring(7 - currency.decDigCount);
            price = Common.toFloat(a + Common.cDecimal + b);
        }
        Spannable str = Common.toPrice(price, currency.decDigCount, currency.smallDigCount, currency.bigDigCount);
        btnClose1.setText(str);
        float ideal_sp = 23;
        // Grow the text until it fills 70% of the label width
        if (btnClose.getWidth() > 0) {
            // Starts at 23 sp and grows by 1 sp per pass until the measured text reaches 70% of
            // the label; for example, a 300 px label stops at the first size whose bounds are at
            // least 210 px. The size never goes below 23 sp.
            while (true) {
                btnClose1.setTextSize(ideal_sp);
                Rect bounds = new Rect();
                Paint textPaint = btnClose1.getPaint();
                textPaint.getTextBounds(str.toString(), 0, str.length(), bounds);
                if (bounds.width() >= btnClose1.getWidth() * 0.7) {
                    break;
                }
                ideal_sp = ideal_sp + 1;
            }
        }
        // The out-of-trade text is measured the same way, so the second line gets the font size
        // this text needs to fill 70% of its label.
        btnClose2.setText(kernel.loadString(R.string.IDS_OUT_OF_TRADE));
        ideal_sp = 23;
        if (btnClose2.getWidth() > 0) {
            while (true) {
                btnClose2.setTextSize(ideal_sp);
                Rect bounds = new Rect();
                Paint textPaint = btnClose2.getPaint();
                textPaint.getTextBounds(kernel.loadString(R.string.IDS_OUT_OF_TRADE).toString(), 0, kernel.loadString(R.string.IDS_OUT_OF_TRADE).length(), bounds);
                if (bounds.width() >= btnClose2.getWidth() * 0.7) {
                    break;
                }
                ideal_sp = ideal_sp + 1;
            }
        }

        // Forced, so the real closing price and the trade-state text replace the measuring text
        // set above.
        setButtonsText(true);
    }

    void setButtonsText() {
        setButtonsText(false);
    }

    /**
     * Does nothing for an invalid currency. Otherwise it repaints only when ask, bid or tradeState
     * differ from the cached copies or force is set. The price shown is bid for a buy position and
     * ask for a sell, and Close is enabled only while Common.isTradeStarted accepts the trade
     * state.
     */
    void setButtonsText(boolean force) {
        if (!currency.valid()) return;
        if (ask != currency.ask || bid != currency.bid || tradeState != currency.tradeState || force) {
            ask = currency.ask;
            bid = currency.bid;
            tradeState = currency.tradeState;

            String description;
            if (Common.isTradeStarted(currency.tradeState)) {
                description = kernel.loadString(R.string.IDS_CLOSE_B);
                if (!btnClose.isEnabled()) {
                    btnClose.setEnabled(true);
                }
            } else {
                description = kernel.loadString(R.string.IDS_OUT_OF_TRADE);
                if (btnClose.isEnabled()) {
                    btnClose.setEnabled(false);
                }
            }
            btnClose1.setText(Common.toPrice(wasBuy ? currency.bid : currency.ask, currency.decDigCount, currency.smallDigCount, currency.bigDigCount));
            btnClose2.setText(description);
        }
    }

    /**
     * Ignored while disconnected or when the currency is invalid. It sends the cached bid and ask,
     * which is the last painted quote, and marks the deviation as used when
     * Common.Is_NL(deviation) is false. The returned id is kept so that isMineRequest can match
     * the reply, and block() then holds the dialog until onReceiveData answers.
     */
    void closePosition() {
        if (!kernel.isConnected()) return;
        if (!currency.valid()) return;

        Storage.TPosition position = kernel.storage.getPosition(idDeal);
        String desc = kernel.getClosePositionDescription(idDeal, currency.name, currency.decDigCount, Math.abs(position.vol1), wasBuy ? bid : ask, !wasBuy);
        kernel.trace(kernel.loadStringEx(R.string.IDS_CLOSE_POSITION_REQUEST) + " " + desc);
        requestID = kernel.closePosition(idCurrency, idDeal, bid, ask, !Common.Is_NL(deviation), deviation, desc);
        block();
    }

    void setTitle(CharSequence s) {
        getDialog().setTitle(s);
    }

    /**
     * Makes the dialog non-cancelable and disables both buttons while a request is outstanding.
     */
    void block() {
        processing = true;
        getDialog().setCancelable(false);
        setTitle(kernel.loadString(R.string.IDS_CLOSE_POSITION_P));
        btnDeviation.setEnabled(false);
        btnClose.setEnabled(false);
    }

    /**
     * Repaints by force first, then always re-enables the deviation button, and re-enables Close
     * only while trading is started.
     */
    void unblock() {
        processing = false;
        setButtonsText(true);
        getDialog().setCancelable(true);
        btnDeviation.setEnabled(true);
        if (Common.isTradeStarted(currency.tradeState)) btnClose.setEnabled(true);
        setTitle(kernel.loadString(R.string.IDS_CLOSE_POSITION));
    }

    /**
     * Unlike unblock, this leaves both buttons disabled while still letting the user cancel the
     * dialog.
     */
    void blockOnDisconnect() {
        processing = false;
        getDialog().setCancelable(true);
        btnDeviation.setEnabled(false);
        btnClose.setEnabled(false);
        setTitle(kernel.loadString(R.string.IDS_CLOSE_POSITION));
    }

    /**
     * Sets isPriceCancelled before cancel(); this is the flag that the dismiss listener installed
     * in onReceiveData checks.
     */
    void closeBrokerPriceDlg() {
        if (broker_price_dlg != null) {
            broker_price_dlg.isPriceCancelled = true;
            broker_price_dlg.cancel();
            broker_price_dlg = null;
        }
    }

    void onQuote() {
        setButtonsText();
    }

    @Override
    public void cancel() {
        dismiss();
    }

    @Override
    public void onConfigurationChanged() {
        initKeyboard();
    }

    public void initKeyboard() {
    }

    /**
     * Claims replies to the BrokerPriceDlg's request as well as to this dialog's own close
     * request.
     */
    @Override
    public boolean isMineRequest(int requestID) {
        if (broker_price_dlg != null && broker_price_dlg.isMineRequest(requestID)) {
            return true;
        }
        return requestID == this.requestID;
    }

    /**
     * Returns true for each handled operation type and false for all others. In the close, deal
     * and failed-price paths, the bid string carries message text that is shown to the user.
     */
    @Override
    public boolean onReceiveData(Common.ClOperType operType, int v_int, int idCurrency, long v_big, long _id, String ask, String bid, String str1, String str2) {
        switch (operType) {
            // After re-authorization the dialog unblocks and then repaints from the current quote.
            case eAuthorized: {
                unblock();
            }
            onQuote();
            return true;
            case eDisconnected:
                closeBrokerPriceDlg();
                blockOnDisconnect();
                return true;
            case eTotalDisconnected:
                closeBrokerPriceDlg();
                unblock();
                dismiss();
                return true;
            case eQuote:
                // Quotes for other instruments, and any quote while a request is pending, are
                // ignored, so the shown price stays the one that was sent.
                if (idCurrency == this.idCurrency && !processing) {
                    onQuote();
                }
                return true;
            case eQuoteSubscribe:
                // A zero v_big for this instrument reloads the currency from storage and clears
                // the cached quote before repainting and unblocking.
                if (v_big == 0) {
                    if (idCurrency == this.idCurrency) {
                        this.ask = Common.Set_NL(this.ask);
                        this.bid = Common.Set_NL(this.bid);
                        this.currency = kernel.storage.getCurrency(this.idCurrency);
                        onQuote();
                        unblock();
                    }
                }
                return true;
            case eClosePosition:
            case eMakeDeal:
                closeBrokerPriceDlg();
                // A nonzero v_big means the close did not complete: an error box appears only when
                // Common.ParseBigID2(v_big) is 0, but the dialog unblocks in either case. A zero
                // v_big means success: the dialog closes and, if kernel.show_deal_res is set, the
                // bid text is passed to showDealSuccess.
                if (v_big != 0) {
                    if (Common.ParseBigID2(v_big) == 0) {
                        String s = kernel.loadString(R.string.IDS_CLOSE_POSITION_ERROR);
                        if (bid.length() > 0) {
                            s = s + "\n" + kernel.loadString(R.string.IDS_REASON_IS) + "\n" + bid;
                        }
                        kernel.showError(s);
                    }
                    unblock();
                } else {
                    dismiss();
                    if (kernel.show_deal_res) {
                        kernel.showDealSuccess(bid);
                    }
                }
                return true;
            case eNewBrokerPrice:
                // A nonzero v_big opens a BrokerPriceDlg offering the new price, which is bid for
                // a buy position and ask for a sell, and passes it _id and v_big. For a buy, the
                // parsed bid is also stored into this.bid.
                if (v_big != 0) {
                    String str = (wasBuy) ? bid : ask;
                    String txt = kernel.loadString(R.string.IDS_CLOSE_POSITION) + String.format(Common.locale, ": " + kernel.loadString(R.string.IDS_ID) + " - %1$s, " + kernel.loadString(R.string.IDS_INSTRUMENT_) + " - %2$s", Common.toString(idDeal), currency.name);
                    txt = kernel.getNewPriceDealDescription(txt, str, false);
                    broker_price_dlg = new BrokerPriceDlg(kernel, currency.id, (int) _id, v_big, txt, (wasBuy) ? (this.bid = Common.toFloat(bid)) : Common.toFloat(ask), kernel.loadString(R.string.IDS_CLOSE_B_VERB), !wasBuy, idCurrency);
                    broker_price_dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // Only a cancelled price dialog unblocks here; other dismissals leave
                            // this dialog blocked.
                            if (((BrokerPriceDlg) dialog).isPriceCancelled) {
                                unblock();
                            }
                        }
                    });
                    broker_price_dlg.show();
                } else {
                    // A zero v_big closes any open price dialog, unblocks, and shows the error,
                    // with the bid text added as the reason when it is non-empty.
                    closeBrokerPriceDlg();
                    unblock();
                    String s = kernel.loadString(R.string.IDS_CLOSE_POSITION_ERROR);
                    if (bid.length() > 0) {
                        s = s + "\n" + kernel.loadString(R.string.IDS_REASON_IS) + "\n" + bid;
                    }
                    kernel.showError(s);
                }
                return true;
        }
        return false;
    }
}
