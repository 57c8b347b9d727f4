/*
 * Drives the home screen and the screens it opens, under Robolectric, against AppHost's fixture
 * content. Each test starts RegHomeScreenActivity, picks a drawer row or taps a news row, then
 * waits with AppHost.runUntil for background loading to show in the views. The helpers click
 * adapter rows and idle the main looper, pop started intents from the shadow application, and
 * swipe a pager. They also search the view tree for WebView data or for an ImageView showing a
 * given bitmap. In these tests, drawer rows 1 to 5 are Sport, the photo gallery, video, contact
 * and weather, and rows 7 and 8 open the assignment screens.
 */
package nz.co.valdavio.regionals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import nz.co.valdavio.regionals.data.RegDatabaseHelper;
import nz.co.valdavio.regionals.manager.RegHelper;
import nz.co.valdavio.regionals.manager.RegManager;
import nz.co.valdavio.regionals.ui.RegArticleActivity;
import nz.co.valdavio.regionals.ui.RegHomeScreenActivity;
import nz.co.valdavio.regionals.ui.assignments.RegAssignmentsAddContentActivity;
import nz.co.valdavio.regionals.ui.assignments.RegAssignmentsListActivity;
import nz.co.valdavio.regionals.util.SmudgeAppWideBitmapCache;
import nz.co.valdavio.regionals.util.pagination.gallery.SmudgeGalleryActivity;

/** Jobs 4 to 10: a section's news, sections, articles, galleries, videos, contact page, weather. */
public class NewsJobsTest extends AppTest {

