/*
 * Turns an AdAgioADView web view into an ad slot: it gathers device and app details into a
 * parameter map, fetches ad HTML over HTTP in a background task, loads it into the view, and uses
 * page-load events to decide whether to show or hide it. Construction fills the fixed parameters
 * and wires the view's JavaScript bridge and web clients. loadAdv or loadInterstitial then adds
 * per-request parameters, builds the URL and runs LoadAdvTask. The task hands its result over
 * through htmlAdv and mIsOffline, and the page callbacks call displayAd once both load flags are
 * set. One instance allows one load until reloadAdv clears the guard.
 */
package com.telvoto.adagiosdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.location.Location;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.StrictMode;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.telvoto.adagiosdk.cookiestore.PersistentCookieStore;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives page events through the AdAgioWebClients it registers in initAdAgioADView; Cloneable
 * gives a shallow copy through Object.clone.
 */
public class AdAgioADV implements AdAgioADViewEventListener, Cloneable{
	
	//MRAID properties
	public enum AdvState{
		/**
		 * getValue lowercases the name for the state event sent to the page, e.g. EXPANDED gives
		 * "expanded"; the fixed ENGLISH locale keeps the result the same on every device locale.
		 */
		LOADING,DEFAULT,EXPANDED,RESIZED,HIDDEN;
		public String getValue(){
			return super.name().toLowerCase(Locale.ENGLISH);
		}
	}
	
	/**
	 * Starts at LOADING, becomes HIDDEN on failure or an empty ad, and becomes DEFAULT when a
	 * fetched ad is displayed.
	 */
	private AdvState mState;
	//Properties
	private AdAgioADView mAdview;
	private AdAgioMraidImpl mraidImpl;
	/**
	 * Every entry becomes a query parameter in buildRequestUrl; validateParameters requires
	 * clientID and positionID to be non-null and non-empty before the URL is built.
	 */
	private HashMap<String, String> params = new HashMap<String, String>();
	/**
	 * A value of -1 means startAdBehavior uses the server's "refresh" value; any value of 0 or
	 * more overrides it.
	 */
	private int mRefreshRate;
	/**
	 * Read from the web view's settings in initAdAgioADView, so the ad fetch and the confirm and
	 * click requests send the view's own user agent.
	 */
	private String mUserAgent;
	private int mViewId;
	private AdAgioADListener aDListener;
	/**
	 * Holds the comma-separated validation messages built by appendToErrorMessage.
	 */
	private String errorMessage;
	private JSONObject mExpandProperties;
	private JSONObject mAdInfo;
	private boolean mLocationEnabled = true;
	private Activity activity;
	private AdAgioWebClients webClients;
	/**
	 * Cookies captured after a successful fetch and passed along with the confirm and click
	 * requests.
	 */
	List<Cookie> requestCookies = null;
	/**
	 * Stays true until a fetch returns a non-blank body; reloadAdv sets it back, and setState
	 * sends no page events while it is true.
	 */
	private boolean mIsOffline = true; 
	/**
	 * Guards against a second load; only reloadAdv clears it.
	 */
	private boolean isLoadCalled = false;
	/**
	 * displayAd uses this to choose hiding over showing; only a successful fetch in onPostExecute
	 * clears it.
	 */
	private boolean isEmptyADV = true;
	boolean isInterstitial = false;
	boolean useModalBrowser = false;
	PersistentCookieStore pCookieStore;
	/**
	 * Written by doInBackground on the worker thread and read by onPostExecute on the UI thread;
	 * lastHtmlAdv keeps the last ad that loaded.
	 */
	String htmlAdv="";
	String lastHtmlAdv="";
	
	
	/**
	 * setActivity runs first because every parameter setter it calls reads the context from the
	 * activity; a null view from setAdAgioADView is only logged.
	 */
	public AdAgioADV (Activity activity,AdAgioADView adview){
		setActivity(activity);
		setViewId(adview.getId());
		try {
			setAdAgioADView(adview);
		} catch (AdAgioException e) {
			e.printStackTrace();
		}
		setKw("");
		setErrorMessage("");
		mAdInfo = new JSONObject();
		setDefaultExpandProperties();
		mState = AdvState.LOADING;
		mRefreshRate=-1;
		// The application context keeps the cookie store independent of this activity's lifecycle;
		// LoadAdvTask installs it on each HTTP client.
		pCookieStore=new PersistentCookieStore(activity.getApplicationContext());
	}
	
