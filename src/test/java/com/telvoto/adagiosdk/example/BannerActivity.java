/*
 * Builds a FrameLayout holding a banner-size AdAgioADView, attaches an AdAgioADV with the demo ids
 * and a listener that only logs, and asks for one ad in onCreate. Any exception from loadAdv, such
 * as for an empty client id, is logged, so the Activity still starts without an ad.
 */
package com.telvoto.adagiosdk.example;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.FrameLayout;

import com.telvoto.adagiosdk.AdAgioADListener;
import com.telvoto.adagiosdk.AdAgioADV;
import com.telvoto.adagiosdk.AdAgioADView;

/**
 * The README's example: an app's Activity that shows a banner ad.
 */
public class BannerActivity extends Activity {

	public static final String CLIENT_ID = "demo-client";
	public static final String POSITION_ID = "demo-position";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FrameLayout layout = new FrameLayout(this);
		AdAgioADView adView = new AdAgioADView(this, AdAgioADView.AdvBannerSize.BANNER);
		layout.addView(adView);
		setContentView(layout);

		AdAgioADV adv = new AdAgioADV(this, adView, CLIENT_ID, POSITION_ID);
		adv.addADListener(new AdAgioADListener() {
			public void onAdReceived() { Log.i("BannerActivity", "ad received"); }
			public void onAdFailure() { Log.i("BannerActivity", "no ad"); }
			public void onClick() { Log.i("BannerActivity", "ad clicked"); }
		});
		try {
			adv.loadAdv();
		} catch (Exception e) {
			Log.e("BannerActivity", "ad not requested", e);
		}
	}
}
