package nz.co.valdavio.regionals.ui;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import net.hockeyapp.android.CrashManager;
import net.hockeyapp.android.UpdateManager;

import nz.co.valdavio.regionals.R;
import nz.co.valdavio.regionals.data.RegDatabaseHelper;
import nz.co.valdavio.regionals.data.RegDownloadService;
import nz.co.valdavio.regionals.data.RegURIs;
import nz.co.valdavio.regionals.data.model.RegConfig;
import nz.co.valdavio.regionals.data.model.RegSection;
import nz.co.valdavio.regionals.data.model.RegStory;
import nz.co.valdavio.regionals.manager.RegAPIManager;
import nz.co.valdavio.regionals.manager.RegApplication;
import nz.co.valdavio.regionals.manager.RegGAHelper;
import nz.co.valdavio.regionals.manager.RegManager;
import nz.co.valdavio.regionals.manager.RegPreferencesManager;
import nz.co.valdavio.regionals.ui.assignments.RegAssignmentsAddContentActivity;
import nz.co.valdavio.regionals.ui.assignments.RegAssignmentsListActivity;
import nz.co.valdavio.regionals.ui.fragments.RegContactFragment;
import nz.co.valdavio.regionals.ui.fragments.RegSlidingDrawerFragment;
import nz.co.valdavio.regionals.ui.fragments.RegWeatherFragment;
import nz.co.valdavio.regionals.updates.CannotCompleteException;
import nz.co.valdavio.regionals.updates.OnProcessComplete;
import nz.co.valdavio.regionals.updates.VersionMgr;
import nz.co.valdavio.regionals.util.SmudgeAndroidHelper;
import nz.co.valdavio.regionals.util.SmudgeAndroidNotificationCenter;
import nz.co.valdavio.regionals.util.SmudgeAppWideBitmapCache;
import nz.co.valdavio.regionals.util.WeatherImageManager;
import nz.co.valdavio.regionals.util.pagination.gallery.SmudgeGalleryActivity;

/**
 * This activity shows the home screen in the app. It has a slider, and a list with the news items.
 */