	public AdAgioADV (Activity activity,int viewId){
		setActivity(activity);
		setViewId(viewId);
		
		try {
			// If the id matches no view, the exception is logged and mAdview stays null, so
			// loadAdv later throws "AdAgioADView not defined".
			setAdAgioADView(activity.findViewById(viewId));
		} catch (AdAgioException e) {
			e.printStackTrace();
		}
		setKw("");
		setErrorMessage("");
		mAdInfo = new JSONObject();
		setDefaultExpandProperties();
		mState = AdvState.LOADING;
		mRefreshRate=-1;
		pCookieStore=new PersistentCookieStore(activity.getApplicationContext());
	}
		
	/**
	 * Both convenience constructors set the two ids that validateParameters requires, so loadAdv
	 * can be called right away.
	 */
	public AdAgioADV(Activity activity,int viewId,String clientId,String positionId){
		this(activity,viewId);
		setClientId(clientId);
		setPositionId(positionId);
	}
	
	public AdAgioADV(Activity activity,AdAgioADView adview,String clientId,String positionId){
		this(activity,adview);
		setClientId(clientId);
		setPositionId(positionId);
	}
	
	/**
	 * Returns true whenever it returns at all; every failed check throws instead. isLoadCalled is
	 * set even if building the URL throws UnsupportedEncodingException, so that load cannot be
	 * retried without reloadAdv.
	 */
	public boolean loadAdv() throws JSONException, InterruptedException, AdAgioException{
		//check parameters
		boolean exitState =false;
		if (isLoadCalled) {
			throw new AdAgioException("AdAgioAdv already loaded");
		}	
		if (validateParameters()){
			setPreloadAdvParameters();
			// The service is started only when it is stopped and the package manager resolves a
			// service for it.
			if(CommunicationManagerService.isStopped() && isServiceAvailable(getActivity() ,"")  )
				getActivity().startService(new Intent(getActivity(), CommunicationManagerService.class));
			if (getAdAgioADView() == null || getViewId()<=0){
				throw new AdAgioException ("AdAgioADView not defined");
			} else {
				// Sends the view's current pixel size; before the first layout pass View reports
				// 0, so the request carries 0 x 0.
				setFrameHeight(mAdview.getHeight());
				setFrameWidth(mAdview.getWidth());
				LoadAdvTask loadTask = new LoadAdvTask();
				try {
					loadTask.execute(buildRequestUrl());
				} catch (UnsupportedEncodingException e) {
					
					e.printStackTrace();
				}
				isLoadCalled = true;
				exitState=true;
			}
		} else {
			throw new AdAgioException ("Error parsing request parameters: "+getErrorMessage());
		}
		return exitState;
	}
	
	/**
	 * Builds an explicit intent for CommunicationManagerService and reports true when any matching
	 * service is declared.
	 */
	private boolean isServiceAvailable(Context context,String action) {
	    PackageManager packageManager = context.getPackageManager();
	    Intent test = new Intent(context,CommunicationManagerService.class);
	   
	    List<ResolveInfo> list = packageManager.queryIntentServices(test, PackageManager.MATCH_DEFAULT_ONLY);
	    if (list.size() > 0) {
	        return true;
	    }
	    return false;
	}
	
	/**
	 * Clears the guard and the offline flag so the new fetch alone decides the outcome, then goes
	 * back through the same entry point as the first load.
	 */
	boolean reloadAdv() throws JSONException, InterruptedException, AdAgioException{
		this.isLoadCalled=false;
		mIsOffline=true;
		if(isInterstitial)
			return loadInterstitial();
		else
			return loadAdv();
	}
	
	/**
	 * The interstitial flag is set on this object and the view before the guard check, and loadAdv
	 * checks the guard again.
	 */
	public boolean loadInterstitial() throws JSONException, InterruptedException, AdAgioException{
		setInterstitial(true);
		if (mAdview != null)
			mAdview.setInterstitial(isInterstitial);
		if (isLoadCalled) {
			throw new AdAgioException("AdAgioAdv already loaded");
		}	
		return loadAdv();
	}
	
