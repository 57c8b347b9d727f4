/*
 * Wraps the analytics tracker with one method per app event or screen, so callers never build
 * category, action or label strings themselves. The constructor starts a session with the
 * configured analytics code, sets a 10 second dispatch period and fills three custom variables
 * describing the device and build. It then forces one dispatch and logs whether it went out. After
 * that, each track method forwards a fixed event or page name to the same tracker. Events carry
 * the supplied name as their label and a value of zero.
 */
package nz.co.valdavio.regionals.manager;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import nz.co.valdavio.regionals.data.model.RegConfig;
import nz.co.valdavio.regionals.util.SmudgeAndroidHelper;

public class RegGAHelper {
    /**
     * Passed with every event, so events carry a label but no numeric value.
     */
    private static final int VALUE_NONE = 0;
    private GoogleAnalyticsTracker tracker;
    
    public RegGAHelper(GoogleAnalyticsTracker tracker, Context context, int screenWidth, int screenHeight) {
        this.tracker = tracker;
        // Requires RegConfig.theConfig to be non-null; setupTracker checks that before
        // constructing. The + "" turns the analytics code into a String, whatever its type.
        this.tracker.startNewSession(RegConfig.theConfig.ga + "", context);
        // Queued hits are sent in batches every 10 seconds rather than only when dispatch is
        // called.
        this.tracker.setDispatchPeriod(10);
        
        // setup custom vars
        this.tracker.setCustomVar(1, "Android Version", Build.VERSION.SDK_INT + "");
        this.tracker.setCustomVar(2, "Screen Size", screenWidth + " x " + screenHeight);
        this.tracker.setCustomVar(3, "App Version", SmudgeAndroidHelper.getAppVersion(context));
        
        // attempt to dispatch immediately to test sending the analytics stuff
        boolean was_dispatched = this.tracker.dispatch();
        // The flag only reports whether this one dispatch went out; it is logged and does not
        // change how the helper is set up.
        Log.e("Google tracker dispatch", "Google analytics dispatched: " + was_dispatched + " GACode: " + RegConfig.theConfig.ga);
    }
    
    // app load
    public void trackAppLoad() {
        // Events without a subject pass an empty label rather than null.
        this.tracker.trackEvent("App Loaded", "Loaded", "", VALUE_NONE);
    }
    
    public void trackFirstLoad() {
        this.tracker.trackEvent("App Loaded", "First", "", VALUE_NONE);
    }
    
    // galleries
    public void trackGalleryOpened(String sectionName) {
        this.tracker.trackEvent("Gallery", "Opened", sectionName, VALUE_NONE);
    }
    
    // section selector screen
    public void trackSectionChanged(String sectionName) {
        this.tracker.trackEvent("Section", "Changed", sectionName, VALUE_NONE);
    }
    
    public void trackSectionRefreshed(String sectionName) {
        this.tracker.trackEvent("Section", "Refreshed", sectionName, VALUE_NONE);
    }
    
    public void trackSectionChooserOpened() {
        this.tracker.trackEvent("Section Chooser", "Opened", "", VALUE_NONE);
    }
    
    // video
    public void trackVideoPlayed(String videoName) {
        this.tracker.trackEvent("Video", "Played", videoName, VALUE_NONE);
    }
    
    // stories
    public void trackArticleInListTapped(String sectionName, String article) {
        // The label joins section and article with " - ", so section News and article Flood give
        // News - Flood.
        this.tracker.trackEvent("Article", "In List, Tapped", sectionName + " - " + article, VALUE_NONE);
    }
    
    public void trackArticleViewed(String sectionName, String article) {
        this.tracker.trackEvent("Article", "Viewed", sectionName + " - " + article, VALUE_NONE);
    }
    
    public void trackArticleSwiped(String sectionName, String article) {
        this.tracker.trackEvent("Article", "Swiped", sectionName + " - " + article, VALUE_NONE);
    }
    
    // send a tip
    public void trackSendATip() {
        this.tracker.trackEvent("Send A Tip", "Tapped", "", VALUE_NONE);
    }
    
    // assignments
    public void trackAssignmentSelected(String assignmentName) {
        this.tracker.trackEvent("Assignment", "Selected", assignmentName, VALUE_NONE);
    }
    
    public void trackAssignmentSubmitted(String assignmentName) {
        this.tracker.trackEvent("Assignment", "Submitted", assignmentName, VALUE_NONE);
    }
    
    public void trackPageViewHomePage() {
        // Page views record only a fixed screen name, with no section or article detail.
        tracker.trackPageView("Home Screen");
    }
    
    public void trackPageViewArticle() {
        tracker.trackPageView("Article");
    }
    
    public void trackPageViewGallery() {
        tracker.trackPageView("Gallery");
    }
    
    public void trackPageViewWeather() {
        tracker.trackPageView("Weather");
    }
    
    public void trackPageViewContact() {
        tracker.trackPageView("Contact");
    }
    
    public void trackPageViewAssignmentsList() {
        tracker.trackPageView("Assignments List");
    }
    
    public void trackPageViewAssignmentsAddContent() {
        tracker.trackPageView("Assignments Add Content");
    }
    
    public void trackPageViewAssignmentsSubmission() {
        tracker.trackPageView("Assignments Submission");
    }
    
    public void trackPageViewAssignmentsTakePhoto() {
        tracker.trackPageView("Assignments Take Photo");
    }
    
    public void trackPageViewAssignmentsAddPhoto() {
        tracker.trackPageView("Assignments Add Photo");
    }
    
    public void trackPageViewAssignmentsAddText() {
        tracker.trackPageView("Assignments Add Text");
    }
}
