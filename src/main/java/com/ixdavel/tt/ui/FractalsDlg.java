/*
 * Edits the settings of a fractals indicator: its type, which is 5 or 7, and its buy and sell
 * colours. getProperty loads them from a Fractals object, and onCreate builds two tabs, wires the
 * colour pickers and buttons, and ends with onInitDialog to show the values. The colour pickers
 * store their picks at once, while the type is read from the spinner only when OK is pressed,
 * which also sets result to 1. putProperty writes all three values back through the object's
 * setters.
 */
package com.ixdavel.tt.ui;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import com.ixdavel.tt.R;
import com.ixdavel.tt.TTMain;
import com.ixdavel.tt.go.Fractals;

public class FractalsDlg extends CustomDialog {
  /**
   * Becomes 1 only on OK; Cancel leaves it at 0.
   */
  public int   result;
  TabHost      tabHost;
  TextView     stcTitle;
  Spinner      cmbType;
  TextView     edtColorBuy;
  Button       btnColorBuy;
  TextView     edtColorSell;
  Button       btnColorSell;
  Button       btnOK;
  Button       btnCancel;	
  int          f_type;
  int          colorBuy;
  int          colorSell;
  ArrayAdapter<ListItem> adpType;

  public FractalsDlg(TTMain kernel) {
      super(kernel, kernel.isTabled ? 0 : kernel.getThemeId(true));
	  isChild = true;
      // Defaults are used if getProperty is never called: type 5 and the kernel's default colours
      // for these two indexes.
      f_type = 5;
      colorBuy = kernel.getDefaultColor(40);
      colorSell = kernel.getDefaultColor(41);
      adpType = new ArrayAdapter<ListItem>(kernel,R.layout.support_simple_spinner_dropdown_item);
      adpType.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
      // The item id is the type value itself, so "5" maps to 5 and "7" to 7.
      adpType.add(new ListItem("5",5));
      adpType.add(new ListItem("7",7));
      result = 0;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.fractals_dlg);
      stcTitle = (TextView)findViewById(R.id.stcTitle);
      setTitle(stcTitle.getText());
      stcTitle.setVisibility(kernel.isTabled && Build.VERSION.SDK_INT < 23 ? View.GONE : View.VISIBLE);
      tabHost = (TabHost)findViewById(android.R.id.tabhost);
      tabHost.setup();
      TabHost.TabSpec tabSpec1 = tabHost.newTabSpec("tag1");
      tabSpec1.setContent(R.id.tabData);
      tabSpec1.setIndicator(kernel.loadString(R.string.IDS_DATA));
      tabHost.addTab(tabSpec1);
      TabHost.TabSpec tabSpec2 = tabHost.newTabSpec("tag2");
      tabSpec2.setContent(R.id.tabView);
      tabSpec2.setIndicator(kernel.loadString(R.string.IDS_VIEW));
      tabHost.addTab(tabSpec2);
      cmbType = (Spinner)findViewById(R.id.cmbType);
      edtColorBuy = (TextView)findViewById(R.id.edtColorBuy);
      btnColorBuy = (Button)findViewById(R.id.btnColorBuy);
      edtColorSell = (TextView)findViewById(R.id.edtColorSell);
      btnColorSell = (Button)findViewById(R.id.btnColorSell);
      btnColorBuy.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
              ColorPickerDialog dlg= new ColorPickerDialog();
              Bundle args = new Bundle();
              args.putInt("color", colorBuy);
              dlg.setArguments(args);
              dlg.setOnValueChangedListener(new ColorPickerDialog.OnValueChangedListener() {
			      public void onValueChanged(int value) {
                      // Stores the picked colour in colorBuy and paints the swatch in the same
                      // expression.
                      edtColorBuy.setBackgroundColor(colorBuy = value);
                  }
              });
              dlg.show(kernel.getSupportFragmentManager(), "ColorPickerDialog");
          }
      });
      btnColorSell.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
              ColorPickerDialog dlg= new ColorPickerDialog();
              Bundle args = new Bundle();
              args.putInt("color", colorSell);
              dlg.setArguments(args);
              dlg.setOnValueChangedListener(new ColorPickerDialog.OnValueChangedListener() {
			      public void onValueChanged(int value) {
                      edtColorSell.setBackgroundColor(colorSell = value);
                  }
              });
              dlg.show(kernel.getSupportFragmentManager(), "ColorPickerDialog");
          }
      });
      btnOK = (Button)findViewById(R.id.btnOK);
      btnOK.setOnClickListener(new View.OnClickListener() {
		  @Override
		  public void onClick(View v) {
			  // The chosen position is mapped back to 5 or 7 through the adapter item's id before
			  // the dialog closes.
			  f_type = adpType.getItem(cmbType.getSelectedItemPosition()).toID();
              result = 1;
			  dismiss();
		  }
	  });
      btnCancel = (Button)findViewById(R.id.btnCancel);
      btnCancel.setOnClickListener(new View.OnClickListener() {
		  @Override
		  public void onClick(View v) {
			  cancel();
		  }
	  });
      tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
		  @Override
		  public void onTabChanged(String tabId) {
		      hideKeyboard();
		  }
	  });
      onInitDialog();
  }
 
  public void onInitDialog() {
	  stcTitle.setText(kernel.loadString(R.string.IDS_INDICATORS_FRACTALS));
      cmbType.setAdapter(adpType);
      // Selects the entry whose id equals f_type. A value other than 5 or 7 matches nothing and
      // leaves the spinner's position unchanged.
      for (int i = 0; i < adpType.getCount(); i++) {
          if (adpType.getItem(i).toID() == f_type) {
              cmbType.setSelection(i, true);
              break;
          }
      }
	  edtColorBuy.setBackgroundColor(colorBuy);
      edtColorSell.setBackgroundColor(colorSell);
  }

  /**
   * Hides the soft keyboard only when some view in the window has focus; with no focused view it
   * does nothing.
   */
  void hideKeyboard() {
      InputMethodManager imm = (InputMethodManager)kernel.getSystemService(Context.INPUT_METHOD_SERVICE);
      View focusedView = getWindow().getCurrentFocus();
      if (focusedView != null) {
          imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
	  }
  }

  /**
   * Must run before the dialog is shown, because onInitDialog displays these fields.
   */
  public void getProperty(Fractals obj) {
      colorBuy = obj.getColorBuy();
	  colorSell = obj.getColorSell();
      f_type = obj.getFType();
  }

  /**
   * Writes all three values back; call it only after result is 1, because a cancelled dialog may
   * still hold colours changed in the pickers.
   */
  public void putProperty(Fractals obj) {
      obj.setColorBuy(colorBuy);
      obj.setColorSell(colorSell);
      obj.setFType(f_type);
  }
}
