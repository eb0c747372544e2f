/*
 * A WebView that shows an ad, sized as a 320x50 dp banner that widens to the parent on larger
 * screens, or filling the screen for interstitials. It can be lifted out of its parent into a
 * dimmed overlay on the activity's content frame, with an optional drawn close button, and later
 * put back where it was. The expand methods save the parent, index and layout params that
 * resizeToDefault needs to restore it, so expansion must come first. It sends MRAID calls to the
 * page as JavaScript. It starts, pauses and stops its AdAgioBehavior timer as window focus,
 * visibility and attachment change.
 */
package com.telvoto.adagiosdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class AdAgioADView extends WebView{
		
	/**
	 * Sizes are in dp; setDimension converts them to pixels.
	 */
	public enum AdvBannerSize{
		BANNER,
		INTERSTITIAL;
		public int getWidth(){
			if(super.name().equals("BANNER")){
				return 320;
			}else if (super.name().equals("INTERSTITIAL")){
				return 1; 
			}
			// Neither constant reaches this fallback; it is used only if a new constant is added.
			return LayoutParams.MATCH_PARENT;
		}
		public int getHeight(){
			if(super.name().equals("BANNER")){
				return 50;
			}else if (super.name().equals("INTERSTITIAL")){
				return 1; 
			}
			return LayoutParams.WRAP_CONTENT;
		}
	}
	
	
	private Animation mAdvShowAnimation;
	private Animation mAdvHideAnimation;
		
	private boolean mIsEnabledWindowVisibilityChange = true;
	private boolean mIsEnabledWindowFocusChange = true;
	private boolean mIsEnabledBehavior = true;
	
    /**
     * Holds either the params built by setDimension or those captured from the parent when the
     * view is swapped out; resizeToDefault re-adds the view with them.
     */
    private ViewGroup.LayoutParams layoutParams;
	/**
	 * Position in the original parent where resizeToDefault re-inserts the view.
	 */
	private int mViewIndexInParent;
	/**
	 * Empty frame that holds the view's place and size in the original parent while the view is
	 * expanded.
	 */
	FrameLayout mPlaceholderView;
	/**
	 * The activity's content frame, which holds the overlay; stays null until an expand method
	 * runs.
	 */
	private FrameLayout mRootView;
	private ImageView mCloseButton;
	private boolean isInterstitial;
	private boolean isAttached;
	/**
	 * Fixed ids let setCloseButtonEnabled and resizeToDefault find the overlay containers again
	 * with findViewById.
	 */
	private static final int BANNER_ID = 100;
	private static final int MODAL_CONTAINER_LAYOUT_ID = 101;
	private static final int AD_CONTAINER_LAYOUT_ID = 102;
	private static final float CLOSE_BUTTON_SIZE_DP = 50;
	private static final float CLOSE_BUTTON_PAD_DP = 10;
	private AdAgioBehavior mAdBehavior;
	
	
	public AdAgioADView(Context context) {
		super(context);
		init();
	} 
	
	/**
	 * The context must be an Activity, because setDimension casts it to one to read the screen
	 * size.
	 */
	public AdAgioADView (Context context, AdvBannerSize adsize) {
		super(context);
		setDimension(adsize);
		init();
	}
	

	public AdAgioADView (Context context, AttributeSet attrs){
		super(context, attrs);
		init();
	}
	
	public AdAgioADView (Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
		init();
	}
	
	/**
	 * Example at density 3.0 for BANNER: the width is 960 px, but a screen 1080 px wide is more
	 * than 320, so MATCH_PARENT is used; the height is 50 dp, which becomes 150 px.
	 */
	protected void setDimension(AdvBannerSize adsize){
		
		//Convert to pixels
		int mWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, adsize.getWidth(), 
								getResources().getDisplayMetrics());
		//Use the full width if the screen is wider than the banner
		mWidth = ((AdAgioUtils.getScreenSize((Activity) getContext())).x > adsize.getWidth()) ?
				LayoutParams.MATCH_PARENT : mWidth;
		
		//Convert to pixels
		int mHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, adsize.getHeight(), 
								getResources().getDisplayMetrics());
		
		layoutParams =  new ViewGroup.LayoutParams(mWidth,mHeight);
		setLayoutParams(layoutParams);
	}
	
	private void init() {
		
		// An id set from a layout file is kept; only views without an id get BANNER_ID.
		if(getId() == View.NO_ID) {
		    setId(BANNER_ID);
		}
		
		setAdvShowAnimation();
		setAdvHideAnimation();
		scrollLock();
	}
	
	protected void setInterstitial(boolean interstitial) {
		this.isInterstitial = interstitial;
	}
	
	protected boolean getInterstitial() {
		return this.isInterstitial;
	}
	
	private void setAdvShowAnimation() {
		// A one-second fade-in that starts slow and speeds up; the hide animation below is the
		// same fade in reverse.
		mAdvShowAnimation = new AlphaAnimation(0.0f, 1.0f);
		mAdvShowAnimation.setInterpolator(new AccelerateInterpolator());
		mAdvShowAnimation.setDuration(1000);
	}
	
	Animation getAdvShowAnimation() {
		return mAdvShowAnimation;
	}
	
	private void setAdvHideAnimation() {
		mAdvHideAnimation = new AlphaAnimation(1.0f, 0.0f);
		mAdvHideAnimation.setInterpolator(new AccelerateInterpolator());
		mAdvHideAnimation.setDuration(1000);
	}
	
	synchronized void expandInterstitial(boolean animate, boolean customClose){

		// The animate flag is not used; interstitials always fill the whole content frame.
		expandInterstitialBanner(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT, customClose);
		
	}
	
	synchronized void showAd(boolean animate){
		setVisibility(View.VISIBLE);
		if(animate){
			setAnimation(mAdvShowAnimation);
			mAdvShowAnimation.startNow();
		}
	}
	
	synchronized void hideAd(boolean animate){
		if(animate){
			setAnimation(mAdvHideAnimation);
			mAdvHideAnimation.startNow();
		}
		setVisibility(View.GONE);	
	}
	
	
	@SuppressLint("NewApi")
	protected void injectJavaScript(String js){
		if(js != null){
            
            // WebView before KitKat has no evaluateJavascript, so the script is run as a
            // javascript: URL instead. A null script is ignored.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            	super.loadUrl("javascript:" + js);
            } else {
            	super.evaluateJavascript(js, null);
            }

		}
	}
	
	protected void fireChangeEventForProperty(String property){
		// The property is wrapped in braces, so it must be object-literal text: "state:'expanded'"
		// becomes window.mraid.fireChangeEvent({state:'expanded'});.
		String event = "{"+property+"}";
		injectJavaScript("window.mraid.fireChangeEvent(" + event + ");");
	}
	
	protected void fireReadyEvent(String property){
		injectJavaScript("window.mraid.fireReadyEvent();");
	}
	
	float getDensity() {
		DisplayMetrics displaymetrics = getContext().getResources().getDisplayMetrics();
		return displaymetrics.density;
	}

	protected boolean isAttached(){
		return isAttached;
	}
	
	

	
	/**
	 * Order matters: the view must leave its parent before it goes into the overlay, because a
	 * view can have only one parent.
	 */
	public void expandADV(int width, int height, boolean useCustomClose) {
		mRootView = getRootView().findViewById(android.R.id.content);
		swapViewWithPlaceholderView();
		ViewGroup expansionViewContainer = createExpansionViewContainer(this, width, height);
	    mRootView.addView(expansionViewContainer, new RelativeLayout.LayoutParams(
	        ViewGroup.LayoutParams.MATCH_PARENT,
	        ViewGroup.LayoutParams.MATCH_PARENT)
	    );

	    // With a custom close, the page draws its own button, so the built-in button is removed.
	    setCloseButtonEnabled(!useCustomClose);
	}
	
	public void expandInterstitialBanner(int width, int height, boolean useCustomClose) {
		
		mRootView = getRootView().findViewById(android.R.id.content);
		swapViewWithPlaceholderView();
		ViewGroup expansionViewContainer = createExpansionViewContainer(this, width, height);
	    mRootView.addView(expansionViewContainer, new RelativeLayout.LayoutParams(
	        ViewGroup.LayoutParams.MATCH_PARENT,
	        ViewGroup.LayoutParams.MATCH_PARENT)
	    );

	    setCloseButtonEnabled(!useCustomClose);
	}	
	
	/**
	 * With no parent there is nothing to swap, and no placeholder is made.
	 */
	private void swapViewWithPlaceholderView() {
		ViewGroup parent = (ViewGroup) getParent();
		if (parent == null) {
			return;
		}
		    
		mPlaceholderView = new FrameLayout(getContext());
		int index = 0;
		int count = parent.getChildCount();
	    // If this view is not found, the index ends at the child count and the placeholder is
	    // added at the end.
	    for (index = 0; index < count; index++) {
	    	if (parent.getChildAt(index) == this) {
	    		layoutParams = parent.getChildAt(index).getLayoutParams();
	        	break;
	    	}
	    }
		    
		mViewIndexInParent = index;
		// The placeholder takes the view's current pixel size, so the parent's layout does not
		// shift while the ad is expanded.
		parent.addView(mPlaceholderView, index, new ViewGroup.LayoutParams(getWidth(), getHeight()));
		parent.removeView(this);
	}
	
	protected void setCloseButtonEnabled(boolean enabled) {
		
	    // Does nothing before an expand method has set mRootView.
	    if(mRootView == null) return;
	    FrameLayout adContainerLayout = mRootView.findViewById(AD_CONTAINER_LAYOUT_ID);
	    if (enabled) {
	      if (mCloseButton == null) {
	    	  mCloseButton = createCloseIcon();
	      }
	      // The size uses the constant directly as pixels, but the margin is scaled by density. At
	      // density 2.0 the button is 50 px with 20 px top and right margins.
	      int buttonSize = (int) CLOSE_BUTTON_SIZE_DP;
	      int buttonPad  = (int) (CLOSE_BUTTON_PAD_DP * getDensity());
	      FrameLayout.LayoutParams buttonLayout = new FrameLayout.LayoutParams(buttonSize, buttonSize, Gravity.RIGHT);
	      buttonLayout.setMargins(0, buttonPad, buttonPad, 0);

	      adContainerLayout.addView(mCloseButton, buttonLayout);
	    } else {
	      adContainerLayout.removeView(mCloseButton);
	    }
	  }
	
	private ViewGroup createExpansionViewContainer(AdAgioADView expansionContentView, int width, int height) {
		// A RelativeLayout that fills the content frame. It holds a dimming layer, with the ad
		// container centred on top of it.
		RelativeLayout expansionLayout = new RelativeLayout(getContext());
	    expansionLayout.setId(MODAL_CONTAINER_LAYOUT_ID);

	    // Semi transparent background which is not clickable.
	    View dimmingView = new View(getContext());
	    dimmingView.setBackgroundColor(0x99AAAAAA);
	    // Returning true for every touch consumes it, so the UI under the overlay gets no taps
	    // while the ad is expanded.
	    dimmingView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
	      
	    });
	    expansionLayout.addView(dimmingView, new RelativeLayout.LayoutParams(
	        ViewGroup.LayoutParams.MATCH_PARENT,
	        ViewGroup.LayoutParams.MATCH_PARENT)
	    );

	    // Semi transparent expansion layout which is clickable to the user.
	    FrameLayout adContainerLayout = new FrameLayout(getContext());
	    adContainerLayout.setId(AD_CONTAINER_LAYOUT_ID);
	    adContainerLayout.addView(expansionContentView, new RelativeLayout.LayoutParams(
	        ViewGroup.LayoutParams.MATCH_PARENT,
	        ViewGroup.LayoutParams.MATCH_PARENT)
	    );
	    adContainerLayout.setBackgroundColor(0x99AAAAAA);
	    // The caller's width and height apply to this container; MATCH_PARENT for both makes it
	    // cover the whole dimmed area.
	    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, height);
	    lp.addRule(RelativeLayout.CENTER_IN_PARENT);
	    expansionLayout.addView(adContainerLayout, lp);

	    return expansionLayout;
	  }
	
	/**
	 * Draws the 50x50 px button into a bitmap in three passes: a dark rounded square with a
	 * shadow, a vertical gradient just inside it, and a light cross from (10,10) to (35,35).
	 */
	private ImageView createCloseIcon() {

		int p = (int) CLOSE_BUTTON_SIZE_DP;
	    Bitmap closeBitmap = Bitmap.createBitmap(p, p, Bitmap.Config.ARGB_8888);

	    Paint paint = new Paint();
	    Canvas canvas = new Canvas(closeBitmap);

	    // Draw shadow.
	    paint.setAntiAlias(true);
	    paint.setColor(Color.DKGRAY);
	    paint.setShadowLayer(4.0f, 2.0f, 2.0f, Color.DKGRAY);
	    canvas.drawRoundRect(new RectF(2, 2, p - 7, p - 7), 10.0f, 10.0f, paint);

	    // Draw gradient.
	    paint.reset();
	    paint.setDither(true);
	    paint.setShader(new LinearGradient(0, p - 10, 0, 4, 0xFF131313, 0xFF616261, Shader.TileMode.MIRROR));
	    canvas.drawRoundRect(new RectF(3, 3, p - 8, p - 8), 10.0f, 10.0f, paint);

	    // Draw the cross.
	    paint.reset();
	    paint.setColor(0xFFDDDDDD);
	    paint.setStrokeWidth(5.0f);
	    canvas.drawLine(10, 10, p - 15, p - 15, paint);
	    canvas.drawLine(p - 15, 10, 10, p - 15, paint);

	    ImageView closeImgView = new ImageView(getContext());
	    closeImgView.setImageBitmap(closeBitmap);
	    closeImgView.setClickable(true);
	    closeImgView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closing is left to the page: the click only calls mraid.close() in the page's
				// JavaScript.
				injectJavaScript("window.mraid.close();");
			}
	    });

	    return closeImgView;
	}
	
	  /**
	   * Reverses the expansion. This needs a previous expand with a parent; otherwise mRootView or
	   * mPlaceholderView is null.
	   */
	  public void resizeToDefault() {
		    FrameLayout adContainerLayout =
		        mRootView.findViewById(AD_CONTAINER_LAYOUT_ID);
		    RelativeLayout expansionLayout =
		        mRootView.findViewById(MODAL_CONTAINER_LAYOUT_ID);
		    if (adContainerLayout != null) {
		      // Emptying the container first detaches this view, so it can be added back to the
		      // original parent.
		      adContainerLayout.removeAllViewsInLayout();
		      mRootView.removeView(expansionLayout);
		      requestLayout();
		      ViewGroup parent = (ViewGroup) mPlaceholderView.getParent();
		      // Re-inserting at the saved index before removing the placeholder puts the view back
		      // in its old place with its old layout params.
		      parent.addView(this, mViewIndexInParent, layoutParams);
		      parent.removeView(mPlaceholderView);
		    }
	 }
	
	
	@Override
	protected void onDraw(Canvas canvas) {
		invalidate();
		super.onDraw(canvas);
	}
	
	protected ImageView getCloseButton(){
		return mCloseButton;
	}
	
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		
		super.onWindowFocusChanged(hasWindowFocus);
		// Pausing only sets a flag that makes the timer task skip its ticks; the timer keeps
		// running.
		if(mIsEnabledWindowFocusChange && mAdBehavior != null){
			if(hasWindowFocus){
				mAdBehavior.resumeExecution();
			}else{
				mAdBehavior.pauseExecution();
			}
		}
	}
	
	public void onWindowVisibilityChanged(int visibility){

		super.onWindowVisibilityChanged(visibility);
		if(mIsEnabledWindowVisibilityChange && mAdBehavior != null){
			// Each VISIBLE notification starts a fresh task on a new Timer. Any other visibility,
			// or behaviour being disabled, cancels the current task.
			if(visibility == View.VISIBLE && isEnabledBehavior()){				
				mAdBehavior.startExecution(mAdBehavior.new BannerBehaviorTimerTask());				
			}else{
				mAdBehavior.stopExecution();
			}
		}
	}

	
	@Override
	protected void onDisplayHint(int hint) {
		super.onDisplayHint(hint);
	}

	// Blocks scrolling of the ad content by consuming move events.
	private void scrollLock() {
		// Posted so the touch listener and scrollbar settings are applied later on the UI thread,
		// not during construction.
		post(new Runnable() {
			public void run() {
	            setOnTouchListener(new View.OnTouchListener() {
	                public boolean onTouch(View v, MotionEvent event) {
	                	
	                    // Only drag moves are consumed; taps pass through, so clicks on the ad
	                    // still work.
	                    if (event.getAction() == MotionEvent.ACTION_MOVE) {
	                        return true;
	                    }
	                    return false;
	                }
	            });
	            setVerticalScrollBarEnabled(false);
	            setHorizontalScrollBarEnabled(false);
			}
		});
	}
	
	void setAdBehavior(AdAgioADV adv, int refresh, int interval, int duration, int maxVisualizations){

		// Interstitials get no running timer. When refresh is positive a behaviour object is still
		// created, so the window callbacks can start it later; with refresh at zero, or behaviour
		// disabled, none is created.
		if(!isEnabledBehavior() || isInterstitial){
			if(isInterstitial && refresh > 0) {
				mAdBehavior = new AdAgioBehavior(adv, refresh, interval, duration, maxVisualizations);
				mAdBehavior.stopExecution();
			}
			return;
		}

		mAdBehavior = new AdAgioBehavior(adv, refresh, interval, duration, maxVisualizations);
		// Banners start counting at once, with a first tick straight away.
		mAdBehavior.startExecution(mAdBehavior.new BannerBehaviorTimerTask());
	}
	
	void stopAdBehavior(){
		
		if(mAdBehavior != null){
			// Cancelling the task alone leaves the Timer thread alive; purge ends it too.
			mAdBehavior.stopExecution();
			mAdBehavior.purge();
		}
	}
	
	void enableWindowFocusChange(){
		mIsEnabledWindowFocusChange = true;
	}
	
	void disableWindowFocusChange(){
		mIsEnabledWindowFocusChange = false;
	}
	
	void enableWindowVisibilityChange(){
		mIsEnabledWindowVisibilityChange = true;
	}
	
	void disableWindowVisibilityChange(){
		mIsEnabledWindowVisibilityChange = false;
	}
	
	void enableBehavior(){
		mIsEnabledBehavior = true;
	}
	
	void disableBehavior(){
		mIsEnabledBehavior = false;
	}

	public boolean isEnabledBehavior(){
		return mIsEnabledBehavior;
	}	
	
	public boolean isAdShown(){
		return this.isShown();
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// BannerBehaviorTimerTask reads this flag each tick and shuts its timer down once the view
		// is detached.
		isAttached = false;
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		isAttached = true;
	}


	
}
