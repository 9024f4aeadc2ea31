/*
 * Edits the properties of a two-point Fibonacci chart object: its two anchor times and rates,
 * colour, line style and width, ray mode, value labels and the set of level ratios. getProperty
 * copies an IGraphObject into the fields; onCreate builds the two tabs, wires the listeners and
 * calls onInitDialog, which shows those fields, so getProperty has to run before the dialog is
 * shown. Pickers and checkboxes write their fields straight away. The rates, style and width are
 * read only when OK is pressed, which also sets result to 1. putProperty copies the fields back
 * and makes the object apply them.
 */
package com.ixdavel.tt.ui;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import com.ixdavel.tt.IGraphObject;
import com.ixdavel.tt.R;
import com.ixdavel.tt.TTMain;
import com.ixdavel.tt.trans.CTTime;
import com.ixdavel.tt.trans.Common;

import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;

public class FibonacciObjectDlg extends CustomDialog {
  /**
   * Number of decimal digits used when the rates are shown as text in onInitDialog.
   */
  int          dec_dig_count;
  /**
   * Stays 0 unless OK passes validation and sets it to 1; Cancel leaves it at 0.
   */
  public int   result;
  TabHost      tabHost;
  TextView     stcTitle;
  EditText     edtStartTime;
  EditText     edtEndTime;
  EditText     edtStartRate;
  EditText     edtEndRate;
  TextView     edtColor;
  Button       btnColor;
  Button       btnLevels;
  TextView     edtLevels;
  Spinner      cmbStyle;
  Spinner      cmbWidth;
  CheckBox     chkRay;
  CheckBox     chkShowValue;
  Button       btnSetDefault;
  Button       btnOK;
  Button       btnCancel;	
  CTTime       startTime;
  CTTime       endTime;
  float        startRate;
  float        endRate;
  int          color;
  int          style;
  int          width;
  boolean      isRay;
  boolean      show_value;
  /**
   * Level ratio as a fraction mapped to a flag, where nonzero means the level is enabled; TreeMap
   * keeps the keys ascending, so lists built from it come out sorted.
   */
  public TreeMap<Float,Integer> levels;
  ArrayAdapter<ListItem> adpStyle;
  ArrayAdapter<ListItem> adpWidth;

  public FibonacciObjectDlg(TTMain kernel, int dec_dig_count) {
      // A tablet gets theme id 0; other devices get the theme id that kernel returns.
      super(kernel, kernel.isTabled ? 0 : kernel.getThemeId(true));
	  isChild = true;
      this.dec_dig_count = dec_dig_count;
	  
      startTime = new CTTime();
      endTime = new CTTime();
      levels = new TreeMap<Float,Integer>();
      adpStyle = new ArrayAdapter<ListItem>(kernel,R.layout.support_simple_spinner_dropdown_item);
      adpStyle.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
      // The ids, not the list positions, are the style codes: dash is 1 and solid is 0, so
      // position 0 stands for style 1.
      adpStyle.add(new ListItem(kernel.loadString(R.string.IDS_DASH),1));
      adpStyle.add(new ListItem(kernel.loadString(R.string.IDS_SOLID),0));
      adpWidth = new ArrayAdapter<ListItem>(kernel,R.layout.support_simple_spinner_dropdown_item);
      adpWidth.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
      // Width ids equal the pixel widths 1 to 3, which onInitDialog matches against width.
      adpWidth.add(new ListItem(kernel.loadString(R.string.IDS_1PX),1));
      adpWidth.add(new ListItem(kernel.loadString(R.string.IDS_2PX),2));
      adpWidth.add(new ListItem(kernel.loadString(R.string.IDS_3PX),3));
      result = 0;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.fibonacci_dlg);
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
      edtStartTime = (EditText)findViewById(R.id.edtStartTime);
      edtEndTime = (EditText)findViewById(R.id.edtEndTime);

      edtStartRate = (EditText)findViewById(R.id.edtStartRate);
      edtEndRate = (EditText)findViewById(R.id.edtEndRate);
      edtColor = (TextView)findViewById(R.id.edtColor);
      btnColor = (Button)findViewById(R.id.btnColor);
      cmbStyle = (Spinner)findViewById(R.id.cmbStyle);
      cmbWidth = (Spinner)findViewById(R.id.cmbWidth);
      chkRay = (CheckBox)findViewById(R.id.chkRay);
      chkShowValue = (CheckBox)findViewById(R.id.chkShowValue);
      btnLevels = (Button)findViewById(R.id.btnLevels);
      edtLevels = (TextView)findViewById(R.id.edtLevels);
      btnSetDefault = (Button)findViewById(R.id.btnSetDefault);

