package com.ixdavel.tt;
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
import com.ixdavel.tt.ui.IndicatorsEditDlg;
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
 * Main activity. It owns the chart view and opens the per-indicator settings dialogs on top of
 * itself.
 */
public class TTMain extends AppCompatActivity
{
	/**
	 * Stays null until assigned from outside this class. editIndicator reads it only inside
	 * dismiss listeners, so it has to be set before any indicator dialog closes with result 1.
	 */
	public ChartView chartView = null;

	/*
	 * Opens the settings dialog for the given indicator chart, chosen by its type,
	 * and applies the edited values back to the chart when the dialog is closed
	 * with a result of 1.
	 */
	public void editIndicator(final IChart chart, final IndicatorsEditDlg parentDlg)
	{
		// Each chart_type value from 1 to 27 stands for exactly one indicator class, and every
		// case casts chart to that class. A chart whose type number and runtime class disagree
		// throws ClassCastException here, before any dialog is built. Any other value matches no
		// case, so no dialog opens, childDlg keeps its old value and parentDlg.onEdit is never
		// called.
		switch (chart.chart_type) {
		case 1:
			MovingAverageDlg dlgMA = new MovingAverageDlg(TTMain.this);
			// The dialog is filled from the chart before show, so it opens with the chart's
			// current settings. After that the chart is untouched until the dialog closes with
			// result 1.
			dlgMA.getProperty((MovingAverage) chart);
			// The listener is registered before show, so even an immediate dismissal is handled.
			// chart and parentDlg are final because this anonymous class captures them.
			dlgMA.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					// The listener is only ever attached to a MovingAverageDlg, so this cast
					// matches the dialog passed in.
					MovingAverageDlg dlg = (MovingAverageDlg) dialog;
					// Only result 1 applies the edit. Any other value leaves the chart as it was,
					// so closing the dialog by any path that does not set result to 1 discards the
					// changes.
					if (dlg.result == 1) {
						// putProperty writes into the same chart object the view draws, so the
						// change shows up without replacing anything in chartView.
						dlg.putProperty((MovingAverage) chart);
						// invalidate is requested only when moveCharts returns false. When it
						// returns true, no redraw is requested here. chartView must be non-null by
						// the time a dialog is dismissed with result 1, or this line throws
						// NullPointerException.
						if (!chartView.moveCharts())
							chartView.invalidate();
					}
					// This runs on every dismissal, whatever the result, so the parent dialog is
					// told to refresh even when the user cancels. It runs after the chart has been
					// updated, so the parent sees the new values when the result is 1.
					parentDlg.onEdit();
				}});
			// childDlg is set before show, so the parent holds the open child from the moment it
			// appears. The dismiss listener never clears it, so after dismissal it still points to
			// the closed dialog until the next edit replaces it.
			parentDlg.childDlg = dlgMA;
			dlgMA.show();
			break;
		// Cases 2 to 27 repeat case 1 step by step with their own dialog and indicator classes. A
		// new indicator type needs its own case with the same order: load, attach the listener,
		// set childDlg, then show.
		case 2:
			MACDDlg dlgMACD = new MACDDlg(TTMain.this);
			dlgMACD.getProperty((MACD) chart);
			dlgMACD.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					MACDDlg dlg = (MACDDlg) dialog;
					if (dlg.result == 1) {
						dlg.putProperty((MACD) chart);
						if (!chartView.moveCharts())
							chartView.invalidate();
					}
					parentDlg.onEdit();
				}});
			parentDlg.childDlg = dlgMACD;
			dlgMACD.show();
			break;
		case 3:
			BollingerDlg dlgBol = new BollingerDlg(TTMain.this);
			dlgBol.getProperty((Bollinger) chart);
			dlgBol.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					BollingerDlg dlg = (BollingerDlg) dialog;
					if (dlg.result == 1) {
						dlg.putProperty((Bollinger) chart);
						if (!chartView.moveCharts())
							chartView.invalidate();
					}
					parentDlg.onEdit();
				}});
			parentDlg.childDlg = dlgBol;
			dlgBol.show();
			break;
		case 4:
			EnvelopesDlg dlgEnv = new EnvelopesDlg(TTMain.this);
			dlgEnv.getProperty((Envelopes) chart);
			dlgEnv.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					EnvelopesDlg dlg = (EnvelopesDlg) dialog;
					if (dlg.result == 1) {
						dlg.putProperty((Envelopes) chart);
						if (!chartView.moveCharts())
							chartView.invalidate();
					}
					parentDlg.onEdit();
				}});
			parentDlg.childDlg = dlgEnv;
			dlgEnv.show();
			break;
		case 5:
			MomentumDlg dlgMm = new MomentumDlg(TTMain.this);
			dlgMm.getProperty((Momentum) chart);
			dlgMm.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					MomentumDlg dlg = (MomentumDlg) dialog;
					if (dlg.result == 1) {
						dlg.putProperty((Momentum) chart);
						if (!chartView.moveCharts())
							chartView.invalidate();
					}
					parentDlg.onEdit();
				}});
			parentDlg.childDlg = dlgMm;
			dlgMm.show();
			break;
		case 6:
			CCIDlg dlgCCI = new CCIDlg(TTMain.this);
			dlgCCI.getProperty((CCI) chart);
			dlgCCI.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					CCIDlg dlg = (CCIDlg) dialog;
					if (dlg.result == 1) {
						dlg.putProperty((CCI) chart);
						if (!chartView.moveCharts())
							chartView.invalidate();
					}
					parentDlg.onEdit();
				}});
			parentDlg.childDlg = dlgCCI;
			dlgCCI.show();
			break;
		case 7:
			RSIDlg dlgRSI = new RSIDlg(TTMain.this);
			dlgRSI.getProperty((RSI) chart);
			dlgRSI.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					RSIDlg dlg = (RSIDlg) dialog;
					if (dlg.result == 1) {
						dlg.putProperty((RSI) chart);
						if (!chartView.moveCharts())
							chartView.invalidate();
					}
					parentDlg.onEdit();
				}});
			parentDlg.childDlg = dlgRSI;
			dlgRSI.show();
			break;
		case 8:
			StochasticDlg dlgSch = new StochasticDlg(TTMain.this);
			dlgSch.getProperty((Stochastic) chart);
			dlgSch.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					StochasticDlg dlg = (StochasticDlg) dialog;
					if (dlg.result == 1) {
						dlg.putProperty((Stochastic) chart);
						if (!chartView.moveCharts())
							chartView.invalidate();
					}
					parentDlg.onEdit();
				}});
			parentDlg.childDlg = dlgSch;
			dlgSch.show();
			break;
		case 9:
			ParabolicDlg dlgPb = new ParabolicDlg(TTMain.this);
			dlgPb.getProperty((Parabolic) chart);
			dlgPb.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					ParabolicDlg dlg = (ParabolicDlg) dialog;
					if (dlg.result == 1) {
						dlg.putProperty((Parabolic) chart);
						if (!chartView.moveCharts())
							chartView.invalidate();
					}
					parentDlg.onEdit();
				}});
			parentDlg.childDlg = dlgPb;
			dlgPb.show();
			break;
		case 10:
			ADXDlg dlgADX = new ADXDlg(TTMain.this);
			dlgADX.getProperty((ADX) chart);
			dlgADX.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					ADXDlg dlg = (ADXDlg) dialog;
					if (dlg.result == 1) {
						dlg.putProperty((ADX) chart);
						if (!chartView.moveCharts())
							chartView.invalidate();
					}
					parentDlg.onEdit();
				}});
			parentDlg.childDlg = dlgADX;
			dlgADX.show();
			break;
		case 11:
			IchimokuDlg dlgIch = new IchimokuDlg(TTMain.this);
			dlgIch.getProperty((Ichimoku) chart);
			dlgIch.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					IchimokuDlg dlg = (IchimokuDlg) dialog;
					if (dlg.result == 1) {
						dlg.putProperty((Ichimoku) chart);
						if (!chartView.moveCharts())
							chartView.invalidate();
					}
					parentDlg.onEdit();
				}});
			parentDlg.childDlg = dlgIch;
			dlgIch.show();
			break;
		case 12:
			AwesomeDlg dlgAO = new AwesomeDlg(TTMain.this);
			dlgAO.getProperty((Awesome) chart);
			dlgAO.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					AwesomeDlg dlg = (AwesomeDlg) dialog;
					if (dlg.result == 1) {
						dlg.putProperty((Awesome) chart);
						if (!chartView.moveCharts())
							chartView.invalidate();
					}
					parentDlg.onEdit();
				}});
			parentDlg.childDlg = dlgAO;
			dlgAO.show();
			break;
		case 13:
			AcceleratorDlg dlgAC = new AcceleratorDlg(TTMain.this);
			dlgAC.getProperty((Accelerator) chart);
			dlgAC.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					AcceleratorDlg dlg = (AcceleratorDlg) dialog;
					if (dlg.result == 1) {
						dlg.putProperty((Accelerator) chart);
						if (!chartView.moveCharts())
							chartView.invalidate();
					}
					parentDlg.onEdit();
				}});
			parentDlg.childDlg = dlgAC;
			dlgAC.show();
			break;
		case 14:
			FractalsDlg dlgFr = new FractalsDlg(TTMain.this);
			dlgFr.getProperty((Fractals) chart);
			dlgFr.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					FractalsDlg dlg = (FractalsDlg) dialog;
					if (dlg.result == 1) {
						dlg.putProperty((Fractals) chart);
						if (!chartView.moveCharts())
							chartView.invalidate();
					}
					parentDlg.onEdit();
				}});
			parentDlg.childDlg = dlgFr;
			dlgFr.show();
			break;
		case 15:
			AlligatorDlg dlgAl = new AlligatorDlg(TTMain.this);
			dlgAl.getProperty((Alligator) chart);
			dlgAl.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					AlligatorDlg dlg = (AlligatorDlg) dialog;
					if (dlg.result == 1) {
						dlg.putProperty((Alligator) chart);
						if (!chartView.moveCharts())
							chartView.invalidate();
					}
					parentDlg.onEdit();
				}});
			parentDlg.childDlg = dlgAl;
			dlgAl.show();
			break;
		case 16:
			GatorDlg dlgGt = new GatorDlg(TTMain.this);
			dlgGt.getProperty((Gator) chart);
			dlgGt.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					GatorDlg dlg = (GatorDlg) dialog;
					if (dlg.result == 1) {
						dlg.putProperty((Gator) chart);
						if (!chartView.moveCharts())
							chartView.invalidate();
					}
					parentDlg.onEdit();
				}});
			parentDlg.childDlg = dlgGt;
			dlgGt.show();
			break;
		case 17:
			BW_MFIDlg dlgBW = new BW_MFIDlg(TTMain.this);
			dlgBW.getProperty((BW_MFI) chart);
			dlgBW.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					BW_MFIDlg dlg = (BW_MFIDlg) dialog;
					if (dlg.result == 1) {
						dlg.putProperty((BW_MFI) chart);
						if (!chartView.moveCharts())
							chartView.invalidate();
					}
					parentDlg.onEdit();
				}});
			parentDlg.childDlg = dlgBW;
			dlgBW.show();
			break;
		case 18:
			ATRDlg dlgAT = new ATRDlg(TTMain.this);
			dlgAT.getProperty((ATR) chart);
			dlgAT.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					ATRDlg dlg = (ATRDlg) dialog;
					if (dlg.result == 1) {
						dlg.putProperty((ATR) chart);
						if (!chartView.moveCharts())
							chartView.invalidate();
					}
					parentDlg.onEdit();
				}});
			parentDlg.childDlg = dlgAT;
			dlgAT.show();
			break;
		case 19:
			DeMarkerDlg dlgDM = new DeMarkerDlg(TTMain.this);
			dlgDM.getProperty((DeMarker) chart);
			dlgDM.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					DeMarkerDlg dlg = (DeMarkerDlg) dialog;
					if (dlg.result == 1) {
						dlg.putProperty((DeMarker) chart);
						if (!chartView.moveCharts())
							chartView.invalidate();
					}
					parentDlg.onEdit();
				}});
			parentDlg.childDlg = dlgDM;
			dlgDM.show();
			break;
		case 20:
			RVIDlg dlgRV = new RVIDlg(TTMain.this);
			dlgRV.getProperty((RVI) chart);
			dlgRV.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					RVIDlg dlg = (RVIDlg) dialog;
					if (dlg.result == 1) {
						dlg.putProperty((RVI) chart);
						if (!chartView.moveCharts())
							chartView.invalidate();
					}
					parentDlg.onEdit();
				}});
			parentDlg.childDlg = dlgRV;
			dlgRV.show();
			break;
		case 21:
			PercentRangeDlg dlgPR = new PercentRangeDlg(TTMain.this);
			dlgPR.getProperty((PercentRange) chart);
			dlgPR.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					PercentRangeDlg dlg = (PercentRangeDlg) dialog;
					if (dlg.result == 1) {
						dlg.putProperty((PercentRange) chart);
						if (!chartView.moveCharts())
							chartView.invalidate();
					}
					parentDlg.onEdit();
				}});
			parentDlg.childDlg = dlgPR;
			dlgPR.show();
			break;
		case 22:
			OsMADlg dlgOs = new OsMADlg(TTMain.this);
			dlgOs.getProperty((OsMA) chart);
			dlgOs.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					OsMADlg dlg = (OsMADlg) dialog;
					if (dlg.result == 1) {
						dlg.putProperty((OsMA) chart);
						if (!chartView.moveCharts())
							chartView.invalidate();
					}
					parentDlg.onEdit();
				}});
			parentDlg.childDlg = dlgOs;
			dlgOs.show();
			break;
		case 23:
			AccumulationDlg dlgAD = new AccumulationDlg(TTMain.this);
			dlgAD.getProperty((Accumulation) chart);
			dlgAD.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					AccumulationDlg dlg = (AccumulationDlg) dialog;
					if (dlg.result == 1) {
						dlg.putProperty((Accumulation) chart);
						if (!chartView.moveCharts())
							chartView.invalidate();
					}
					parentDlg.onEdit();
				}});
			parentDlg.childDlg = dlgAD;
			dlgAD.show();
			break;
		case 24:
			MFIDlg dlgMF = new MFIDlg(TTMain.this);
			dlgMF.getProperty((MFI) chart);
			dlgMF.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					MFIDlg dlg = (MFIDlg) dialog;
					if (dlg.result == 1) {
						dlg.putProperty((MFI) chart);
						if (!chartView.moveCharts())
							chartView.invalidate();
					}
					parentDlg.onEdit();
				}});
			parentDlg.childDlg = dlgMF;
			dlgMF.show();
			break;
		case 25:
			FRCDlg dlgFRC = new FRCDlg(TTMain.this);
			dlgFRC.getProperty((FRC) chart);
			dlgFRC.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					FRCDlg dlg = (FRCDlg) dialog;
					if (dlg.result == 1) {
						dlg.putProperty((FRC) chart);
						if (!chartView.moveCharts())
							chartView.invalidate();
					}
					parentDlg.onEdit();
				}});
			parentDlg.childDlg = dlgFRC;
			dlgFRC.show();
			break;
		case 26:
			OBVDlg dlgOB = new OBVDlg(TTMain.this);
			dlgOB.getProperty((OBV) chart);
			dlgOB.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					OBVDlg dlg = (OBVDlg) dialog;
					if (dlg.result == 1) {
						dlg.putProperty((OBV) chart);
						if (!chartView.moveCharts())
							chartView.invalidate();
					}
					parentDlg.onEdit();
				}});
			parentDlg.childDlg = dlgOB;
			dlgOB.show();
			break;
		case 27:
			VolumesDlg dlgVl = new VolumesDlg(TTMain.this);
			dlgVl.getProperty((Volumes) chart);
			dlgVl.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					VolumesDlg dlg = (VolumesDlg) dialog;
					if (dlg.result == 1) {
						dlg.putProperty((Volumes) chart);
						if (!chartView.moveCharts())
							chartView.invalidate();
					}
					parentDlg.onEdit();
				}});
			parentDlg.childDlg = dlgVl;
			dlgVl.show();
			break;
		}
	}
}