    /**
     * Clicks a freshly built view for the row, with id 0, and then idles the main looper so that
     * posted work, such as an activity start, has run before anything is asserted.
     */
    static void tap(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks the drawer row at position, as a user does. */
    static void pick(RegHomeScreenActivity home, int position) {
        tap(home.findViewById(R.id.content), position);
    }

    /**
     * The news list's text in AppHost.texts's newline-separated form, for example
     * "Whanganui:\n17°C\n...".
     */
    static String news(RegHomeScreenActivity home) {
        return AppHost.texts(home.findViewById(R.id.newsList));
    }

    /**
     * Each call consumes one recorded start, so calls must follow the order in which activities
     * were started. A start of any other class fails the test.
     */
    static Intent started(Class<?> type) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void sectionNewsShowsWeatherUpdateAdsAndStoriesAndRefreshes() throws Exception {
        // Waits up to 20000 ms both for the weather header and for s1.png to reach the memory
        // cache.
        RegHomeScreenActivity home = AppHost.startHome();
        ListView list = home.findViewById(R.id.newsList);
        assertTrue(AppHost.runUntil(() -> news(home).startsWith("Whanganui:\n17\u00b0C\n16\u00b0C\n6\u00b0C\n")
                && SmudgeAppWideBitmapCache.loadImageFromMemoryCacheSynchronous("s1.png") != null, 20000));

        assertEquals(3, RegDatabaseHelper.retrieveAllStoriesForSection(home, RegManager.getCurrentSection(home)).size());
        assertTrue(news(home).contains("Last updated: just now\n"));
        // The rows run weather, the last-updated line, a row holding a webview, and then stories
        // from position 3 onwards.
        assertNotNull(list.getAdapter().getView(2, null, list).findViewById(R.id.webview));
        View top = list.getAdapter().getView(3, null, list);
        assertEquals("Bridge approved", ((TextView) top.findViewById(R.id.titleText)).getText().toString());
        assertNotNull(((ImageView) top.findViewById(R.id.storyImage)).getDrawable());
        assertEquals("School roll grows", ((TextView) list.getAdapter().getView(4, null, list).findViewById(R.id.titleText)).getText().toString());

        // Replaces the feed with one new story. Tapping row 1 shows the retrieving text while the
        // refresh runs, and afterwards the old stories are gone rather than kept.
        AppHost.write("content/feeds/news.json", "{\"entries\": [" + AppHost.story("n9", "Late news", "Just in") + "]}");
        tap(list, 1);
        assertEquals("Retrieving news data...", AppHost.texts(list.getAdapter().getView(1, null, list)).trim());
        AppHost.waitForNews(home);
        assertTrue(news(home).contains("Late news\nJust in\n"));
        assertFalse(news(home).contains("Bridge approved"));
    }

    @Test
    public void drawerPicksSectionsAndOpensReportScreens() throws Exception {
        // Removes the Photos image both from the fixture content and from the local section image
        // directory, so the Photos row has no image to show.
        new File(AppHost.DATA, "content/images/Photos.png").delete();
        new File(RegHelper.getSectionImagePath(RuntimeEnvironment.getApplication()), "Photos.png").delete();
        RegHomeScreenActivity home = AppHost.startHome();
        ListView drawer = home.findViewById(R.id.content);
        View sportRow = drawer.getAdapter().getView(1, null, drawer);
        ImageView sportImage = sportRow.findViewById(R.id.image);
        // The Sport image in row 1 loads in the background.
        assertTrue(AppHost.runUntil(() -> sportImage.getDrawable() != null, 10000));
        // a row reused for a section with no image shows none, not the earlier section's
        android.graphics.drawable.Drawable sport = sportImage.getDrawable();
        // The Sport row is reused as the convertView for row 2, Photos, so its drawable must
        // change.
        drawer.getAdapter().getView(2, sportRow, drawer);
        assertNotSame(sport, sportImage.getDrawable());

        pick(home, 1);
        AppHost.waitForNews(home);
        assertTrue(news(home).contains("Rugby final\nA late try\n"));
        assertEquals("Sport", ((TextView) home.findViewById(R.id.handle_left_text)).getText().toString());

        // The first back press returns to News instead of finishing; only the second one finishes
        // the activity.
        home.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("News", RegManager.getCurrentSection(home).title);
        assertFalse(home.isFinishing());
        home.onBackPressed();
        assertTrue(home.isFinishing());

        pick(home, 7);
        started(RegAssignmentsAddContentActivity.class);
        pick(home, 8);
        started(RegAssignmentsListActivity.class);
    }

    @Test
    public void articleShowsStorySwipesAndGoesHomeOnRestart() throws Exception {
        RegHomeScreenActivity home = AppHost.startHome();
        // Row 4 is the second of three stories, hence "2 of 3".
        tap(home.findViewById(R.id.newsList), 4);
        RegArticleActivity article = AppHost.launch(RegArticleActivity.class, started(RegArticleActivity.class));
        TextView pages = article.findViewById(R.id.handle_right_text);
        assertEquals("2 of 3", pages.getText().toString());
        assertTrue(AppHost.runUntil(() -> shownBodies(article).contains("School roll grows body"), 10000));

        swipeToNext(article, () -> pages.getText().toString().equals("3 of 3"));
        assertEquals("n3", RegManager.getCurrentStoryId());

        // Rerunning the application's onCreate starts the home screen with FLAG_ACTIVITY_CLEAR_TOP
        // set.
        RuntimeEnvironment.getApplication().onCreate();
        Intent home2 = started(RegHomeScreenActivity.class);
        assertTrue((home2.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    /** Drags a pager's page most of the way to the left and lets go, until it has settled as told. */
    static void swipeToNext(android.app.Activity paged, java.util.function.BooleanSupplier settled) throws Exception {
        // The pager is the first child of the view found by the id 99988776.
        ViewGroup pager = (ViewGroup) ((ViewGroup) paged.findViewById(99988776)).getChildAt(0);
        long now = SystemClock.uptimeMillis();
        // Presses at x 200, scrolls the content to 9/5 of the pager's width (480 gives 864), then
        // lifts at x 20 after 50 ms. The test then waits until the pager is enabled and the
        // caller's condition holds.
        pager.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 200, 100, 0));
        pager.scrollTo(pager.getWidth() * 9 / 5, 0);
        pager.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 20, 100, 0));
        assertTrue(AppHost.runUntil(() -> pager.isEnabled() && settled.getAsBoolean(), 20000));
    }

    /**
     * Gathers the data that every WebView in the window last loaded with a base URL, in
     * depth-first order.
     */
    static String shownBodies(RegArticleActivity article) {
        StringBuilder bodies = new StringBuilder();
        collectWebViews(article.getWindow().getDecorView(), bodies);
        return bodies.toString();
    }

