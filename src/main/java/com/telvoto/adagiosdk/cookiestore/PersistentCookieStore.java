/*
 * Keeps cookies in an in-memory BasicCookieStore and mirrors each one as JSON in a private
 * SharedPreferences file keyed by name, domain and path, so a store built later from the same
 * Context starts with what an earlier one saved. Every change updates memory and the file
 * together, while getCookies reads memory only.
 */
package com.telvoto.adagiosdk.cookiestore;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Date;
import java.util.List;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A CookieStore that keeps its cookies in the app's SharedPreferences, so that they outlive the
 * app's process.
 */
public class PersistentCookieStore implements CookieStore {

	private static final String COOKIE_PREFS = "AdAgioCookiePrefs";

	private final BasicCookieStore cookies = new BasicCookieStore();
	private final SharedPreferences cookiePrefs;

	public PersistentCookieStore(Context context) {
		cookiePrefs = context.getSharedPreferences(COOKIE_PREFS, Context.MODE_PRIVATE);
		// Each entry is decoded on its own, so one that is not valid JSON is logged and skipped
		// while the others still load.
		for (Object saved : cookiePrefs.getAll().values()) {
			try {
				cookies.addCookie(decodeCookie((String) saved));
			} catch (JSONException e) {
				Log.e("PersistentCookieStore", e.toString());
			}
		}
		clearExpired(new Date());
	}

	@Override
	public synchronized void addCookie(Cookie cookie) {
		cookies.addCookie(cookie);
		// An expired cookie deletes the saved entry under its key instead of being saved, and
		// BasicCookieStore drops it from memory too, so adding an expired cookie with the same
		// name, domain and path removes that cookie everywhere.
		if (cookie.isExpired(new Date()))
			cookiePrefs.edit().remove(cookieKey(cookie)).apply();
		else
			cookiePrefs.edit().putString(cookieKey(cookie), encodeCookie(cookie)).apply();
	}

	@Override
	public List<Cookie> getCookies() {
		return cookies.getCookies();
	}

	@Override
	public synchronized boolean clearExpired(Date date) {
		SharedPreferences.Editor editor = cookiePrefs.edit();
		// Keys are removed before the in-memory store drops the expired cookies, since afterwards
		// those cookies could no longer be listed.
		for (Cookie cookie : cookies.getCookies()) {
			if (cookie.isExpired(date))
				editor.remove(cookieKey(cookie));
		}
		editor.apply();
		return cookies.clearExpired(date);
	}

	@Override
	public synchronized void clear() {
		cookies.clear();
		cookiePrefs.edit().clear().apply();
	}

	private static String cookieKey(Cookie cookie) {
		return cookie.getName() + ";" + cookie.getDomain() + ";" + cookie.getPath();
	}

	private static String encodeCookie(Cookie cookie) {
		JSONObject json = new JSONObject();
		try {
			json.put("name", cookie.getName());
			json.put("value", cookie.getValue());
			json.put("domain", cookie.getDomain());
			json.put("path", cookie.getPath());
			json.put("secure", cookie.isSecure());
			json.put("version", cookie.getVersion());
			// A session cookie is saved without an expiry and reloads without one, so it never
			// counts as expired.
			if (cookie.getExpiryDate() != null)
				json.put("expiry", cookie.getExpiryDate().getTime());
		} catch (JSONException e) {
			Log.e("PersistentCookieStore", e.toString());
		}
		return json.toString();
	}

	private static Cookie decodeCookie(String saved) throws JSONException {
		JSONObject json = new JSONObject(saved);
		// name, secure and version must be present or JSONException is thrown; value, domain and
		// path may be missing and then become null.
		BasicClientCookie cookie = new BasicClientCookie(json.getString("name"), json.optString("value", null));
		cookie.setDomain(json.optString("domain", null));
		cookie.setPath(json.optString("path", null));
		cookie.setSecure(json.getBoolean("secure"));
		cookie.setVersion(json.getInt("version"));
		if (json.has("expiry"))
			cookie.setExpiryDate(new Date(json.getLong("expiry")));
		return cookie;
	}
}
