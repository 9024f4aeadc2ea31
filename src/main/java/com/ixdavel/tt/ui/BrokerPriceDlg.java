/*
 * Shows a broker's new market price for an operation and counts down until the offer expires.
 * onInitDialog starts a Timer that ticks every second. Each tick is posted through a Handler to
 * the thread that built the dialog, where it lowers secondsToExpire and refreshes the countdown
 * text. At zero the accept button is disabled and an expiry message is shown. Accept sends
 * confirmBrokerPrice, and cancelling sends rejectBrokerPrice. Either one stores the returned ID in
 * requestID so that isMineRequest can match a later response.
 */
package com.ixdavel.tt.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixdavel.tt.R;
import com.ixdavel.tt.Storage;
import com.ixdavel.tt.TTMain;
import com.ixdavel.tt.trans.Common;

import java.util.Timer;
import java.util.TimerTask;

public class BrokerPriceDlg extends Dialog
{
	TTMain kernel;
	int idCurrency;
	int operID;
	long reqId;
	String descr;
	float acceptPrice;
	String acceptPriceCaption;
	boolean wasBuy;
	boolean isPriceCancelled;
	boolean isPriceRejected;
	int secondsToExpire;
	int requestID;
	Timer timer;

    TextView stcTitle;
    TextView stcDescription;
    TextView stcExpiration;
    RelativeLayout btnAccept;
    TextView btnAccept1, btnAccept2;
    Button btnCancel;

	public BrokerPriceDlg(TTMain kernel, int idCurrency, int operID, long reqId, String descr,
			float acceptPrice, String acceptPriceCaption, boolean wasBuy, int secondsToExpire) {
		super(kernel, kernel.getThemeId(false));
		this.kernel = kernel;
		this.idCurrency = idCurrency;
		this.operID = operID;
		this.reqId = reqId;
		this.descr = descr;
		this.acceptPrice = acceptPrice;
		this.acceptPriceCaption = acceptPriceCaption;
		this.wasBuy = wasBuy;
		this.secondsToExpire = secondsToExpire;
		requestID = 0;
	}
	/**
	 * requestID stays 0 until accept or reject sends a request.
	 */
	public boolean isMineRequest(int reqId)
	{
		return reqId == requestID;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.broker_price_dlg);

        stcTitle = (TextView)findViewById(R.id.stcTitle);
		setTitle(kernel.loadString(R.string.IDS_NEW_MARKET_PRICE));
        stcTitle.setVisibility(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? View.VISIBLE : View.GONE);
		
		stcDescription = (TextView)findViewById(R.id.stcDescription);
		stcExpiration = (TextView)findViewById(R.id.stcExpiration);
		btnAccept = (RelativeLayout)findViewById(R.id.btnAccept);
		btnAccept1 = (TextView)findViewById(R.id.btnAccept1);
		btnAccept2 = (TextView)findViewById(R.id.btnAccept2);
		btnCancel =  (Button)findViewById(R.id.btnCancel);