	protected AdAgioADListener getADListener() {
		return aDListener;
	}

	protected void setADListener(AdAgioADListener aDListener) {
		this.aDListener = aDListener;
	}
	
	private void setInterstitial(boolean interstitial){
		isInterstitial = interstitial;
	}
	
	protected boolean isInterstitial(){
		return isInterstitial;
	}
	
	private String getErrorMessage() {
		return errorMessage;
	}

	private void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	/**
	 * For example, a null client id and an empty position id give "required client id is null,
	 * required position id is empty".
	 */
	private void appendToErrorMessage(String errorMessage){
		if(getErrorMessage().length()>0)
			this.errorMessage = this.errorMessage.concat(", ");
		this.errorMessage = this.errorMessage.concat(errorMessage);
	}

	/**
	 * Resets the message on every call and returns false exactly when at least one message was
	 * appended.
	 */
	private boolean validateParameters(){
		boolean exitState = true;
		setErrorMessage("");
		//Check if activity passed
		if (getActivity() == null){
			appendToErrorMessage("required activity is null");
		}
		//check is client id passed
		if (getClientId() == null){
			appendToErrorMessage("required client id is null");
		} else if (getClientId().length() == 0){
			appendToErrorMessage("required client id is empty");
		}
		//Check if position id passed
		if (getPositionId() == null){
			appendToErrorMessage("required position id is null");
		} else if (getPositionId().length() == 0){
			appendToErrorMessage("required position id is empty");
		}
		
		if(getErrorMessage().length()>0)
			exitState = false;
		
		return exitState;
	}
		
	/**
	 * These two values are refreshed on every load, while the device and app values are set once
	 * by the constructor.
	 */
	private void setPreloadAdvParameters() {
		setRnd();
		setConnectionType();
	}
	
	/**
	 * Takes the request URL as params[0] and always returns an empty string; the outcome reaches
	 * onPostExecute through htmlAdv and mIsOffline.
	 */
	protected class LoadAdvTask extends AsyncTask<String, Integer, String>{

		@SuppressLint("NewApi")
		@Override
		protected String doInBackground(String... params) {
			
			HttpEntity entity;
			String url ="";
			HttpGet getRequest = null;
			HttpClient client= null;
			InputStream stream = null;
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
			      StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			      StrictMode.setThreadPolicy(policy);
			}
			
			try{
				url=params[0];
				
				// With no network, onFailure runs at once and mIsOffline stays true, so
				// onPostExecute shows the no-connection page.
				if (AdAgioUtils.isNetworkAvailable(getContext())) {
				
					getRequest = new HttpGet(url);
							
					HttpResponse resp = null;
					getRequest.setHeader( "User-Agent", mUserAgent);
	
					client = new DefaultHttpClient();
					// The persistent store lets cookies from earlier fetches go out with this
					// request and keeps new ones for later fetches.
					client.getParams().setParameter(ClientPNames.COOKIE_POLICY,CookiePolicy.BEST_MATCH);
					((AbstractHttpClient) client).setCookieStore(pCookieStore);
					
					try{
						// Any exception here leaves resp null, which the status check below
						// handles as a failure.
						resp = client.execute(getRequest);
					}catch (Exception e) {} 
					
					if(resp!=null && resp.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
						client.getParams().setParameter(ClientPNames.COOKIE_POLICY,CookiePolicy.BEST_MATCH);
						
						// A snapshot of the store taken after the response, used later by
						// sendConfirm and sendClick.
						requestCookies = ((AbstractHttpClient) client).getCookieStore().getCookies();
						entity = resp.getEntity();
						
						if(entity != null){
							
							stream = entity.getContent();
					
							htmlAdv = this.inputStreamToString(stream);
							// A body of only whitespace counts as a failure and leaves mIsOffline
							// true.
							if (htmlAdv.trim().length() > 0){
								mIsOffline = false;
							} else {
								onFailure();
							}
						}
						
					} else {
						onFailure();
					}
				} else {
					onFailure();
				}
			} catch (Exception e){
				onFailure();
				Log.e("RUNNABLE", e.toString());
				e.printStackTrace();
			} finally {
				// Each fetch creates its own client, so its connection manager is shut down here
				// on every path.
				if (stream != null)
					try {
						stream.close();
					} catch (IOException e) {
						Log.e("AdAgioADV", e.toString());
					}
			
				if (client != null)
					client.getConnectionManager().shutdown();
			}
			
