/*
 * Tests the bridge an ad's script calls, and the ModalBrowser: an interstitial that covers the
 * content until closed, expand into an overlay sized from expand properties, open through the
 * modal or the system browser with click tracking, and the modal browser's own links and bar. Each
 * test reaches the ad through bridge and checks the view tree, the evaluated script, shown dialogs
 * and started intents.
 */
package com.telvoto.adagiosdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class MraidTest extends AdAgioTestBase {

	/**
	 * Loads an ad, hands it adInfo and plays its page loading, so the ad is shown and ready for
	 * bridge calls.
	 */
	private AdAgioADV loadedAdv(String adInfo) throws Exception {
		AdAgioADV adv = newAdv("demo-client", POSITION);
		adv.loadAdv();
		waitForLoad(view);
		bridge(view).setAdvInfo(adInfo);
		loadPage(view);
		return adv;
	}

	private ViewGroup content() {
		return activity.findViewById(android.R.id.content);
	}

	/** The ModalBrowser's layout: its navigation bar, then its WebView. */
	private static ViewGroup browserLayout(Dialog dialog) {
		return (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
	}

	private void addAccelerometer() {
		SensorManager sm = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
	}

	@Test
	public void interstitialFillsTheScreenUntilClosed() throws Exception {
		AdAgioADV adv = newAdv("demo-client", POSITION);
		ViewGroup slot = (ViewGroup) view.getParent();
		adv.loadInterstitial();
		waitForLoad(view);
		loadPage(view);
		ViewGroup container = (ViewGroup) view.getParent();
		// The container hangs two levels below the Activity's content view, fills its width and
		// holds the close button, so the ad covers the screen.
		assertSame(content(), container.getParent().getParent());
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, container.getLayoutParams().width);
		assertSame(container, view.getCloseButton().getParent());
		assertTrue(view.isAdShown());

		// Closing returns the view to its slot, removes the overlay so content has one child
		// again, and hides the ad.
		bridge(view).close();
		assertSame(slot, view.getParent());
		assertEquals(1, content().getChildCount());
		assertEquals(View.GONE, view.getVisibility());
		assertEquals("hidden", bridge(view).getState());
	}

	/**
	 * xhdpi means density 2: the 320 x 50 dp banner becomes 640 x 100 px, its width showing as
	 * MATCH_PARENT on this 640 px screen, and expand properties of 300 x 250 give a 600 x 500 px
	 * container.
	 */
	@Test
	@Config(qualifiers = "xhdpi")
	public void expandMovesTheAdIntoTheOverlayUntilClosed() throws Exception {
		loadedAdv("{}");
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, view.getLayoutParams().width); // 640 px screen
		assertEquals(100, view.getLayoutParams().height);
		ViewGroup slot = (ViewGroup) view.getParent();
		bridge(view).setExpandProperties("{\"width\":300,\"height\":250}");
		bridge(view).expand();
		ViewGroup container = (ViewGroup) view.getParent();
		assertEquals(600, container.getLayoutParams().width);
		assertEquals(500, container.getLayoutParams().height);
		assertEquals("expanded", bridge(view).getState());
		// The state change reaches the page as this script call.
		assertEquals("window.mraid.fireChangeEvent({state:'expanded'});", shadowOf(view).getLastEvaluatedJavascript());
		assertSame(container, view.getCloseButton().getParent());

		// The close button returns the ad to its slot in state default, unlike the interstitial's
		// close, which hides it.
		view.getCloseButton().performClick();
		assertSame(slot, view.getParent());
		assertEquals("default", bridge(view).getState());

		// useCustomClose leaves the close button out, so the overlay holds the view alone and the
		// ad closes itself through bridge.
		bridge(view).setExpandProperties("{\"useCustomClose\":true}");
		bridge(view).expand();
		assertEquals(1, ((ViewGroup) view.getParent()).getChildCount());
		bridge(view).close();
		assertSame(slot, view.getParent());
	}

	@Test
	public void openUsesTheModalBrowserOrTheSystemBrowserAndTracksTheClick() throws Exception {
		AdAgioADV adv = loadedAdv("{\"useModalBrowser\":true,\"click\":\"" + SERVER.url("/click") + "\"}");
		addAccelerometer();
		String link = SERVER.url("/landing");
		// useModalBrowser from the ad's info shows the link in a dialog's WebView, and no activity
		// starts.
		bridge(view).open(link);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(link, shadowOf((WebView) browserLayout(dialog).getChildAt(1)).getLastLoadedUrl());
		assertNull(shadowOf(activity).getNextStartedActivity());

		// Turned off, open starts an ACTION_VIEW intent instead; each open calls the click URL and
		// tells the listener, hence two of each.
		adv.useModalBrowser(false);
		bridge(view).open(link);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(link, intent.getDataString());
		assertEquals(2, SERVER.requests.stream().filter(r -> r.path.equals("/click")).count());
		assertEquals(2, events.stream().filter(e -> e.equals("click")).count());
	}

	@Test
	public void modalBrowserKeepsWebLinksAndClosesFromItsBar() throws Exception {
		newAdv("demo-client", POSITION);
		addAccelerometer();
		ModalBrowser browser = new ModalBrowser(activity);
		browser.setUrl(SERVER.url("/page"));
		browser.show();
		Dialog dialog = ShadowDialog.getLatestDialog();
		ViewGroup bar = (ViewGroup) browserLayout(dialog).getChildAt(0);
		WebView web = (WebView) browserLayout(dialog).getChildAt(1);

		// Child 0 of the bar hides the dialog, and show brings the same one back.
		bar.getChildAt(0).performClick();
		assertFalse(dialog.isShowing());
		browser.show();
		assertTrue(dialog.isShowing());

		String next = SERVER.url("/next");
		// Web links load in the browser's own WebView, while other schemes, such as tel, start an
		// ACTION_VIEW intent; both return true.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, next));
		assertEquals(next, shadowOf(web).getLastLoadedUrl());
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "tel:5550100"));
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("tel:5550100", intent.getDataString());

		// Child 3 of the bar also hides the dialog.
		bar.getChildAt(3).performClick();
		assertFalse(dialog.isShowing());
	}
}
