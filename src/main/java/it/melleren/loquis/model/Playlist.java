/*
 * Holds one playlist parsed from a server JSON object, plus its list of Poi items and helpers for
 * the display name, ownership, verification, web link and content type. The JSON constructor reads
 * each field on its own and falls back to empty, zero or null values when a field is missing or
 * has the wrong type, so a partial object still builds.
 */
package it.melleren.loquis.model;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Observable;

import org.json.JSONArray;
import org.json.JSONObject;

public class Playlist extends Observable {

	public Integer playlistId;
	private String date_added;
	public String title;
	public String description;
	public String picture_hd;
	public String picture_720;
	public String picture_280;
	public String picture_280_1;
	public String picture_280_2;
	public String color;
	public String username;
	public String userPicture140;
	public boolean verified;
	public String channelType;
	public Integer userId;
	public JSONObject item;
	public int poi_count;
	public int poi_around_count;
	public int follower_count;
	public float distance;
	public boolean follow;
	public String link;
	public String author;
	public JSONArray followers;
	private Context context;
	public int isSpotlightd = 0;
	public String sortMode;
	public boolean isPublic;

	boolean loading = false;

	public final ArrayList<Poi> poiList = new ArrayList<Poi>();

	/**
	 * Blank playlist with id 0 and an empty title and description; other fields keep Java
	 * defaults.
	 */
	public Playlist() {

		playlistId = 0;
		title = "";
		description = "";
	}

	public Playlist(final JSONObject item) {

		this.item = item;

		playlistId = item.optInt("id");
		followers = new JSONArray();

		title = item.optString("title");

		description = item.optString("subtitle");
		// The server may send the literal text "null"; it is shown as empty.
		if (description.equals("null")) description = "";

		picture_hd = null;
		// One try covers all three pictures, so if picture_280 is missing, picture_hd and
		// picture_720 are never read and stay null.
		try {
			picture_280 = item.getString("picture_280");
			picture_hd = item.getString("picture_hd");
			picture_720 = item.getString("picture_720");
		} catch (Exception e) {
		}
		try {
			picture_280_1 = item.getJSONObject("random_loquis_picture_1").getString("picture_280");
			picture_280_2 = item.getJSONObject("random_loquis_picture_2").getString("picture_280");
		} catch (Exception e) {
		}

		color = "008aab";

		username = "";
		try {
			JSONObject pluser = item.getJSONObject("user");
			username = (String) pluser.get("name");
			// userId stays null when there is no user object, which makes isMine and the id check
			// in isVerified false.
			userId = pluser.optInt("id");
		}
		catch (Exception e) {
			username = "";
		}

		try {
			userPicture140 = item.getJSONObject("user").getString("picture_140");
		} catch (Exception e) {
		}

		date_added = item.optString("date_added");

		verified = item.optInt("verified")==1;

		try {
			author = (String) item.get("author");
		}
		catch (Exception e) {
			author = "";
		}
		try {

			link = (String) item.get("link");
		}
		catch (Exception e) {
			link = "";
		}
		try {
			poi_count = item.optInt("loquis");
		}
		catch (Exception e) {
			poi_count = 0;
		}


		try {
			follower_count = item.optInt("followers");
		}
		catch (Exception e) {
			follower_count = 0;
		}

		poi_around_count = 0;

		try {
			// optString returns "" for a missing key, and parseFloat("") throws, so a missing
			// distance ends as 0 through the catch.
			String distanceString = item.optString("distance");
			
			distance = 0;
			if (distanceString != null)
				distance = Float.parseFloat(distanceString);

		} catch (Exception e) {
			distance = 0;
		}

		try {
			isSpotlightd = item.optInt("spotlight");
		} catch (Exception e) {
		}

		try {
			// A missing or non-string sort_mode gives "default".
			sortMode = (String) item.get("sort_mode");
		}
		catch (Exception e) {
			sortMode = "default";
		}

		follow = item.optBoolean("follow");
		isPublic = item.optBoolean("public");

	}

	public String getAuthorName() {

		// Returns the author with "%20" turned into spaces and stores that back into author;
		// otherwise the username if it is non-empty, else "".
		if (author!=null && author.length()>0) {
			author = author.replace("%20", " ");
			return author;
		}
		if (username!=null && username.length()>0)
			return username;
		else
			if (username!=null && username.toLowerCase().equals("null")) {

			} else {

			}

		return "";
	}

	public boolean isMine() {

		UserManager sm = UserManager.getInstance();

		if (!sm.logged())
			return false;
		else
		{
			// True only for a logged-in user whose id matches this playlist's userId.
			if (this.userId != null && this.userId == sm.userId())
				return true;
			else
				return false;

		}

	}


	public boolean isVerified() {

		// User id 1 counts as verified whatever the verified flag says.
		if ((this.userId!=null && this.userId==1)||this.verified)
			return true;
		else
			return false;

	}

	public String logo() {
		return picture_hd;
	}

	public String permalink() {

		try {
			String titleLink = this.title;

			// Double quotes are removed before URL encoding, e.g. the title Rome "Old" Town
			// becomes "Rome+Old+Town" in the link.
			titleLink = titleLink.replace("\"", "");

			return MellerenManager.mellerenWWWUrl + "playlist/" + playlistId + "/" + URLEncoder.encode(titleLink, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			// This path uses the raw title without encoding.
			return MellerenManager.mellerenWWWUrl + "playlist/" + playlistId + "/" + title;
		}

	}

	public boolean isUGC() {

		boolean result = false;

		try {
			// The match ignores case, so "UGC" and "ugc" both count.
			result = this.channelType.toLowerCase().equals("ugc");
		}
		catch (Exception e) {
			// channeltype might be null
		}

		return result;
	}

}
