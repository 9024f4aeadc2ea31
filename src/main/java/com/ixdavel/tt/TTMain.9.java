package com.ixdavel.tt;
import android.app.Dialog;
import android.content.DialogInterface;

import androidx.appcompat.app.AppCompatActivity;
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
import com.ixdavel.tt.go.DrawFrame;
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
import com.ixdavel.tt.ui.ChartView;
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

/**
 * Activity owning the chart view. addIndicator opens the settings dialog for one indicator and,
 * once accepted, attaches it to the chart.
 */
public class TTMain extends AppCompatActivity {
	/**
	 * This must be set before addIndicator runs, because it is dereferenced there without a null
	 * check.
	 */
	public ChartView chartView=null;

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

}
