/*
 * Runs the example BannerActivity against the local server and checks every parameter of its one
 * ad request, the HTML put in the view, the logged callback, and, after the page loads, the view's
 * size, state and confirmation call; the other test shows an empty client id refused before any
 * request and accepted once set.
 */
package com.telvoto.adagiosdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.telvoto.adagiosdk.example.BannerActivity;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BannerTest extends AdAgioTestBase {

	@Test
	public void exampleActivityShowsAndConfirmsTheBanner() throws Exception {
		BannerActivity activity = Robolectric.buildActivity(BannerActivity.class).setup().get();
		AdAgioADView view = activity.findViewById(100); // AdAgioADView's own id
		// The view is new, so any load at all is the ad's.
		waitFor(() -> shadowOf(view).getLastLoadDataWithBaseURL() != null);
		String html = shadowOf(view).getLastLoadDataWithBaseURL().data;

		assertEquals(1, SERVER.requests.size());
		Map<String, String> params = SERVER.requests.get(0).params();
		assertEquals("demo-client", params.get("clientID"));
		assertEquals("demo-position", params.get("positionID"));
		assertEquals("", params.get("kw"));
		assertEquals("2.6", params.get("sdkver"));
		assertEquals("com.telvoto.adagiosdk.AdAgioSDK", params.get("appName"));
		assertTrue(params.get("udid").matches("[0-9a-f]{32}"));
		assertTrue(html.contains("Ad for position demo-position, client demo-client"));
		assertTrue(ShadowLog.getLogsForTag("BannerActivity").stream().anyMatch(log -> log.msg.equals("ad received")));

		// The test expects the confirm URL to be called once the page loads, carrying the uid
		// cookie that the ad request, sent without one, received.
		bridge(view).setAdvInfo("{\"confirm\":\"" + SERVER.url("/confirm?ad=1") + "\"}");
		loadPage(view);
		assertEquals(View.VISIBLE, view.getVisibility());
		assertEquals(320, view.getLayoutParams().width); // the banner's 320 x 50 dp, at density 1
		assertEquals(50, view.getLayoutParams().height);
		assertEquals("default", bridge(view).getState());
		assertEquals("/confirm", lastRequest().path);
		assertEquals(null, SERVER.requests.get(0).cookie);
		assertTrue(lastRequest().cookie.startsWith("uid="));
	}

	@Test
	public void emptyClientIdIsRefusedAndCanBeMended() throws Exception {
		AdAgioADV adv = newAdv("", POSITION);
		try {
			adv.loadAdv();
			fail();
		} catch (AdAgioException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("required client id is empty"));
		}
		// Refused before any request reached SERVER.
		assertEquals(0, SERVER.requests.size());

		adv.setClientId("demo-client");
		// The failed call left the object unloaded, so after setClientId the same object loads and
		// returns true.
		assertTrue(adv.loadAdv());
		waitForLoad(view);
		assertEquals(1, SERVER.requests.size());
	}
}
