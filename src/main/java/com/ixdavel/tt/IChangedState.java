/*
 * Single-method callback contract: implementers provide a no-argument, void onChangedState.
 */
package com.ixdavel.tt;

public interface IChangedState {
    void onChangedState();
}
