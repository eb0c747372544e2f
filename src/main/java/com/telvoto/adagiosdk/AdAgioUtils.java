/*
 * Static helpers the SDK's other classes call: the ad server's addresses, read once from the
 * adagiosdk.server property when the class loads, a query-string join, a blocking GET that reports
 * only a status code, and checks of the network, the manifest, the emulator, the newest location
 * fix and the screen. The base URL keeps the request address up to and including its last slash,
 * so a path ending in /adagio/adv gives one ending in /adagio/. Apart from these constants the
 * methods share only one location flag, so they can be called in any order.
 */
package com.telvoto.adagiosdk;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.StrictMode;
import android.util.Log;
import android.view.Display;
import android.widget.Toast;

import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Helpers shared by the SDK's classes: the ad server's addresses, requests, network, location and
 * screen.
 */
class AdAgioUtils {

	/** The ad request's address: the system property adagiosdk.server, else the ad server on this machine. */
	static final String ADAGIOSERVERURL = System.getProperty("adagiosdk.server", "http://localhost:8080/adagio/adv");
	/** Base URL of the ad HTML: the folder of the ad request's address. */
	static final String ADAGIOBASEURL = ADAGIOSERVERURL.substring(0, ADAGIOSERVERURL.lastIndexOf('/') + 1);
	/** Loaded in the ad view when no ad could be had. */
	static final String NOCONNECTIONPAGE = "<html><head></head><body style=\"margin:0\"></body></html>";

	private static boolean locationDisabledGlobally = false;

	/**
	 * Joins with ? when the URL has no query yet, with nothing when it already ends in ? or &, and
	 * with & otherwise: for query x=1, /adv becomes /adv?x=1, /adv? becomes /adv?x=1 and /adv?b=2
	 * becomes /adv?b=2&x=1. queryStr is appended as given, without encoding.
	 */
	static String contatQueryStringToURL(String url, String queryStr) {
		if (url.indexOf('?') < 0)
			return url + "?" + queryStr;
		if (url.endsWith("?") || url.endsWith("&"))
			return url + queryStr;
		return url + "&" + queryStr;
	}

	static double randomDouble() {
		return Math.random();
	}

	/**
	 * False when getActiveNetworkInfo gives null, as with no network at all, and also while the
	 * active network is still connecting.
	 */
	static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * GETs the URL with the given cookies and User-Agent; returns the HTTP status, or -1 when the
	 * request fails.
	 */
	@SuppressLint("NewApi")
	static int doRequest(Context context, String url, List<Cookie> cookies, String userAgent) {
		// From Honeycomb, the default policy throws on network use from the main thread;
		// permitting everything lets this blocking GET run on whichever thread calls it, and the
		// policy stays relaxed on that thread after the call returns.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			HttpGet getRequest = new HttpGet(url);
			getRequest.setHeader("User-Agent", userAgent);
			client.getParams().setParameter(ClientPNames.COOKIE_POLICY, CookiePolicy.BEST_MATCH);
			// Holds the caller's cookies for this one request; cookies the response sets land only
			// here and are lost with the client, so the caller's list is left as it was.
			BasicCookieStore cookieStore = new BasicCookieStore();
			if (cookies != null)
				cookieStore.addCookies(cookies.toArray(new Cookie[0]));
			client.setCookieStore(cookieStore);
			HttpResponse resp = client.execute(getRequest);
			return resp.getStatusLine().getStatusCode();
		} catch (Exception e) {
			Log.e("AdAgioUtils", e.toString());
			// Any failure, from an unreachable host to a malformed URL, gives -1, which no HTTP
			// status can be.
			return -1;
		} finally {
			client.getConnectionManager().shutdown();
		}
	}

	static void myToast(Activity activity, String text) {
		if (DebugLog.TOAST)
			Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Reads what the manifest requests, not what the user has granted; fine or coarse location
	 * both count, while no requested permissions or an unknown package name give false.
	 */
	static boolean islocationPermissionInManifest(Activity activity) {
		try {
			PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_PERMISSIONS);
			if (info.requestedPermissions != null) {
				for (String permission : info.requestedPermissions) {
					if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permission)
							|| Manifest.permission.ACCESS_COARSE_LOCATION.equals(permission))
						return true;
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return false;
	}

	static boolean isLocationDisabledGlobally() {
		return locationDisabledGlobally;
	}

	static boolean isRunningInEmulator() {
		return Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.contains("emulator")
				|| Build.MODEL.contains("Emulator") || Build.MODEL.contains("Android SDK built for")
				|| "goldfish".equals(Build.HARDWARE) || "ranchu".equals(Build.HARDWARE);
	}

	/** The newest last-known fix of the enabled providers, or null without a location permission. */
	@SuppressLint("MissingPermission")
	static Location getLastKnownLocation(Activity activity) {
		if (activity.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
				&& activity.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
			return null;
		LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		Location newest = null;
		// Enabled providers only; the latest fix wins and ties keep the first one found, so a GPS
		// fix at time 1000 and a network fix at 2000 give the network fix. Null when no enabled
		// provider has a fix.
		for (String provider : manager.getProviders(true)) {
			Location location = manager.getLastKnownLocation(provider);
			if (location != null && (newest == null || location.getTime() > newest.getTime()))
				newest = location;
		}
		return newest;
	}

	static Point getScreenSize(Activity activity) {
		Display display = activity.getWindowManager().getDefaultDisplay();
		return new Point(display.getWidth(), display.getHeight());
	}
}