			return "";
		}
		
		@Override
		protected void onPostExecute(String result) {
			
			super.onPostExecute(result);
			// Runs on the UI thread; on failure onFailure has already hidden the view, and
			// isEmptyADV makes displayAd keep it hidden after the no-connection page loads.
			if(mIsOffline){
				AdAgioUtils.myToast(activity,"mIsOffline");
				if ( lastHtmlAdv.trim().length() > 0 ){
					isEmptyADV = true;
					mAdview.loadDataWithBaseURL(AdAgioUtils.ADAGIOBASEURL, AdAgioUtils.NOCONNECTIONPAGE, "text/html", "UTF-8", null);
				} else {
					isEmptyADV = true;
					mAdview.loadDataWithBaseURL(AdAgioUtils.ADAGIOBASEURL, AdAgioUtils.NOCONNECTIONPAGE, "text/html", "UTF-8", null);
				}
			} else {
				isEmptyADV = false;
				// Loading the HTML fires the page events that lead to displayAd; lastHtmlAdv is
				// updated only on this path.
				mAdview.loadDataWithBaseURL(AdAgioUtils.ADAGIOBASEURL, htmlAdv, "text/html", "UTF-8", null);
				if (aDListener != null) {aDListener.onAdReceived();}
				lastHtmlAdv = htmlAdv;
			}
			
		}
		/**
		 * Reads with the platform default charset and ends every line with "\n", so CRLF endings
		 * become LF and a last line without a newline gains one.
		 */
		protected String inputStreamToString(InputStream stream) throws IOException{
	        StringBuilder string = new StringBuilder();
	        BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
	        String line;
	        
	        while ((line = reader.readLine()) != null) {
	                string.append(line).append("\n");
	        }
	        reader.close();  
	        return string.toString(); 
		}	
		
	}

	/**
	 * Fires the "ready" event into the page through the view.
	 */
	synchronized void onSuccess(){
		getAdAgioADView().fireReadyEvent("ready");
	}
	
	synchronized void onFailure() {
		// LoadAdvTask.doInBackground calls this off the UI thread, where views can't be touched
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mAdview.hideAd(true);
				// mState is assigned directly instead of through setState, so no state-change
				// event reaches the page.
				mState = AdvState.HIDDEN;
				if (aDListener != null) { aDListener.onAdFailure();}
			}
		});
	}

	void onClick(){
		if (aDListener != null) { aDListener.onClick();}
	}
	
	/**
	 * Location is added only when the manifest grants permission, location is not disabled
	 * globally and disableLocation was not called; lat and lng are written only from a non-null
	 * last-known location, otherwise earlier values stay. HashMap gives no fixed parameter order,
	 * and each pair ends with "&", e.g. clientID "a b" becomes "clientID=a+b&".
	 */
	String buildRequestUrl() throws UnsupportedEncodingException {
		Location mCurrentlocation = null;
		
		if (AdAgioUtils.islocationPermissionInManifest(getActivity()) && !AdAgioUtils.isLocationDisabledGlobally() && isADVLocationEnabled() ){

			if (AdAgioUtils.isRunningInEmulator()) {

				mCurrentlocation = new Location("location");
				mCurrentlocation.setLatitude(37.51871);
				mCurrentlocation.setLongitude(15.09699);
				
			}else{
				mCurrentlocation =  AdAgioUtils.getLastKnownLocation(getActivity());
				if (mCurrentlocation != null )
					setCoordinates(mCurrentlocation);
			}
		}
		
		 StringBuilder request = new StringBuilder();   
		    for (String key : params.keySet()){      
		    	 request.append(key + "=" + URLEncoder.encode(params.get(key), "UTF-8") + "&");
		    }
		    
		return AdAgioUtils.contatQueryStringToURL(AdAgioUtils.ADAGIOSERVERURL, request.toString());
	}
	
	/**
	 * The multi-argument URI constructor quotes characters that are illegal in each component,
	 * e.g. a space in the path becomes %20, before the request is queued with the fetch cookies
	 * and user agent. With no "confirm" key nothing is sent, and parse errors are only logged.
	 */
	void sendConfirm(){
		
		try {
			if (getAdInfo().has("confirm")){
				
				String confurl = getAdInfo().getString("confirm");
				URL confirmUrl = new URL(confurl);
				
				URI uri = new URI(confirmUrl.getProtocol(), confirmUrl.getUserInfo(),
	                    confirmUrl.getHost(), confirmUrl.getPort(), confirmUrl.getPath(),
	                    confirmUrl.getQuery(), confirmUrl.getRef());
				
				confirmUrl = uri.toURL();
				
				CommunicationManagerService.makeRequest(getContext(), confirmUrl.toString(), requestCookies, mUserAgent,true);	
				AdAgioUtils.myToast(activity, "QUEUE size: "+CommunicationManagerService.callQueue.size());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Builds the URL the same way as sendConfirm but passes false as the last argument; onClick
	 * notifies the listener even when there is no click URL or it fails to parse.
	 */
	void sendClick(){
		try {
			if (getAdInfo().has("click")){
				
				String clkUrl = getAdInfo().getString("click");
				URL clickUrl = new URL(clkUrl);
				  
				URI uri = new URI(clickUrl.getProtocol(), clickUrl.getUserInfo(),
	                    clickUrl.getHost(), clickUrl.getPort(), clickUrl.getPath(),
	                    clickUrl.getQuery(), clickUrl.getRef());
				
				clickUrl = uri.toURL();
				
				CommunicationManagerService.makeRequest(getContext(), clickUrl.toString(), requestCookies, mUserAgent,false);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
	
		onClick();

	}
	
	/**
	 * Each key is read in its own try, so one bad value leaves the others intact. Example: refresh
	 * rate -1 with {"refresh":30} gives 30, while setRefreshRate(0) gives 0 whatever the server
	 * sent. The view gets a behavior only when a refresh, interval or duration is above 0;
	 * maxVisualizations alone never starts one.
	 */
	void startAdBehavior(){
		
		int timeToRefresh = 0;
		int timeToShow = 0;
		int timeToHide = 0;
		int maxVisualizations = 0;
		try {
			if(getRefreshRate()>-1){
				timeToRefresh = getRefreshRate();
			}else{
				if (mAdInfo.has("refresh")){
					timeToRefresh = mAdInfo.getInt("refresh");
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		try {
			if (mAdInfo.has("interval")){
				timeToShow = mAdInfo.getInt("interval");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		try {
			if (mAdInfo.has("duration")){
				timeToHide = mAdInfo.getInt("duration");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		try {
			if (mAdInfo.has("maxVisualizations")){
				maxVisualizations = mAdInfo.getInt("maxVisualizations");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		if (timeToRefresh > 0 || timeToShow > 0 || timeToHide > 0){
			mAdview.setAdBehavior(this, timeToRefresh, timeToShow, timeToHide, maxVisualizations);
		}
	}
	
	@Override
	protected void finalize() {
		try {
			super.finalize();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	//Setters & getter
	Context getContext(){
		return activity.getApplicationContext();
	}
	
	/**
	 * The activity is stored before the setters run because each of them reads getContext() from
	 * it.
	 */
	private void setActivity(Activity context){
		activity = context;
		setCarrier();
		setSo();
		setSover();
		setDevice();
		setSdkVersion();
		setUdid();
		setAppName();
	}
	
	Activity getActivity(){
		return activity;
	}
	
	/**
	 * Rejects null; initialization has to happen before loading because it sets mUserAgent, which
	 * the fetch sends.
	 */
	void setAdAgioADView(AdAgioADView view) throws AdAgioException{
		if (view == null){
			throw new AdAgioException("AdAgioADView ID < 0. It must be added to a layout before used.");
		} 		
		mAdview = view;
		initAdAgioADView();
	}

	
	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	private void initAdAgioADView(){
		
		// create MRAID implementation and expose it to the page's JavaScript
		mraidImpl = new AdAgioMraidImpl(this);
		mAdview.getSettings().setJavaScriptEnabled(true);
		mAdview.addJavascriptInterface(mraidImpl, "mraidbridge");
		
		// The web clients turn page loads, clicks and errors into the listener callbacks below;
		// the view starts hidden until displayAd shows it.
		webClients = new AdAgioWebClients();
		webClients.addListener(this);
		mAdview.setWebViewClient (webClients.getWebViewClient());
		mAdview.setWebChromeClient (webClients.getWebChromeClient());
		
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
			mAdview.getSettings().setMediaPlaybackRequiresUserGesture(false);
		
		mUserAgent = mAdview.getSettings().getUserAgentString();
		mAdview.hideAd(true);
	}
	
    //Getter & Setter
	AdAgioADView getAdAgioADView(){
		return mAdview;
	}
	
	JSONObject getExpandProperties(){
		return mExpandProperties;
	}
	
	/**
	 * Merges only the five known keys into the current values, so isModal and unknown keys are
	 * never changed here. A value of the wrong type throws, which skips every key after it while
	 * keeping the ones already merged.
	 */
	void setExpandProperties(JSONObject expandProperties){
		try {
			if (expandProperties.has("width")){
				mExpandProperties.put("width", expandProperties.getInt("width"));
			}
			if (expandProperties.has("height")){
				mExpandProperties.put("height", expandProperties.getInt("height"));
			}
			if (expandProperties.has("useCustomClose")){
				mExpandProperties.put("useCustomClose", expandProperties.getBoolean("useCustomClose"));
			}
			if (expandProperties.has("allowOrientationChange")){
				mExpandProperties.put("allowOrientationChange", expandProperties.getBoolean("allowOrientationChange"));
			}
			if (expandProperties.has("forceOrientation")){
				mExpandProperties.put("forceOrientation", expandProperties.getString("forceOrientation"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Width and height of -1 are the starting values; setExpandProperties later overwrites them.
	 */
	private void setDefaultExpandProperties(){
		mExpandProperties = new JSONObject();
		try {
			mExpandProperties.put("width", -1);
			mExpandProperties.put("height", -1);
			mExpandProperties.put("useCustomClose", false);
			mExpandProperties.put("isModal",true);
			mExpandProperties.put("allowOrientationChange", true);
			mExpandProperties.put("forceOrientation", "none");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	JSONObject getAdInfo(){
		return mAdInfo;
	}

	/**
	 * Applies the ad's useModalBrowser flag, which overrides any value set earlier through
	 * useModalBrowser(boolean).
	 */
	void setAdInfo(JSONObject adInfo){
		mAdInfo = adInfo;
		setModalBrowser();
	}
	
	AdAgioMraidImpl getMraidImpl(){
		return mraidImpl;
	}

	AdAgioWebClients getWebClients(){
		return webClients;
	}
	//PARAMETERS
	String getPositionId(){
		return params.get("positionID");
	}
	
	public void setPositionId(String positionId){
		params.put("positionID", positionId);
	}
	
	String getClientId(){
		return params.get("clientID");
	}
	
	public void setClientId(String clientId){
		params.put("clientID", clientId);
	}
	
	void setFrameWidth(int frameWidth){
		params.put("frameWidth", String.valueOf(frameWidth));
	}
		
	void setFrameHeight(int frameHeight){
		params.put("frameHeight", String.valueOf(frameHeight));
	}
	
	/**
	 * Sends the network operator name reported by TelephonyManager.
	 */
	private void setCarrier(){
		TelephonyManager manager = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
		params.put("carrier", manager.getNetworkOperatorName());
	}
	
	private void setSo(){
		params.put("so","Android");
	}

	private void setSover(){
		params.put("sover", android.os.Build.VERSION.RELEASE);
	}

	private void setDevice(){
		params.put("device", Build.MODEL);
	}
	
	private void setCoordinates(Location location){
		params.put("lat", String.valueOf(location.getLatitude()));
		params.put("lng", String.valueOf(location.getLongitude()));
	}
	
	private void setSdkVersion(){
		params.put("sdkver", "2.6");
	}

	public void setKw(String kw){
		params.put("kw", kw);
	}
	
	/**
	 * Joins the device id, a digit string and ANDROID_ID, hashes them with MD5 and hex-encodes the
	 * digest into 32 characters. Each Build field adds the last digit of its length, e.g. a length
	 * of 7 adds "7" and a length of 12 adds "2". A byte of 0x0A gives b = 10, which is at most
	 * 0xF, so "0" is added before "a".
	 */
	private void setUdid() {
		TelephonyManager TelephonyMgr = (TelephonyManager)getContext().getSystemService(Context.TELEPHONY_SERVICE);
        String m_szImei = TelephonyMgr.getDeviceId(); // Requires READ_PHONE_STATE
        String m_szDevIDShort = "35" + (Build.BOARD.length()%10) + (Build.BRAND.length()%10) + (Build.CPU_ABI.length()%10) + (Build.DEVICE.length()%10)
                + (Build.DISPLAY.length()%10) + (Build.HOST.length()%10) + (Build.ID.length()%10) + (Build.MANUFACTURER.length()%10) + (Build.MODEL.length()%10)
                + (Build.PRODUCT.length()%10) + (Build.TAGS.length()%10) + (Build.TYPE.length()%10) + (Build.USER.length()%10); 

        String m_szAndroidID = Settings.Secure.getString(getContext().getContentResolver(),Settings.Secure.ANDROID_ID); 
        String m_szLongID = m_szImei + m_szDevIDShort + m_szAndroidID;
        MessageDigest m = null;
		try {
		    m = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e1) {
		    e1.printStackTrace();
		}
		
		m.update(m_szLongID.getBytes(),0,m_szLongID.length());
        byte p_md5Data[] = m.digest();
		
        String m_szUniqueID = new String();
        
        for (int i=0;i<p_md5Data.length;i++) {
            int b =  (0xFF & p_md5Data[i]);

            if (b <= 0xF) m_szUniqueID+="0";

            m_szUniqueID+=Integer.toHexString(b);
        }
        
        m_szUniqueID = m_szUniqueID.toLowerCase(Locale.getDefault()); 
		
        params.put("udid", m_szUniqueID);
	}

	/**
	 * Drops the first two characters of the number's string form, e.g. 0.4821 gives "4821".
	 */
	private void setRnd(){
		params.put("rnd",String.valueOf(AdAgioUtils.randomDouble()).substring(2));
	}
	
	/**
	 * Joins the package name and the app_name string, e.g. "com.example.app" and "Demo" give
	 * "com.example.app.Demo"; getText throws when the app has no app_name string.
	 */
	private void setAppName(){
		Resources appR = getContext().getResources();
		CharSequence txt = appR.getText(appR.getIdentifier("app_name", "string", getContext().getPackageName()));
		params.put("appName",getContext().getPackageName()+"."+txt);
	}
	
	private void setViewId(int resourceViewId){
		mViewId =  resourceViewId;
	}
	
	int getViewId(){
		return mViewId;
	}
	
	/**
	 * Mobile types map to "mobile"; Wi-Fi, WiMAX, Bluetooth, dummy and Ethernet map to "wifi"; no
	 * active network or any other type keeps "NP".
	 */
	private void setConnectionType(){
		ConnectivityManager cm = (ConnectivityManager)getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		
		String connType = "NP";
		
		if (cm.getActiveNetworkInfo() != null){
			switch (cm.getActiveNetworkInfo().getType()) {
			case ConnectivityManager.TYPE_MOBILE:
			case ConnectivityManager.TYPE_MOBILE_MMS:
			case ConnectivityManager.TYPE_MOBILE_SUPL:
			case ConnectivityManager.TYPE_MOBILE_DUN:
			case ConnectivityManager.TYPE_MOBILE_HIPRI:
				connType = "mobile";
				break;
			case ConnectivityManager.TYPE_WIFI:
			case ConnectivityManager.TYPE_WIMAX:
			case ConnectivityManager.TYPE_BLUETOOTH:
			case ConnectivityManager.TYPE_DUMMY:
			case ConnectivityManager.TYPE_ETHERNET:
				connType = "wifi";
				break;
			default:
				break;
			}
		}
		params.put("connType", connType);
	}
	
	private String getConnectionType(){
		return params.get("connType");
	}
	
	int getRefreshRate(){
		return mRefreshRate;
	}
	
	public void setRefreshRate(int mRefreshRate) {
		this.mRefreshRate = mRefreshRate;
	}

	public void addADListener(AdAgioADListener aDListener) {
		this.aDListener = aDListener;
	}
	
	boolean isADVLocationEnabled(){
		return mLocationEnabled;
	}
	
	AdvState getState(){
		return mState;
	}
	
	/**
	 * State changes reach the page only after an ad was fetched, e.g. DEFAULT sends
	 * "state:'default'".
	 */
	void setState(AdvState state){
		mState = state;
		if(!mIsOffline)	
			getAdAgioADView().fireChangeEventForProperty("state:'" + state.getValue() + "'");
			
	}


	/**
	 * A later setAdInfo whose ad info has a useModalBrowser key replaces this value.
	 */
	public void useModalBrowser(boolean useModal){
		useModalBrowser = useModal;		
	}
	
	private void setModalBrowser(){
		try { 
			if (mAdInfo.has("useModalBrowser")){
				useModalBrowser = mAdInfo.getBoolean("useModalBrowser");
				
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	String getUserAgent(){
		return mUserAgent;
	}
	
	/**
	 * Affects only later buildRequestUrl calls; lat and lng already in params stay there.
	 */
	public void disableLocation(){
		//Disable location tracking
		mLocationEnabled = false;
	}
	
    /**
     * Both flags are cleared when a page starts loading; displayAd acts only once both are set,
     * whichever event comes second.
     */
    private boolean isLoaded;
    private boolean isFinished;
	@Override
	public void onPageLoadStart(AdAgioEvent event) {
		isLoaded = false;
        isFinished = false;
	}
	
	@Override
	public void onPageLoadFinished(AdAgioEvent event) {
		isFinished = true;
		displayAd();	
	}
	
	@Override
	public void onPageResourcesLoaded(AdAgioEvent event) {
		// Only the first resources event counts, but later finished events call displayAd again
		// while isLoaded stays true.
		if (!isLoaded) {
			isLoaded = true;
			displayAd();
		}		
	}
	
	/**
	 * An empty ad becomes HIDDEN and is hidden; a fetched ad fires ready, becomes DEFAULT, sends
	 * the confirm URL and is shown. Timed behavior starts in both cases.
	 */
	private void displayAd(){
		
		if (isFinished && isLoaded){
			if (isEmptyADV){
				setState(AdvState.HIDDEN);
				hideAd(true);
			} else {
				onSuccess();
				setState(AdvState.DEFAULT);
				sendConfirm();
				showAd(true);
				
			}
			startAdBehavior();
		}
	}
	
	@Override
	public void onPageClick(AdAgioEvent event) {
		sendClick();
	}
	
	@Override
	public void onPageError(AdAgioEvent event) {
		onFailure();
	}
	
	/**
	 * Interstitials stop any timed behavior and expand with the custom-close flag, which the
	 * defaults always hold; the view is then shown unless it is already visible.
	 */
	void showAd(boolean animate){
		if(this.isInterstitial){
			
			try {
				Log.d("mExpandProperties", "mExpandProperties : "+mExpandProperties.has("useCustomClose")+" || "+ mExpandProperties.getBoolean("useCustomClose"));
				if(mExpandProperties.has("useCustomClose")){
					mAdview.disableBehavior();
					mAdview.expandInterstitial(animate, (mExpandProperties.getBoolean("useCustomClose")));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if(!mAdview.isAdShown())
			mAdview.showAd(animate);
	}
	
	/**
	 * Hides only a visible view, so repeated calls do nothing.
	 */
	void hideAd(boolean animate){
		if(mAdview.isAdShown())
			mAdview.hideAd(animate);
	}
	
	/**
	 * The copy shares the params map, view, cookie store and listener with the original, so
	 * changes through one show up in the other.
	 */
	@Override
	public Object clone(){
		try{
			return super.clone();
		}catch(CloneNotSupportedException e){
			//This should never happen
			System.out.println(e);
			return null;
		}
	}
	

}
