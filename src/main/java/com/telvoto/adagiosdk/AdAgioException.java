/*
 * Checked exception for ad errors, built from a message, a cause, or both.
 */
package com.telvoto.adagiosdk;

public class AdAgioException extends Exception {

	private static final long serialVersionUID = 34141141341341L;

	public AdAgioException(String detailMessage) {
		super(detailMessage);
	}
	
	public AdAgioException(Throwable throwable) {
		super(throwable);
	}
	
	public AdAgioException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

}
