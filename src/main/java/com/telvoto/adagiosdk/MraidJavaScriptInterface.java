/*
 * Declares open, close and expand operations, plus string getters and setters for the expand
 * properties and the current state.
 */
package com.telvoto.adagiosdk;

interface MraidJavaScriptInterface {
	public void open(final String url);
	public void close();
	public void setExpandProperties(String properties);
	public String getExpandProperties();
	public void expand();
	public void expand(final String url);
	public String getState();
}
