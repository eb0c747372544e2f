/*
 * Hosts an ad web view inside a Dialog that has no title, cannot be cancelled and is sized to a
 * requested width and height. Callers first configure it with setData or setUrl, the web clients,
 * the MRAID bridge and an optional close action, then call create or show. show builds the dialog
 * the first time it is used. create puts the AdAgioADView and, when requested, a drawn close icon
 * into a RelativeLayout; clicking the icon calls close. close dismisses the dialog and forces the
 * optional AdAgioBehavior to stop its display duration, while the pause, resume and stop methods
 * simply forward to that behavior.
 */
package com.telvoto.adagiosdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

/**
 * Source code of AdAgioSDK
 * 
 * 
 */
@SuppressLint("SetJavaScriptEnabled") class AdAgioModalWindow {

	
	private int mLayoutOrientation = -1;	
	
	private AdAgioMraidImpl mMraidJavascriptInterface;
	private AdAgioADView mAdview;
	
	private ImageView mCloseImgView;	

	private Activity mActivity;
	private Configuration mResourcesConfig;
	private Dialog mDialog;
	
	private String mData;
	private String mMimeType;
	private String mEncoding;
	private String mUrl;
	/**
	 * Chooses what create loads: true after setUrl, false after setData, so whichever setter ran
	 * last wins.
	 */
	private boolean mIsUrlMode;
	private AdAgioBehavior mAdBehavior;
	private AdAgioWebClients mWebClients;
	
	RelativeLayout mMainLayoutComponent;
	
	/**
	 * Records a close-icon request made before create built the layout, so create can append the
	 * icon at that point.
	 */
	private boolean mShowCloseAction;
	/**
	 * Requested dialog size in pixels; create may swap the two so that the longer side follows the
	 * current orientation.
	 */
	private int mWidth;
	private int mHeight;
	
	/**
	 * Set by create so that show builds the view tree and dialog only once.
	 */
	private boolean mIsCreated = false;
	/**
	 * Remembered so that a view built later by create gets the enabled or disabled state chosen
	 * earlier.
	 */
	private boolean mIsEnabledBehavior = true;
	
	
	
	
	
	
	
	
	/**
	 * Only stores the size and reads the orientation; no views exist until create runs.
	 */
	AdAgioModalWindow(Activity activity, int width, int height) {
		mWidth = width;
		mHeight = height;
		initModalWindow(activity);
	}
	
	private void initModalWindow(Activity activity) {
		mActivity = activity;
		mResourcesConfig = mActivity.getResources().getConfiguration();
		mLayoutOrientation = mResourcesConfig.orientation;
		
		mShowCloseAction = false;
		
		
	}
	
