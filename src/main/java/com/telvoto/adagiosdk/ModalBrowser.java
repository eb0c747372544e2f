package com.telvoto.adagiosdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

/**
 * This class represents the implementation of an HTML browser widget as a modal display viewed in front of the current activity.
 */
@SuppressLint("NewApi")
public class ModalBrowser {
	/** Contains the URL contents that will be displayed.*/
	private String mUrl = null;
	/** The activity executing at the time a modal browser is created.*/
	private Activity mActivity = null;
	/** The Dialog object used to create the modal window.*/
	private Dialog mDialog = null;
	/** The WebView object used to display HTML contents.*/
	private WebView mWebView = null;
	/** The object that contains the icons and event listeners used to provide navigation functionality to the browser window UI. */
	private NavigationBar mNavigationBar = null;
	/** The Layout Component that is used to display the ModalBrowser object
	 * {@link #mDialog}. */
	private LinearLayout mMainLayoutComponent = null;
	/** The type of icon supported for the navigation bar of the ModalBrowser*/
	private static enum BarIcon { GO_BACK_ICON, GO_FORWARD_ICON, REFRESH_ICON, REFRESH_NO_BORDER_ICON, CLOSE_ICON };
	/** The parent activity's current orientation mode.*/
	private int mLayoutOrientation = -1;
	/** An object describing the parent activity's current screen/window attributes.*/
	private Configuration mResourcesConfig = null;
	/** The sensor listener used to detect changes of the current orientation (landscape/portrait mode). */
	private SensorEventListener mAdAgioSensorListener = null;
	
