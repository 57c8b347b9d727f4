/*
 * Models one story within a section, built from a feed JSON entry or a database row and written
 * back through ContentValues with matching column names. parseStoryJson only builds the object and
 * returns null when a required field is missing; unlike the section parser it neither downloads
 * images nor writes to the database. The image getters look up the parent section by sectionId and
 * load the file at the path RegHelper derives from that section and this story.
 */
package nz.co.valdavio.regionals.data.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import java.io.Serializable;
import java.util.Random;

import nz.co.valdavio.regionals.data.RegDatabaseHelper;
import nz.co.valdavio.regionals.manager.RegHelper;
import nz.co.valdavio.regionals.util.SmudgeAndroidNotificationCenter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegStory implements Serializable, SmudgeAndroidNotificationCenter.NotificationCenterObserver {

	private static final long serialVersionUID = -8337213419727669938L;

	public static final String REG_STORY_EXTRA = "regstoryextra";

	public int imageCount;
	public String id;
	public String sectionId;
	public String strapImageId;
	public String slugline, author, headline, source, detailLink,
			mainStoryBody, imageLink, imageName;
	private int mIndex;

	/**
	 * Reads the row at the cursor's current position; strapImageId and source are filled only
	 * here, never by parseStoryJson.
	 */
	public static RegStory createStoryFromCursorQuery(Cursor cursor) {
		RegStory story = new RegStory();

		story.id = cursor.getString(cursor
				.getColumnIndex("storyid"));
		story.sectionId = cursor
				.getString(cursor
						.getColumnIndex("storysectionid"));
		story.strapImageId = cursor
				.getString(cursor
						.getColumnIndex("storystrapimageid"));
		story.slugline = cursor
				.getString(cursor
						.getColumnIndex("storyslugline"));
		story.author = cursor
				.getString(cursor
						.getColumnIndex("storyauthor"));
		story.headline = cursor
				.getString(cursor
						.getColumnIndex("storyheadline"));
		story.source = cursor
				.getString(cursor
						.getColumnIndex("storysource"));
		story.detailLink = cursor
				.getString(cursor
						.getColumnIndex("storydetaillink"));
		story.mainStoryBody = cursor
				.getString(cursor
						.getColumnIndex("storymainstorybody"));
		story.imageLink = cursor
				.getString(cursor
						.getColumnIndex("storyimagelink"));
		story.imageName = cursor
				.getString(cursor
						.getColumnIndex("storyimagename"));
		story.mIndex = cursor.getInt(cursor
				.getColumnIndex("storyindex"));
		story.imageCount = cursor.getInt(cursor
				.getColumnIndex("storyimagecount"));
		return story;
	}

	public static RegStory parseStoryJson(JSONObject storyJson, RegSection section, int arrayIndex) {
		RegStory story = new RegStory();

		boolean success = true;
		
		try {
			// id, title, content with its $t text, and links are required, and a missing one sends
			// control to the catch and a null return; author and summary are optional.
			story.id = storyJson.getString("id");
			story.mIndex = arrayIndex;
			story.sectionId = section.id;
			story.headline = storyJson.getString("title");
			JSONObject contentObj = storyJson.getJSONObject("content");
			story.mainStoryBody = contentObj.getString("$t");
			JSONObject authorObject = storyJson.optJSONObject("author");
			if (authorObject != null) {
				story.author = authorObject.optString("name");	
			}
			JSONObject summaryObject = storyJson.optJSONObject("summary");
			if (summaryObject != null) {
				story.slugline = summaryObject.optString("$t");
			}
			// Link order matters: alternate and img.video set detailLink outright, and the first
			// img.gallery link replaces it too, while later gallery links append with a <url>
			// separator. For example, gallery links a then b give a<url>b and imageCount 2; an
			// alternate link after them would overwrite the joined list but leave the count at 2.
			boolean firstGalleryImage = true;
			int imageCount = 0;
			JSONArray linkArray = storyJson.getJSONArray("links");
			for (int i = 0; i < linkArray.length(); i++) {
				JSONObject link = linkArray.getJSONObject(i);
				String rel = link.getString("rel");
				String href = link.getString("href");
				if (rel.equals("alternate")) {
					story.detailLink = href;
				} else if (rel.equals("img.main")) {
					story.imageLink = href;
				} else if (rel.equals("img.video")) {
					story.detailLink = href;
				} else if (rel.equals("img.gallery")) {
					if (firstGalleryImage) {
						story.detailLink = href;
					} else {
						story.detailLink += "<url>" + href;
					}
					firstGalleryImage = false;
					imageCount++;
				}
			}
			story.imageCount = imageCount;
			// The image name is the text after the last slash, e.g. /img/pic.jpg gives pic.jpg; a
			// link ending in a slash or with no slash leaves imageName null.
			if (story.imageLink != null) {
				int index = story.imageLink.lastIndexOf("/");
				if (index != -1) {
					if (story.imageLink.length() > index + 1)
						story.imageName = story.imageLink.substring(index + 1);
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
			success = false;
		}
		
		if (!success) { 
			return null;
		}
		
		return story;
	}

	public ContentValues getContentValues() {
		ContentValues storyValues = new ContentValues();
		storyValues.put("storyid", id);
		storyValues.put("storysectionid",
				sectionId);
		storyValues.put("storyindex", mIndex);
		storyValues.put("storystrapimageid",
				strapImageId);
		storyValues.put("storyslugline", slugline);
		storyValues.put("storyauthor", author);
		storyValues.put("storyheadline", headline);
		storyValues.put("storysource", source);
		storyValues.put("storydetaillink",
				detailLink);
		storyValues.put("storymainstorybody",
				mainStoryBody);
		storyValues
				.put("storyimagelink", imageLink);
		storyValues
				.put("storyimagename", imageName);
		storyValues.put("storyimagecount",
				imageCount);

		return storyValues;
	}

	public String getStoryImageAsynchronous(final Context context) {
		// Same key scheme as RegSection: id plus a random int, returned before the task runs so
		// the caller can listen for it.
		final String notificationKey = id
				+ new Random().nextInt(Integer.MAX_VALUE);
		AsyncTask<Void, Void, Bitmap> task = new AsyncTask<Void, Void, Bitmap>() {
			@Override
            protected Bitmap doInBackground(Void... params) {
				// The parent section lookup hits the database, so it runs in the background; the
				// bitmap, null or not, is posted from onPostExecute on the main thread.
				RegSection parentSection = RegDatabaseHelper
						.retrieveSectionForId(context, sectionId);
				Bitmap returnBitmap = RegHelper
						.loadBitmapFromFile(RegHelper.getStoryImagePath(
								context, parentSection, RegStory.this));
				return returnBitmap;
			}

			@Override
			protected void onPostExecute(Bitmap result) {
				SmudgeAndroidNotificationCenter.postNotification(
						notificationKey, result);
				super.onPostExecute(result);
			}
		};
		task.execute();

		return notificationKey;
	}

	/**
	 * Performs the same database lookup and file read on the calling thread.
	 */
	public Bitmap getStoryImageSynchronous(Context context) {
		RegSection parentSection = RegDatabaseHelper.retrieveSectionForId(
				context, sectionId);
		Bitmap toReturn = RegHelper.loadBitmapFromFile(RegHelper
				.getStoryImagePath(context, parentSection, this));

		return toReturn;
	}

}