		// Both the Cancel button (through cancel()) and a back-press cancel reach this listener,
		// so all reject handling lives in doCancel.
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				doCancel();
			}
		});
		btnAccept.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onAccept();
			}
		});
		btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				cancel();
			}
		});

        // On a phone the accept button takes 80% of the shorter screen side; a 1080x1920 screen
        // gives 864 px. On a tablet, the LinearLayout's grandparent is set to 40% of the longer
        // side (768 px for 1920) and the button to 90% of that (691 px).
        if(!kernel.isTabled) {
            DisplayMetrics metrics = new DisplayMetrics();
            kernel.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            ViewGroup.LayoutParams params = btnAccept.getLayoutParams();
            params.width = (int)(0.8 * Math.min(metrics.heightPixels, metrics.widthPixels));
            btnAccept.requestLayout();
        }
        else {
            View v = (View)findViewById(R.id.LinearLayout).getParent().getParent();
            if(v != null) {
                DisplayMetrics metrics = new DisplayMetrics();
                kernel.getWindowManager().getDefaultDisplay().getMetrics(metrics);
                ViewGroup.LayoutParams params = v.getLayoutParams();
                params.width = (int) (0.4 * Math.max(metrics.heightPixels, metrics.widthPixels));
                v.requestLayout();
                params = btnAccept.getLayoutParams();
                params.width = (int) (0.9 * v.getLayoutParams().width);
                btnAccept.requestLayout();
            }
        }

        onInitDialog();

		// Runs once the dialog is shown, because the button widths initButtonFont relies on are 0
		// before layout. The real price and caption then replace the sizing text and keep the
		// enlarged font.
		setOnShowListener(new DialogInterface.OnShowListener() {
			public void onShow(DialogInterface dialog) {
		        initButtonFont();

                Storage.TCurrency cr = kernel.storage.getCurrency(idCurrency);
		        
		        btnAccept1.setText(Common.toPrice(acceptPrice, cr.decDigCount, cr.smallDigCount, cr.bigDigCount));
		        btnAccept2.setText(acceptPriceCaption);
			}
		});
	}
	
	/**
	 * Sizes the button text on a sample price. When ask or bid has no value, it uses seven nines
	 * with the decimal separator placed before the last decDigCount digits; decDigCount 5 gives
	 * 99, the separator, then 99999. Otherwise it uses the larger of ask and bid. From size 23 the
	 * text grows one step at a time until its bounds reach 70% of the button width.
	 */
	void initButtonFont()
	{
        Storage.TCurrency cr = kernel.storage.getCurrency(idCurrency);
        
	    float price;
        if(Common.Is_NL(cr.ask) || Common.Is_NL(cr.bid)) 
        {
        	String s1 = "9999999";
            String left = s1.substring(0, 7 - cr.decDigCount);
            String right = s1.substring(7 - cr.decDigCount);
            s1 = left + Common.cDecimal + right;
            price = Common.toFloat(s1);
        }
        else
        	price = Math.max(cr.ask, cr.bid);

        Spannable span = Common.toPrice(price, cr.decDigCount, cr.smallDigCount, cr.bigDigCount); 
        
        btnAccept1.setText(span);
        
        if(btnAccept1.getWidth() > 0) {
	        float size = 23;
	        Rect rc = new Rect();
	        do {
	        	btnAccept1.setTextSize(size++);
	        	btnAccept1.getPaint().getTextBounds(span.toString(), 0, span.length(), rc);
	        } while(rc.width() < btnAccept1.getWidth() * 0.7);
        }
        
        // The caption line is sized the same way, using the out-of-trade string as the sample
        // text.
        btnAccept2.setText(kernel.loadString(R.string.IDS_OUT_OF_TRADE));
        
        if(btnAccept2.getWidth() > 0) {
	        float size = 23;
	        Rect rc = new Rect();
	        do {
	        	btnAccept2.setTextSize(size++);
	        	btnAccept2.getPaint().getTextBounds(kernel.loadString(R.string.IDS_OUT_OF_TRADE).toString(), 
	        			                            0, kernel.loadString(R.string.IDS_OUT_OF_TRADE).length(), rc);
	        } while(rc.width() < btnAccept2.getWidth() * 0.7);
        }
    }

	public void setTitle(CharSequence title) {
		super.setTitle(title);
		stcTitle.setText(title);
	}
	/**
	 * Resets the flags and requestID, then starts the countdown; the first tick comes one second
	 * after this call.
	 */
	public void onInitDialog()
	{
		isPriceCancelled = false;
		isPriceRejected = false;
		timer = null;
		requestID = 0;
		
		stcDescription.setText(descr);
	    btnAccept.setBackgroundDrawable(kernel.getResources().getDrawable(wasBuy ? R.drawable.buy_button : R.drawable.sell_button));

	    timer = new Timer();
        timer.schedule(new OnTimerTask(), 1000, 1000);
        
        setTimeRemaining();
	}
    /**
     * A Handler built with no arguments binds to the looper of the thread that creates the dialog.
     * That lets onTimer update views there instead of on the Timer's background thread.
     */
    Handler onTimerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            onTimer();
        }
    };
    public class OnTimerTask extends TimerTask {
        public void run() {
            Message msg = new Message();
            onTimerHandler.sendMessage(msg);
        }
    }
	/**
	 * For example, with 3 seconds left the text shows 2 and then 1. On the third tick it shows 0,
	 * and then onPriceCancelled replaces that with the expired message.
	 */
	public void onTimer()
	{
		secondsToExpire--;
		setTimeRemaining();
		
		if(secondsToExpire <= 0)
			onPriceCancelled();
	}
	/**
	 * Always stops the timer. When disconnected or after expiry, it sends no reject.
	 * Dialog.cancel() still closes the dialog in that case.
	 */
	public void doCancel() {
		if(timer != null) {
        	timer.cancel();
        	timer = null;
        }

        if(!kernel.isConnected() || isPriceCancelled)
        	return;
        
        // Disabling the button makes a later onAccept return without sending a confirmation.
        btnAccept.setEnabled(false);
        isPriceCancelled = true;
        isPriceRejected = true;
        
        requestID = kernel.rejectBrokerPrice(idCurrency, operID, reqId);
        
        dismiss();
	}
	public void onAccept()
	{
		if(timer != null) {
        	timer.cancel();
        	timer = null;
        }
        
        // A disabled button means the price has expired or was already rejected or accepted, so no
        // confirmation is sent.
        if(!btnAccept.isEnabled())
        	return;
        
        btnAccept.setEnabled(false);
        isPriceCancelled = false;
        
        requestID = kernel.confirmBrokerPrice(idCurrency, operID, reqId);
                
        dismiss();
	}
	/**
	 * Setting isPriceCancelled stops setTimeRemaining from overwriting the expiry text and makes
	 * doCancel skip the reject request.
	 */
	public void onPriceCancelled()
	{
		if(timer != null) {
        	timer.cancel();
        	timer = null;
        }

        isPriceCancelled = true;
		btnAccept.setEnabled(false);
		String s = kernel.loadString(R.string.IDS_PRICE_HAS_EXPIRED);
		stcExpiration.setText(s);
	}
	
	void setTimeRemaining(){
		if(isPriceCancelled) return;

		// Fills the expiry format string with the remaining seconds, using Common.locale.
		String strWait = String.format(Common.locale, kernel.loadString(R.string.IDS_BROKER_PRICE_EXPIRES_FORMAT), Common.toString (secondsToExpire));
		stcExpiration.setText(strWait);		
	}
}
