/*
 * Callback contract for receivers of operation data tagged with server and request ids;
 * isMineRequest tests whether a request belongs to the receiver.
 */
package com.ixdavel.tt;

import com.ixdavel.tt.trans.Common;

public interface IReceiverWnd
{
  boolean onReceiveData(Common.ClOperType oper_type, int server_id, int request_id, long oper_id, long param, String number, String description, String st_value, String value);
  void onConfigurationChanged();
  boolean isMineRequest(int request_id);
  void cancel();
}
