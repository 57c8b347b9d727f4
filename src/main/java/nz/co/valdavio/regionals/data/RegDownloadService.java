/*
 * Downloads the app config with its sections, or a single section's stories, on an IntentService
 * worker thread. Callers use the static Start methods, which put a request type (and, for stories,
 * the section) into an Intent. onHandleIntent reads that type and runs DownloadSections or
 * DownloadStoriesForSection synchronously. Each download fetches JSON through RegAPIManager,
 * parses it with the model classes and writes results through RegDatabaseHelper. It then posts a
 * success or failure notification through the main-thread handler; story notification names carry
 * the section id so listeners can tell sections apart.
 */
package nz.co.valdavio.regionals.data;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;

import nz.co.valdavio.regionals.data.model.RegConfig;
import nz.co.valdavio.regionals.data.model.RegSection;
import nz.co.valdavio.regionals.data.model.RegStory;
import nz.co.valdavio.regionals.manager.RegAPIManager;
import nz.co.valdavio.regionals.util.HttpClients;
import nz.co.valdavio.regionals.util.SmudgeAndroidNotificationCenter;

import org.apache.http.client.HttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegDownloadService extends IntentService
{
	private HttpClient mClient;
	private Handler mMainThreadHandler;
	// especially for pulling down the config and sections
	private static final String SECTIONS_UPDATED_NOTIFICATION = "ALLSECTIONSUPDATED";
	private static final String SECTIONS_FAILED_NOTIFICATION = "ALLSECTIONSFAILED";
	/**
	 * Set true when a sections download starts, from either the static starter or
	 * DownloadSections; the failure path clears it on the main thread.
	 */
	public static boolean isDownloadingSections = false;
	
	public static String getConfigAndSectionsReceivedNotification()
	{
		return SECTIONS_UPDATED_NOTIFICATION;
	}
	
	public static String getConfigAndSectionsFailedNotification()
	{
		return SECTIONS_FAILED_NOTIFICATION;
	}
	
	private static final String STORIES_UPDATED_NOTIFICATION = "STORIESUPDATEDFORSECTION";
	
	/**
	 * Appends the section id to the base name, e.g. section id 7 gives STORIESUPDATEDFORSECTION7,
	 * so each listener hears only its own section.
	 */
	public static String getStoriesReceivedNotificationForSection(RegSection section)
	{
		return STORIES_UPDATED_NOTIFICATION + section.id;
	}
	
	private static final String STORY_UPDATED_NOTIFICATION = "INDIVIDUALSTORYUPDATED";
	
	public static String getStoryUpdatedNotificationForStory(RegStory story)
	{
		return STORY_UPDATED_NOTIFICATION + story.id;
	}
	
	/// For communicating with Service
	private static final String SERVICE_REQUEST_TYPE = "servicerequesttype";
	/**
	 * Values of the SERVICE_REQUEST_TYPE extra; onHandleIntent treats a missing extra as a
	 * sections request.
	 */
	private static final int SERVICE_REQUEST_TYPE_SECTIONS = 0;
	private static final int SERVICE_REQUEST_TYPE_STORIES = 1;
	
	//public and give a context
	public static void StartServiceToDownloadConfigAndSections(Context context) {
		isDownloadingSections = true;
		Intent intent = new Intent(context, RegDownloadService.class);
		intent.putExtra(SERVICE_REQUEST_TYPE, SERVICE_REQUEST_TYPE_SECTIONS);
		context.startService(intent);
	}
	
	private static final String REG_SECTION_EXTRA = "regsectionextra";
	
	//public and give a context and a section
	public static void StartServiceToDownloadNewsForSection(Context context, RegSection section) {
		// The flag is set as soon as this call returns, before the queued request runs on the
		// worker.
		section.setIsCurrentlyUpdating(true);
		Intent intent = new Intent(context, RegDownloadService.class);
		intent.putExtra(SERVICE_REQUEST_TYPE, SERVICE_REQUEST_TYPE_STORIES);
		// Stored as a Serializable extra, which onHandleIntent casts back from
		// getSerializableExtra.
		intent.putExtra(REG_SECTION_EXTRA, section);
		context.startService(intent);
	}
	
	public RegDownloadService(String name)
	{
		super(name);
	}
	
	public RegDownloadService()
	{
		super("RegDownloadService");
		
		// A Handler built with no Looper binds to the constructing thread, which for an Android
		// service is the main thread, so the notification runnables below run there rather than on
		// the worker.
		mMainThreadHandler = new Handler();
		mClient = HttpClients.createHttpClient("regionals", "1.0");
	}
	
	public void DownloadSections()
	{
		isDownloadingSections = true;
		
		// doInBackground is called directly instead of execute, so the body runs synchronously on
		// the calling thread and the method returns only after the notification has been queued.
		new AsyncTask<Void, Void, Void>()
		{
			@Override
			protected Void doInBackground(Void... params)
			{
				ArrayList<RegSection> newSections = new ArrayList<RegSection>();
				
				String jsonBody = RegAPIManager.downloadSections(mClient, RegDownloadService.this);
				
				boolean success = true;
				
				try
				{
					// An empty body (nothing changed) skips parsing and brings back the saved config,
					// succeeding only if one was saved; no sections came down, so the prune below is
					// skipped.
					if (jsonBody != null && !jsonBody.equals(""))
					{
						// The config sits under entry; a malformed body or a missing entry or
						// sections key throws JSONException, which the outer catch turns into a
						// failure.
						JSONObject configJSON = new JSONObject(jsonBody).getJSONObject("entry");
						
						boolean parsedConfig = true;
						try
						{
							// A false result or an exception marks the run failed, but the
							// sections are still parsed and collected.
							parsedConfig = RegConfig.parseConfigJson(RegDownloadService.this, mClient, configJSON);
							RegConfig.saveConfig(RegDownloadService.this);
							success = (success && parsedConfig);
						}
						catch (Exception e)
						{
							e.printStackTrace();
							success = false;
						}
						JSONArray sectionsJSONArray = configJSON.getJSONArray("sections");
						for (int i = 0; i < sectionsJSONArray.length(); i++)
						{
							JSONObject sectionJSONObject = sectionsJSONArray.getJSONObject(i);
							RegSection section = RegSection.parseSectionJson(RegDownloadService.this, mClient, sectionJSONObject, i);
	
							// A section that fails to parse is left out of newSections and fails
							// the whole run, which also blocks the prune below.
							boolean parsedSection = section != null;
							if (parsedSection)
							{
								newSections.add(section);
							}
							success = (success && parsedSection);
						}
					}
					else if(jsonBody == null)
					{
						success = false;
						Log.e("ERROR", "JSON BODY WAS NULL");
					}
					else
					{
						RegConfig.loadConfig(RegDownloadService.this);
						success = RegConfig.theConfig != null;
					}
					// means all sections were pulled down and saved
					// which means its safe to delete any sections that are not
					// in the sections array, as they were probably deleted
					if (success && newSections.size() > 0)
					{
						RegDatabaseHelper.removeSectionsNotInList(RegDownloadService.this, newSections);
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
					success = false;
					Log.e("failed", jsonBody);
				}
				
				if (success)
				{
					// Sections notifications carry a null payload, so listeners tell success from
					// failure by the notification name alone.
					SectionsUpdated();
				}
				else
				{
					SectionsFailed();
				}
				return null;
			}
		}.doInBackground((Void) null);
	}

	
	public void DownloadStoriesForSection(RegSection section)
	{
		section.setIsCurrentlyUpdating(true);
		// runs here, on the service's worker thread, so the service lives until it ends
		new AsyncTask<Void, Void, Void>()
		{
			@Override
			protected Void doInBackground(Void... params)
			{
				ArrayList<RegStory> newStories = new ArrayList<RegStory>();
				String jsonBody = RegAPIManager.downloadStoriesForSection(section, mClient, RegDownloadService.this);
				boolean success = true;
				
				// A null body fails. An empty body leaves success true with no stories, so nothing
				// is saved or pruned and listeners get a success notification.
				if (jsonBody != null && !jsonBody.equals(""))
				{
					JSONArray storiesJSONArray = null;
					try
					{
						// A body without an entries array leaves storiesJSONArray null, which
						// fails the run below.
						storiesJSONArray = new JSONObject(jsonBody).getJSONArray("entries");
					}
					catch (JSONException e1)
					{
						e1.printStackTrace();
					}
					if (storiesJSONArray != null)
					{
						for (int i = 0; i < storiesJSONArray.length(); i++)
						{
							JSONObject storyJSONObject = null;
							try
							{
								storyJSONObject = storiesJSONArray.getJSONObject(i);
							}
							catch (JSONException e)
							{
								e.printStackTrace();
							}
							RegStory regStory = RegStory.parseStoryJson(storyJSONObject, section, i);
	
							// A story that fails to parse is left out of newStories and fails the
							// run, so the prune below is skipped.
							boolean parsedStory = regStory != null;
							if (parsedStory)
							{
								newStories.add(regStory);
							}

							RegDatabaseHelper.addStoriesToDatabase(RegDownloadService.this, newStories);
							success = (success && parsedStory);
						}
					}
					else
					{
						success = false;
					}
				}
				else if(jsonBody == null)
				{
					success = false;
					Log.e("ERROR", "JSON BODY WA NULL");
				}

				section.setIsCurrentlyUpdating(false);
				// if they were all parsed successfully
				// that means all stories in list have been saved in db
				// which means its safe to delete any stories that are not in the stories array, as they were probably deleted
				if (success)
				{
					// only remove old stories when new ones came down
					if (newStories.size() > 0)
					{
						RegDatabaseHelper.removeStoriesNotInListForSection(RegDownloadService.this, newStories, section);
					}
					NewsUpdatedForSection(section, true);
				}
				else
				{
					NewsUpdatedForSection(section, false);
				}
				return null;
			}
		}.doInBackground((Void) null);
	}
	
	private void NewsUpdatedForSection(final RegSection section, final boolean success)
	{
		// The Boolean success travels as the notification payload; the updating flag is cleared
		// again here on the main thread.
		mMainThreadHandler.post(new Runnable(){
			@Override
			public void run()
			{
				section.setIsCurrentlyUpdating(false);
				SmudgeAndroidNotificationCenter.postNotification(getStoriesReceivedNotificationForSection(section), success);
			}
		});
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Any type other than the two known values falls through the switch and does nothing.
		int requestType = intent.getIntExtra(SERVICE_REQUEST_TYPE, SERVICE_REQUEST_TYPE_SECTIONS);
		switch (requestType)
		{
			case SERVICE_REQUEST_TYPE_SECTIONS:
				DownloadSections();
				break;
			case SERVICE_REQUEST_TYPE_STORIES:
				DownloadStoriesForSection((RegSection) intent.getSerializableExtra(REG_SECTION_EXTRA));
				break;
		}
	}
	
	private void SectionsFailed()
	{
		mMainThreadHandler.post(new Runnable(){
			@Override
			public void run()
			{
				SmudgeAndroidNotificationCenter.postNotification(getConfigAndSectionsFailedNotification(), null);
				isDownloadingSections = false;
			}
		});
	}

	private void SectionsUpdated()
	{
		mMainThreadHandler.post(new Runnable(){
			@Override
			public void run()
			{
				SmudgeAndroidNotificationCenter.postNotification(getConfigAndSectionsReceivedNotification(), null);
			}
		});
	}
}
