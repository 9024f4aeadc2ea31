/*
 * Provides an on-screen numeric keyboard, drawn in the dialog's KeyboardView, that replaces the
 * system soft keyboard for EditTextEx fields. It has two modes. In standard mode a caret inserts
 * characters freely. In overwrite mode exactly one digit stays selected, typing overwrites it, and
 * icons at the field's left and right edges raise or lower it. registerEditText wires focus,
 * click, touch and selection listeners onto a field: gaining focus or a click picks the layout,
 * calls setKeyboardStandart and then showCustomKeyboard, while losing focus calls
 * hideCustomKeyboard, which reformats the value and records history. The instance shares editText,
 * standartKeyboard and keyboardView across all these paths, and customListener must be set before
 * any field gains focus.
 */
package com.ixdavel.tt.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.text.Editable;
import android.text.InputType;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.ixdavel.tt.OnCustomKeyboardListener;
import com.ixdavel.tt.R;
import com.ixdavel.tt.trans.Common;
import com.ixdavel.tt.ui.EditTextEx.OnSelectionChangedListener;

import java.util.Vector;

public class CustomKeyboard {
	/**
	 * True means caret insertion like an ordinary text field, false means the one-digit overwrite
	 * mode; it is re-read from customListener whenever a registered field gains focus or is
	 * clicked.
	 */
	public boolean standartKeyboard = false;
	private CustomDialog dialog;
	private KeyboardView keyboardView;
	private Drawable moreDrawable, lessDrawable;
	/**
	 * Must be set through setOnCustomKeyboardListener before a registered field gets focus or a
	 * key is pressed, since those paths call it directly.
	 */
	public OnCustomKeyboardListener customListener = null;
	/**
	 * Extra pixels added to the edge icon width when hit-testing touches, so taps slightly inside
	 * the text area still count as icon taps.
	 */
	private int fuzz = 18;
	/**
	 * Field currently served by the keyboard; assigned by the focus, click and show paths and
	 * reset to null by hideCustomKeyboard.
	 */
	public EditTextEx editText = null;

