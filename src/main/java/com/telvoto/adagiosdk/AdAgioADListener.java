/*
 * Callbacks for an ad arriving, failing to arrive, or being clicked.
 */
package com.telvoto.adagiosdk;

public interface AdAgioADListener {
	
	public void onAdReceived();
	public void onAdFailure();
	public void onClick();

}
