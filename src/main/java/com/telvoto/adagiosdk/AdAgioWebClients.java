/*
 * Supplies a WebViewClient and a WebChromeClient that turn web view callbacks into AdAgioEvent
 * notifications for registered listeners. The page callbacks, and the progress report of 100, all
 * go through fireAdAgioADViewEvent, which builds one event and calls the matching method on every
 * listener. Links the page navigates to are handed to an external app with ACTION_VIEW instead of
 * loading inside the view.
 */
package com.telvoto.adagiosdk;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;

/**
 * Source code of AdAgioSDK
 *  
 * 
 */
class AdAgioWebClients{
	
	private ArrayList<AdAgioADViewEventListener> mEventListeners = new ArrayList<AdAgioADViewEventListener>();
	private AdAgioWebViewClient mWebViewClient;
	private AdAgioWebChromeClient mWebChromeClient;
	
	
	class AdAgioWebViewClient extends WebViewClient{
	
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			fireAdAgioADViewEvent(AdAgioEvent.EventType.PAGE_LOAD_STARTED);		
		}	
		
		public void onPageFinished(WebView view, String url) {
			fireAdAgioADViewEvent(AdAgioEvent.EventType.PAGE_LOAD_FINISHED);
		}	
		
		public void onReceivedError(WebView view, int errorCode,String description, String failingUrl) {
			fireAdAgioADViewEvent(AdAgioEvent.EventType.PAGE_RECEIVED_ERROR);
		}
		
		/**
		 * Every navigation counts as a click. Returning true stops the web view from loading the
		 * url itself; if starting the intent throws, the default handling decides instead.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			
			fireAdAgioADViewEvent(AdAgioEvent.EventType.PAGE_CLICK);			
			try {
		        Uri uri = Uri.parse(url);
		                 
		        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		        view.getContext().startActivity(intent);
		        return true;
		    } 
		    catch (Exception e) {
		        return super.shouldOverrideUrlLoading(view, url);
		    }				
		}
	
	}	
	
	
	class AdAgioWebChromeClient extends WebChromeClient{
		public void onProgressChanged(WebView view, int progress) {			
			// Only a reported progress of 100 fires an event, once each time the view reports that
			// value.
			if(progress == 100){
				fireAdAgioADViewEvent(AdAgioEvent.EventType.PAGE_RESOURCES_LOADED);
			}
		}
	}
		
	
	AdAgioWebClients(){
		mWebViewClient = new AdAgioWebViewClient();
		mWebChromeClient = new AdAgioWebChromeClient();
	}
	
	
	AdAgioWebViewClient getWebViewClient(){
		return mWebViewClient;
	}
	
	
	AdAgioWebChromeClient getWebChromeClient(){
		return mWebChromeClient;
	}
	
	
	synchronized void addListener(AdAgioADViewEventListener listener){
		mEventListeners.add(listener);
	}
	
	
	synchronized void removeListener(AdAgioADViewEventListener listener){
		mEventListeners.remove(listener);
	}

	
	/**
	 * Synchronised together with addListener and removeListener, so the list cannot change from
	 * another thread during the loop. The event's source is this AdAgioWebClients, not the web
	 * view.
	 */
	synchronized void fireAdAgioADViewEvent(AdAgioEvent.EventType eventType){		
		//dichiaro l'evento co la relativa istanza
		AdAgioEvent adViewEvent = new AdAgioEvent(this, eventType);				
				
		// Listeners are called in the order they were registered, and an exception from one stops
		// delivery to those after it.
		for(AdAgioADViewEventListener listener : mEventListeners){
			
			//richiamo il metodo di callback a seconda del tipo di evento
			switch (eventType) {
			case PAGE_CLICK:
				listener.onPageClick(adViewEvent);
				break;
				
			case PAGE_LOAD_FINISHED:
				listener.onPageLoadFinished(adViewEvent);
				break;
				
			case PAGE_LOAD_STARTED:
				listener.onPageLoadStart(adViewEvent);
				break;
				
			// Because there is no break, a single error gives each listener onPageError followed
			// by onPageResourcesLoaded.
			case PAGE_RECEIVED_ERROR:
				listener.onPageError(adViewEvent);
				//un errore notifica anche il caricamento delle risorse
			case PAGE_RESOURCES_LOADED:
				listener.onPageResourcesLoaded(adViewEvent);
				break;
			}

		}
	}
	
	
	
}
