package com.telvoto.adagiosdk;

/**
 * An ad-info setter plus callUrl overloads that choose whether the call is queued, which
 * User-Agent it sends and whether it sends the ad request's cookies.
 */
interface AdAgioJavaScriptInterface {
	
	public void setAdvInfo(String info);
	
	public void callUrl(String url);
	
	public void callUrl(String url,
                  boolean useQueue);

	public void callUrl(String url,
                     String userAgent,
                     boolean useQueue);

	public void callUrl(String url,
                     boolean appendCookies,
                     String userAgent,
                     boolean useQueue);
	
}
