/*
 * Times an ad's display cycle on a java.util.Timer that ticks once a second. The banner task
 * counts seconds. It reloads the ad when the refresh period ends, hides it after mDuration, and
 * shows it again after a further mInterval, up to mMaxVisualizations times. UI changes are posted
 * to the activity's UI thread because ticks run on the timer thread. Callers start execution with
 * a task, can pause and resume it through a flag, and must call stopExecution and then purge to
 * end it fully.
 */
package com.telvoto.adagiosdk;

import java.util.Timer;
import java.util.TimerTask;

class AdAgioBehavior {

	protected int mRefresh;
	protected int mInterval;
	protected int mDuration;
	protected Timer mTimer;
	protected int mMaxVisualizations; //Maximo de veces que se mostrara el avisador. -1 significa que se mostrara indefinidamente.
	protected AdAgioADV mAdagioAdv;
	/**
	 * Written by the UI thread and read by the timer thread each tick, so it is volatile.
	 */
	protected volatile boolean mInPause = false;
	protected BehaviorTimerTask mTimerTask;
	
	
	AdAgioBehavior(AdAgioADV adv, int refresh, int interval, int duration, int maxVisualizations){
		mAdagioAdv = adv; 
		mRefresh = refresh;
		mInterval = interval;
		mDuration = duration;
		mMaxVisualizations = maxVisualizations;
	}
	
	/**
	 * The task runs immediately and then every 1000 ms, so each counter step is one second.
	 */
	synchronized Timer startExecution(BehaviorTimerTask task){
		mTimerTask = task;
		Timer timer = new Timer("TimerTask");
		timer.schedule(task, 0, 1000);
		mTimer = timer;
		
		return mTimer;
	}

	synchronized void pauseExecution(){
		mInPause = true;
	}

	synchronized void resumeExecution(){
		mInPause = false;
	}

	/**
	 * Cancels only the task; the Timer thread stays alive until purge.
	 */
	synchronized void stopExecution(){
		if(mTimerTask != null){
			mTimerTask.cancel();
			mTimerTask = null;
		}

	}
	
	synchronized void purge(){
		if(mTimer != null){
			mTimer.cancel();
			mTimer.purge();
			mTimer = null;
		}
	}
	
	
	public void forceDurationStop(){
		mTimerTask.forceShowingStop();
	}
	
	
	abstract class BehaviorTimerTask extends TimerTask {
		abstract void showADV();
		
		abstract void hideADV();
		
		abstract void forceShowingStop();
		
		public void run(){
			//Override
		}
		
		/**
		 * The ad's own refresh rate wins; -1 from the ad means "none set", and the constructor's
		 * value is used instead.
		 */
		protected int getRefreshRate(){
			int refresh = mAdagioAdv.getRefreshRate();
			refresh = refresh == -1 ? mRefresh : refresh;
			return refresh;
		}
		
		/**
		 * Hides the ad, marks it HIDDEN and stops this task before asking the ad to reload. Any
		 * exception is printed rather than thrown, so the timer thread is not killed.
		 */
		protected void reloadAdv(){
			try {
				mAdagioAdv.getActivity().runOnUiThread(new Runnable() {
					
					@Override
					public void run() {						
							mAdagioAdv.hideAd(true);
							mAdagioAdv.setState(AdAgioADV.AdvState.HIDDEN);
					}
				});
				stopExecution();
				mAdagioAdv.reloadAdv();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	
	class BannerBehaviorTimerTask extends BehaviorTimerTask {
		
		/**
		 * Seconds since the last show or reload; maxVisualizations counts how many times the ad
		 * has been shown again.
		 */
		int refreshSecCounter = 0;
		int intervalSecCounter = 0;
		int durationSecCounter = 0;
		int maxVisualizations = 0;
		
		public void run() {					
			// Paused ticks are skipped entirely, so the counters freeze while the window lacks
			// focus.
			if(!mInPause && mAdagioAdv.getAdAgioADView().isAttached()){	
				refreshSecCounter++;
				intervalSecCounter++;
				durationSecCounter++;
					
				int refresh = getRefreshRate();
				
				// A refresh of 0 or less turns reloading off; otherwise the reload takes priority
				// over duration and interval that tick.
				if(refresh > 0 && refreshSecCounter >= refresh){
					reloadAdv();
				} else {
					
					// Example with mDuration 10 and mInterval 5: the ad is hidden at second 10 and
					// shown again at second 15. showADV resets the counters, so the cycle repeats.
					if(mDuration > 0 && durationSecCounter == mDuration)
						hideADV();
					else if(mInterval > 0 && intervalSecCounter == (mDuration + mInterval)) {
						maxVisualizations++;
						
						// With mMaxVisualizations 3, the ad is shown again after the first and
						// second cycles but not the third. That gives three visible periods,
						// counting the first one.
						if(mMaxVisualizations < 0 || maxVisualizations < mMaxVisualizations )
							showADV();
						else if(refresh == 0) {
							stopExecution();
							purge();
						}
						
					}
					
				}
			} else if (!mAdagioAdv.getAdAgioADView().isAttached()) {
				stopExecution();
				purge();
			}
		}

		
		@Override
		void showADV() {
			// Resetting both counters restarts the duration and interval cycle from the moment the
			// ad is shown again.
			durationSecCounter = 0;
			intervalSecCounter = 0;
			mAdagioAdv.getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mAdagioAdv.showAd(true);
					}
			});
		}
		
		
		@Override
		void hideADV() {
			
			int refresh = getRefreshRate();

			mAdagioAdv.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mAdagioAdv.hideAd(true);
					mAdagioAdv.setState(AdAgioADV.AdvState.HIDDEN);
				}
			});

			
			// With no refresh, no repeats and no interval, nothing more can happen after the hide,
			// so the timer is ended.
			if(refresh == 0 && mMaxVisualizations == 0 && mInterval == 0 ) {
				stopExecution();
				purge();
			}
		}


		@Override
		void forceShowingStop() {
			
		}
	}
	
}