    static void collectWebViews(View view, StringBuilder bodies) {
        if (view instanceof WebView && shadowOf((WebView) view).getLastLoadDataWithBaseURL() != null) {
            bodies.append(shadowOf((WebView) view).getLastLoadDataWithBaseURL().data);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectWebViews(((ViewGroup) view).getChildAt(i), bodies);
            }
        }
    }

    @Test
    public void galleryStoryOpensPagedImages() throws Exception {
        RegHomeScreenActivity home = AppHost.startHome();
        pick(home, 2);
        AppHost.waitForNews(home);
        // A gallery story's row shows its title and then "3 Photos".
        assertTrue(news(home).contains("Show day\n3 Photos\n"));

        tap(home.findViewById(R.id.newsList), 3);
        SmudgeGalleryActivity gallery = AppHost.launch(SmudgeGalleryActivity.class, started(SmudgeGalleryActivity.class));
        // Waits both for the first page's "1 of 3" and for g2.png to reach the cache before
        // swiping.
        assertTrue(AppHost.runUntil(() -> AppHost.texts(gallery.getWindow().getDecorView()).contains("Show day\n1 of 3\n")
                && SmudgeAppWideBitmapCache.loadImageFromMemoryCacheSynchronous("g2.png") != null, 10000));
        swipeToNext(gallery, () -> AppHost.texts(gallery.getWindow().getDecorView()).contains("Show day\n2 of 3\n"));

        View screen = gallery.getWindow().getDecorView();
        // After the swipe, the view showing g2.png is as wide as the screen, and so is the title's
        // parent.
        assertEquals(screen.getWidth(), imageShowing(screen, SmudgeAppWideBitmapCache.loadImageFromMemoryCacheSynchronous("g2.png")).getWidth());
        assertEquals(screen.getWidth(), ((View) gallery.findViewById(R.id.title).getParent()).getWidth());
    }

    /**
     * Searches depth first for an ImageView whose BitmapDrawable holds this same bitmap object,
     * compared with ==. Returns null if no view shows it.
     */
    static ImageView imageShowing(View view, android.graphics.Bitmap bitmap) {
        if (view instanceof ImageView && ((ImageView) view).getDrawable() instanceof android.graphics.drawable.BitmapDrawable
                && ((android.graphics.drawable.BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap() == bitmap) {
            return (ImageView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ImageView found = imageShowing(((ViewGroup) view).getChildAt(i), bitmap);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void videoStoryOpensAPlayer() throws Exception {
        RegHomeScreenActivity home = AppHost.startHome();
        pick(home, 3);
        AppHost.waitForNews(home);

        tap(home.findViewById(R.id.newsList), 3);
        // A video story starts a VIEW intent carrying the clip's URL and the type video/mp4.
        Intent play = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("http://content.example/clip.mp4", play.getDataString());
        assertEquals("video/mp4", play.getType());
    }

    @Test
    public void contactSectionShowsItsPage() throws Exception {
        RegHomeScreenActivity home = AppHost.startHome();
        pick(home, 4);

        WebView page = home.findViewById(R.id.contactFragment).findViewById(R.id.webview);
        assertEquals(View.VISIBLE, page.getVisibility());
        // The contact page is shown and loads its URL from the contact section.
        assertEquals("http://content.example/contact.html", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void weatherByLocationShowsTodayAndThreeDays() throws Exception {
        // The same Taupo position is fed to every provider, so whichever provider the app listens
        // to reports it.
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        for (String provider : locations.getAllProviders()) {
            Location taupo = new Location(provider);
            taupo.setLatitude(-38.6);
            taupo.setLongitude(176.0);
            shadowOf(locations).simulateLocation(taupo);
        }
        RegHomeScreenActivity home = AppHost.startHome();
        // The weather row switches from the default Whanganui to the located Taupo.
        assertTrue(AppHost.runUntil(() -> news(home).startsWith("Taupo:\n9\u00b0C\n"), 20000));

        pick(home, 5);
        View weather = home.findViewById(R.id.weatherFragment);
        // Expects, in order: today's temperature, high, low and rain chance, then the day,
        // temperature and rain chance for each of three days.
        assertTrue(AppHost.runUntil(() -> AppHost.texts(weather).equals(
                "9\u00b0C\n16\u00b0\n6\u00b0\n20% Chance of rain\nTue\n17\u00b0C\n20%\nWed\n19\u00b0C\n20%\nThu\n18\u00b0C\n20%\n"), 10000));
        for (int id : new int[] { R.id.todaysWeatherImage, R.id.day1Image, R.id.day2Image, R.id.day3Image }) {
            assertNotNull(((ImageView) weather.findViewById(id)).getDrawable());
        }
    }
}