	public CustomKeyboard(CustomDialog dialog_) {
		dialog = dialog_;
		keyboardView = (KeyboardView) dialog.findViewById(R.id.keyboardview);
		lessDrawable = dialog.kernel.getResources().getDrawable(R.drawable.less); // Loads reference to an "icon" (a.k.a. Drawable) for controlling keys on costum keyboard
		moreDrawable = dialog.kernel.getResources().getDrawable(R.drawable.more); // Loads reference to an "icon" (a.k.a. Drawable) for controlling keys on costum keyboard
		// Bounds must be set before setCompoundDrawables can draw the icons; the touch handler
		// also reads moreDrawable's bounds width as the size of both edge hit zones.
		lessDrawable.setBounds( 0, 0, lessDrawable.getMinimumWidth(), lessDrawable.getMinimumHeight());
		moreDrawable.setBounds( 0, 0, moreDrawable.getMinimumWidth(), moreDrawable.getMinimumHeight());

		// standartKeyboard is still false at this point, so the overwrite-mode volume layout is
		// installed first; the focus and click handlers later replace it per field.
		if (standartKeyboard)
			keyboardView.setKeyboard(new Keyboard(dialog.kernel, R.xml.std_vol_kb));
		else 
			keyboardView.setKeyboard(new Keyboard(dialog.kernel, R.xml.mdf_vol_kb));
		
		keyboardView.setPreviewEnabled(false); // Do not show the preview balloons
		keyboardView.setOnKeyboardActionListener(mOnKeyboardActionListener); // Install the OnKeyboardActionListener needed to perform actual input
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN); // Ensure that the input method (soft keyboard) does not cover our keyboardView
	}
	
	public boolean isCustomKeyboardVisible() {
	    return keyboardView.getVisibility() == View.VISIBLE;
	}

	/**
	 * v must be an EditTextEx or the cast throws; the edge icons are attached only in overwrite
	 * mode, and any system soft keyboard for v's window is dismissed after the view is shown.
	 */
	public void showCustomKeyboard(View v) {
		editText = (EditTextEx)v;
		if (!standartKeyboard)
			editText.setCompoundDrawables(moreDrawable, null, lessDrawable, null);
		else
			editText.setCompoundDrawables(null, null, null, null);
				
	    InputMethodManager inputMethodManager = (InputMethodManager) dialog.kernel.getSystemService(Context.INPUT_METHOD_SERVICE);
		keyboardView.setVisibility(View.VISIBLE);
		keyboardView.setEnabled(true);
		inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}

	public void hideCustomKeyboard() {
		if (editText!=null) {
			double value = Common.toDouble(editText.getText().toString());
			String v = Common.toString(value, customListener.getResolution(editText));
			if (value != 0)
				customListener.appendHistory(editText, v);
			editText.setCompoundDrawables(null, null, null, null);
			editText.setText(v);
			
			// Selection is placed again after setText because replacing the text resets it.
			initSelection(editText);
			editText.setGravity(Gravity.CENTER);
		}
		keyboardView.setVisibility(View.GONE);
		keyboardView.setEnabled(false);
		editText=null;
	}

	/**
	 * Round-trips the field's text through a double at its resolution. In standard mode it then
	 * trims the text, aligns it to the reading direction and removes the icons. In overwrite mode
	 * it centers the text and adds the icons. The layout is chosen from the mode and whether the
	 * field is a volume field, and the mode is stored back through the listener so the next focus
	 * restores it.
	 */
	void setKeyboardStandart(boolean standart, EditTextEx editText) {
		standartKeyboard = standart;
		boolean isVolume = customListener.isVolumeEdit(editText);
		String value = Common.toString(Common.toDouble(editText.getText().toString()), customListener.getResolution(editText));
		if (standartKeyboard) {
			editText.setText(Common.trimAll(value));
			if (dialog.kernel.isRTL())
				editText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			else
				editText.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			editText.setCompoundDrawables(null, null, null, null);
			keyboardView.setKeyboard(new Keyboard(dialog.kernel, isVolume ? R.xml.std_vol_kb:R.xml.std_prc_kb));
		} else  {
			editText.setText(value);
			editText.setGravity(Gravity.CENTER);
			editText.setCompoundDrawables(moreDrawable, null, lessDrawable, null);
			keyboardView.setKeyboard(new Keyboard(dialog.kernel, isVolume ? R.xml.mdf_vol_kb:R.xml.mdf_prc_kb));
		}
		customListener.setStandartKeyboard(editText, standartKeyboard);
		initSelection(editText);
	}

	public void registerEditText(EditTextEx ex) {
		// Gaining focus rebuilds the layout for this field's stored mode and kind and shows it;
		// losing focus hides it and reformats the field.
		ex.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus){
				// Assigned even on focus loss, so hideCustomKeyboard reformats the field that is
				// losing focus.
				editText = (EditTextEx) v;
				if (hasFocus){
					standartKeyboard = customListener.isStandartKeyboard(editText);
					boolean isVolume = customListener.isVolumeEdit(editText);
					keyboardView = (KeyboardView) dialog.findViewById(R.id.keyboardview);
					if (standartKeyboard)
						keyboardView.setKeyboard(new Keyboard(dialog.kernel, isVolume ? R.xml.std_vol_kb:R.xml.std_prc_kb));
					else 
						keyboardView.setKeyboard(new Keyboard(dialog.kernel, isVolume ? R.xml.mdf_vol_kb:R.xml.mdf_prc_kb));
					keyboardView.setPreviewEnabled(false);
					keyboardView.setOnKeyboardActionListener(mOnKeyboardActionListener);
					dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
					// Reformats the text, sets icons and alignment and places the selection before
					// showCustomKeyboard makes the view visible.
					setKeyboardStandart(standartKeyboard, editText);
					showCustomKeyboard(v);
				} else {
					hideCustomKeyboard();
				}
			}
		});
		
		// Repeats the focus-gain steps, so a tap on a field that already has focus, which fires no
		// focus change, still brings the keyboard back.
		ex.setOnClickListener(new OnClickListener() {
			@Override
		    public void onClick(View v) {
				editText = (EditTextEx) v;
				standartKeyboard = customListener.isStandartKeyboard(editText);
				boolean isVolume = customListener.isVolumeEdit(editText);
				keyboardView = (KeyboardView) dialog.findViewById(R.id.keyboardview);
				if (standartKeyboard)
					keyboardView.setKeyboard(new Keyboard(dialog.kernel, isVolume ? R.xml.std_vol_kb:R.xml.std_prc_kb));
				else 
					keyboardView.setKeyboard(new Keyboard(dialog.kernel, isVolume ? R.xml.mdf_vol_kb:R.xml.mdf_prc_kb));
				keyboardView.setPreviewEnabled(false);
				keyboardView.setOnKeyboardActionListener(mOnKeyboardActionListener);
				dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
				setKeyboardStandart(standartKeyboard, editText);
				showCustomKeyboard(v);
			}
		});
		// Input type is set to TYPE_NULL while the touch is handled so the native handler does not
		// raise the system soft keyboard, then restored; returning true consumes every touch.
		ex.setOnTouchListener(new OnTouchListener() {
			@Override
		    public boolean onTouch(View v, MotionEvent event) {
				EditTextEx edittext = (EditTextEx) v;
				int inputType = edittext.getInputType(); // backup the input type
				edittext.setInputType(InputType.TYPE_NULL); // disable soft input
				// Edge taps act only in overwrite mode, on the active field, with the keyboard
				// shown. A press in either edge zone is swallowed and the action runs on release.
				// The left zone raises the selected digit and the right zone lowers it, clamped to
				// the codes of '9' (57) and '0' (48), so an incremented '9' stays '9'.
				if (editText == v && !standartKeyboard && isCustomKeyboardVisible() && (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_UP)) {
					int x = (int)event.getX();
					Rect r = moreDrawable.getBounds();
					if (x <= r.width()+fuzz) {
						if (event.getAction() == MotionEvent.ACTION_UP) {
							Editable text = editText.getText();
							int pos = editText.getSelectionStart();
							// Replaces only the selected character, then select puts the
							// one-character selection back on the same position.
							text.replace(pos, pos+1, Character.toString((char)Math.min(57, (int)text.charAt(pos)+1)));
							select(pos, editText);
						}
					} else if (x >= v.getWidth()-r.width()-fuzz) {
						if (event.getAction() == MotionEvent.ACTION_UP) {
							Editable text = editText.getText();
							int pos = editText.getSelectionStart();
							text.replace(pos, pos+1, Character.toString((char)Math.max(48, (int)text.charAt(pos)-1)));
							select(pos, editText);
						}
					} else
						edittext.onTouchEvent(event); // call native handler
				} else
					edittext.onTouchEvent(event); // call native handler
				edittext.setInputType(inputType); // restore input type
				return true;
			}
		});
		
		// Overwrite mode forces a one-character selection on a digit; standard mode collapses any
		// range to a caret at its start.
		ex.setOnSelectionChangedListener(new OnSelectionChangedListener() {
			@Override
			public void onSelectionChanged(View v, int selStart, int selEnd) {
				EditTextEx edittext = (EditTextEx)v;
				if (!standartKeyboard) {
					Editable text = edittext.getText();
					if (text.length() == 0) 
						return;
					// keep a single digit selected, skipping separators
					int pos = selStart;
					// A caret at the end moves onto the last character, and a caret on a cDecimal
					// or cDigit character moves one left, so a caret on such a character at index
					// 1 selects index 0.
					if (selStart == text.length())
						pos--;
					if (text.charAt(pos) == Common.cDecimal || text.charAt(pos) == Common.cDigit)
						pos--;

					// Skips setSelection when the selection already covers exactly that one
					// character.
					if (selStart == pos && selEnd == pos+1)
						return;
					// pos becomes -1 when index 0 holds a cDecimal or cDigit character; the
					// selection is then left alone.
					if (pos < 0 || pos >= text.length())
						return;

					edittext.setSelection(pos, pos+1);
				} else {
					if (selStart != selEnd)
						edittext.setSelection(selStart, selStart);
				}
			}
		});
		// Long-press, copy and paste, and suggestions are turned off so the keyboard keys are the
		// way to change the text.
		ex.setLongClickable(false);
		ex.disableCopyAndPaste();
		ex.setInputType(ex.getInputType() | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

	}


	/**
	 * Acts only when customListener reports focus on an enabled view whose class is exactly
	 * EditTextEx, and uses that field's selection start as the edit position.
	 */
	private KeyboardView.OnKeyboardActionListener mOnKeyboardActionListener = new KeyboardView.OnKeyboardActionListener() {
	// Primary codes of the function keys in the layouts; any other code reaches the default
	// branch, where only the digits '0' to '9' and '.' have an effect.
	static public final int
		CodeDelete = 55007,
		CodeClear = 55006,
		CodeNext = 55003,
		CodeRight = 55004,
		CodeLeft = 55005,
		CodePreset = 55000,
		CodeSimpleBoard = 55001,
		CodeQuickBoard = 55002,
		CodeHistory = 55008;

		@Override 
		public void onPress(int primaryCode) {
		}
		@Override 
		public void onRelease(int primaryCode) {
		}
		@Override
		@SuppressWarnings("deprecation")
		public void onKey(int primaryCode, int[] keyCodes) {
			AlertDialog.Builder popUp;
			View focusCurrent = customListener.getCurrentFocus();
			if( focusCurrent==null || focusCurrent.getClass()!=EditTextEx.class)
				return;
			if (!focusCurrent.isEnabled())
				return;

			EditTextEx edittext = (EditTextEx) focusCurrent;
			Editable text = edittext.getText();
			int pos = edittext.getSelectionStart();
			boolean isVolume = customListener.isVolumeEdit(edittext);
			int resolution = customListener.getResolution(edittext);
			switch (primaryCode){
				// Moves focus to the field customListener names as next; if that field is
				// registered, its focus listener then rebuilds the layout for it.
				case CodeNext:
					View next = customListener.getNextFocusable(edittext);
					if (next != null && next.isEnabled()) {
						next.requestFocus();
						if (next.getClass() == EditText.class)
							customListener.setNextFocusable(next);
					}
					break;
				// Overwrite mode writes '0' over the selected digit and moves the selection left
				// through shiftLeft; standard mode deletes the character before the caret like
				// backspace.
				case CodeDelete:
					if (!standartKeyboard && edittext!=null) {
						if (pos>=0) {
							text.replace(pos, pos+1, "0");
							shiftLeft(pos, edittext, text);
						}
					} else {
						if (pos > 0)
							text.delete(pos-1, pos);
					}
					break;
				case CodeLeft:
					shiftLeft(pos, edittext, text);
					break;
				case CodeRight:
					shiftRight(pos, edittext, text);
					break;
				// Writes zero formatted at the field's resolution and resets the selection.
				case CodeClear:
					edittext.setText(Common.toString(0.0, resolution));
					initSelection(edittext);
					break;
				// Volume fields get a fixed list from 100E6 down to 0.01. Other fields first
				// reformat their text, then get ten candidates that keep its leading part and put
				// each digit from 9 down to 0 in the cut-off place.
				case CodePreset:
					if (customListener.isVolumeEdit(focusCurrent)) {
						popUp = new AlertDialog.Builder(dialog.kernel);
						final CharSequence[] items = {
								Common.toString(100E6, resolution),
								Common.toString(10E6, resolution),
								Common.toString(1E6, resolution),
								Common.toString(100E3, resolution),
								Common.toString(10E3,resolution),
								Common.toString(1E3, resolution),
								Common.toString(100.0, resolution),
								Common.toString(10.0,resolution),
								Common.toString(1.0,resolution),
								Common.toString(0.1,resolution),
								Common.toString(0.01,resolution) };
						popUp.setTitle(customListener.loadString(R.string.IDS_KB_PRESET));
						popUp.setItems(items, new DialogInterface.OnClickListener() {
							@Override 
							public void onClick(DialogInterface dialog, int item) {
								dialog.dismiss();       
								edittext.setText(items[item]);
								initSelection(edittext);
							}
						});
						popUp.create().show();
					} else {
						Vector<String> arr = new Vector<String>();
						String selected = Common.toString(Common.toDouble(edittext.getText().toString()), resolution);
						if (!text.toString().equals(selected)) {
							edittext.setText(selected);
							initSelection(edittext);
						}
						
						// At resolution 2 or more the last two characters are cut, and each
						// candidate adds a digit and "0". Otherwise resolution + 2 characters are
						// cut, or one at resolution 0, and the digit plus any fraction zeros are
						// added back. A resolution-0 string such as 12 leaves 1, giving 19 down to
						// 10.
						if (resolution >= 2) {
							selected = selected.substring(0, selected.length() - 2);
							for (char c = '9'; c>='0'; c--) {
								arr.add(selected+Character.toString(c)+"0");
							}
						} else {
							selected = resolution > 0 ? selected.substring(0, selected.length() - resolution - 2) : selected.substring(0, selected.length() - 1);
							for (char c = '9'; c>='0'; c--) {
								String s = selected+Character.toString(c);
								if (resolution > 0)
									s += Character.toString(Common.cDecimal)+"0";
								if (resolution > 1)
									s += "0";
								arr.add(s);
							}
						}
						CharSequence[] arr2 = new CharSequence[arr.size()];
						for (int i=0;i<arr.size();i++)
							arr2[i] = arr.get(i);
						popUp = new AlertDialog.Builder(dialog.kernel);
						popUp.setTitle(customListener.loadString(R.string.IDS_KB_PRESET));
						popUp.setItems(arr2, new DialogInterface.OnClickListener() {
							@Override 
							public void onClick(DialogInterface dialog, int item) {
								dialog.dismiss();       
								edittext.setText(arr2[item]);
								initSelection(edittext);
							}
						});
						popUp.create().show();
					}
					break;
				// Lists the values from customListener.OnHistory; a null or empty list opens no
				// dialog.
				case CodeHistory: {
					Vector<String> values = customListener.OnHistory(edittext);
					if(values == null || values.size()<=0)
						break;
					popUp = new AlertDialog.Builder(dialog.kernel);
					CharSequence[] items = new CharSequence[values.size()];
					for (int i = 0; i < values.size(); i++) {
						items[i] = values.get(i);
					}
					popUp.setTitle(customListener.loadString(R.string.IDS_KB_HISTORY));
					popUp.setItems(items, new DialogInterface.OnClickListener() {
						@Override 
						public void onClick(DialogInterface dialog, int item) {
							dialog.dismiss();       
							edittext.setText(values.get(item));
							initSelection(edittext);
						}
					});
					popUp.create().show();
				}

					break;
				// cpos counts the characters before pos that are not cDigit, and the standard-mode
				// caret is placed at that count. Position 5 with one cDigit character before it
				// puts the caret at 4.
				case CodeSimpleBoard:
					int cpos = 0;
					for (int i=0; i<pos; i++)
						if (text.charAt(i) != Common.cDigit)
							cpos++;
					hideCustomKeyboard();
					setKeyboardStandart(true, edittext);
					showCustomKeyboard(edittext);
					select(cpos, edittext);
					break;
				// Walks the reformatted text, counting pos down on each non-cDigit character, and
				// selects the character where pos has reached zero. A caret at 2 therefore selects
				// the third non-cDigit character. If pos is still above zero after the walk, the
				// default selection is used.
				case CodeQuickBoard:
					hideCustomKeyboard();
					setKeyboardStandart(false, edittext);
					showCustomKeyboard(edittext);
					text = edittext.getText();
					for (int i=0; i<text.length(); i++) {
						if (text.charAt(i) != Common.cDigit) {
							if (pos==0) {
								select(Math.min(i, edittext.length()), edittext);
								break;
							}
							pos--;
						}
					}
					if (pos > 0)
						initSelection(edittext);
					break;
				default:
					// The typed digit replaces the selected character and the selection steps
					// right. If the position lies before the cDecimal character and every
					// character before it is outside 1 to 9, those characters are deleted. For
					// text 007 followed by the decimal character, typing 5 at index 2 gives 005,
					// and the leading zeros go.
					if (!standartKeyboard) {
						if ((primaryCode>='0'&&primaryCode<='9')&&pos<edittext.length()) {
							text.replace(pos, pos+1, Character.toString((char)primaryCode));
							shiftRight(pos, edittext, text);
							String s = text.toString();
							if (pos < s.indexOf(Common.cDecimal) && pos > 0) {
								for (int i=pos-1; i>=0; i--) {
									if (s.charAt(i)>'0'&&s.charAt(i)<='9')
										break;
									if (i==0) {
										text.delete(0, pos);
										break;
									}
								}
							}
						}
					} else {
						// Inserts at the caret. Input stops once the trimmed text is 26
						// characters, and '.' inserts cDecimal only if none is present. Digits are
						// accepted only while the integer part is under 13 characters for volume
						// fields or 6 for others, so at that limit no digit is accepted anywhere,
						// fraction included.
						String s = text.toString();
						String s_ = Common.trimAll(s);
						if (s_.length()==26)
							break;
						int i = s_.indexOf(Common.cDecimal);
						boolean hasDecimal = (i >= 0);
						if (primaryCode=='.') {
							if (!hasDecimal)
								text.insert(pos, Character.toString(Common.cDecimal));
						}
						else if (hasDecimal) {
							if (isVolume?(i < 13):(i < 6))
								if(primaryCode>='0'&&primaryCode<='9')
									text.insert(pos, Character.toString((char)primaryCode));
						} else {
							if (isVolume?(s_.length() < 13):(s_.length() < 6))
								if(primaryCode>='0'&&primaryCode<='9')
									text.insert(pos, Character.toString((char)primaryCode));
						}
					}
					break;
			}
		}
		@Override 
		public void onText(CharSequence text) {
		}
		@Override 
		public void swipeLeft() {
		}
		@Override 
		public void swipeRight() {
		}
		@Override 
		public void swipeDown() {
		}
		@Override 
		public void swipeUp() {
		}
	};

	/**
	 * Rebuilds the layout for the focused field with the current mode and kind, so the new
	 * Keyboard computes its key sizes under the new configuration.
	 */
	@SuppressWarnings("deprecation")
	public void onConfigurationChanged() {
		View focusCurrent = dialog.getWindow().getCurrentFocus();
		if( focusCurrent!=null && focusCurrent.getClass()==EditTextEx.class) {
			EditTextEx edittext = (EditTextEx) focusCurrent;
			boolean isVolume = customListener.isVolumeEdit(edittext);
			if (standartKeyboard)
				keyboardView.setKeyboard(new Keyboard(dialog.kernel, isVolume ? R.xml.std_vol_kb:R.xml.std_prc_kb));
			else 
				keyboardView.setKeyboard(new Keyboard(dialog.kernel, isVolume ? R.xml.mdf_vol_kb:R.xml.mdf_prc_kb));
		}
	}

	public void setOnCustomKeyboardListener(OnCustomKeyboardListener listener) {
		customListener = listener;
	}
	
	/**
	 * With null it falls back to the focused view if that is exactly an EditTextEx. Volume fields
	 * get position 0. Other fields get the end: a caret after the last character in standard mode,
	 * or the last character selected in overwrite mode.
	 */
	@SuppressWarnings("deprecation")
	public void initSelection(EditTextEx edittext) {
		if (edittext == null) {
			View focusCurrent = dialog.getWindow().getCurrentFocus();
			if( focusCurrent==null || focusCurrent.getClass()!=EditTextEx.class)
				return;
			edittext  = (EditTextEx)focusCurrent;
		}
		if (customListener.isVolumeEdit(edittext))
			select(0, edittext);
		else if (standartKeyboard)
			select(edittext.length(), edittext);
		else 
			select(edittext.length()-1, edittext);
	}
	
	/**
	 * Moves one position left, stepping over a cDecimal or cDigit character in overwrite mode. At
	 * position 0 in overwrite mode it instead re-renders the number with one extra leading zero
	 * through Common.rendering_number_fld and selects index 0. That only happens while the integer
	 * part is under 13 characters for volume fields or 6 for others and the trimmed text is not 26
	 * long.
	 */
	void shiftLeft(int pos, EditTextEx edittext, Editable text) {
		if (!standartKeyboard && pos == 0) {
			String s = text.toString();
			String s_ =  Common.trimAll(s);
			if (s_.length()==26)
				return;
			boolean isVolume = customListener.isVolumeEdit(edittext);
			int i = s_.indexOf(Common.cDecimal);
			if (i < 0)
				i = s_.length();
			if (isVolume?(i < 13):(i < 6)) {
				edittext.setText(Common.rendering_number_fld("0"+Common.trimAll(text.toString())));
				select(0, edittext);
			} else
				return;
		}
		if (pos > 0) {
			if (!standartKeyboard && (text.charAt(pos-1) == Common.cDecimal || text.charAt(pos-1) == Common.cDigit))
					pos--;
			pos--;
			select(pos, edittext);
		}
	}
	
	/**
	 * Overwrite mode stops at the last character and steps over a cDecimal or cDigit character;
	 * standard mode lets the caret reach the end of the text.
	 */
	void shiftRight(int pos, EditTextEx edittext, Editable text) {
		if (!standartKeyboard) {
			if (pos < edittext.length()-1) {
				if (text.charAt(pos+1) == Common.cDecimal || text.charAt(pos+1) == Common.cDigit)
					pos++;
				pos++;
				select(pos, edittext);
			}
		} else if (pos < edittext.length()) {
			pos++;
			select(pos, edittext);
		}
	}
	
	/**
	 * Overwrite mode selects one character, moving from the end onto the last character and from a
	 * cDecimal or cDigit character to the one before it. Nothing is selected if that lands below
	 * 0, so with length 4, position 4 selects index 3. Standard mode places a caret clamped to the
	 * text length.
	 */
	void select(int pos, EditTextEx edittext) {
		if (!standartKeyboard) {
			Editable text = edittext.getText();
			if (pos == text.length())
				pos--;
			if (pos < 0)
				return;
			if (text.charAt(pos) == Common.cDecimal || text.charAt(pos) == Common.cDigit)
				pos--;
			if (pos < 0)
				return;

			if (pos < text.length())
				edittext.setSelection(pos, pos+1);
		} else {
			Editable text = edittext.getText();
			if (pos > text.length())
				pos = text.length();
			edittext.setSelection(pos, pos);
		}
		
	}
	/**
	 * True when the configuration reports any hardware keyboard type other than KEYBOARD_NOKEYS.
	 */
	boolean isHardwareKeyboardAvailable() {
		return dialog.kernel.getResources().getConfiguration().keyboard != Configuration.KEYBOARD_NOKEYS;
	}

}
