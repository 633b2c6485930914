/*
 * Persists app settings, tokens, language, blacklist, search history, notification counts and
 * several dates in one private SharedPreferences file, and keeps a shared instance whose public
 * fields mirror some of the stored values. initialize must run first with a Context, because every
 * read and write goes through it; with a null context the access throws, the catch swallows it,
 * getters return their fallback and setters store nothing. Many getters also copy the loaded value
 * into the matching field, which is how initialize fills the fields. setLanguage and setGpsMode
 * notify registered Observers, passing "language" or "gpsMode".
 */
package it.melleren.loquis.model;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Observable;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoquisSettings extends Observable {

	/**
	 * Shared instance used by initialize and getInstance; initialize replaces it on every call, so
	 * an Observer added to an earlier instance hears nothing from the new one.
	 */
	private static LoquisSettings instance = null;

	/**
	 * Name of the SharedPreferences file that holds every value in this class.
	 */
	private static final String filename = "settings";
	private static final String languageKey = "languageKey";
	private static final String blacklistKey = "blacklistKey";
	private static final String historyKey = "historyKey";
	private static final String notificationsKey = "notificationsKey";
	
	/**
	 * In-memory copy; allTokenAvailable checks these fields, not storage, so a token counts only
	 * after initialize, a getter or a setter has filled it.
	 */
	public String deviceToken;
	public String userToken;
	
	public boolean poiTapped = false;
	
	public int requestReviewVersion = 0;
	public boolean reviewAlreadyShown = false;
	public boolean dataMigrated = false;
	public boolean mapOnlyShowFollowed = false;
	
	public String version = "2.0.0";
	public String build = "1";
	public String osversion = "6.0.0";
	
	
	public Context context;
	
	/**
	 * Stays true in memory until getFirstRun or setFirstRun runs, since initialize does not load
	 * it.
	 */
	public boolean isFirstRun = true;
	public boolean skipLogin = false;
	public int skipLoginDays = 0;
	
	
	/**
	 * Creates a fresh instance bound to context and loads stored values. The getter calls are made
	 * for their side effect of filling deviceToken, userToken, dataMigrated, skipLogin,
	 * skipLoginDays and mapOnlyShowFollowed.
	 */
	public static LoquisSettings initialize(Context context) {

		instance = new LoquisSettings();
		instance.context = context;
		instance.requestReviewVersion = instance.getRequestReviewVersion();
		instance.getDeviceToken();
		instance.getUserToken();
		instance.getMigrated();
		instance.getSkipLogin();
		instance.getSkipLoginDays();
		instance.getMapOnlyShowFollowed();
		return instance;
		
	}
	
	/**
	 * Returns the current instance, or creates one with no context if initialize has not run. On
	 * such an instance getters return their fallbacks and setters only change fields.
	 */
	public static LoquisSettings getInstance() {
		
		if (instance == null) {
			
			instance = new LoquisSettings();
		}
		
		return instance;
		
	}
	
	// TOKENS
	public String getDeviceToken() {
		try {
			SharedPreferences settings = context.getSharedPreferences(LoquisSettings.filename, Context.MODE_PRIVATE);
			// A key that was never saved reads as null.
			deviceToken = settings.getString("deviceToken", null);
		} catch (Exception e) {
			return null;
		}
		
		return deviceToken;
	}
	
	public void setDeviceToken(String deviceToken) {
		try {
			this.deviceToken = deviceToken;
			SharedPreferences settings = context.getSharedPreferences(filename, Context.MODE_PRIVATE);
			SharedPreferences.Editor prefEditor = settings.edit();
			prefEditor.putString("deviceToken", deviceToken);
			// commit writes synchronously before returning, so a getter called right after sees
			// the new value.
			prefEditor.commit();
		} catch (Exception e) {
		}
	}
	
	public String getUserToken() {
		try {
			SharedPreferences settings = context.getSharedPreferences(LoquisSettings.filename, Context.MODE_PRIVATE);
			userToken = settings.getString("userToken", null);
		} catch (Exception e) {
			return null;
		}
		return userToken;
	}
	
	public void setUserToken(String userToken) {
		try {
			this.userToken = userToken;
			SharedPreferences settings = context.getSharedPreferences(filename, Context.MODE_PRIVATE);
			SharedPreferences.Editor prefEditor = settings.edit();
			prefEditor.putString("userToken", userToken);
			prefEditor.commit();
		} catch (Exception e) {
		}
	}
	
	public boolean allTokenAvailable() {
		
		// True only when both in-memory tokens are non-null.
		return userToken!=null && deviceToken != null;
	}
	
	public void setSkipLogin(boolean skipLogin) {
		try {
			this.skipLogin = skipLogin;
			SharedPreferences settings = context.getSharedPreferences(filename, Context.MODE_PRIVATE);
			SharedPreferences.Editor prefEditor = settings.edit();
			prefEditor.putBoolean("skipLogin", skipLogin);
			prefEditor.commit();
		} catch (Exception e) {
		}
		
	}
	
	public Boolean getSkipLogin() {
		try {
			SharedPreferences settings = context.getSharedPreferences(LoquisSettings.filename, Context.MODE_PRIVATE);
			// A key that was never written defaults to true, but the catch returns false, so a
			// missing key and a failed read give different results.
			skipLogin = settings.getBoolean("skipLogin", true);
		} catch (Exception e) {
			return false;
		}
		return skipLogin;
		
	}
	
	public void setSkipLoginDays(int skipLoginDays) {
		try {
			this.skipLoginDays = skipLoginDays;
			SharedPreferences settings = context.getSharedPreferences(filename, Context.MODE_PRIVATE);
			SharedPreferences.Editor prefEditor = settings.edit();
			prefEditor.putInt("skipLoginDays", skipLoginDays);
			prefEditor.commit();
		} catch (Exception e) {
		}
	}
	
	public int getSkipLoginDays() {
		try {
			SharedPreferences settings = context.getSharedPreferences(LoquisSettings.filename, Context.MODE_PRIVATE);
			// Falls back to 7 days when the key is absent and to 0 when the read fails.
			skipLoginDays = settings.getInt("skipLoginDays", 7);
		} catch (Exception e) {
			return 0;
		}
		return skipLoginDays;
	}
	
	public void setMigrated(boolean dataMigrated) {
		try {
			this.dataMigrated = dataMigrated;
			SharedPreferences settings = context.getSharedPreferences(filename, Context.MODE_PRIVATE);
			SharedPreferences.Editor prefEditor = settings.edit();
			prefEditor.putBoolean("dataMigrated", dataMigrated);
			prefEditor.commit();
		} catch (Exception e) {
		}
	}
	
	public Boolean getMigrated() {
		try {
			SharedPreferences settings = context.getSharedPreferences(LoquisSettings.filename, Context.MODE_PRIVATE);
			dataMigrated = settings.getBoolean("dataMigrated", false);
		} catch (Exception e) {
			return false;
		}
		return dataMigrated;
		
	}
	
	public void setFirstRun(boolean isFirstRun) {
		try {
			this.isFirstRun = isFirstRun;
			SharedPreferences settings = context.getSharedPreferences(filename, Context.MODE_PRIVATE);
			SharedPreferences.Editor prefEditor = settings.edit();
			prefEditor.putBoolean("isFirstRun", isFirstRun);
			prefEditor.commit();
		} catch (Exception e) {
		}
	}
	
	public Boolean getFirstRun() {
		try {
			SharedPreferences settings = context.getSharedPreferences(LoquisSettings.filename, Context.MODE_PRIVATE);
			// An absent key means first run (true); a failed read returns false.
			isFirstRun = settings.getBoolean("isFirstRun", true);
		} catch (Exception e) {
			return false;
		}
		return isFirstRun;
		
	}
	
	// LANGUAGE
	public void setLanguage(String language) {
		
		save(languageKey, language);
		
		// Observable skips notifyObservers unless setChanged was called first.
		setChanged();
		notifyObservers("language");
	}
	
	public String getLanguageShort() {
		
		// Takes the first two characters of the stored or derived code, e.g. "it_IT" gives "it".
		return getLanguage().substring(0, 2);
		
	}
	public String getDeviceLanguageShort() {
		
		return Locale.getDefault().getLanguage();
		
	}
	
	/**
	 * Builds a default from the device locale: Italian, French, Spanish, German and Portuguese map
	 * to a language_COUNTRY code, e.g. "fr" becomes "fr_FR", and any other language becomes
	 * "en_US".
	 */
	public  String getLanguage()
	{
		String language = Locale.getDefault().getLanguage();
		
		if (language.equals("it"))
			language = "it_IT";
		else if (language.equals("fr"))
			language = "fr_FR";
		else if (language.equals("es"))
			language = "es_ES";
		else if (language.equals("de"))
			language = "de_DE";
		else if (language.equals("pt"))
			language = "pt_PT";
		else
			language = "en_US";
		
		// The derived code is only the default for load, so a saved language always wins over the
		// device locale.
		return load(languageKey, language);

	}
	
	// BLACKLIST
	public void saveBlacklist(HashMap<String, HashMap<String, String>> blacklist) {
		
		// Serializes each entry as an object with its "counter" and "date" strings under the
		// entry's key, e.g. {"k":{"counter":"2",...}}. A null counter or date is left out, since
		// org.json put with a null value removes the name.
		String json = null;

		JSONObject jsonList = new JSONObject();
		Set<String> keys = blacklist.keySet();
		for (String key : keys) {
		
			HashMap<String, String> element = blacklist.get(key);
			JSONObject jsonItem = new JSONObject();
			
			try {
				jsonItem.put("counter", element.get("counter"));
				jsonItem.put("date", element.get("date"));
				jsonList.put(key, jsonItem);
			} catch (Exception e) {
			}
			
			
		}
		json = jsonList.toString();

		
		save(blacklistKey, json);
		
	}
	/**
	 * Merges the stored entries into the given map, replacing entries with the same key and
	 * keeping all others; the map is not cleared first. A missing counter or date comes back as ""
	 * through optString.
	 */
	public void restoreBlacklist(HashMap<String, HashMap<String, String>> blacklist) {
		
		String json = load(blacklistKey, "{}");
		
		try {
			JSONObject jsonBlacklist = new JSONObject(json);
			Iterator<?> keys = jsonBlacklist.keys();
			while (keys.hasNext()) {
			
			    String key = (String) keys.next();
			    JSONObject jsonItem = jsonBlacklist.optJSONObject(key);
			    HashMap<String, String> item = new HashMap<String, String>();
			    item.put("counter", jsonItem.optString("counter"));
			    item.put("date", jsonItem.optString("date"));
			    
			    blacklist.put(key, item);

			}
		} catch (Exception e) {
		}
		
		
		
	}
	public void resetBlacklist() {

		// Stores an empty object rather than removing the key, so the next restoreBlacklist adds
		// nothing.
		save(blacklistKey, "{}");
		
	}

	// SEARCH HISTORY
	public void saveSearchlist(ArrayList<String> searchList) {
		
		// Stores the list, in order, as a JSON array of strings under the literal key
		// "Searchlist".
		String json = null;

		JSONArray jsonSearchList = new JSONArray();
		for (String searchstring : searchList) {
		
			try {
				jsonSearchList.put(searchstring);
			} catch (Exception e) {
			}
		}
		json = jsonSearchList.toString();

		save("Searchlist", json);
		
	}
	public void restoreSearchlist(ArrayList<String> searchList) {
		
		// Stored strings are appended to whatever the list already holds; the de-duplication below
		// still runs if parsing fails.
		String json = load("Searchlist", "[]");

		try {
			JSONArray jsonSearchList = new JSONArray(json);
			for (int i=0; i<jsonSearchList.length(); i++)
			{
				searchList.add(jsonSearchList.getString(i));
			}
			
		} catch (Exception e) {
		}
		// Removes duplicates, including ones already in the list before the restore, keeping the
		// original order.
		LinkedHashSet<String> hs = new LinkedHashSet<String>();
		hs.addAll(searchList);
		searchList.clear();
		searchList.addAll(hs);
	}
	public void resetSearchlist() {

		String json = null;

		// Passing null makes save remove the key, so the next restore falls back to "[]" and adds
		// nothing.
		save("Searchlist", json);
		
	}
	
	// NOTIFICATIONS
	public void saveNotifications(HashMap<String, Integer> notifications) {
		
		// Stores each key with its Integer count in one JSON object; a null count drops that key.
		String json = null;

		JSONObject jsonList = new JSONObject();
		Set<String> keys = notifications.keySet();
		for (String key : keys) {
		
			Integer element = notifications.get(key);
			
			try {
				jsonList.put(key, element);
			} catch (Exception e) {
			}
			
			
		}
		json = jsonList.toString();

		
		save(notificationsKey, json);
		
	}
	
	public void restoreNotifications(HashMap<String, Integer> notifications) {
		
		// Merges stored counts into the map, replacing counts with the same key; optInt yields 0
		// for a value that is not a number.
		String json = load(notificationsKey, "{}");
		
		try {
			JSONObject jsonNotifications = new JSONObject(json);
			Iterator<?> keys = jsonNotifications.keys();
			while (keys.hasNext()) {
			
			    String key = (String) keys.next();
			    Integer item = jsonNotifications.optInt(key);
			    
			    notifications.put(key, item);

			}
		} catch (Exception e) {
		}
		
		
		
	}
	
	// SAVE / LOAD
	public void save(String key, String data) {
		
		// null data removes the key instead of storing a value. Any failure is swallowed, so
		// callers cannot tell whether the write happened.
		try {
			
			SharedPreferences saveSettings = context.getSharedPreferences(filename, Context.MODE_PRIVATE);
			SharedPreferences.Editor saveEditor = saveSettings.edit();
			
			if (data == null)
				saveEditor.remove(key);
			else
				saveEditor.putString(key, data);

			saveEditor.commit();
		} catch (Exception e) {}
		
	}
	
	public String load(String key, String defaultValue) {
		
		// Returns defaultValue both when the key is absent and when the preferences cannot be
		// read.
		try {
			SharedPreferences settings = context.getSharedPreferences(filename, Context.MODE_PRIVATE);
			return settings.getString(key, defaultValue);
		} catch (Exception e) {
			return defaultValue;
		}
	}
	
	// HISTORY
	public Date getSkipLastLoginDate() {

		// Stays null when no date was stored or the text does not parse. Dates are kept as
		// "yyyy-MM-dd", so the time of day is lost and a parsed date is midnight in the default
		// time zone.
		Date result = null;
		
		try {
			SharedPreferences settings = context.getSharedPreferences(LoquisSettings.filename, Context.MODE_PRIVATE);
			
			String lastLoginString = settings.getString("skipLastLoginDate", "");
			
			if (!lastLoginString.equals(""))
				result = new SimpleDateFormat("yyyy-MM-dd").parse(lastLoginString);
		} catch (Exception e) {
		}

		return result;
		
	}
	
	public void setSkipLastLoginDate(Date lastLoginDate) {
		
		try {
			// A null date makes format throw inside the try, so nothing is written.
			String lastLoginString = new SimpleDateFormat("yyyy-MM-dd").format(lastLoginDate);
		
			SharedPreferences settings = context.getSharedPreferences(LoquisSettings.filename, Context.MODE_PRIVATE);
			SharedPreferences.Editor prefEditor = settings.edit();
			
			prefEditor.putString("skipLastLoginDate", lastLoginString);
			prefEditor.commit();
		} catch (Exception e) {
		}
	}
	
	
	public Date getLastLoginDate() {

		// Never returns null: no stored date gives 32 days before now, and a read or parse failure
		// gives 92 days before now.
		Date result = null;
		
		try {
			SharedPreferences settings = context.getSharedPreferences(LoquisSettings.filename, Context.MODE_PRIVATE);
			
			String lastLoginString = settings.getString("lastLoginDate", "");
			
			if (lastLoginString.equals(""))
				result = moreThanOneMonthAgo();
			else
				result = new SimpleDateFormat("yyyy-MM-dd").parse(lastLoginString);
		} catch (Exception e) {
			result = moreThan3MonthAgo();
		}

		return result;
		
	}
	
	public void setLastLoginDate(Date lastLoginDate) {
		
		try {
			String lastLoginString = new SimpleDateFormat("yyyy-MM-dd").format(lastLoginDate);
		
			SharedPreferences settings = context.getSharedPreferences(LoquisSettings.filename, Context.MODE_PRIVATE);
			SharedPreferences.Editor prefEditor = settings.edit();
			
			prefEditor.putString("lastLoginDate", lastLoginString);
			prefEditor.commit();
		} catch (Exception e) {
		}

	}
	
	public Date getHistoryLastDate() {

		// Both a missing date and a read or parse failure give seven days before now.
		Date result = null;
		
		try {
			SharedPreferences settings = context.getSharedPreferences(LoquisSettings.filename, Context.MODE_PRIVATE);
			
			String lastLoginString = settings.getString("historyLastDate", "");
			
			if (lastLoginString.equals(""))
				result = oneWeekAgo();
			else
				result = new SimpleDateFormat("yyyy-MM-dd").parse(lastLoginString);
		} catch (Exception e) {
			result = oneWeekAgo();
		}

		return result;
		
	}
	
	public void setHistoryLastDate(Date historyLastDate) {
		
		try {
			String lastLoginString = new SimpleDateFormat("yyyy-MM-dd").format(historyLastDate);
			
			SharedPreferences settings = context.getSharedPreferences(LoquisSettings.filename, Context.MODE_PRIVATE);
			SharedPreferences.Editor prefEditor = settings.edit();
			
			prefEditor.putString("historyLastDate", lastLoginString);
			prefEditor.commit();
		} catch (Exception e) {
		}
		
	}
	
	private Date oneWeekAgo() {
		// Calendar.add with DATE carries across months and years, e.g. subtracting 7 from day 3 of
		// a month lands in the previous month; the current time of day is kept.
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, -7);
		return c.getTime();
	}
	private Date moreThanOneMonthAgo() {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, -32);
		return c.getTime();
	}
	
	private Date moreThan3MonthAgo() {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, -92);
		return c.getTime();
	}
	

	// INTERVAL AND REVIEW VERSION
	
	public int getInterval() {
		
		// Stays 0 when the value is unset or unreadable.
		int interval = 0;
		
		try {
			SharedPreferences settings = context.getSharedPreferences(LoquisSettings.filename, Context.MODE_PRIVATE);
			interval = settings.getInt("interval", 0);
		} catch (Exception e) {
		}
		
		return interval;
	}
	
	public void setInterval(int interval) {
		
		try {
			SharedPreferences settings = context.getSharedPreferences(LoquisSettings.filename, Context.MODE_PRIVATE);
			SharedPreferences.Editor prefEditor = settings.edit();
			
			prefEditor.putInt("interval", interval);
			prefEditor.commit();
		} catch (Exception e) {
		}
		
	}
	
	public int getRequestReviewVersion() {
		
		// Defaults to 1 when unset or unreadable. initialize copies this into the
		// requestReviewVersion field, but setRequestReviewVersion writes only storage, not the
		// field.
		int requestReviewVersion = 1;
		
		try {
			SharedPreferences settings = context.getSharedPreferences(LoquisSettings.filename, Context.MODE_PRIVATE);
			requestReviewVersion = settings.getInt("requestReviewVersion", 1);
		} catch (Exception e) {
		}
		
		return requestReviewVersion;
	}
	
	public void setRequestReviewVersion(int requestReviewVersion) {
		
		try {
			SharedPreferences settings = context.getSharedPreferences(LoquisSettings.filename, Context.MODE_PRIVATE);
			SharedPreferences.Editor prefEditor = settings.edit();
			
			prefEditor.putInt("requestReviewVersion", requestReviewVersion);
			prefEditor.commit();
		} catch (Exception e) {
		}
		
	}
	
	// GPSMODE
	
	public int getGpsMode() {
		
		// Defaults to 1 when unset or unreadable.
		int gpsMode = 1;
		
		try {
			SharedPreferences settings = context.getSharedPreferences(LoquisSettings.filename, Context.MODE_PRIVATE);
			gpsMode = settings.getInt("gpsMode", 1);
		} catch (Exception e) {
		}
		
		return gpsMode;
	}
	
	public void setGpsMode(int gpsMode) {
		
		try {
			SharedPreferences settings = context.getSharedPreferences(LoquisSettings.filename, Context.MODE_PRIVATE);
			SharedPreferences.Editor prefEditor = settings.edit();
			
			prefEditor.putInt("gpsMode", gpsMode);
			prefEditor.commit();

			// Observers are notified only after commit returns without throwing, because the
			// notify is inside the try.
			setChanged();
			notifyObservers("gpsMode");
			
		} catch (Exception e) {
		}
		
	}
	
	public void setMapOnlyShowFollowed(boolean mapOnlyShowFollowed) {
		try {
			this.mapOnlyShowFollowed = mapOnlyShowFollowed;
			SharedPreferences settings = context.getSharedPreferences(filename, Context.MODE_PRIVATE);
			SharedPreferences.Editor prefEditor = settings.edit();
			prefEditor.putBoolean("mapOnlyShowFollowed", mapOnlyShowFollowed);
			prefEditor.commit();
		} catch (Exception e) {
		}
	}
	
	public Boolean getMapOnlyShowFollowed() {
		try {
			SharedPreferences settings = context.getSharedPreferences(LoquisSettings.filename, Context.MODE_PRIVATE);
			// A missing key and a failed read both give false.
			mapOnlyShowFollowed = settings.getBoolean("mapOnlyShowFollowed", false);
		} catch (Exception e) {
			return false;
		}
		return mapOnlyShowFollowed;
		
	}
	
}
