/*
 * Models one content section as read from a feed JSON object or a database row, and as written
 * back through ContentValues under the same column names. parseSectionJson fills the fields,
 * caches the section's logo on disk and stores the row. The image getters later read that cached
 * file, choosing the normal or 2x URL by RegConfig.use2xImages. The asynchronous getter returns a
 * key at once and posts the bitmap under that key when loading ends. A static list of ids, shared
 * by all instances, marks which sections are mid-refresh.
 */
package nz.co.valdavio.regionals.data.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Random;

import nz.co.valdavio.regionals.data.RegDatabaseHelper;
import nz.co.valdavio.regionals.data.RegURIs;
import nz.co.valdavio.regionals.manager.RegAPIManager;
import nz.co.valdavio.regionals.manager.RegHelper;
import nz.co.valdavio.regionals.util.SmudgeAndroidHelper;
import nz.co.valdavio.regionals.util.SmudgeAndroidNotificationCenter;

import org.apache.http.client.HttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegSection implements Serializable {

	private static final long serialVersionUID = 1909197720496435274L;

	public static final String REG_SECTION_EXTRA = "regsectionextra";

	/**
	 * Set from the title when parsed from JSON, so two sections with the same title share an id
	 * and an updating flag.
	 */
	public String id;
	public String title;
	public String contentUrl;
	public String imageUrl;
	public String imageUrl2x;
	public String ad_category;
	public String ad_zone;
	public String contentType;

	public int color1;
	public int color2;

	private int mIndex;

	// List to prevent section refresh duplicates
	private static final ArrayList<String> sectionsCurrentlyUpdating = new ArrayList<String>();

	/**
	 * Reads the row at the cursor's current position, so the caller must move the cursor to a row
	 * first; column names match getContentValues, so a section round-trips unchanged.
	 */
	public static RegSection createSectionFromCursorQuery(Cursor cursor) {
		RegSection section = new RegSection();
		section.id = cursor.getString(cursor
				.getColumnIndex("sectionid"));
		section.title = cursor
				.getString(cursor
						.getColumnIndex("sectiontitle"));
		section.contentUrl = cursor
				.getString(cursor
						.getColumnIndex("sectionurl"));
		section.imageUrl = cursor
				.getString(cursor
						.getColumnIndex("sectionimageurl"));
		section.imageUrl2x = cursor
				.getString(cursor
						.getColumnIndex("sectionimageurl2X"));
		section.ad_category = cursor
				.getString(cursor
						.getColumnIndex("sectionadcategory"));
		section.ad_zone = cursor
				.getString(cursor
						.getColumnIndex("sectionadzone"));
		section.mIndex = cursor
				.getInt(cursor
						.getColumnIndex("sectionindex"));
		section.color1 = cursor
				.getInt(cursor
						.getColumnIndex("sectioncolor1"));
		section.color2 = cursor
				.getInt(cursor
						.getColumnIndex("sectioncolor2"));
		section.contentType = cursor
				.getString(cursor
						.getColumnIndex("sectioncontenttype"));
		return section;
	}

	/**
	 * Returns null if a required field ("title" or "links", or "rel"/"href" in a link) is missing.
	 * Only a section that parses gets its image downloaded and is written to the database.
	 */
	public static RegSection parseSectionJson(Context context,
			HttpClient httpClient, JSONObject sectionJson, int arrayIndex) {
		boolean success = true;

		RegSection section = new RegSection();

		try {
			// The title doubles as the id; no separate id field is read.
			section.id = sectionJson.getString("title");
			section.mIndex = arrayIndex;
			section.title = sectionJson.getString("title");
			section.contentType = sectionJson.optString("contentType");
			JSONArray linksArray = sectionJson.getJSONArray("links");
			// A later link with the same rel overwrites an earlier one, and other rels are
			// ignored, so a section without logo links keeps null image URLs.
			for (int i = 0; i < linksArray.length(); i++) {
				JSONObject link = linksArray.getJSONObject(i);
				String rel = link.getString("rel");
				String href = link.getString("href");
				if (rel.equals("fdp:content")) {
					section.contentUrl = href;
				} else if (rel.equals("img:logo")) {
					section.imageUrl = href;
				} else if (rel.equals("img:logo@2x")) {
					section.imageUrl2x = href;
				}
			}
			// The keys array is optional and leaves the ad fields null when absent, but an entry
			// lacking name or value fails the whole parse.
			JSONArray advertsArray = sectionJson.optJSONArray("keys");
			if (advertsArray != null) {
				for (int i = 0; i < advertsArray.length(); i++) {
					JSONObject advertKey = advertsArray.getJSONObject(i);
					String advName = advertKey.getString("name");
					String advValue = advertKey.getString("value");
					if (advName.equals("ad_zone")) {
						section.ad_zone = advValue;
					} else if (advName.equals("ad_category")) {
						section.ad_category = advValue;
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			success = false;
		}

		// Only a fully parsed section gets its image and is written.
		if (!success) {
			return null;
		}

		// The caller waits on the image download before the row is stored.
		section.downloadSectionImageIfNeeded(context, httpClient);
		RegDatabaseHelper.addSectionToDatabase(context, section);

		return section;
	}

	public void downloadSectionImageIfNeeded(Context context,
			HttpClient httpClient) {
		String sectionImageUrl;

		// The same choice is made in both image getters, so they find the file saved here only
		// while this flag keeps its value.
		if (RegConfig.use2xImages) {
			sectionImageUrl = imageUrl2x;
		} else {
			sectionImageUrl = imageUrl;
		}

		String filename = SmudgeAndroidHelper
				.getFilenameFromUrl(sectionImageUrl);

		String sectionImagePath = RegHelper.getSectionImagePath(context);
		String fullPath = sectionImagePath + filename;
		File file = new File(fullPath);

		// An existing file counts as cached, so each filename is fetched once; if the download
		// yields null nothing is saved and the next call tries again.
		if (!file.exists()) {
			SmudgeAndroidHelper.createPathIfNotExist(sectionImagePath);

			Bitmap bitmap = RegAPIManager.downloadImage(context,
					RegURIs.GetImageUri(sectionImageUrl), httpClient);

			if (bitmap != null) {
				RegHelper.saveBitmapToFile(fullPath, bitmap);
			}
		}
	}

	/**
	 * color1 and color2 are never set by the JSON parser, so a freshly parsed section stores 0 for
	 * both.
	 */
	public ContentValues getContentValues() {
		ContentValues sectionValues = new ContentValues();
		sectionValues.put("sectionid", id);
		sectionValues.put("sectiontitle", title);
		sectionValues
				.put("sectionurl", contentUrl);
		sectionValues.put("sectionimageurl",
				imageUrl);
		sectionValues.put("sectionimageurl2X",
				imageUrl2x);
		sectionValues.put("sectionadcategory",
				ad_category);
		sectionValues.put("sectionadzone",
				ad_zone);
		sectionValues
				.put("sectioncolor1", color1);
		sectionValues
				.put("sectioncolor2", color2);
		sectionValues.put("sectionindex", mIndex);
		sectionValues.put(
				"sectioncontenttype",
				contentType);
		return sectionValues;
	}

	public String getSectionImageAsynchronous(final Context context) {
		// The key is the id plus a random non-negative int, e.g. News and 4821 give News4821, so
		// repeated requests for one section get distinct keys.
		final String notificationKey = id
				+ new Random().nextInt(Integer.MAX_VALUE);
		AsyncTask<Void, Void, Bitmap> task = new AsyncTask<Void, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... params) {
				String sectionImageUrl;
				if (RegConfig.use2xImages) {
					sectionImageUrl = imageUrl2x;
				} else {
					sectionImageUrl = imageUrl;
				}

				// Reads only the cached file written by downloadSectionImageIfNeeded; nothing is
				// downloaded here.
				Bitmap returnBitmap = RegHelper.loadBitmapFromFile(RegHelper
						.getSectionImagePath(context)
						+ SmudgeAndroidHelper
								.getFilenameFromUrl(sectionImageUrl));
				return returnBitmap;
			}

			@Override
			protected void onPostExecute(Bitmap result) {
				// onPostExecute runs on the main thread, and the result is posted as is, null
				// included.
				SmudgeAndroidNotificationCenter.postNotification(
						notificationKey, result);
				super.onPostExecute(result);
			}
		};
		task.execute();

		return notificationKey;
	}

	public Bitmap getSectionImageSynchronous(Context context) {
		String sectionImageUrl;
		if (RegConfig.use2xImages) {
			sectionImageUrl = imageUrl2x;
		} else {
			sectionImageUrl = imageUrl;
		}

		Bitmap toReturn = RegHelper.loadBitmapFromFile(RegHelper
				.getSectionImagePath(context)
				+ SmudgeAndroidHelper.getFilenameFromUrl(sectionImageUrl));
		return toReturn;
	}

	public boolean isContact() {
		return contentType != null
				&& contentType.equals("application/vnd.fairfax.webview");
	}

	public boolean isGallery() {
		return contentType != null
				&& contentType.equals("application/vnd.fairfax.photos");
	}

	public boolean isVideo() {
		return contentType != null
				&& contentType.equals("application/vnd.fairfax.videos");
	}
	
	public boolean isGalleryOrVideo() {
		return isGallery() || isVideo();
	}

	public boolean isWeather() {
		return contentType != null
				&& contentType.equals("application/vnd.fairfax.weather");
	}

	/**
	 * True while the id is in the shared list, whichever instance added it.
	 */
	public boolean isCurrentlyUpdating() {
		return sectionsCurrentlyUpdating.contains(id);
	}

	/**
	 * remove(Object) drops the single entry, and removing an absent id does nothing.
	 */
	public void setIsCurrentlyUpdating(boolean updating) {
		if (updating) {
			if (!sectionsCurrentlyUpdating.contains(id)) {
				sectionsCurrentlyUpdating.add(id);
			}
		} else {
			sectionsCurrentlyUpdating.remove(id);
		}
	}

}
