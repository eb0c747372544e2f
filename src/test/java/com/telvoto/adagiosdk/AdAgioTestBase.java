/*
 * Base for the SDK's Robolectric tests. Its static initializer starts one HTTP server for the
 * whole run and sets adagiosdk.server to its ad path, which must happen before AdAgioUtils first
 * loads, as its addresses are read only then. Before each test the server's record and settings
 * and CommunicationManagerService's static state are reset; the helpers build the ad, run the main
 * looper and play the page's side.
 */
package com.telvoto.adagiosdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

import adserver.AdServerStandIn;

/** Starts the stand-in ad server, points the SDK at it, and plays the app and the renderer. */
abstract class AdAgioTestBase {

	static final String POSITION = "demo-position";
	static final AdServerStandIn SERVER = startServer();

	final List<String> events = new CopyOnWriteArrayList<>();
	Activity activity;
	AdAgioADView view;

	private static AdServerStandIn startServer() {
		try {
			// Port 0 picks a free port; only POSITION gets an ad.
			AdServerStandIn server = new AdServerStandIn(0, "/adagio/adv", POSITION);
			System.setProperty("adagiosdk.server", server.adUrl());
			return server;
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	@Before
	public void reset() {
		SERVER.requests.clear();
		SERVER.refusing = false;
		SERVER.delayMillis = 0;
		CommunicationManagerService.status = CommunicationManagerService.State.STOPPED;
		CommunicationManagerService.callQueue.clear();
	}

	/** An app's Activity with a banner view, and an AdAgioADV on it that records its callbacks. */
	AdAgioADV newAdv(String clientId, String positionId) {
		// Each call replaces activity and view, so later helpers act on the newest ad only.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		FrameLayout layout = new FrameLayout(activity);
		view = new AdAgioADView(activity, AdAgioADView.AdvBannerSize.BANNER);
		layout.addView(view);
		activity.setContentView(layout);
		AdAgioADV adv = new AdAgioADV(activity, view, clientId, positionId);
		adv.addADListener(new AdAgioADListener() {
			public void onAdReceived() { events.add("received"); }
			public void onAdFailure() { events.add("failure"); }
			public void onClick() { events.add("click"); }
		});
		return adv;
	}

	/** Runs the main looper until the condition holds, for 5 seconds at most. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Each round runs pending main-thread work, then sleeps so other threads, such as HTTP
		// calls, can progress; a condition still false after 500 rounds fails the test.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(condition.getAsBoolean());
	}

	/** Waits until the ad request's result reaches the view. */
	static ShadowWebView.LoadDataWithBaseURL waitForLoad(WebView view) throws InterruptedException {
		// Compared by identity, so a reload with equal content still counts as new; on a new view
		// before is null.
		ShadowWebView.LoadDataWithBaseURL before = shadowOf(view).getLastLoadDataWithBaseURL();
		waitFor(() -> shadowOf(view).getLastLoadDataWithBaseURL() != before);
		return shadowOf(view).getLastLoadDataWithBaseURL();
	}

	/** Plays the renderer loading the page and all its resources. */
	static void loadPage(WebView view) {
		shadowOf(view).getWebViewClient().onPageStarted(view, AdAgioUtils.ADAGIOBASEURL, null);
		shadowOf(view).getWebViewClient().onPageFinished(view, AdAgioUtils.ADAGIOBASEURL);
		shadowOf(view).getWebChromeClient().onProgressChanged(view, 100);
	}

	static AdAgioMraidImpl bridge(WebView view) {
		// The object the SDK registered as mraidbridge, called here as the ad's script would call
		// it.
		return (AdAgioMraidImpl) shadowOf(view).getJavascriptInterface("mraidbridge");
	}

	static AdServerStandIn.Request lastRequest() {
		// Throws when nothing has been recorded yet.
		return SERVER.requests.get(SERVER.requests.size() - 1);
	}
}
