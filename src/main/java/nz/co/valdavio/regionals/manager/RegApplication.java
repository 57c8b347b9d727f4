/*
 * Application subclass that sets up app-wide services once per process and keeps weather data
 * fresh from location updates. onCreate prepares the app directory and bitmap cache and posts a
 * restart notification. It then registers itself with the location helper, so each location
 * callback runs updateWeather. updateWeather throttles its own calls and fetches weather on an
 * AsyncTask, by coordinates or else by the configured postcode, and passes any result to
 * RegManager. The analytics helper is built lazily and only once RegConfig holds an analytics
 * code.
 */
package nz.co.valdavio.regionals.manager;

import android.app.Activity;
import android.app.Application;
import android.location.Location;
import android.os.AsyncTask;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import nz.co.valdavio.regionals.data.model.RegConfig;
import nz.co.valdavio.regionals.util.SmudgeAndroidHelper;
import nz.co.valdavio.regionals.util.SmudgeAndroidNotificationCenter;
import nz.co.valdavio.regionals.util.SmudgeAppWideBitmapCache;
import nz.co.valdavio.regionals.util.SmudgeLocationHelper;

public class RegApplication extends Application implements SmudgeLocationHelper.LocationChangedListener {
    
    private GoogleAnalyticsTracker tracker;
    private RegGAHelper tracker_helper;
    
    public static final String APPLICATION_RESTART_NOTIFICATION = "applicationrestartnotification";
    
    // app-dir
    public static String APP_DIR;
    
    // use to try to slow down / prevent over-fetching of weather info
    private int weatherAttempts = 0;
    
    /**
     * Called by the location helper after registration in onCreate; every location change goes
     * through the throttle in updateWeather.
     */
    public void locationChanged() {
        updateWeather();
    }
    
    @Override
    public void onLowMemory() {
        // Drops the shared bitmap cache so its memory can be reclaimed before the framework's own
        // low-memory handling runs.
        SmudgeAppWideBitmapCache.clearCache();
        super.onLowMemory();
    }
    
    // here we run the first time after the app is kicked off, not every orientation change
    @Override
    public void onCreate() {
        
        // load the AsyncTask class up front
        try {
            // Class.forName initialises the class, so AsyncTask's static setup runs here on the
            // thread running onCreate, ahead of any task created later.
            Class.forName("android.os.AsyncTask");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        
        // app-dir
        APP_DIR = SmudgeAndroidHelper.getAppdir(this);
        
        // cache
        SmudgeAppWideBitmapCache.setup(APP_DIR + "appcache/", 25000, 10000, 0, "regionals");
        
        // let listeners know the app has restarted
        SmudgeAndroidNotificationCenter.postNotification(APPLICATION_RESTART_NOTIFICATION, null);
        
        // location
        if (!SmudgeLocationHelper.isSetup) {
            SmudgeLocationHelper.setup(this);
        }
        // Registration runs on every onCreate, even when the helper was already set up, so this
        // instance receives callbacks.
        SmudgeLocationHelper.addLocationChangedListener(this);
        
        super.onCreate();
    }
    
    // tracker
    public RegGAHelper getTrackerHelper(Activity context) {
        // If RegConfig has no analytics code yet, setupTracker leaves the helper null and the
        // caller gets null; the next call tries again.
        if (tracker == null || tracker_helper == null) {
            setupTracker(context);
        }
        
        return tracker_helper;
    }
    
    public boolean setupTracker(Activity context) {
        boolean ret_val;
        if (RegConfig.theConfig == null || RegConfig.theConfig.ga == null) {
            ret_val = false;
        } else {
            // Each successful call builds a new helper, whose constructor starts a new tracking
            // session.
            tracker = GoogleAnalyticsTracker.getInstance();
            
            // create the helper linked to the tracker
            tracker_helper = new RegGAHelper(tracker, this, SmudgeAndroidHelper.getScreenWidth(context), SmudgeAndroidHelper.getScreenHeight(context));
            ret_val = true;
        }
        return ret_val;
    }
    
    // weather updater
    public void updateWeather() {
        // prevent over-fetching of data
        weatherAttempts++;
        // Every third call is skipped: counts 1 and 2 fetch, and count 3 resets to 0 without
        // fetching, so calls 4 and 5 fetch again.
        if (weatherAttempts > 2) {
            weatherAttempts = 0;
        } else {
            // try to fetch on location, or postcode
            final Location lastKnownLocation = SmudgeLocationHelper.getLastKnownLocation();
            AsyncTask<Void, Void, RegAPIManager.WeatherObject> runner = new AsyncTask<Void, Void, RegAPIManager.WeatherObject>(){
                
                @Override
                protected RegAPIManager.WeatherObject doInBackground(Void... params) {
                    RegAPIManager.WeatherObject weather = null;
                    // Coordinates win over the postcode; with neither, the task returns null.
                    if (lastKnownLocation != null) {
                        weather = RegAPIManager.performWeatherReportRequestWithLocation(lastKnownLocation.getLatitude(),
                                lastKnownLocation.getLongitude());
                    } else if (RegConfig.theConfig != null && RegConfig.theConfig.postcode != null) {
                        weather = RegAPIManager.performWeatherReportRequestWithPostcode(RegConfig.theConfig.postcode);
                    }
                    
                    return weather;
                }
                
                @Override
                protected void onPostExecute(RegAPIManager.WeatherObject result) {
                    // Runs on the UI thread; a null result keeps the weather already stored
                    // instead of clearing it.
                    if (result != null){
                        RegManager.setLatestWeather(result);
                    }
                    
                    super.onPostExecute(result);
                }
            };
            runner.execute((Void) null);
        }
    }
}
