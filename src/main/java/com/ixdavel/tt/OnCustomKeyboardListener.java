/*
 * Host callbacks for a custom on-screen keyboard: per-view resolution and volume mode, input
 * history, focus movement and switching to the standard keyboard.
 */
package com.ixdavel.tt;

import android.view.View;

import java.util.Vector;

public interface OnCustomKeyboardListener
{
  int getResolution(View editView);
  boolean isVolumeEdit(View editView);
  String loadString(int resourceId);
  Vector<String> OnHistory(View editView);

  boolean isStandartKeyboard(View editView);
  void setStandartKeyboard(View editView, boolean status);
  View getCurrentFocus();
  View getNextFocusable(View editView);
  void setNextFocusable(View editView);
  void appendHistory(View editView, String value);
}
