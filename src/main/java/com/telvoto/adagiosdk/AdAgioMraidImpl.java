/*
 * Bridges page JavaScript to the native ad: AdAgioModalWindow registers an instance on its ad web
 * view as mraidbridge, and each annotated method can then be called from the page. open records a
 * click and shows the target either in a ModalBrowser or in an external app. expand and close
 * resize the ad view and move the ad's state between DEFAULT, EXPANDED and HIDDEN. callUrl sends
 * tracking requests through CommunicationManagerService. Bridge calls arrive off the UI thread, so
 * every view change is posted with runOnUiThread.
 */
package com.telvoto.adagiosdk;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.ImageView;

import java.util.List;

import org.apache.http.cookie.Cookie;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Source code of AdAgioSDK
 * 
 * 
 */
@SuppressLint("SetJavaScriptEnabled") 
class AdAgioMraidImpl implements MraidJavaScriptInterface, AdAgioJavaScriptInterface {	
	
	private AdAgioADV mAdagioAdv;	
	/**
	 * Expanded size in pixels, already scaled by density, with -1 when the property was absent;
	 * kept in fields so the posted runnable can read them.
	 */
	private int mExpandWidth;
	private int mExpandHeight;
	/**
	 * Set by expand from the expand properties; when false, the ad view's own close button is
	 * wired to close.
	 */
	private boolean useCustomClose;
	private ModalBrowser mModalBrowser;
	
	
	
	
	
	
	
	AdAgioMraidImpl(AdAgioADV adv) {
		mAdagioAdv = adv;
	}
	
	/*
	 * Metodi di AdAgio
	 */
	