	/**
	 * Initializes all necessary components that will be used for a modal browser implementation.
	 * @param activity
	 * The current activity running at the time it's necessary to create a modal browser.
	 */
	private void initModalWindow(Activity activity) {
		mActivity = activity;
		mWebView = new WebView(mActivity);
		// The WebView must exist first, because the navigation bar reads its history when drawing
		// the forward icon.
		mNavigationBar = new NavigationBar(mActivity, mWebView);
		mResourcesConfig = mActivity.getResources().getConfiguration();
		mLayoutOrientation = mResourcesConfig.orientation;
		mAdAgioSensorListener = new SensorEventListener() {
			public void onAccuracyChanged(Sensor sensor, int accuracy) {
			}

			public void onSensorChanged(SensorEvent event) {
				// Locks on the anonymous listener itself, not on the ModalBrowser.
				synchronized(this) {
					switch(event.sensor.getType()) {
						case Sensor.TYPE_ACCELEROMETER:
							// Re-show the dialog on orientation change and save the current layout's orientation.
							if((mLayoutOrientation != mResourcesConfig.orientation)
								&& mDialog != null 
								&& mDialog.isShowing()){
								mDialog.show();
								mLayoutOrientation = mResourcesConfig.orientation;
							}
							break;
						}
					}
				}
		};
		SensorManager sensorManager = (SensorManager)mActivity.getSystemService(Context.SENSOR_SERVICE);
		// getSensorList returns an empty list when the device has no accelerometer, so get(0)
		// throws and construction fails; an accelerometer is a precondition.
		Sensor sensAccelerameter = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).get(0);
		// The listener stays registered until close() unregisters it, so every ModalBrowser must
		// be closed, including one closed by the back or close icon.
		sensorManager.registerListener(mAdAgioSensorListener, sensAccelerameter, SensorManager.SENSOR_DELAY_NORMAL);
	}
	
	/**
	 * Constructs all visual and functional components used to facilitate the creation of an interface used to view HTML contents in a web view.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void buildModalWindow() {
		// Configure the WebView.
		// Set the layout parameters.
		RelativeLayout.LayoutParams webveiwLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
		mWebView.setLayoutParams(webveiwLayoutParams);
		// Enable JavaScript support.
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setUseWideViewPort(true);
		mWebView.getSettings().setLoadWithOverviewMode(true);
		// Add WebView custom Client.
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				mNavigationBar.startRefreshIconAnimation();
			}
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				try {
					// http and https pages stay inside this WebView and are recorded in mUrl. Any
					// other scheme is handed to an external app with ACTION_VIEW.
					if (url.startsWith("http:") || url.startsWith("https:")) {
						view.loadUrl(url);
						mUrl = url;
					} else {
						Uri uri = Uri.parse(url);
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						view.getContext().startActivity(intent);
					}
					return true;
				} catch(Exception e) {
					// Any failure, such as no app handling the scheme or a null url, falls back to
					// the default result, which lets the WebView handle the URL itself.
					return super.shouldOverrideUrlLoading(view, url);
				}
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				// Update the mGoForwardImgView if enable
				mNavigationBar.updateGoForwardIcon();
				// Stop the mRefreshImgView animation
				mNavigationBar.stopRefreshIconAnimation();
			}
		});
		
		mMainLayoutComponent = new LinearLayout(mActivity);
		mMainLayoutComponent.setOrientation(LinearLayout.VERTICAL);
		mMainLayoutComponent.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT, 0.0f));
		mMainLayoutComponent.addView(mNavigationBar);
		mMainLayoutComponent.addView(mWebView);
		mDialog = new Dialog(mActivity);
		// The back key cannot dismiss the dialog. Only the close icon, or the back icon with no
		// history left, ends it.
		mDialog.setCancelable(false);
		// requestWindowFeature must come before setContentView, or Android throws.
		mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mDialog.setContentView(mMainLayoutComponent);
		mDialog.getWindow().getAttributes().width = LinearLayout.LayoutParams.FILL_PARENT;
		mDialog.getWindow().getAttributes().height = LinearLayout.LayoutParams.FILL_PARENT;
		mDialog.getWindow().getAttributes().horizontalMargin = 0.0f;
		mDialog.getWindow().getAttributes().verticalMargin = 0.0f;
	}
	
	/**
	 * Initializes the internal modal window components used to provide the ability to display and control HTML contents.
	 * @param activity
	 * The parent activity that's responsible for visualizing HTML contents when we view a modal browser object.
	 */
	 ModalBrowser(Activity activity) {
		// Order matters: buildModalWindow uses mWebView and mNavigationBar created here.
		initModalWindow(activity);
		buildModalWindow();
	}
	
	/**
	 * Sets the data used to represent the HTML content loaded in the WebView component used within a ModalBrowser object.
	 * @param data A string containing data used to generate the HTML content.
	 * @param mimeType The MIME type used to load the data.
	 * @param encoding The encoding used to format the data.
	 */
	void setData(String data, String mimeType, String encoding) {
		// Relative references in the data resolve against AdAgioUtils.ADAGIOBASEURL; no history
		// URL is given.
		mWebView.loadDataWithBaseURL(AdAgioUtils.ADAGIOBASEURL, data, mimeType, encoding, null);
	}
	
	/**
	 * Sets the URL Content used to represent the HTML content loaded in the WebView component used within a ModalBrowser object.
	 * @param url A string containing the URL used to generate the HTML content.
	 */
	void setUrl(String url) {
		// Pages loaded here are not recorded in mUrl; only http and https links followed inside
		// the page are.
		mWebView.loadUrl(url);
	}
	
	/**
	 * Display the current modal window containing a browser object used to view HTML contents.
	 */
	void show() {
		// An already visible dialog is cancelled and shown again rather than left as is.
		if(mDialog.isShowing()) {
			mDialog.cancel();
		}
		mDialog.show();
	}
	
	/**
	 * Close a modal window that is currently being used to view HTML contents.
	 */
	void close() {
		if(mDialog.isShowing()) {
			mDialog.cancel();
		}
		// The listener is unregistered even if the dialog was not showing.
		SensorManager sensorManager = (SensorManager)mActivity.getSystemService(Context.SENSOR_SERVICE);
		sensorManager.unregisterListener(mAdAgioSensorListener);
	}
	
	/**
	 * This class represents a navigation bar that is used to provide content navigation and other functionality. This bar will be displayed
	 * at the top of all modal browser windows.
	 */
	class NavigationBar extends RelativeLayout {
		/** The object that contains the functionality used to identify if the currently selected WebView component can navigate forward.*/
		private WebView mConnectedWebView;
		/** The GoForward image view component.*/
		private ImageView mGoForwardImgView;
		/** The Refresh image view component.*/
		private ImageView mRefreshImgView;
		/** Used to display the animation associated to the rotation of the refresh button.*/
		private RotateAnimation mRefreshAnimation;
		
		/**
		 * ctor - Instantiates a NavigationBar object.
		 * @param context The activity where the navigation bar use will be launched.
		 */
		NavigationBar(Activity context, WebView webview) {
			super(context);
			// Must be assigned before the first createBarIcon call below, since the forward icon
			// reads this WebView's history.
			mConnectedWebView = webview;
			// Set Layout parameters.
			LayoutParams navlp = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
			navlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			setLayoutParams(navlp);
			// Set linear gradient background.
			GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { 0xFF616261,0xFF131313});  
			gd.setCornerRadius(0f);
			setBackgroundDrawable(gd);
			
			// Add GO Back Bitmap Icon.
			ImageView goBackImgView = createBarIcon(BarIcon.GO_BACK_ICON);
			goBackImgView.setClickable(true);
			goBackImgView.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// With no page to return to, the back arrow closes the browser instead.
					if (mConnectedWebView.canGoBack()) {
						mConnectedWebView.goBack();
					} else {
						close();
					}
				}
			});
			LayoutParams goBacklp = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
			goBacklp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			goBacklp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			// Icons are placed by left margins only. Back spans 5 to 75 at 70 px wide, forward 75
			// to 145, and refresh starts at 150.
			goBacklp.setMargins(5, 0, 0, 0);
			goBackImgView.setLayoutParams(goBacklp);
			addView(goBackImgView);
			
			// Add GO Forward Bitmap Icon.
			mGoForwardImgView = createBarIcon(BarIcon.GO_FORWARD_ICON);
			mGoForwardImgView.setClickable(true);
			mGoForwardImgView.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// Moves one entry forward. The icon's gray color only signals that no forward
					// entry exists; clicks are not blocked.
					mConnectedWebView.goBackOrForward(1);
				}
			});
			LayoutParams goFowardlp = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
			goFowardlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			goFowardlp.addRule(RelativeLayout.ALIGN_LEFT);
			goFowardlp.setMargins(75, 0, 0, 0);
			mGoForwardImgView.setLayoutParams(goFowardlp);
			addView(mGoForwardImgView);
			
			// Add Refresh Bitmap Icon.
			mRefreshImgView = createBarIcon(BarIcon.REFRESH_ICON);
			mRefreshImgView.setClickable(true);
			mRefreshImgView.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					mConnectedWebView.reload();
				}
			});
			LayoutParams refreshlp = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
			refreshlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			refreshlp.addRule(RelativeLayout.ALIGN_LEFT);
			refreshlp.setMargins(150, 0, 0, 0);
			mRefreshImgView.setLayoutParams(refreshlp);
			addView(mRefreshImgView);

			// Add Close Bitmap Icon.
			ImageView closeImgView = createBarIcon(BarIcon.CLOSE_ICON);
			closeImgView.setClickable(true);
			closeImgView.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// Close the modal browser
					close();
				}
			});
			LayoutParams closelp = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
			closelp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			closelp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			closeImgView.setLayoutParams(closelp);
			addView(closeImgView);
			
			// Initialize refresh animation
			mRefreshAnimation = new RotateAnimation(0, 180, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			mRefreshAnimation.setRepeatCount(Animation.INFINITE);
			mRefreshAnimation.setDuration(500);
			mRefreshAnimation.setInterpolator(new LinearInterpolator());
		}
		
		/**
		 * Returns the ImageView contaninng the bitmap for the requested barIcon
		 * @param barIcon the requested bitmap
		 * @return ImageView for the requested icon.
		 */
		private ImageView createBarIcon(final BarIcon barIcon) {
			ImageView imgView = new ImageView(mActivity);
			Bitmap imgBitmap = null;
			Canvas canvas = null;
			Path path = null;
			// Set painting
			Paint paint = new Paint(); 
			paint.setAntiAlias(true); 
			// Primary draws active strokes; secondary draws the disabled forward arrow and the
			// loading refresh icon.
			final int primaryColor = 0xFFdddddd, secondaryColor = 0xFF666666;
			paint.setStyle(Style.STROKE); 
			paint.setColor(Color.DKGRAY);
			paint.setStrokeWidth(3);
			switch(barIcon) {
				case GO_BACK_ICON:
					// Draw the back button borders of the GO Back Icon
					imgBitmap = Bitmap.createBitmap(70, 60, Bitmap.Config.ARGB_8888);
					canvas = new Canvas(imgBitmap);
					// The rectangle runs to x=80 in a 70 px bitmap, so the right edge is clipped.
					// Together with the forward icon's rectangle starting at x=-10, the two read
					// as one joined button split by the divider lines.
					canvas.drawRoundRect(new RectF(2,5,80,55), 10, 10, paint);
					// Start creating path.
					path = new Path();
					paint.setColor(primaryColor);
					paint.setStrokeWidth(5);
					path.moveTo(40,10);
					path.lineTo(25,30);
					path.lineTo(40,50);
					// Draw GoBack Path.
					canvas.drawPath(path, paint);
					// Draw divider line
					paint.setColor(Color.DKGRAY);
					paint.setStrokeWidth(2);
					canvas.drawLine(69,10,69,50,paint);
					imgView.setImageBitmap(imgBitmap);
					break;
				case GO_FORWARD_ICON:
					// Draw the forward button borders of the GO Forward Icon
					imgBitmap = Bitmap.createBitmap(70, 60, Bitmap.Config.ARGB_8888);
					canvas = new Canvas(imgBitmap);
					canvas.drawRoundRect(new RectF(-10,5,66,55), 10, 10, paint);
					// Start creating path.
					path = new Path();
					WebBackForwardList mWebBackForwardList = mConnectedWebView.copyBackForwardList();
					// A forward entry exists when the current index is below the last one. For
					// example, index 1 of size 3 gives the primary color. With an empty list, -1 <
					// -1 is false, so it is gray.
					if (mWebBackForwardList.getCurrentIndex() < mWebBackForwardList.getSize()-1) {
						paint.setColor(primaryColor);
					} else {
						paint.setColor(secondaryColor);
					}
					paint.setStrokeWidth(5);
					path.moveTo(30,10);
					path.lineTo(45,30);
					path.lineTo(30,50);
					// Draw GoForward Path.
					canvas.drawPath(path, paint);
					// Draw divider line
					paint.setColor(Color.GRAY);
					paint.setStrokeWidth(2);
					canvas.drawLine(1,10,1,50,paint);
					imgView.setImageBitmap(imgBitmap);
					break;
				case REFRESH_ICON:
					// Draw the refresh button borders of the REFRESH Icon
					imgBitmap = Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888);
					canvas = new Canvas(imgBitmap);
					canvas.drawRoundRect(new RectF(5,5,55,55), 10, 10, paint);
					paint.setColor(primaryColor);
					paint.setStrokeWidth(5);
					// Start drawing arcs.
					canvas.drawArc(new RectF(15,15,45,45),340,150,false,paint);
					canvas.drawArc(new RectF(15,15,45,45),160,150,false,paint);
					imgView.setImageBitmap(imgBitmap);
					break;
				case REFRESH_NO_BORDER_ICON:
					// Draw the REFRESH Icon without borders
					imgBitmap = Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888);
					canvas = new Canvas(imgBitmap);
					paint.setColor(secondaryColor);
					paint.setStrokeWidth(5);
					// Start drawing arcs.
					canvas.drawArc(new RectF(15,15,45,45),340,150,false,paint);
					canvas.drawArc(new RectF(15,15,45,45),160,150,false,paint);
					imgView.setImageBitmap(imgBitmap);
					break;
				case CLOSE_ICON:
					// Draw the close button borders of the CLOSE Icon.
					imgBitmap = Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888);
					canvas = new Canvas(imgBitmap);
					canvas.drawRoundRect(new RectF(5,5,55,55), 10, 10, paint);
					// Start creating path.
					path = new Path();
					paint.setColor(primaryColor);
					paint.setStrokeWidth(5);
					// Start drawing the cross lines.
					path.moveTo(15,15);
					path.lineTo(45, 45);
					path.moveTo(45,15);
					path.lineTo(15,45);
					// Draw the cross path
					canvas.drawPath(path, paint);
					imgView.setImageBitmap(imgBitmap);
					break;
			}
			return imgView;
		}
		
		/**
		 * Updates the forward icon to reflect the current state of the webview's capabilities to navigate forward
		 */
		void updateGoForwardIcon(){
			// A fresh bitmap is drawn on a throwaway ImageView, and only its drawable is moved to
			// the existing view, keeping its listener and layout.
			ImageView imgView = createBarIcon(BarIcon.GO_FORWARD_ICON);
			mGoForwardImgView.setImageDrawable(imgView.getDrawable());
		}
		
		/**
		 * Shows the borderless refresh icon and starts its rotation.
		 */
		void startRefreshIconAnimation() {
			ImageView imgView = createBarIcon(BarIcon.REFRESH_NO_BORDER_ICON);
			mRefreshImgView.setImageDrawable(imgView.getDrawable());
			// Reset restarts the rotation from 0 degrees when a new page starts while one is still
			// loading.
			mRefreshAnimation.reset();
			mRefreshImgView.startAnimation(mRefreshAnimation);
		}
		
		/**
		 * Stops the rotation and restores the bordered refresh icon.
		 */
		void stopRefreshIconAnimation() {
			mRefreshAnimation.cancel();
			ImageView imgView = createBarIcon(BarIcon.REFRESH_ICON);
			mRefreshImgView.setImageDrawable(imgView.getDrawable());
		}
	}
}
