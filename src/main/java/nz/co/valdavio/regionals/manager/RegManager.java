package nz.co.valdavio.regionals.manager;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

import nz.co.valdavio.regionals.R;
import nz.co.valdavio.regionals.data.RegDatabaseHelper;
import nz.co.valdavio.regionals.data.model.RegSection;
import nz.co.valdavio.regionals.data.model.RegStory;
import nz.co.valdavio.regionals.util.SmudgeAndroidHelper;
import nz.co.valdavio.regionals.util.SmudgeAndroidNotificationCenter;

import org.apache.commons.io.IOUtils;

/**
 * Process-wide static state for the current section, story and weather. Only the ids are stored;
 * the full objects are re-read from the database when needed.
 */
public class RegManager {

    public static boolean isCheckingUpdates = false;

    // important notifications
    public static final String SECTION_CHANGED_NOTIFICATION = "sectionchangednotification";
    public static String WEATHER_UPDATE_NOTIFICATION = "weatherupdatenotification";

    // current selected section
    private static String currentSection = null;
    private static RegSection cachedCurrentSection = null;

    // current selected story
    private static String currentStory = null;
    private static RegStory cachedCurrentStory = null;

    // current weather info
    private static RegAPIManager.WeatherObject latestWeather;

    // helper for getting package name
	public static String getPackageName(Context context) {
	    // grab the resource
	    InputStream is = context.getResources().openRawResource(R.raw.ffxregionals_info);
	    
	    // convert to a string
	    String plist_xml = null;
	    try {
            // If reading fails, plist_xml stays null and is passed on to the plist lookup as is.
            plist_xml = IOUtils.toString(is);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            IOUtils.closeQuietly(is);
        }
	    
	    // grab the package
	    String package_name = SmudgeAndroidHelper.getPlistString("CFBundleIdentifier", plist_xml);
	    
	    return package_name;
	}
	
	// utils to fake being a bit like regular globals

    // current section
    public static RegSection getCurrentSection(Context context) {
        // get it from the DB if our cross-checkers fail
        if (RegManager.cachedCurrentSection == null || !RegManager.cachedCurrentSection.id.equals(RegManager.currentSection)) {
            // The cached object is reused only while its id matches the selected id. So a setter
            // only has to change the id, and the next call reloads the object.
            RegManager.cachedCurrentSection = RegDatabaseHelper.retrieveSectionForId(context, RegManager.currentSection);
        }
        return RegManager.cachedCurrentSection;
    }

    public static String getCurrentSectionId() {
        return RegManager.currentSection;
    }

    // current story
    public static RegStory getCurrentStory(Context context) {
        // get it from the DB if our cross-checkers fail
        if (RegManager.cachedCurrentStory == null || !RegManager.cachedCurrentStory.id.equals(RegManager.currentStory)) {
            // Same id check as for sections; changing currentStory alone forces a database reload
            // here.
            RegManager.cachedCurrentStory = RegDatabaseHelper.retrieveStoryForId(context, RegManager.currentStory);
        }
        return RegManager.cachedCurrentStory;
    }

    public static String getCurrentStoryId() {
        return RegManager.currentStory;
    }

    // current weather
    public static RegAPIManager.WeatherObject getLatestWeather() {
        return RegManager.latestWeather;
    }

    // setters
    public static void setCurrentSection(RegSection currentSection) {
        // The cached section is not replaced here. The id mismatch makes the next
        // getCurrentSection reload it.
        RegManager.currentSection = currentSection.id;

        // notify anyone who cares
        SmudgeAndroidNotificationCenter.postNotification(SECTION_CHANGED_NOTIFICATION ,currentSection);
    }

    public static void setCurrentStory(RegStory currentStory) {
        RegManager.currentStory = currentStory.id;
    }

    public static void setLatestWeather(RegAPIManager.WeatherObject latestWeather) {
        // latestWeather is assigned before the notification is posted, so observers read it.
        RegManager.latestWeather = latestWeather;

        SmudgeAndroidNotificationCenter.postNotification(WEATHER_UPDATE_NOTIFICATION, null);
    }
}
