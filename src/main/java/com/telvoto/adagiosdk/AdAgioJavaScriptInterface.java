package com.telvoto.adagiosdk;

/**
 * An ad-info setter plus callUrl overloads that add feedback, custom data and deep-link flags.
 */
interface AdAgioJavaScriptInterface {
	
	public void setAdvInfo(String info);
	
	public void callUrl(String url);
	
	public void callUrl(String url,
                  boolean allow_feedback);

	public void callUrl(String url,
                     String custom_data,
                     boolean deeplink);

	public void callUrl(String url,
                     boolean allow_feedback,
                     String custom_data,
                     boolean deeplink);
	
}