public class RegHomeScreenActivity extends FragmentActivity implements SmudgeAndroidNotificationCenter.NotificationCenterObserver,
        OnProcessComplete {

    private ListView mNewsList;
    private RegSlidingDrawerFragment mSliderFragment;
    private SmudgeAndroidNotificationCenter.MethodToRun mMethodToRun;
    private RegWeatherFragment mWeatherFragment;
    private RegContactFragment mContactFragment;
    private View mLoadingBox;
    private Button mReportButton;

    private Timer mTimer;

    /**
     * The app id to use for the auto updates and crash reports from hockey.
     */
    private static String APP_ID;

    @Override
    public void onResume() {
        super.onResume();

        // check for crashes
        checkForCrashes();
    }

    /**
     * Checks for crashes using HockeyApp
     */
    private void checkForCrashes() {
        // APP_ID stays null until the config arrives, so calls from onResume before then do
        // nothing.
        if (APP_ID != null) {
            CrashManager.register(this, APP_ID);
        }
    }

    /**
     * Checks for updates using HockeyApp
     */
    private void checkForUpdates() {
        if (APP_ID != null) {
            UpdateManager.register(this, APP_ID);
        }
    }

    /**
     * Goes through all the setup calls that need to be made after data has been received. This can
     * be started by the config and sections received notification, or from the onCreate method if
     * the config and sections have already been downloaded.
     */
    private void configAndSectionsReceived() {
        // done with sections, no longer downloading
        RegDownloadService.isDownloadingSections = false;

        // set the app id
        APP_ID = RegConfig.theConfig.hockey_key;

        // check for updates and crashes
        checkForUpdates();
        checkForCrashes();

        // hide the loading UI
        mLoadingBox.setVisibility(View.GONE);

        // on app open event
        RegApplication app = (RegApplication) getApplication();
        if (app != null) {
            RegGAHelper helper = app.getTrackerHelper(this);
            if (helper != null) {
                helper.trackAppLoad();

                helper.trackPageViewHomePage();

                if (RegPreferencesManager.isFirstLoad(this)) {
                    helper.trackFirstLoad();
                }
            }
        }

        // The flag is cleared after tracking, so the first-load event is only sent once per
        // install.
        RegPreferencesManager.setIsFirstLoad(this, false);

        // set up the sliding drawer now that the sections are available
        mSliderFragment.setup(false);

        // safe to remove now
        SmudgeAndroidNotificationCenter.removeObserver(RegHomeScreenActivity.this,
                RegDownloadService.getConfigAndSectionsReceivedNotification());
        // Both download observers are removed so a later received or failed notification cannot
        // run this setup again.
        SmudgeAndroidNotificationCenter.removeObserver(RegHomeScreenActivity.this,
                RegDownloadService.getConfigAndSectionsFailedNotification());

        // get all the sections from the local database
        final ArrayList<RegSection> allSections = RegDatabaseHelper
                .retrieveAllSections(RegHomeScreenActivity.this);

        // take the section that is stored in the preferences
        final RegSection currentSection = RegManager
                .getCurrentSection(RegHomeScreenActivity.this);

        // allSections must not be empty here. With no stored section, the first one is only
        // stored, and sectionChanged is not called directly on this path.
        if (currentSection == null) {
            // if there is no current section, take the first one
            RegManager.setCurrentSection(allSections.get(0));
        } else {
            // if there is a current one, show it straight away
            sectionChanged(currentSection);
        }
        
        // show the news list
        mNewsList.setVisibility(View.VISIBLE);

        mNewsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                NewsListAdapter adapter = (NewsListAdapter)mNewsList.getAdapter();
                int itemType = adapter.getItemViewType(position);

                RegApplication app = (RegApplication)getApplication();
                RegGAHelper helper = app.getTrackerHelper(RegHomeScreenActivity.this);

                if (itemType == NewsListAdapter.ITEM_TYPE_UPDATE_CELL) {
                    RegSection sct = RegManager.getCurrentSection(RegHomeScreenActivity.this);

                    // A tap on the update cell starts a refresh only when the section is not
                    // already updating.
                    if (!sct.isCurrentlyUpdating()) {
                        // on section refresh event
                        if (helper != null) {
                            helper.trackSectionRefreshed(sct.title);
                        }

                        adapter.updateStories();
                        adapter.updateText();
                    }
                } else if (itemType == NewsListAdapter.ITEM_TYPE_STORY_CELL ||
                        itemType == NewsListAdapter.ITEM_TYPE_TOP_STORY_CELL) {
                    // on article open event
                    RegSection sct = RegManager.getCurrentSection(RegHomeScreenActivity.this);

                    RegStory story = (RegStory)adapter.getItem(position);
                    // The index is taken in the adapter's story list, which has no ad or fixed
                    // rows, so the article viewer can page through the stories.
                    ArrayList<RegStory> stories = adapter.getStories();

                    if (helper != null) {
                        helper.trackArticleInListTapped(sct.title, story.headline);
                    }

                    // Push to the article viewer activity
                    RegArticleActivity.PushStoryViewWithStories(RegHomeScreenActivity.this,
                              stories, stories.indexOf(story));
                } else if (itemType == NewsListAdapter.ITEM_TYPE_GALLERY_CELL) {
                    RegStory story = (RegStory)adapter.getItem(position);
                    RegSection section = RegDatabaseHelper.retrieveSectionForId(RegHomeScreenActivity.this,
                                                                                story.sectionId);

                    if (section.isVideo()) {
                        // handle video stories
                        if (story.detailLink != null) {

                            if (helper != null) {
                                helper.trackVideoPlayed(story.headline);
                            }

                            // if it has a detail link, play the video
                            Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
                            // The MIME type lets a video player handle the stream link.
                            intent.setDataAndType(Uri.parse(story.detailLink), "video/mp4");
                            startActivity(intent);
                        }
                    } else {
                        // handle gallery stories
                        if (story.detailLink != null) {
                            // A gallery's detail link holds several image URLs joined by the
                            // "<url>" marker, one per gallery page.
                            String[] detailLinks = story.detailLink.split("<url>");
                            ArrayList<String> urls = new ArrayList<String>();
                            for (String detailLink : detailLinks) {
                                urls.add(detailLink);
                            }

                            if (urls != null && urls.size() != 0) {
                                if (helper != null) {
                                    helper.trackPageViewGallery();
                                    helper.trackGalleryOpened(story.headline);
                                }

                                SmudgeGalleryActivity.pushGalleryWithUrls(RegHomeScreenActivity.this,
                                                                          urls, story.headline);
                            }
                        }
                    }
                }
            }
        });

        // add an observer for the weather updated notification, so that when the weather is
        // updated, the weather cell in the news list can be updated
        mMethodToRun = new SmudgeAndroidNotificationCenter.MethodToRun() {
            private int failCount = 0;

            @Override
            public void run(String name, Object object) {

                try {
                    // make sure the activity is still alive
                    if (RegHomeScreenActivity.this != null) {
                        // get the latest weather
                        RegAPIManager.WeatherObject newWeatherObj = RegManager
                                .getLatestWeather();

                        // An empty weather result is counted. After more than three in a row, that
                        // is on the fifth, a new weather request is made, and one more is made on
                        // each empty result after that until data arrives. Any valid result resets
                        // the count.
                        if (newWeatherObj == null || newWeatherObj.days == null
                                || newWeatherObj.days.size() == 0) {
                            if (failCount > 3) {
                                updateWeather();
                            }

                            failCount += 1;
                        } else {
                            failCount = 0;

                            // get the adapter, and set the weather
                            NewsListAdapter adapter = (NewsListAdapter)mNewsList.getAdapter();
                            adapter.setWeather(newWeatherObj);
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        };
        SmudgeAndroidNotificationCenter.addObserver(this, RegManager.WEATHER_UPDATE_NOTIFICATION, mMethodToRun);
        // Called once straight away so the weather cell is filled from the weather already cached,
        // without waiting for the next notification.
        mMethodToRun.run(RegManager.WEATHER_UPDATE_NOTIFICATION, null);

        // set up on click listener for the report button
        mReportButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // create a list of names to show
                String[] options = {
                        "Assignments",
                        "Send a tip"
                };

                // create and show an alert dialog with a list of items
                new AlertDialog.Builder(RegHomeScreenActivity.this)
                        .setItems(options, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Option 0 opens the assignment list. Any other option goes
                                // straight to adding content.
                                if (which == 0) {
                                    // the user wants to view the assignments, take him there,
                                    // it is different to the other case, because the other takes
                                    // the user directly to the add content page
                                    RegAssignmentsListActivity.pushActivity(RegHomeScreenActivity.this);
                                } else {
                                 
                                    // tracking
                                    RegApplication application = (RegApplication)getApplication();
                                    if(application!=null){
                                        RegGAHelper helper = application.getTrackerHelper(RegHomeScreenActivity.this);
                                        if(helper!=null){
                                            helper.trackSendATip();
                                        }

                                        // take the user to the add content page
                                        RegAssignmentsAddContentActivity.pushActivity(RegHomeScreenActivity.this, null);
                                    }
                                }

                            }

                        }).setTitle("Report").create().show();

            }

        });
        mReportButton.setVisibility(View.VISIBLE);

        // request a weather update for the weather cell
        updateWeather();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.reg_home_screen_activity);

        // initially, remove us as observers, all fragments & components will
        // attach themselves as they need to.
        SmudgeAndroidNotificationCenter.removeObserver(this);

        // This fires every 5000 ms, starting now, on the Timer's own thread, to refresh the "Last
        // updated" text. It is cancelled in onDestroy.
        mTimer = new Timer();
        mTimer.schedule(new TimerTask() {

            @Override
            public void run() {
                if (mNewsList != null) {
                    ListAdapter adapter = mNewsList.getAdapter();
                    if (adapter != null) {
                        NewsListAdapter newsListAdapter = (NewsListAdapter)adapter;
                        newsListAdapter.updateText();
                    }
                }
            }
        }, new Date(), 5000);

        mContactFragment = (RegContactFragment)getSupportFragmentManager().findFragmentById(R.id.contactFragment);
        mWeatherFragment = (RegWeatherFragment)getSupportFragmentManager().findFragmentById(R.id.weatherFragment);

        mSliderFragment = (RegSlidingDrawerFragment)getSupportFragmentManager().findFragmentById(
                R.id.sliderFragment);

        mWeatherFragment.hide();
        mContactFragment.hide();

        // this view will be shown until all the data has been downloaded from the server
        mLoadingBox = findViewById(R.id.loadingBox);

        mNewsList =  (ListView)findViewById(R.id.newsList);

        SmudgeAndroidNotificationCenter.addObserver(this,
                RegManager.SECTION_CHANGED_NOTIFICATION, new SmudgeAndroidNotificationCenter.MethodToRun() {

                    @Override
                    public void run(String name, Object object) {
                        // Get the new section from the callback object
                        RegSection newSection = (RegSection)object;
                        sectionChanged(newSection);
                    }
                });

        // add an observer for the config and sections received notification, this will call the
        // method configAndSectionsReceived()
        SmudgeAndroidNotificationCenter.addObserver(this,
                RegDownloadService.getConfigAndSectionsReceivedNotification(),
                new SmudgeAndroidNotificationCenter.MethodToRun() {

                    @Override
                    public void run(String name, Object object) {
                        configAndSectionsReceived();
                    }
                });

        // add an observer for the config and sections failed notification, this will show an error
        // message
        SmudgeAndroidNotificationCenter.addObserver(this,
                RegDownloadService.getConfigAndSectionsFailedNotification(),
                new SmudgeAndroidNotificationCenter.MethodToRun() {

                    @Override
                    public void run(String name, Object object) {

                        // the loading box is still showing at the moment, so dismiss it
                        mLoadingBox.setVisibility(View.GONE);

                        // This dialog cannot be cancelled, so the user must either retry the
                        // download or close the activity.
                        new AlertDialog.Builder(RegHomeScreenActivity.this)
                                .setTitle("Error")
                                .setMessage(
                                        "There was a problem retrieving data from the server. Do you wish to try again?")
                                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // retrying, so show the loading box again
                                        mLoadingBox.setVisibility(View.VISIBLE);
                                        RegDownloadService.StartServiceToDownloadConfigAndSections(RegHomeScreenActivity.this);
                                    }
                                }).setNegativeButton("No", new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                    }
                                })

                                .setCancelable(false).create().show();
                    }
                });

        mReportButton = (Button) findViewById(R.id.reportButton);
        
        // resize the camera icon on the report button
        Drawable camera = getResources().getDrawable(R.drawable.camera_image);
        // The bounds are set in raw pixels. setCompoundDrawables draws the drawable at these
        // bounds rather than its natural size.
        camera.setBounds(0, 0, 27, 20);
        mReportButton.setCompoundDrawables(camera, null, null, null);
        mReportButton.setCompoundDrawablePadding(SmudgeAndroidHelper.dpToPixels(this, 5));

        // A null state means a fresh start, which begins with the version check. The download of
        // config and sections only starts after that check reports back, in continueSetup.
        if (savedInstanceState == null) {
        	Log.e("gomesdf", "Home screejnsetu");
        	setup();
        	
        } else {
            // are we downloading the config and sections? => not on first screen
            if (!RegDownloadService.isDownloadingSections) {
            	Log.e("gomesdf", "rotated after download finished");
            	// After a rotation with the data already downloaded, the setup is re-run directly,
            	// because the received notification will not fire again. If the download is still
            	// running, the observer registered above finishes the setup. If the version check is
            	// still running, or its dialog was showing, the check starts again for this activity.
            	if(! RegManager.isCheckingUpdates ){
            		configAndSectionsReceived();
            	} else {
            		checkUpdatesAPI();
            	}
            } else {
            	Log.e("gomesdf", "Rotated before download finished");
            }
        }
    }

    @Override
    protected void onDestroy() {
        // remove all notifications, the fragments will be alive, but no longer needed
        SmudgeAndroidNotificationCenter.removeObserver(this);

        if (mSliderFragment != null) {
            SmudgeAndroidNotificationCenter
                    .removeObserver(mSliderFragment);
        }
        if (mNewsList.getAdapter() != null) {
            SmudgeAndroidNotificationCenter.removeObserver((NewsListAdapter)mNewsList.getAdapter());
        }

        // Stopping the timer ends the background updates of the "Last updated" text after the
        // activity is gone.
        mTimer.cancel();
        mSliderFragment = null;
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A weather refresh is requested every time the activity becomes visible.
        updateWeather();
    }

    /**
     * This method handles the GUI changes required when a section change occurs.
     * 
     * @param newSection the newly selected section
     */
    private void sectionChanged(RegSection newSection) {
        RegApplication app = (RegApplication)getApplication();
        RegGAHelper helper = app.getTrackerHelper(this);

        if (newSection.isContact()) {
            if (helper != null) {
                helper.trackPageViewContact();
            }

            mContactFragment.setup(newSection.contentUrl);
            mContactFragment.show();
            mWeatherFragment.hide();
        } else if (newSection.isWeather()) {
            if (helper != null) {
                helper.trackPageViewWeather();
            }

            mContactFragment.hide();
            mWeatherFragment.setup();
            mWeatherFragment.show();
        } else {
            mContactFragment.hide();
            mWeatherFragment.hide();
            // A new adapter is built for each news section. Its constructor reloads the stories
            // and starts a download for the current section. The old one stops observing.
            if (mNewsList.getAdapter() != null) {
                SmudgeAndroidNotificationCenter.removeObserver((NewsListAdapter)mNewsList.getAdapter());
            }
            mNewsList.setAdapter(new NewsListAdapter(this, mNewsList, RegManager
                    .getLatestWeather()));
        }
    }

    private void setup() {
        // what size screen is this?
        float density = getResources().getDisplayMetrics().density;

        // Any density above 1.0 selects the 2x images. For example, 1.5 gives true and 1.0 gives
        // false.
        if (density > 1.0f) {
            // we want to use the 2x images
            RegConfig.use2xImages = true;
        } else {
            RegConfig.use2xImages = false;
        }
        
		checkUpdatesAPI();
    }

    private void checkUpdatesAPI(){
    	RegManager.isCheckingUpdates = true;
    	VersionMgr.getInstance().validateVersion(this, RegManager.getPackageName(this), this);
    }
    
    private void pushToStore(){
	  // Try to revert to the Market App first.
	  String packageName = RegManager.getPackageName(this);
	  try {
	     // The store app's market scheme is tried first. If no activity handles it, the web store
	     // address is opened instead.
	     startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
	  } catch (ActivityNotFoundException e) {
	           // If the Market is not installed,  try to open the HTTP Play Store URL.
		   startActivity(new Intent(Intent.ACTION_VIEW, 
                         Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)));
	  }
    }

    private void continueSetup(){
    	RegManager.isCheckingUpdates = false;
    	RegDownloadService.StartServiceToDownloadConfigAndSections(this);
    }
    
    @Override
    public void onBackPressed() {
        // if the current section is not the first one, take the user back
        // to the first section
        if (!mSliderFragment.closeIfOpen()) {

            // get all the sections
            ArrayList<RegSection> sections = RegDatabaseHelper.retrieveAllSections(this);

            // If the drawer was not open and the user is not on the first section, Back returns to
            // the first section. Only on the first section does it leave the activity.
            if (sections != null && sections.size() > 0) {
                RegSection sct = RegManager.getCurrentSection(this);
                if (sct != null && sct.id != null && !sct.id.equals(sections.get(0).id)) {
                    RegManager.setCurrentSection(sections.get(0));
                    return;
                }
            }

            super.onBackPressed();
        }
    }

    /**
     * This method updates the weather using the application instance
     */
    public void updateWeather() {
        if (this != null) {
            RegApplication app = (RegApplication)getApplication();
            if (app != null) {
                app.updateWeather();
            }
        }
    }

    /**
     * This class handles data for a listview to display the news items, and also the wether for the
     * home screen activity.
     */
    private static class NewsListAdapter extends BaseAdapter implements
            SmudgeAndroidNotificationCenter.NotificationCenterObserver, SmudgeAppWideBitmapCache.ImageLoadListener {

        /**
         * These values double as the view-type indexes that ListView uses for recycling, so they
         * must stay within 0 to getViewTypeCount() - 1.
         */
        public static final int ITEM_TYPE_GALLERY_CELL = 5;
        public static final int ITEM_TYPE_STORY_CELL = 4;
        public static final int ITEM_TYPE_TOP_STORY_CELL = 3;
        public static final int ITEM_TYPE_AD_CELL = 2;
        public static final int ITEM_TYPE_WEATHER_CELL = 1;
        public static final int ITEM_TYPE_UPDATE_CELL = 0;

        private RegAPIManager.WeatherObject mWeather;
        private ArrayList<RegStory> mStories;
        private Context mContext;
        private Handler mMainThreadHandler;
        private HashMap<ImageView, String> mImageViews;
        private SmudgeAndroidNotificationCenter.MethodToRun mMethodToRun;

        private boolean mLastUpdateFailed = false;

        private ImageView mUpdateImage;
        private ProgressBar mUpdateProgessBar;
        private TextView mUpdateText;

        private long mLastTimeUpdated;

        private static final ArrayList<Integer> adIndexes;

        static {
            // These are list row positions, not story indexes, and they must stay in ascending
            // order for getCount and getItem.
            adIndexes = new ArrayList<Integer>();
            adIndexes.add(2);
            adIndexes.add(7);
            adIndexes.add(16);
            adIndexes.add(25);
            adIndexes.add(34);
        }

        /**
         * Init the list adapter. A list view is required, so that in the case of the first cell
         * (weather cell), it can auto update the weather, and the list view.
         * 
         * @param context the android context
         * @param listView a list view instance for the calling activity
         * @param weatherObj the current weather
         */
        public NewsListAdapter(final Context context, ListView listView,
                RegAPIManager.WeatherObject weatherObj) {
            mContext = context;

            if (weatherObj != null) {
                setWeather(weatherObj);
            }

            // set up the main thread handler. this will be used to set/update the weather dynamically as background threads have the potential to complete after the weather cell has been recreated.
            mMainThreadHandler = new Handler();

            // The story list starts empty so getCount can run before the first reload.
            setStories(new ArrayList<RegStory>());

            mImageViews = new HashMap<ImageView, String>();

            mMethodToRun = new SmudgeAndroidNotificationCenter.MethodToRun() {

                @Override
                public void run(String name, Object userData) {

                    // get the current section
                    RegSection section = RegManager.getCurrentSection(context);

                    // The time is recorded on every completion, successful or not, and is saved
                    // per section.
                    mLastTimeUpdated = Calendar.getInstance().getTimeInMillis();
                    RegPreferencesManager.saveLastUpdatedForSection(context,
                            mLastTimeUpdated, section);

                    // save the last update failed from the object passed in to the user data object
                    mLastUpdateFailed = !((Boolean)userData).booleanValue();

                    // The Boolean passed with the notification means success, so it is inverted
                    // into the failure flag here.
                    setUpdateText();

                    // then reload the list
                    reloadList();
                }
            };

            setUpdateText();

            reloadList();

            updateStories();
        }

        /**
         * All the weather to be updated on the interface
         * 
         * @param weatherObj the weather to update
         */
        private void setWeather(final RegAPIManager.WeatherObject weatherObj) {
            // The check compares references, so only a different weather object causes a refresh.
            if (weatherObj != mWeather) {
                if (mMainThreadHandler != null) {
                    // The field is set and the list refreshed on the main thread, because this can
                    // be reached from notification callbacks. If the handler does not exist yet,
                    // the call does nothing.
                    mMainThreadHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            mWeather = weatherObj;
                            NewsListAdapter.this.notifyDataSetChanged();
                        }
                    });
                }
            }
        }

        /**
         * Row count is the stories plus the weather row and the update row, plus one row for each
         * ad index that falls inside the list. This loop only works while adIndexes is in
         * ascending order, because each ad that is counted can push the count past the next index.
         * For example, 5 stories give 7; index 2 is within 7, so 8; index 7 is within 8, so 9;
         * index 16 is past 9 and is skipped. That gives 9 rows: weather, update, an ad at 2,
         * stories at 3 to 6, an ad at 7, and the last story at 8.
         */
        @Override
        public int getCount() {
            // add 1 for the weather and 1 for the update cell, and the number of the ad cells.
            int count = getStories().size() + 2;

            for (Integer adIndex : adIndexes) {
                if (adIndex <= count) {
                    count += 1;
                }
            }

            return count;
        }

        @Override
        public int getItemViewType(int position) {

            // With no current section every row is reported as an ad cell, so no story lookup is
            // tried.
            int itemType = ITEM_TYPE_AD_CELL;
            RegSection section = RegManager.getCurrentSection(mContext);
            if (section != null) {
                if (position == 0) {
                    itemType = ITEM_TYPE_WEATHER_CELL;
                } else if (position == 1) {
                    itemType = ITEM_TYPE_UPDATE_CELL;
                } else {
                    if (adIndexes.contains(position)) {
                        // its an ad cell
                        itemType = ITEM_TYPE_AD_CELL;
                                
                    } else {
                        //it is the first story cell, which is larger
                    	if(position == 3 && !section.isGalleryOrVideo() ){
                            itemType = ITEM_TYPE_TOP_STORY_CELL;
                    		
                    	} else if(position > 3 && !section.isGalleryOrVideo() ){
                    		// normal story cell which is smaller
                    		itemType = ITEM_TYPE_STORY_CELL;
                    		
                    	} else{
                    		// gallery or video cell, which is small
                    		itemType = ITEM_TYPE_GALLERY_CELL;
                    	} 
                    }
                }
            }

            return itemType;
        }

        @Override
        public int getViewTypeCount() {
            // This must match the six ITEM_TYPE constants, 0 to 5. ListView requires every value
            // returned by getItemViewType to be below this count.
            return 6;
        }

        @Override
        public Object getItem(final int position) {
            Object ret = null;

            // Fixed and ad rows return their view type as an Integer rather than a story. The
            // click handler only casts to RegStory for story and gallery types.
            if (position == 0) {
                // weather cell
                ret = Integer.valueOf(ITEM_TYPE_WEATHER_CELL);

            } else if (position == 1) {
                // update cell
                ret = Integer.valueOf(ITEM_TYPE_UPDATE_CELL);

            } else if (adIndexes.contains(position)) {
                // ad cell
                ret = Integer.valueOf(ITEM_TYPE_AD_CELL);

            } else {
                // Story rows begin at 3, because rows 0 and 1 are fixed cells and row 2 is always
                // an ad.
                if (position >= 3) {

                    // To turn a row into a story index, take off the two fixed cells and then one
                    // for every ad row above it. For example, row 8 gives 8 - 2 = 6, and the ads
                    // at 2 and 7 take that to 4, the fifth story. Row 3 gives 1 - 1 = 0. This must
                    // stay the inverse of the count built in getCount.
                    int newPos = position - 2; // adjust for the weather cell and the update cell

                    for (Integer adIndex : adIndexes) {
                        if (adIndex < position) {
                            newPos -= 1;
                        }
                    }
                    ret = getStories().get(newPos);
                }
            }

            return ret;
        }

        @Override
        public long getItemId(final int position) {

            return 0;
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            View view = convertView;

            int cellType = getItemViewType(position);

            LayoutInflater inflater = LayoutInflater.from(mContext);

            if (view == null) {
                if (cellType == ITEM_TYPE_WEATHER_CELL) {
                    view = inflater.inflate(R.layout.reg_home_screen_adapter_weather_cell, null);
                } else if (cellType == ITEM_TYPE_UPDATE_CELL) {
                    view = inflater.inflate(R.layout.reg_home_screen_adapter_update_cell, null);
                } else if (cellType == ITEM_TYPE_AD_CELL) {
                    view = inflater.inflate(R.layout.reg_home_screen_adapter_ad_cell, null);

                    // disable scrollbars
                    WebView wv = (WebView)view.findViewById(R.id.webview);
                    wv.setHorizontalScrollBarEnabled(false);
                    wv.getSettings().setJavaScriptEnabled(true);
                    wv.getSettings().setPluginsEnabled(true);
                    wv.getSettings().setAllowFileAccess(true);
                } else if (cellType == ITEM_TYPE_TOP_STORY_CELL) {
                    view = inflater.inflate(R.layout.reg_home_screen_adapter_top_story_cell, null);
                } else if (cellType == ITEM_TYPE_STORY_CELL) {
                    view = inflater.inflate(R.layout.reg_home_screen_adapter_news_item_cell, null);
                } else if (cellType == ITEM_TYPE_GALLERY_CELL) {
                    view = inflater.inflate(R.layout.reg_home_screen_adapter_gallery_cell, null);
                }
            }

            // these ui elements will be shared by all cells except those that
            // are for updates, or for weather
            TextView titleText = (TextView)view.findViewById(R.id.titleText);
            TextView captionText = (TextView)view.findViewById(R.id.captionText);
            ImageView storyImage = (ImageView)view.findViewById(R.id.storyImage);
            // A recycled image view is taken out of the pending map and cleared, so an image still
            // downloading for its earlier row is not drawn into this row.
            if (storyImage != null) {
                // remove any old image views with this reference
                mImageViews.remove(storyImage);
                storyImage.setImageBitmap(null);
            }

            if (cellType == ITEM_TYPE_WEATHER_CELL) {
                view.setEnabled(false); // make the cell disabled, so the user can't click it

                if (mWeather != null) {

                    // get the ui elements for the city, the image, and the text
                    TextView cityText = (TextView)view.findViewById(R.id.weatherCityText);
                    ImageView weatherImageView = (ImageView)view.findViewById(R.id.weatherImage);
                    TextView cityTemp = (TextView)view.findViewById(R.id.weatherAverageText);
                    TextView weatherMaxText = (TextView)view.findViewById(R.id.weatherMaxText);
                    TextView weatherMinText = (TextView)view.findViewById(R.id.weatherMinText);

                    cityTemp.setText(mWeather.currentTemp + mContext.getString(R.string.degrees)
                            + "C");

                    cityText.setText((mWeather.city == null ? "Weather" : mWeather.city) + ":");

                    if (mWeather.days != null && mWeather.days.size() > 0) {
                        // we need to get today
                        RegAPIManager.WeatherDay weatherDay = mWeather.days.get(0);

                        if (weatherDay != null) {
                            weatherMaxText.setText(weatherDay.max
                                    + mContext.getString(R.string.degrees) + "C");
                            weatherMinText.setText(weatherDay.min
                                    + mContext.getString(R.string.degrees) + "C");
                            weatherImageView.setImageResource(WeatherImageManager.getImageIdForName(
                                    weatherDay.imageName, WeatherImageManager.NAVIGATION_BAR));
                        }
                    }

                    (view.findViewById(R.id.mainView)).setVisibility(View.VISIBLE);
                    (view.findViewById(R.id.progress)).setVisibility(View.GONE);
                } else {
                    // With no weather yet, the latest cached weather is posted and the list
                    // refreshes. Otherwise a spinner is shown until weather arrives.
                    RegAPIManager.WeatherObject latest = RegManager.getLatestWeather();
                    if (latest != null) {
                        setWeather(latest);
                    } else {
                        (view.findViewById(R.id.mainView)).setVisibility(View.GONE);
                        (view.findViewById(R.id.progress)).setVisibility(View.VISIBLE);
                    }
                }
            } else if (cellType == ITEM_TYPE_UPDATE_CELL) {
                mUpdateImage = (ImageView)view.findViewById(R.id.updateImage);
                mUpdateProgessBar = (ProgressBar)view.findViewById(R.id.progress);
                mUpdateText = (TextView)view.findViewById(R.id.updateText);

                setUpdateText();
            } else if (cellType == ITEM_TYPE_AD_CELL) {
                WebView wv = (WebView)view.findViewById(R.id.webview);

                // The tag holds the row the web view last loaded, so a recycled web view reloads
                // only when it moves to a different ad position.
                if (wv.getTag() == null || !wv.getTag().equals(position)) {
                    wv.setTag(position);

                    // load the ad url into the web view, only once per position
                    String url = RegURIs.getAdUrl(RegManager.getCurrentSection(mContext), position);
                    String template = "<html><head><style type=\"text/css\">  body{margin:0;padding:0;text-align:center;}  #centered{text-align:center;border:0px;padding:0px 0px;margin:0 auto;}</style></head><body><div id=\"centered\"><script type=\"text/javascript\" src=\"%s\"></script></div></body></html>";
                    String html = String.format(template, url);
                    wv.loadData(html, "text/html", "UTF-8");
                }

            } else {
                FrameLayout progress = (FrameLayout)view.findViewById(R.id.progress);

                RegStory story = (RegStory)getItem(position);

                if (story != null) {

                    // Non-gallery cells show the slugline as the caption. Gallery cells show a
                    // photo count instead.
                    if (cellType != ITEM_TYPE_GALLERY_CELL) {
                        // set the title and caption for this item when its not a gallery cell
                        titleText.setText(story.headline);
                        captionText.setText(story.slugline);
                    } else {
                        // set the title for this item
                        titleText.setText(story.headline);

                        // set the caption for this item
                        if (story.imageCount != 0) {
                            // The caption is hidden for galleries that report no images.
                            captionText.setVisibility(View.VISIBLE);
                            captionText.setText(story.imageCount
                                    + (story.imageCount == 1 ? " Photo" : " Photos"));
                        } else {
                            captionText.setVisibility(View.GONE);
                        }
                    }

                    if (story.imageLink != null) {
                        storyImage.setVisibility(View.VISIBLE);
                        Bitmap image = SmudgeAppWideBitmapCache
                                .loadImageFromMemoryCacheSynchronous(story.imageName);

                        if (image == null) {
                            progress.setVisibility(View.VISIBLE);

                            // the image will be downloaded, and saved to disk, and then it
                            // will be added to the memory cache, when it gets loaded
                            // the instance of this class will get a callback which
                            // will give us the image
                            SmudgeAppWideBitmapCache.downloadImageFromUrlAsynchronous(mContext,
                                    story.imageLink, story.imageName, true, true, 0, false, this);

                            // The view is recorded against the URL so that loaded() can find it
                            // when the download finishes.
                            mImageViews.put(storyImage, story.imageLink);

                        } else {
                            storyImage.setImageBitmap(image);

                            progress.setVisibility(View.GONE);
                        }

                    } else {
                        storyImage.setImageBitmap(null);
                        progress.setVisibility(View.GONE);
                        storyImage.setVisibility(View.GONE);
                    }
                }
            }

            return view;
        }

        /**
         * Every image view still mapped to this URL gets the bitmap. Views rebound since then were
         * removed from the map in getView.
         */
        @Override
        public void loaded(Bitmap image, String url, String name) {

            // set the image on every image view waiting for this url
            for (ImageView imageView : mImageViews.keySet()) {
                String storedURL = mImageViews.get(imageView);

                if (storedURL.equals(url)) {
                    imageView.setImageBitmap(image);
                }
            }
        }

        /**
         * Get the stories for this adapter
         * 
         * @return the news stories
         */
        public ArrayList<RegStory> getStories() {
            return mStories;
        }

        /**
         * Reload the news list
         */
        public void reloadList() {

            // get all the stories for this section
            RegSection section = RegManager.getCurrentSection(mContext);
            setStories(RegDatabaseHelper.retrieveAllStoriesForSection(mContext,
                    section));

            setUpdateText();

            notifyDataSetChanged();
        }

        /**
         * Set the stories for this news list adapter
         * 
         * @param stories a list of news stories
         */
        public void setStories(ArrayList<RegStory> stories) {
            mStories = stories;
        }

        private void setUpdateText() {

            // The update-cell views are only known after getView has built that cell. Until then,
            // calls from the timer or the constructor do nothing.
            if (mUpdateImage == null || mUpdateProgessBar == null || mUpdateText == null) {
                // do not update if any of the views are null
                return;
            }

            RegSection section = RegManager.getCurrentSection(mContext);

            // The in-progress state takes priority over a failed result.
            if (section.isCurrentlyUpdating()) {
                mUpdateProgessBar.setVisibility(View.VISIBLE);
                mUpdateText.setText("Retrieving news data...");
                mUpdateImage.setVisibility(View.GONE);
            } else if (mLastUpdateFailed) {
                mUpdateProgessBar.setVisibility(View.GONE);
                mUpdateImage.setVisibility(View.VISIBLE);
                mUpdateText.setText("Failed to update");
            } else {
                mUpdateProgessBar.setVisibility(View.GONE);
                mUpdateImage.setVisibility(View.VISIBLE);

                // Zero means this adapter has not yet seen an update, so the time saved for the
                // section is used.
                if (mLastTimeUpdated == 0) {
                    mLastTimeUpdated = RegPreferencesManager.retrieveLastUpdatedForSection(
                            mContext, section);
                }

                String updateText = "Last updated: ";
                Calendar cal = Calendar.getInstance();
                // The elapsed time is treated as a moment counted from the epoch, so its calendar
                // fields can be read as a duration.
                long lastUpdateMillis = Calendar.getInstance().getTimeInMillis() - mLastTimeUpdated;
                // GMT is used so the local zone offset is not added to the elapsed hours.
                cal.setTimeZone(TimeZone.getTimeZone("GMT"));
                cal.setTimeInMillis(lastUpdateMillis);
                // Day-of-year starts at 1 on the epoch day, so subtracting 1 gives whole elapsed
                // days. For example, 26 h 5 min gives 1 day, hour 2 and minute 5, which shows as
                // "Last updated: 1 days 2 hours and 5 mins ago".
                int dayOfYear = cal.get(Calendar.DAY_OF_YEAR) - 1;
                int hour = cal.get(Calendar.HOUR_OF_DAY);
                int mins = cal.get(Calendar.MINUTE);

                String daysText = "";
                if (dayOfYear > 0) {
                    daysText = dayOfYear + " days ";
                }

                // deal with hours
                String hoursText = "";
                if (hour > 0) {
                    hoursText = hour + " hours ";
                }

                String minutesText = "";
                // "and" is only added when both a day part and an hour part come before the
                // minutes.
                if (hour != 0 && dayOfYear != 0) {
                    minutesText += "and ";
                }

                minutesText += (mins == 1 ? mins + " min ago" : mins + " mins ago");

                // Less than a minute in all shows as "just now" instead of "0 mins ago".
                if (dayOfYear == 0 && hour == 0 && mins == 0) {
                    minutesText = "just now";
                }

                updateText += daysText + hoursText + minutesText;

                mUpdateText.setText(updateText);
            }
        }

        /**
         * Update the stories for this news list adapter
         */
        public void updateStories() {
            RegSection section = RegManager.getCurrentSection(mContext);
            String notificationName = RegDownloadService
                    .getStoriesReceivedNotificationForSection(section);

            // we do not want to get this notification a million times
            SmudgeAndroidNotificationCenter.removeObserver(this);
            // Taking this adapter off every notification first leaves only the stories observer
            // for the current section. Repeated refreshes or section changes therefore never stack
            // duplicate callbacks.
            SmudgeAndroidNotificationCenter.addObserver(this, notificationName,
                    mMethodToRun);

            RegDownloadService.StartServiceToDownloadNewsForSection(mContext, section);
        }

        /**
         * Update the text that shows a timer since this section was last updated
         */
        public void updateText() {
            // Posted to the main thread because the activity's Timer calls this from a background
            // thread.
            mMainThreadHandler.post(new Runnable() {

                @Override
                public void run() {
                    setUpdateText();
                }
            });
        }
    }

	@Override
	public void onProcessComplete(Object completedObject, CannotCompleteException error) {
		// Only the first check to report is answered; one still running from before a rotation
		// finds no listener.
		VersionMgr.getInstance().setOnCompleteListener(null);
		// If the version check fails, setup continues without prompting the user.
		if(error!=null){
			continueSetup();
			return;
		}
		
		// completedObject must be an Integer here. UPGRADE_WARNING means an update is recommended,
		// UPGRADE_FORCED means an update is forced, and any other value continues setup.
		int result = (Integer) completedObject;
		switch (result) {
		
		// recommending update
		case VersionMgr.UPGRADE_WARNING:		
			new AlertDialog.Builder(this)
            .setTitle("Update")
            .setMessage("There is an update available for this app. Would you like to update?")
            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    pushToStore();
                    finish();
                }
            }).setNegativeButton("No thanks", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    continueSetup();
                }
            })
            .setCancelable(false).create().show();			
			break;

			
		// forcing update
		case VersionMgr.UPGRADE_FORCED:
			
			new AlertDialog.Builder(this)
            .setTitle("Update")
            .setMessage("There is an update available for this app. You must update to the latest version in order to use the app. Do you want to update now?")
            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    pushToStore();
                    finish();
                }
            }).setNegativeButton("No thanks, Close the app", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                	// For a forced update, declining ends the whole process rather than just this
                	// activity.
                	System.exit(0);
                }
            })
            .setCancelable(false).create().show();			
			
			break;

		default:			
			continueSetup();
			break;
		}
	}
}
