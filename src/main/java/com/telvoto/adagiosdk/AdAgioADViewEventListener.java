/*
 * Callbacks for a page starting or finishing loading, being clicked, failing, or loading its
 * resources, each given an AdAgioEvent.
 */
package com.telvoto.adagiosdk;

import java.util.EventListener;

interface AdAgioADViewEventListener extends EventListener {
	public void onPageLoadStart(AdAgioEvent event);
	public void onPageLoadFinished(AdAgioEvent event);
	public void onPageClick(AdAgioEvent event);
	public void onPageError(AdAgioEvent event);
	public void onPageResourcesLoaded(AdAgioEvent event);
}