	@JavascriptInterface
	public synchronized void open(String url){
		//invio il tracciamento del click sull'advertising
		mAdagioAdv.sendClick();
		//effettuo una modalWindow --inizio
		if(mAdagioAdv.useModalBrowser) {
			// The click has already been tracked before either branch runs. On the UI thread, a
			// url that is blank after trimming shows the ad's own htmlAdv in the modal browser
			// instead of loading a page.
			mAdagioAdv.getActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					mModalBrowser = new ModalBrowser(mAdagioAdv.getActivity());
					if(url.trim().length()>0)
						mModalBrowser.setUrl(url);
					else
						mModalBrowser.setData(mAdagioAdv.htmlAdv, "text/html", "UTF-8");
					mModalBrowser.show();
					
				}
			});
			
		}
		//effettuo una modalWindow --fine
		else {	
			//in questo caso dovrei aprire un browser nativo
			mAdagioAdv.getActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					// Hands the url to any app that handles ACTION_VIEW; FLAG_ACTIVITY_NEW_TASK
					// starts it as a separate task.
					Uri uri = Uri.parse(url);
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setData(uri);
					mAdagioAdv.getActivity().startActivity(intent);	
					
				}
			});
			
			
		}
		
		
	}
	
	/**
	 * Serialises the stored expand properties to JSON text for the page.
	 */
	@JavascriptInterface
	public synchronized String getExpandProperties() {
		return mAdagioAdv.getExpandProperties().toString();
	}
	
	@JavascriptInterface
	public synchronized void setExpandProperties(String expandProperties) {
		// Malformed JSON is logged and ignored, so the earlier properties stay in place.
		try {
			mAdagioAdv.setExpandProperties(new JSONObject(expandProperties));
		} catch (JSONException e) {
			Log.e(this.getClass().getName(),"ERRORE in setExpandProperties");
			e.printStackTrace();
		}
	}
	
	@JavascriptInterface
	public synchronized void expand() {
		expand("");
	}
	
	@JavascriptInterface
	public void expand(String url) {
		
		// -1 marks a dimension missing from the properties, and it is passed on unscaled, so the
		// view receives -1 rather than a multiple of the density.
		int width = -1;
		int height = -1;
		
		float density = mAdagioAdv.getAdAgioADView().getDensity();	//per gestire adeguatamente densità diverse recupero il parametro dalla mia AdAgioADView
		useCustomClose = false;
		
		JSONObject expandProperties = mAdagioAdv.getExpandProperties();
		
		// A JSON error keeps the values read before it and leaves the defaults for the rest.
		try {
			
			if(expandProperties.has("useCustomClose"))
				useCustomClose = expandProperties.getBoolean("useCustomClose");
			
			if(expandProperties.has("width"))
				width = expandProperties.getInt("width");
			
			if(expandProperties.has("height"))
				height = expandProperties.getInt("height");
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		
		mExpandWidth = width;
		mExpandHeight = height;
		
		// Converts page units to pixels: a width of 320 at density 1.5 gives 480; the cast
		// truncates, so 321 gives 481 rather than 481.5.
		if(width!=-1)
			mExpandWidth = (int) (width*density);	//adattamento per qualità diverse
		
		if(height!=-1)
			mExpandHeight = (int) (height*density);	//adattamento per qualità diverse
		
		// Behavior stays disabled while the ad is expanded; close enables it again.
		mAdagioAdv.getAdAgioADView().disableBehavior();
		
		//mi metto sul thread grafico
		mAdagioAdv.getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The state becomes EXPANDED only after the resize has run on the UI thread.
				mAdagioAdv.getAdAgioADView().expandADV(mExpandWidth, mExpandHeight, useCustomClose);
				mAdagioAdv.setState(AdAgioADV.AdvState.EXPANDED);
				
				//aggiungo l'evento per la chiusura (se non ho il custom close)
				if(!useCustomClose) {
					// The ad view's close button is rewired on every expand, so clicking it calls
					// this bridge's close.
					ImageView closeButton = mAdagioAdv.getAdAgioADView().getCloseButton();
					closeButton.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							close();
						}
					});	
				}
			}
		});
	}
	
	/**
	 * Does nothing unless the ad is EXPANDED or interstitial. In both cases behavior is enabled
	 * again and the view returns to its default size. An interstitial then becomes HIDDEN and is
	 * hidden, while any other ad goes back to DEFAULT. Exceptions thrown on the UI thread are only
	 * printed.
	 */
	@JavascriptInterface
	public synchronized void close() {
		//la close funziona in varia maniera a seconda che l'adv sia un default oppure un interstitial
		if(mAdagioAdv.getState()==AdAgioADV.AdvState.EXPANDED || mAdagioAdv.isInterstitial()) {
			//in ogni caso riattivo il behavior
			mAdagioAdv.getAdAgioADView().enableBehavior();
			
			//mi riporto sul thread grafico
			mAdagioAdv.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						mAdagioAdv.getAdAgioADView().resizeToDefault();
						//nel caso di interstitial nascondo l'adv
						if(mAdagioAdv.isInterstitial()){
							mAdagioAdv.setState(AdAgioADV.AdvState.HIDDEN);
							mAdagioAdv.hideAd(true);
						}
						else
							mAdagioAdv.setState(AdAgioADV.AdvState.DEFAULT);
					} catch (Exception e) {
						e.printStackTrace();
					}
						
				}});
		}
	}
	
	@JavascriptInterface
	public synchronized String getState(){
		return mAdagioAdv.getState().getValue();
	}
	
	@JavascriptInterface
	public synchronized void setAdvInfo(String advInfo){
		// Invalid JSON is logged, and the ad info stays unchanged.
		try {
			mAdagioAdv.setAdInfo(new JSONObject(advInfo));
		} catch (JSONException e) {
			Log.e(this.getClass().getName(),"Errore in setAdInfo");
			e.printStackTrace();
		}
	}
	
	/**
	 * Questo metodo esegue la chiamata all'url passata come argomento
	 * utilizzando l'useragent di default, inviando i cookie dell'iniziazione e utilizzando il queueing
	 * @param url
	 */
	@JavascriptInterface
	public synchronized void callUrl(String url) {
		callUrl(url, true, "", true);
	}
	
	/**
	 * Questo metodo esegue la chiamata all'url passata come argomento
	 * utilizzando l'useragent di default, inviando i cookie dell'iniziazione e specificando
	 * come secondo argomento true se utilizzo il queueing, false altrimenti
	 * @param url
	 * @param useQueue
	 */
	@JavascriptInterface
	public synchronized void callUrl(String url, boolean useQueue) {
		callUrl(url, true, "", useQueue);
	}
	
	/**
	 * Questo metodo esegue la chiamata all'url passata come primo argomento
	 * utilizzando l'userAgent specificato, inviando i cookie dell'iniziazione e specificando
	 * come secondo argomento l'useragent da utilizzare
	 * come terzo argomento true se utilizzo il queueing, false altrimenti
	 * @param url
	 * @param userAgent
	 * @param useQueue
	 */
	@JavascriptInterface
	public synchronized void callUrl(String url, String userAgent, boolean useQueue) {
		callUrl(url, true, userAgent, useQueue);
	}
	
	/**
	 * Questo metodo esegue la chiamata all'url passata come argomento
	 * utilizzando l'useragent passsato o quello di default in caso di argomento vuoto
	 * Inviando i cookie dell'iniziazione in caso di argomento true ed utilizzando il queue se richiesto
	 * @param url
	 * @param appendCookies
	 * @param userAgent
	 * @param useQueue
	 */
	@JavascriptInterface
	public synchronized void callUrl(String url, boolean appendCookies, String userAgent, boolean useQueue) {
		// Sends the ad's requestCookies only when appendCookies is true; otherwise null is passed
		// on.
		List<Cookie> cookies = null;
		if(appendCookies)
			cookies = mAdagioAdv.requestCookies;
		
		// An empty userAgent falls back to the ad's own agent, provided that agent is itself
		// non-empty.
		if(userAgent.length()==0 && mAdagioAdv.getUserAgent().length()>0)
			userAgent = mAdagioAdv.getUserAgent();
			
		// makeRequest decides whether the call is queued or sent at once, depending on useQueue
		// and on whether the service has started.
		CommunicationManagerService.makeRequest(mAdagioAdv.getContext(), url, cookies, userAgent, useQueue);
	}

	
}