	/**
	 * Builds the view tree and the dialog, and starts loading content right away. setData or
	 * setUrl, setAdAgioWebClients and setMraidJavascriptInterface must therefore be called before
	 * this; later calls only change fields that this view never reads again.
	 */
	AdAgioModalWindow create() {		
		mIsCreated = true;
		mMainLayoutComponent = new RelativeLayout(mActivity);
		mMainLayoutComponent.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));	
		
		mAdview = new AdAgioADView(mActivity);
		mAdview.disableWindowFocusChange();
		mAdview.disableWindowVisibilityChange();
		mAdview.setVerticalScrollBarEnabled(false);
	    mAdview.setHorizontalScrollBarEnabled(false);
	    // Consuming ACTION_MOVE stops the web view from scrolling or dragging its content, while
	    // taps still reach the page because every other action returns false.
	    mAdview.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				if(event.getAction()==MotionEvent.ACTION_MOVE)
					return true;
				return false;
			}
		});
	    
	    if (mIsEnabledBehavior)
	    	mAdview.enableBehavior();
	    else
	    	mAdview.disableBehavior();
	    
		RelativeLayout.LayoutParams webveiwLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		mAdview.setLayoutParams(webveiwLayoutParams);
		mAdview.getSettings().setJavaScriptEnabled(true);
		
		
		// Without web clients the view keeps the platform defaults, and no page events reach
		// listeners.
		if(mWebClients != null){
			mAdview.setWebViewClient(mWebClients.getWebViewClient());
			mAdview.setWebChromeClient(mWebClients.getWebChromeClient());
		}
		
		// The bridge is exposed to page scripts under the name mraidbridge, and only if it was set
		// before this point.
		if(mMraidJavascriptInterface!=null)
			mAdview.addJavascriptInterface(mMraidJavascriptInterface, "mraidbridge");
		
		// A null or blank URL only logs an error and leaves the view empty; data mode handles
		// blank HTML the same way.
		if(mIsUrlMode) {
			if(mUrl!=null && mUrl.trim().length()>0) {
				mAdview.loadUrl(mUrl);
			}
			else {
				Log.e("ERROR", "url non specificato o vuoto");
			}
			
			
		}
		else {
			
			if(mData !=null && mData.trim().length()>0) {
				// Loads the data against the SDK base URL, so relative references in the HTML
				// resolve against it.
				mAdview.loadDataWithBaseURL(AdAgioUtils.ADAGIOBASEURL, mData, mMimeType, mEncoding, null);
			}
			else {
				Log.e("ERROR", "html non specificato o vuoto");
			}
		}
			
		
		
		//Aggiungo l'AdAgioADView al layout generale
		mMainLayoutComponent.addView(mAdview);

		// Adding the icon after the ad view draws it on top of the ad in the RelativeLayout.
		if(mShowCloseAction) {
			appendCloseIcon();			
		}
			
		
		
		
		mDialog = new Dialog(mActivity);
		// Because the dialog cannot be cancelled, the back key does not dismiss it; the way out is
		// the close icon or a call to close.
		mDialog.setCancelable(false);
		
		// requestWindowFeature has to come before setContentView, so these two calls must stay in
		// this order.
		mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		mDialog.setContentView(mMainLayoutComponent);

		
		// Swaps width and height when their shape disagrees with the current orientation: for
		// example, 300x500 in landscape becomes 500x300. Sizes that are zero or negative skip the
		// check. The swapped values are kept in the fields.
		if(mWidth>0 && mHeight>0) {
			Configuration config = mActivity.getResources().getConfiguration();
			
			if((config.orientation==Configuration.ORIENTATION_LANDSCAPE && (mWidth<mHeight)) || (config.orientation==Configuration.ORIENTATION_PORTRAIT && (mWidth>mHeight))) {
				int tmp = mWidth;
				mWidth = mHeight;
				mHeight = tmp;
			}
		}
		
		// The sizes are written directly into the window's attribute object after the content view
		// is set.
		mDialog.getWindow().getAttributes().width = mWidth;
		mDialog.getWindow().getAttributes().height = mHeight;	
		mDialog.getWindow().getAttributes().horizontalMargin = 0;
		mDialog.getWindow().getAttributes().verticalMargin = 0;
		
		return this;
	}
	
	/**
	 * Switches to data mode; it only affects what loads if called before create.
	 */
	void setData(String data, String mimeType, String encoding) {
		mData = data;
		mMimeType = mimeType;
		mEncoding = encoding;	
		mIsUrlMode = false;
	}
	
	void setUrl(String url) {
		mUrl = url;
		mIsUrlMode = true;
	}
	
	
	
	
	AdAgioADView getADView() {
		return mAdview;
	}
	
	
	/**
	 * Before create the request is deferred through mShowCloseAction; after create the icon is
	 * added to the existing layout immediately.
	 */
	void addCloseAction() {
		if(mMainLayoutComponent == null)
			mShowCloseAction = true;
		else
			appendCloseIcon();
	}
	
	/**
	 * Pins the icon to the top-right corner and keeps a reference in mCloseImgView so
	 * removeCloseAction can find it.
	 */
	private void appendCloseIcon() {
		mCloseImgView = createCloseIcon();
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		mCloseImgView.setLayoutParams(lp);
		mMainLayoutComponent.addView(mCloseImgView);
	}
	
	/**
	 * Removes only the icon last stored in mCloseImgView, and needs the layout that create built.
	 */
	void removeCloseAction() {
		mMainLayoutComponent.removeView(mCloseImgView);
	}
	
	void setMraidJavascriptInterface(AdAgioMraidImpl jsInterface) {
		mMraidJavascriptInterface = jsInterface;
	}
	
	
	
	
	
	/**
	 * A dialog that is already showing is dismissed first, so calling this again presents it
	 * afresh instead of being ignored.
	 */
	AdAgioModalWindow show() {
		if(!mIsCreated)
			this.create();
		
		if(mDialog.isShowing()) {
			mDialog.dismiss();
		}
		
		mDialog.show();
		return this;
	}
	
	
	/**
	 * Checks the dialog for null, so it also works before create; the behavior's display duration
	 * is ended either way.
	 */
	void close() {		
		if(mDialog != null) {
			if(mDialog.isShowing())
				mDialog.dismiss();
		}
		
		if(mAdBehavior != null) {
			mAdBehavior.forceDurationStop();
		}
	
	}
	
	/**
	 * Draws a 50x50 ARGB bitmap in three layers: a dark rounded square with a shadow, a vertical
	 * gradient inset one pixel inside it, and a light X made of two 5-pixel strokes. The square
	 * reaches 43, and the shadow adds an offset of 2 and a radius of 4, giving 49, which still
	 * fits inside the 50-pixel bitmap.
	 */
	private ImageView createCloseIcon() {
		
		Bitmap closeBitmap = Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888);
		
		Paint paint = new Paint();
		Canvas canvas = new Canvas(closeBitmap);		
		paint.setAntiAlias(true);		
		paint.setColor(0xff444444);
		paint.setShadowLayer(4f, 2, 2, Color.DKGRAY);
		canvas.drawRoundRect(new RectF(2,2,43,43), 10, 10, paint);
		
		// reset clears the colour and the shadow layer, so the gradient square is drawn without a
		// second shadow.
		paint.reset();
		paint.setDither(true);		
		paint.setShader(new LinearGradient(0, 40, 0, 4, Color.rgb(0x13, 0x13, 0x13), Color.rgb(0x61, 0x62, 0x61), Shader.TileMode.MIRROR));		
		canvas.drawRoundRect(new RectF(3,3,42,42), 10, 10, paint);
		
		paint.reset();
		paint.setColor(0xffdddddd);
		paint.setStrokeWidth(5);		
		canvas.drawLine(10, 10, 35, 35, paint);
		canvas.drawLine(35, 10, 10, 35, paint);
		
		ImageView closeImgView = new ImageView(mActivity);
		closeImgView.setImageBitmap(closeBitmap);		
		closeImgView.setClickable(true);				
		closeImgView.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				close();
			}
		});
		
		return closeImgView;
	}
	
	
	
	/**
	 * Needs create to have run, because mDialog is used directly; it also makes the ad view
	 * visible again if it had been hidden.
	 */
	public void showAd(boolean animate) {
		
		mDialog.show();
		
		if(mAdview.getVisibility() != View.VISIBLE)
			mAdview.setVisibility(View.VISIBLE);
	}

	/**
	 * hide keeps the dialog so showAd can display it again, unlike close, which dismisses it.
	 */
	public void hideAd(boolean animate) {
		
		mDialog.hide();
		
	}
	
	/**
	 * Replaces any earlier behavior; the five values are passed unchanged to AdAgioBehavior.
	 */
	void setAdBehavior(AdAgioADV adv, int refresh, int interval, int duration, int maxVisualizations) {
		mAdBehavior = new AdAgioBehavior(adv, refresh, interval, duration, maxVisualizations);
		
	}
	
	public void pauseAdBehavior() {
		if(mAdBehavior != null)
			mAdBehavior.pauseExecution();
	}
	
	public void resumeAdBehavior() {
		if(mAdBehavior != null)
			mAdBehavior.resumeExecution();
	}
	
	/**
	 * Stops and purges the behavior but keeps the reference, so pause and resume still reach the
	 * same object.
	 */
	void stopAdBehavior() {
		if(mAdBehavior != null) {
			mAdBehavior.stopExecution();
			mAdBehavior.purge();
		}
	}
	
	public void stopAdShow() {
		mAdBehavior.forceDurationStop();
	}
	
	/**
	 * True only while the dialog's decor view is attached and it and its ancestors are visible;
	 * needs create first.
	 */
	public boolean isAdShown() {
		return  mDialog.getWindow().getDecorView().isShown();
	}	
	
	public void setAdAgioWebClients(AdAgioWebClients webClients){
		mWebClients = webClients;
	}
	
	
	/**
	 * Stores the flag for a future create and, if the view already exists, applies it immediately.
	 */
	public void enableBehavior(){
		mIsEnabledBehavior=true;
		if(mAdview!=null){
			mAdview.enableBehavior();
		}
	}
	
	public void disableBehavior(){
		mIsEnabledBehavior=false;
		if(mAdview!=null){
			mAdview.disableBehavior();
		}
	}
	
}
