/*
 * Runs AdAgioADV under Robolectric against the local HTTP server SERVER from AdAgioTestBase,
 * checking what it requests, what the view shows and what the listener hears, from a missing ad
 * and lost network through clicks, timed hiding and refresh to queued tracking calls, saved
 * cookies and location. Each test makes its ad with newAdv, waits on the main looper, and reads
 * SERVER.requests, which is emptied before every test.
 */
package com.telvoto.adagiosdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;
import android.view.View;

import com.telvoto.adagiosdk.cookiestore.PersistentCookieStore;

import java.util.Date;
import java.util.Map;

import org.apache.http.impl.cookie.BasicClientCookie;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AdAgioADVTest extends AdAgioTestBase {

	@Test
	public void noAdFailsAndHidesTheView() throws Exception {
		// SERVER serves only POSITION, so this request gets an empty body, which the test expects
		// the SDK to treat as no ad: a failure event, the empty page and a hidden view.
		newAdv("demo-client", "no-such-position").loadAdv();
		assertEquals(AdAgioUtils.NOCONNECTIONPAGE, waitForLoad(view).data);
		assertEquals(1, SERVER.requests.size());
		assertTrue(events.contains("failure"));
		assertFalse(events.contains("received"));
		assertEquals(View.GONE, view.getVisibility());

		events.clear();
		AdAgioADV offline = newAdv("demo-client", POSITION);
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		// With no active network, the request count staying at 1 below shows the SDK sent nothing,
		// yet the view still gets the empty page and the listener a failure.
		offline.loadAdv();
		assertEquals(AdAgioUtils.NOCONNECTIONPAGE, waitForLoad(view).data);
		assertEquals(1, SERVER.requests.size());
		assertTrue(events.contains("failure"));
	}

	@Test
	public void clickIsTrackedAndOpensTheLink() throws Exception {
		newAdv("demo-client", POSITION).loadAdv();
		waitForLoad(view);
		bridge(view).setAdvInfo("{\"click\":\"" + SERVER.url("/click") + "\"}");
		String link = SERVER.url("/landing");
		// True means the SDK handles the link itself: it calls the click URL with the uid cookie
		// from the ad request, tells the listener and starts an ACTION_VIEW intent for the link.
		assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, link));
		assertEquals("/click", lastRequest().path);
		assertTrue(lastRequest().cookie.startsWith("uid="));
		assertTrue(events.contains("click"));
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(link, intent.getDataString());
	}

	@Test
	public void adIsHiddenShownAgainAndRefreshed() throws Exception {
		AdAgioADV adv = newAdv("demo-client", POSITION);
		// the renderer sizes the WebView, which Robolectric's doesn't: 320 x 50 px
		ReflectionHelpers.setField(view, "mRight", 320);
		ReflectionHelpers.setField(view, "mBottom", 50);
		adv.loadAdv();
		waitForLoad(view);
		assertEquals("320", lastRequest().params().get("frameWidth"));
		assertEquals("50", lastRequest().params().get("frameHeight"));
		// A second loadAdv on the same object throws instead of requesting again.
		try {
			adv.loadAdv();
			fail();
		} catch (AdAgioException e) {
			assertEquals("AdAgioAdv already loaded", e.getMessage());
		}
		// With these values the test expects the ad shown, then hidden with state hidden, then
		// shown again, all from the one ad request.
		bridge(view).setAdvInfo("{\"duration\":2,\"interval\":1,\"maxVisualizations\":2}");
		loadPage(view);
		assertEquals(View.VISIBLE, view.getVisibility());
		waitFor(() -> view.getVisibility() == View.GONE);
		assertEquals("hidden", bridge(view).getState());
		waitFor(() -> view.getVisibility() == View.VISIBLE);
		assertEquals(1, SERVER.requests.size());

		// A refresh rate of 1 makes the SDK request a new ad by itself, seen as a second request
		// and a second received event.
		adv.setRefreshRate(1);
		waitFor(() -> events.size() == 2);
		assertEquals(2, SERVER.requests.size());
		assertEquals("received", events.get(1));
	}

	@Test
	public void callUrlIsSentAndQueuedUntilTheDataConnectionIsBack() throws Exception {
		Robolectric.buildService(CommunicationManagerService.class).create().startCommand(0, 1);
		newAdv("demo-client", POSITION).loadAdv();
		waitForLoad(view);
		bridge(view).callUrl(SERVER.url("/track"));
		waitFor(() -> lastRequest().path.equals("/track"));
		assertTrue(lastRequest().cookie.startsWith("uid="));
		assertEquals(view.getSettings().getUserAgentString(), lastRequest().userAgent);

		// SERVER now answers the call with 500; it is still recorded, and the test expects the SDK
		// to keep it in callQueue.
		SERVER.refusing = true;
		bridge(view).callUrl(SERVER.url("/queued"));
		waitFor(() -> lastRequest().path.equals("/queued"));
		assertEquals(1, CommunicationManagerService.callQueue.size());

		// the callback runs on the main thread, which a slow server must not hold
		SERVER.refusing = false;
		SERVER.delayMillis = 1000;
		TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		long start = System.currentTimeMillis();
		// Plays the data connection coming back through the listener the SDK registered; the
		// callback must return within 500 ms though every answer now takes 1000 ms, and the queue
		// then empties after a second /queued request.
		shadowOf(tm).getListener().onDataConnectionStateChanged(TelephonyManager.DATA_CONNECTED);
		assertTrue(System.currentTimeMillis() - start < 500);
		waitFor(() -> CommunicationManagerService.callQueue.isEmpty());
		assertEquals(2, SERVER.requests.stream().filter(r -> r.path.equals("/queued")).count());
	}

	@Test
	public void cookiesOutliveTheAdAndExpire() throws Exception {
		newAdv("demo-client", POSITION).loadAdv();
		waitForLoad(view);
		newAdv("demo-client", POSITION).loadAdv();
		waitForLoad(view);
		// The first request goes out without a cookie and SERVER answers it with a uid cookie,
		// which the second AdAgioADV, in a new Activity, sends back.
		assertNull(SERVER.requests.get(0).cookie);
		assertTrue(SERVER.requests.get(1).cookie.startsWith("uid="));

		Application app = RuntimeEnvironment.getApplication();
		PersistentCookieStore store = new PersistentCookieStore(app);
		// Same name, domain and path as the saved uid, so adding this expired cookie deletes the
		// saved one and a store loaded afresh is empty.
		BasicClientCookie expired = new BasicClientCookie("uid", "0");
		expired.setDomain("127.0.0.1");
		expired.setPath("/");
		expired.setExpiryDate(new Date(System.currentTimeMillis() - 1000));
		store.addCookie(expired);
		assertTrue(new PersistentCookieStore(app).getCookies().isEmpty());

		// This request again has no cookie and so saves a new uid, which clear then removes from
		// the file as well as memory.
		newAdv("demo-client", POSITION).loadAdv();
		waitForLoad(view);
		new PersistentCookieStore(app).clear();
		assertTrue(new PersistentCookieStore(app).getCookies().isEmpty());
	}

	@Test
	public void locationIsSentUnlessDisabled() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Requested in the manifest, granted, and a GPS fix available, so both location checks in
		// AdAgioUtils pass.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).requestedPermissions =
				new String[] { Manifest.permission.ACCESS_FINE_LOCATION };
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(45.5);
		fix.setLongitude(9.25);
		fix.setTime(System.currentTimeMillis());
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

		newAdv("demo-client", POSITION).loadAdv();
		waitForLoad(view);
		Map<String, String> params = lastRequest().params();
		assertEquals("45.5", params.get("lat"));
		assertEquals("9.25", params.get("lng"));

		AdAgioADV adv = newAdv("demo-client", POSITION);
		// Only this AdAgioADV stops sending lat and lng; the permission and the fix are unchanged.
		adv.disableLocation();
		adv.loadAdv();
		waitForLoad(view);
		assertFalse(lastRequest().params().containsKey("lat"));
		assertFalse(lastRequest().params().containsKey("lng"));
	}
}