      // The picker gets the current start time as an int under "date". The result is copied into
      // the existing startTime with put, so the same CTTime object stays in use and the field text
      // is rebuilt from it.
      edtStartTime.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
              DateDlg dlg = new DateDlg();
              Bundle args = new Bundle();
              args.putInt("date", startTime.get());
              dlg.setArguments(args);
              dlg.setOnValueChangedListener(new DateDlg.OnValueChangedListener() { 
                  public void onValueChanged(CTTime value) {
                      startTime.put(value.get());
					  edtStartTime.setText(Common.toString(startTime, true, false));
                  }
              });
              dlg.show(kernel.getSupportFragmentManager(), "DateDlg");
          }
      });
      edtEndTime.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
              DateDlg dlg = new DateDlg();
              Bundle args = new Bundle();
              args.putInt("date", endTime.get());
              dlg.setArguments(args);
              dlg.setOnValueChangedListener(new DateDlg.OnValueChangedListener() { 
                  public void onValueChanged(CTTime value) {
                      endTime.put(value.get());
                      edtEndTime.setText(Common.toString(endTime, true, false));
                  }
              });
              dlg.show(kernel.getSupportFragmentManager(), "DateDlg");
          }
      });
      btnColor.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
              ColorPickerDialog dlg= new ColorPickerDialog();
              Bundle args = new Bundle();
              args.putInt("color", color);
              dlg.setArguments(args);
              dlg.setOnValueChangedListener(new ColorPickerDialog.OnValueChangedListener() {
			      public void onValueChanged(int value) {
                      // The assignment inside the call stores the picked colour in color and
                      // paints the swatch with it in one step.
                      edtColor.setBackgroundColor(color = value);
                  }
              });
              dlg.show(kernel.getSupportFragmentManager(), "ColorPickerDialog");
          }
      });
      btnLevels.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
              ListEditDlg dlg = new ListEditDlg();
              Set<Entry<Float,Integer>> set = levels.entrySet();
              // levels are stored as fractions and edited as percents
              for (Entry<Float,Integer> me : set) {
                  dlg.addItem(me.getKey()*100, me.getValue() != 0);
              }
              dlg.setOnValueChangedListener(new ListEditDlg.OnValueChangedListener() {
                  public void onValueChanged(Vector<ListEditDlg.ListItem> new_list, String new_entry) {
                      // The whole map is rebuilt from the edited list, so a level removed in the
                      // list editor is gone. Each percent is divided by 100, so an entry of 61.8
                      // is stored as 0.618.
                      levels.clear();
                      for (int i = 0; i < new_list.size(); i++) {
                          ListEditDlg.ListItem item = new_list.elementAt(i);
                          levels.put(item.toFloat()/100.0f, item.isChecked() ? 1 : 0);
                      }
					  edtLevels.setText(new_entry);
					  // Levels change at once and the chart is redrawn, before OK and even if the
					  // dialog is later cancelled; the object itself changes only through
					  // putProperty.
					  kernel.chartView.redraw(false);
                  }
              });
              dlg.show(kernel.getSupportFragmentManager(), "ListEditDlg");
          }
      });
      btnSetDefault.setOnClickListener(new View.OnClickListener() {
          @Override        
          public void onClick(View v) {
              boolean first = true;
              String set_str = "-";
              // Replaces every level with eleven preset ratios. The eight from 0 to 1.382 are
              // enabled; 1.618, 2.618 and 4.236 are stored but disabled.
              levels.clear();
              levels.put(0.0f, 1);
              levels.put(0.236f, 1);
              levels.put(0.382f, 1);
              levels.put(0.500f, 1);
              levels.put(0.618f, 1);
              levels.put(0.764f, 1);
              levels.put(1.000f, 1);
              levels.put(1.382f, 1);
              levels.put(1.618f, 0);
              levels.put(2.618f, 0);
              levels.put(4.236f, 0);
              Set<Entry<Float,Integer>> set = levels.entrySet();
              // Builds the same text as onInitDialog: enabled keys times 100, joined by "; " in
              // ascending order. For example 0.236 becomes 23.6, formatted with 2 as the digits
              // argument. With these presets only the first eight appear.
              for (Entry<Float,Integer> me : set) {
                  if (me.getValue() != 0) {
                      if (first) {
                          set_str = "";
                          first = false;
                      } else {
                          set_str += "; ";
                      }
                      set_str += Common.toString(me.getKey()*100, 2);
                  }
              }
              edtLevels.setText(set_str);
              kernel.chartView.redraw(false);
          }
      });
      btnOK = (Button)findViewById(R.id.btnOK);
      btnOK.setOnClickListener(new View.OnClickListener() {
		  @Override
		  public void onClick(View v) {
		      // Each rate is checked before it is parsed. On failure the handler returns and the
		      // dialog stays open. If only the end rate fails, startRate has already been
		      // overwritten.
		      String s = edtStartRate.getText().toString(); 
			  if (!Common.DDV_IsFloatValid(kernel, s, R.string.IDS_START_RATE)) { 
                  return;
			  }
              startRate = Common.toFloat(s);
              s = edtEndRate.getText().toString(); 
			  if (!Common.DDV_IsFloatValid(kernel, s, R.string.IDS_END_RATE)) { 
                  return;
			  }
              endRate = Common.toFloat(s);
			  // The selected position is turned back into a style or width code through the
			  // adapter item's id.
			  style = adpStyle.getItem(cmbStyle.getSelectedItemPosition()).toID();
			  width = adpWidth.getItem(cmbWidth.getSelectedItemPosition()).toID();
              isRay = chkRay.isChecked();
              show_value = chkShowValue.isChecked();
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
      chkRay.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		  @Override
		  public void onCheckedChanged(CompoundButton v, boolean checked) {
			  // isRay follows the checkbox at once; OK reads the checkbox again anyway.
			  isRay = checked;
			  stcTitle.setText(kernel.loadString(R.string.IDS_CHART_GOBJECT_FIBONACCI_PROPERTY));
		  }
	  });
      chkShowValue.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		  @Override
		  public void onCheckedChanged(CompoundButton v, boolean checked) {
			  show_value = checked;
		  }
	  });
      tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
		  @Override
		  public void onTabChanged(String tabId) {
		      hideKeyboard();
		  }
	  });
      // Fills the views from the fields, which must already hold the object's values.
      onInitDialog();
  }
 
  /**
   * Writes the fields into the views; the spinners are given their adapters here, not in onCreate.
   */
  public void onInitDialog() {
	  stcTitle.setText(kernel.loadString(R.string.IDS_CHART_GOBJECT_FIBONACCI_PROPERTY));
      edtStartTime.setText(Common.toString(startTime, true, false));
      edtEndTime.setText(Common.toString(endTime, true, false));
      edtStartRate.setText(Common.toString(startRate, dec_dig_count));
      edtEndRate.setText(Common.toString(endRate, dec_dig_count));
      edtColor.setBackgroundColor(color);
      cmbStyle.setAdapter(adpStyle);
      // Selects the entry whose id equals style. If no id matches, no selection is made and the
      // spinner keeps its current position.
      for (int i = 0; i < adpStyle.getCount(); i++) {
          if (adpStyle.getItem(i).toID() == style) {
              cmbStyle.setSelection(i, true);
              break;
          }
      }
      cmbWidth.setAdapter(adpWidth);
      for (int i = 0; i < adpWidth.getCount(); i++) {
          if (adpWidth.getItem(i).toID() == width) {
              cmbWidth.setSelection(i, true);
              break;
          }
      }
      chkRay.setChecked(isRay);
      chkShowValue.setChecked(show_value);
      // list the enabled levels as percents, "-" when none is enabled
      boolean first = true;
      String levels_str = "-";
      Set<Entry<Float,Integer>> set = levels.entrySet();
      for (Entry<Float,Integer> me : set) {
          if (me.getValue() != 0) {
              if (first) {
                  levels_str = "";
                  first = false;
              } else {
                  levels_str += "; ";
              }
              levels_str += Common.toString(me.getKey()*100, 2);
          }
      }
      edtLevels.setText(levels_str);
  }

  /**
   * Hides the soft keyboard when the tab changes. If a view has focus, its window token is used;
   * otherwise each of the four edit fields' tokens is tried in turn.
   */
  void hideKeyboard() {
      InputMethodManager imm = (InputMethodManager)kernel.getSystemService(Context.INPUT_METHOD_SERVICE);
      View focusedView = getWindow().getCurrentFocus();
      if (focusedView != null) {
          imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
	  } else {
          imm.hideSoftInputFromWindow(edtStartTime.getWindowToken(), 0);
          imm.hideSoftInputFromWindow(edtEndTime.getWindowToken(), 0);
          imm.hideSoftInputFromWindow(edtStartRate.getWindowToken(), 0);
          imm.hideSoftInputFromWindow(edtEndRate.getWindowToken(), 0);
      }
  }

  /**
   * Reads the object into the fields. It needs points[0] and points[1] to exist, and it copies the
   * level entries one by one, so later edits in the dialog do not touch object.levels.
   */
  public void getProperty(IGraphObject object) {
	  startTime.put(object.points[0].tm.get());
      startRate = object.points[0].value;
	  endTime.put(object.points[1].tm.get());
      endRate = object.points[1].value;
      color = object.color;
      style = object.style;
      width = object.width;
      isRay = object.isEndless();
      show_value = object.show_value;
      levels.clear();
      Set<Entry<Float,Integer>> set = object.levels.entrySet();
      for (Entry<Float,Integer> me : set) {
          levels.put(me.getKey(), me.getValue());
      }
  }

  /**
   * Writes the fields back into the object. The object's levels are cleared first, so they end up
   * equal to the dialog's levels.
   */
  public void putProperty(IGraphObject object) {
	  object.points[0].tm.put(startTime.get());
      object.points[0].value = startRate;
	  object.points[1].tm.put(endTime.get());
      object.points[1].value = endRate;
      object.color = color;
      object.style = style;
      object.width = width;
      object.setEndless(isRay);
      object.show_value = show_value;
      object.levels.clear();
      Set<Entry<Float,Integer>> set = levels.entrySet();
      for (Entry<Float,Integer> me : set) {
          object.levels.put(me.getKey(), me.getValue());
      }
	  // Point indexes are reset and changes applied only after every field is written, so both
	  // steps see the complete new state.
	  object.resetPointIndexes();
	  object.applyChanges();
  }
}
