/*
 * Delivers tracking HTTP requests either directly or through a static queue that a started service
 * drains on worker threads. makeRequest queues a call only while status is STARTED and then
 * triggers a drain; otherwise it performs the request at once on the caller's thread. Each drain
 * walks a snapshot of the queue and removes a call only when its request returned HTTP 200, so
 * failed calls wait for the next drain. A drain also runs whenever the data connection comes up.
 * The static mConn, set in onCreate, is how static code reaches the running service.
 */
package com.telvoto.adagiosdk;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.http.HttpStatus;
import org.apache.http.cookie.Cookie;

/**
 * 
 * Class for Communication Manager Service
 *
 */
public class CommunicationManagerService extends Service{

	enum State{STOPPED, STARTING, STARTED};
	public static State status = State.STOPPED;
	/**
	 * Shared by every caller; an entry is removed only after its request succeeds.
	 */
	static LinkedBlockingQueue<Call> callQueue = new LinkedBlockingQueue<Call>();
	private static CommunicationManagerService mConn;
	
	
	public static CommunicationManagerService getIstance(){
		return mConn;	
	}
	
	@Override
	public void onCreate() {
		synchronized (this){
			
			super.onCreate();
			
			// Published so the static makeRequest and the phone-state listener can reach this
			// instance.
			mConn = this;
			TelephonyManager myTelephonyManager =(TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
		    // Listening for data-connection changes lets queued calls be retried once connectivity
		    // returns.
		    myTelephonyManager.listen(dataConnectionStateListener, PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);	    
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		synchronized (this){
			super.onStartCommand(intent, flags, startId);
			
			CommunicationManagerService.status = CommunicationManagerService.State.STARTED;
			consumeCallQueueInBackground();
		}
		// START_STICKY asks the system to recreate the service after it is killed, and that
		// restart sets status back to STARTED.
		return Service.START_STICKY;
	}

	/**
	 * Esegue le chiamate in coda, rimuovendo dalla coda quelle andate a buon fine
	 */
	private synchronized void consumeCallQueue() {
		Call request = null;
		int result = 0;
		LinkedBlockingQueue<Call> callQueueClone;
		
		if(callQueue.size()>0){
			callQueueClone = new LinkedBlockingQueue<Call>();
			copyCallQueue(callQueueClone);
			
			while((request=callQueueClone.peek())!=null){
				result = AdAgioUtils.doRequest(request.context, request.callUrl, request.cookies, request.userAgent);
				if(result == HttpStatus.SC_OK){
					try {
						// Call does not override equals, so this removes exactly the object that
						// was just sent.
						callQueue.remove(request);
					} catch (NoSuchElementException e) {
						e.printStackTrace();
					}
				}
				// Moves on through the snapshot whether or not the request succeeded, so each call
				// is tried once per drain.
				callQueueClone.remove();
			}
		}
	}
	
	/**
	 * Esegue consumeCallQueue su un thread di lavoro: i chiamanti girano sul thread principale
	 */
	private void consumeCallQueueInBackground() {
		new Thread(new Runnable() {
			public void run() {
				consumeCallQueue();
			}
		}).start();
	}
	
	private void copyCallQueue(LinkedBlockingQueue<Call> callQueueClone) {
		for(Call request:callQueue){
			callQueueClone.add(request);
		}
	}
	

	@Override
	public void onDestroy() {
		TelephonyManager myTelephonyManager =(TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
		// Unregisters the listener and marks the service stopped, so makeRequest sends requests
		// directly from then on.
		myTelephonyManager.listen(dataConnectionStateListener, PhoneStateListener.LISTEN_NONE);
		CommunicationManagerService.status = CommunicationManagerService.State.STOPPED;
		super.onDestroy();
	}
	
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	
	PhoneStateListener dataConnectionStateListener = new PhoneStateListener() {
		  
		public void onDataConnectionStateChanged(int state) {	    
			
			switch(state){
				case TelephonyManager.DATA_DISCONNECTED:
					break;
					
				case TelephonyManager.DATA_CONNECTED:
					
					CommunicationManagerService.getIstance().consumeCallQueueInBackground();
					break;
				
				case TelephonyManager.DATA_CONNECTING:
					break;
				
				case TelephonyManager.DATA_SUSPENDED:
					break;
			}
		}
	};

	public static boolean isStopped() {
		if(status == State.STOPPED)
			return true;
		return false;
	}
	
	
	/**
	 * Static and synchronised, so concurrent callers enqueue one at a time; the return value is
	 * always an empty string.
	 */
	static synchronized String makeRequest(Context context, String callUrl, List<Cookie> cookies, String userAgent, boolean useQueue){
		//effettuo le chiamate asincrone attraverso il  consumo della coda
		if(useQueue && CommunicationManagerService.status == CommunicationManagerService.State.STARTED){
			callQueue.add(new Call(context, callUrl, cookies, userAgent));	
			
			if(CommunicationManagerService.status == CommunicationManagerService.State.STARTED)
				CommunicationManagerService.getIstance().consumeCallQueueInBackground();		
		}
		else
			AdAgioUtils.doRequest(context, callUrl, cookies, userAgent);
		
		return "";
	}
	
	private static class Call{
		Call(Context ctx, String url, List<Cookie> cookies, String userAgent){
			this.context = ctx;
			this.callUrl = url;
			this.cookies = cookies;
			this.userAgent = userAgent;
		}
		
		Context context;
		String callUrl;
		String userAgent;
		List<Cookie> cookies;
	}
}
