/*
 * Drives the app under Robolectric from the test side. startBackend fills DATA with feeds, images
 * and settings and starts the stub backend on it, and launch, recreate and endActivities keep a
 * list of activity controllers. runUntil steps the main looper and runs the services the app
 * starts until a condition holds; waitForNews and awaitDialog build on it. endBackgroundWork
 * drains the serial task queue, and newProcess resets the app's static fields through reflection
 * so each test begins as a fresh process. The data builders write JSON by hand, without escaping.
 */
package nz.co.valdavio.regionals;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import nz.co.valdavio.regionals.data.RegDatabaseHelper;
import nz.co.valdavio.regionals.data.RegDownloadService;
import nz.co.valdavio.regionals.data.model.RegConfig;
import nz.co.valdavio.regionals.data.model.RegSection;
import nz.co.valdavio.regionals.manager.RegManager;
import nz.co.valdavio.regionals.ui.RegHomeScreenActivity;
import nz.co.valdavio.regionals.updates.VersionMgr;
import nz.co.valdavio.regionals.util.SmudgeAndroidNotificationCenter;
import nz.co.valdavio.regionals.util.SmudgeLocationHelper;
import stubs.StubBackend;

/**
 * The host's part of running the app under Robolectric: the stub backend and its data, the
 * services the app starts, the main looper, and the process state a new process starts with.
 */
public final class AppHost {

    /**
     * A relative path, so it resolves against the working folder; makeData deletes and rebuilds
     * it, and the stub backend serves from it.
     */
    public static final File DATA = new File("target/test-backend/data");
    /**
     * The stub backend keeps received uploads here, and uploads() lists them.
     */
    public static final File UPLOADS = new File("target/test-backend/uploads");
    /**
     * makeData writes this value into the configuration, so a test can look for it.
     */
    public static final String HOCKEY_KEY = "0123456789abcdef0123456789abcdef";
    /**
     * Path of the configuration file under DATA; makeData writes it, and a test may rewrite it.
     */
    public static final String CONFIG = "configuration/nz.co.valdavio.regionals.json";

    /** Starts the backend (once per JVM) on freshly made data. */
    public static void startBackend() throws Exception {
        // The data is rebuilt on every call, even when the backend already runs, so each test
        // starts on the same files.
        makeData();
        StubBackend.start(DATA, UPLOADS);
    }

    /** Runs started services and the main looper until done holds; false when time ran out. */
    @SuppressWarnings("unchecked")
    public static boolean runUntil(BooleanSupplier done, long millis) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The real clock: Robolectric stands in for System.currentTimeMillis in the app's code.
        long end = java.time.Instant.now().toEpochMilli() + millis;
        while (true) {
            // Runs whatever the main looper has due before looking for services, since posted work
            // may start one.
            shadowOf(Looper.getMainLooper()).idle();
            Intent service;
            // Robolectric does not run started services on its own, so each is built from its
            // intent's class and its handleIntent is run here, on this thread, before the next one
            // is taken.
            while ((service = shadowOf(app).getNextStartedService()) != null) {
                // The cast is unchecked: every service the app starts is taken to be an
                // IntentService.
                Class<? extends IntentService> type = (Class<? extends IntentService>) Class.forName(service.getComponent().getClassName());
                Robolectric.buildIntentService(type, service).create().handleIntent();
                // Work that a service posts back to the main thread runs before the next service.
                shadowOf(Looper.getMainLooper()).idle();
            }
            // done is checked only after a full pass, so a condition already true still costs one
            // pass, and one met during the pass returns without sleeping.
            if (done.getAsBoolean()) {
                return true;
            }
            if (java.time.Instant.now().toEpochMilli() > end) {
                return false;
            }
            // The pause lets the app's background threads and the stub backend make progress
            // between passes.
            Thread.sleep(20);
        }
    }

    /**
     * Controllers of launched activities, in launch order.
     */
    private static final List<ActivityController<?>> activities = new java.util.ArrayList<ActivityController<?>>();

    /** Creates, starts and resumes the activity the intent names, as Android would. */
    public static <T extends android.app.Activity> T launch(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start, post-create, resume and visible; the
        // intent may be null, as the tests pass it.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        activities.add(controller);
        return controller.get();
    }

    /** Recreates a launched activity, as a rotation does, and gives the new one. */
    @SuppressWarnings("unchecked")
    public static <T extends android.app.Activity> T recreate(T activity) {
        for (ActivityController<?> controller : activities) {
            // Matched by identity; after recreate the controller holds the new activity, so that
            // one can be recreated in turn.
            if (controller.get() == activity) {
                return (T) controller.recreate().get();
            }
        }
        throw new AssertionError("not launched here");
    }

    /** Ends the activities a test launched, as the end of their process would. */
    public static void endActivities() {
        // Walked backwards so the latest activity ends first, as a back stack unwinds; activities
        // already destroyed are left alone.
        for (int i = activities.size() - 1; i >= 0; i--) {
            if (!activities.get(i).get().isDestroyed()) {
                activities.get(i).pause().stop().destroy();
            }
        }
        activities.clear();
    }

    /** Waits for the app to show a dialog, and gives it. */
    public static android.app.AlertDialog awaitDialog() throws Exception {
        // The result of runUntil is ignored, so after 30 seconds without a dialog this gives null.
        runUntil(() -> org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() != null, 30000);
        return org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Starts the launcher activity and waits until the first section's news shows. */
    public static RegHomeScreenActivity startHome() throws Exception {
        RegHomeScreenActivity home = launch(RegHomeScreenActivity.class, null);
        waitForNews(home);
        return home;
    }

    /** Waits until the current section's stories have come down and show. */
    public static void waitForNews(RegHomeScreenActivity home) throws Exception {
        ListView news = home.findViewById(R.id.newsList);
        // More than three rows: the list opens with three rows that are not stories, so row 3 is
        // the first story (s0 in HomeRulesTest). The section must also have stopped updating.
        if (!runUntil(() -> news.getVisibility() == View.VISIBLE && news.getAdapter() != null && news.getAdapter().getCount() > 3
                && !RegManager.getCurrentSection(home).isCurrentlyUpdating(), 30000)) {
            // Throws rather than returning false, so a test stops at the first screen that does
            // not come.
            throw new AssertionError("the home screen did not show its news");
        }
        // the download's outcome is posted to the main looper as its task ends
        endBackgroundWork();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Every text a view shows, with the rows of its lists, in order. */
    public static String texts(View view) {
        StringBuilder out = new StringBuilder();
        // A view that is INVISIBLE or GONE gives nothing, and its children are not visited.
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        // Empty text views add no blank line; each non-empty one adds its text and a newline.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        // A list with an adapter is read through its rows instead of its child views, so rows off
        // screen count too; the else keeps a list from also being read as a ViewGroup.
        if (view instanceof ListView && ((ListView) view).getAdapter() != null) {
            out.append(rows((ListView) view));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }

    /** The texts of every row of the list, shown or not. */
    public static String rows(ListView list) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row's view is asked of the adapter with no view to reuse, then read through
            // texts.
            out.append(texts(list.getAdapter().getView(i, null, list)));
        }
        return out.toString();
    }

    /** Waits for the app's background tasks to end, so that none runs into the next test. */
    public static void endBackgroundWork() throws Exception {
        // The no-op task joins the back of AsyncTask's serial queue, which runs one task at a time
        // in order, so once it is done every task queued before it has ended. Tasks given to other
        // executors are not waited for.
        java.util.concurrent.FutureTask<Void> last = new java.util.concurrent.FutureTask<Void>(() -> null);
        android.os.AsyncTask.SERIAL_EXECUTOR.execute(last);
        // Throws a TimeoutException if the queue has not drained within 30 seconds.
        last.get(30, java.util.concurrent.TimeUnit.SECONDS);
    }

    /** Puts the app's static state back as a new process has it. */
    public static void newProcess() throws Exception {
        set(RegConfig.class, "theConfig", null);
        set(RegConfig.class, "use2xImages", false);
        set(RegDatabaseHelper.class, "sharedDatabase", null);
        // The field names must match the app's statics exactly: getDeclaredField throws
        // NoSuchFieldException for a renamed one, which fails teardown. The collections below are
        // emptied in place, keeping the app's own instances.
        for (String field : new String[] { "currentSection", "cachedCurrentSection", "currentStory", "cachedCurrentStory", "latestWeather" }) {
            set(RegManager.class, field, null);
        }
        set(RegManager.class, "isCheckingUpdates", false);
        set(RegDownloadService.class, "isDownloadingSections", false);
        set(VersionMgr.class, "theInstance", null);
        set(RegHomeScreenActivity.class, "APP_ID", null);
        set(GoogleAnalyticsTracker.class, "instance", null);
        set(SmudgeLocationHelper.class, "isSetup", false);
        set(SmudgeLocationHelper.class, "lastKnownLocation", null);
        ((Collection<?>) get(SmudgeLocationHelper.class, "listeners")).clear();
        ((Map<?, ?>) get(SmudgeAndroidNotificationCenter.class, "observationArrays")).clear();
        ((Collection<?>) get(RegSection.class, "sectionsCurrentlyUpdating")).clear();
    }

    static Object get(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        // The null receiver works only for static fields; an instance field would throw a
        // NullPointerException.
        return field.get(null);
    }

    static void set(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    // ------------------------------------------------------------------ the backend's data

    public static void write(String name, String text) throws Exception {
        File file = new File(DATA, name);
        // Parent folders are made first so a name with folders, such as content/feeds/news.json,
        // can be written on fresh data; an existing file is replaced.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    static void image(String name, int rgb) throws Exception {
        // 60 × 40 pixels of one colour, 9,600 bytes at four bytes a pixel; LibraryJobsTest relies
        // on both the width and this size.
        BufferedImage image = new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 60; x++) {
            for (int y = 0; y < 40; y++) {
                image.setRGB(x, y, rgb);
            }
        }
        File file = new File(DATA, "content/images/" + name);
        file.getParentFile().mkdirs();
        ImageIO.write(image, "png", file);
    }

    public static String link(String rel, String href) {
        // Nothing is escaped, so rel and href must not hold quotes or backslashes.
        return "{\"rel\": \"" + rel + "\", \"href\": \"" + href + "\"}";
    }

    public static String story(String id, String title, String summary, String... links) {
        // The body is the title in a paragraph followed by " body", e.g. "<p>Bridge approved
        // body</p>"; with no links the array is [].
        return "{\"id\": \"" + id + "\", \"title\": \"" + title + "\", \"summary\": {\"$t\": \"" + summary
                + "\"}, \"content\": {\"$t\": \"<p>" + title + " body</p>\"}, \"links\": [" + String.join(", ", links) + "]}";
    }

    static String section(String title, String type, String content) {
        // Both logo links point at the same png named after the title, which makeData writes for
        // every section.
        return "{\"title\": \"" + title + "\", \"contentType\": \"" + type + "\", \"links\": [" + link("fdp:content", content) + ", "
                + link("img:logo", "http://content.example/images/" + title + ".png") + ", "
                + link("img:logo@2x", "http://content.example/images/" + title + ".png") + "]}";
    }

    /** Makes a data folder: two news sections, photos, videos, a web page, weather, assignments. */
    public static void makeData() throws Exception {
        for (File dir : new File[] { DATA, UPLOADS }) {
            if (dir.exists()) {
                // Walked paths are sorted in reverse so a folder's contents come before the
                // folder, which is then empty when its turn to be deleted comes.
                try (var files = Files.walk(dir.toPath())) {
                    files.sorted(java.util.Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
                }
            }
        }
        // Only UPLOADS is remade here; DATA comes back as write creates its folders.
        UPLOADS.mkdirs();
        write("clients.json", "{\"expires_in\": 600, \"clients\": [{\"client_id\": \"regionals-android\", \"client_secret\": \"regionals-android-secret\"}]}");
        versions("1.0", "1.0");
        StringBuilder days = new StringBuilder();
        for (String day : new String[] { "Monday", "Tuesday", "Wednesday", "Thursday" }) {
            // Temperatures come from the day name's length: Monday gives min 6 and max 16,
            // Thursday min 8 and max 18.
            days.append(days.length() == 0 ? "" : ", ").append("{\"day_name\": \"" + day + "\", \"min\": " + (day.length())
                    + ", \"max\": " + (day.length() + 10) + ", \"rain\": 20, \"icon\": \"sunny.gif\"}");
        }
        write("weather.json", "{\"user\": \"YOUR_WEATHER_SERVICE_USER_ID\", \"password\": \"YOUR_WEATHER_SERVICE_PASSWORD\", \"locations\": ["
                + "{\"name\": \"Whanganui\", \"postcode\": \"4500\", \"lat\": -39.9, \"lon\": 175.0, \"temp_c\": 17, \"forecast\": [" + days + "]}, "
                + "{\"name\": \"Taupo\", \"postcode\": \"3330\", \"lat\": -38.7, \"lon\": 176.1, \"temp_c\": 9, \"forecast\": [" + days + "]}]}");
        StringBuilder links = new StringBuilder(link("fdp:assignment", "https://content.example/assignments.json") + ", "
                + link("fdp:submission_api", "https://content.example/submission/"));
        // Each configuration image gets a plain link and an @2x link, both to the same png.
        for (String name : new String[] { "header", "footer", "headeralt", "headerlandscape", "reportbutton", "reportbuttonhighlight" }) {
            image(name + ".png", 0x1F3A5F);
            links.append(", ").append(link("img:" + name, "http://content.example/images/" + name + ".png"))
                    .append(", ").append(link("img:" + name + "@2x", "http://content.example/images/" + name + ".png"));
        }
        String feeds = "https://content.example/feeds/";
        // Six sections, two of them news, each with a content url and logos; the keys hold values
        // the app reads, such as ga "UA-1-1", which LibraryJobsTest checks.
        write(CONFIG, "{\"id\": \"regionals\", \"environment\": \"test\", \"links\": [" + links + "], "
                + "\"hockeyapp\": [{\"value\": \"" + HOCKEY_KEY + "\"}], \"keys\": [{\"name\": \"ad_publication\", \"value\": \"regionals\"}, "
                + "{\"name\": \"ga\", \"value\": \"UA-1-1\"}, {\"name\": \"postcode\", \"value\": \"4500\"}, "
                + "{\"name\": \"background_color_nav\", \"value\": \"rgb(31,58,95)\"}, "
                + "{\"name\": \"submission_api_key\", \"value\": \"submit-key\"}, {\"name\": \"submission_api_secret\", \"value\": \"submit-secret\"}], "
                + "\"sections\": [" + section("News", "application/vnd.fairfax.news", feeds + "news.json") + ", "
                + section("Sport", "application/vnd.fairfax.news", feeds + "sport.json") + ", "
                + section("Photos", "application/vnd.fairfax.photos", feeds + "photos.json") + ", "
                + section("Videos", "application/vnd.fairfax.videos", feeds + "videos.json") + ", "
                + section("Contact", "application/vnd.fairfax.webview", "http://content.example/contact.html") + ", "
                + section("Weather", "application/vnd.fairfax.weather", "http://content.example/weather") + "]}");
        for (String name : new String[] { "News", "Sport", "Photos", "Videos", "Contact", "Weather", "s1", "s2", "g1", "g2", "g3", "v1" }) {
            // The low 24 bits of the name's hash give each image a colour of its own, fixed from
            // run to run.
            image(name + ".png", name.hashCode() & 0xFFFFFF);
        }
        String images = "http://content.example/images/";
        // Three stories: the first two have a main image, and the third has a non-ASCII title,
        // which write stores as UTF-8.
        write("content/feeds/news.json", "{\"entries\": [" + story("n1", "Bridge approved", "Opens in spring", link("img.main", images + "s1.png")) + ", "
                + story("n2", "School roll grows", "A fifth year", link("img.main", images + "s2.png")) + ", "
                + story("n3", "Dry summer in \u014ctaki", "Feed runs short") + "]}");
        write("content/feeds/sport.json", "{\"entries\": [" + story("p1", "Rugby final", "A late try") + ", "
                + story("p2", "Rowing gold", "Three golds") + "]}");
        // One story whose main image is also the first of its three gallery images.
        write("content/feeds/photos.json", "{\"entries\": [" + story("g", "Show day", "A gallery", link("img.main", images + "g1.png"),
                link("img.gallery", images + "g1.png"), link("img.gallery", images + "g2.png"), link("img.gallery", images + "g3.png")) + "]}");
        write("content/feeds/videos.json", "{\"entries\": [" + story("v", "Mayor speaks", "A video", link("img.main", images + "v1.png"),
                link("img.video", "http://content.example/clip.mp4")) + "]}");
        write("content/contact.html", "<html><body>Newsroom</body></html>");
        // Two assignments, at the url named by the configuration's fdp:assignment link.
        write("content/assignments.json", "{\"entries\": [{\"id\": \"a1\", \"title\": \"Floods\", \"content\": {\"$t\": \"Send photos\"}}, "
                + "{\"id\": \"a2\", \"title\": \"Best cafe\", \"content\": {\"$t\": \"Tell us\"}}]}");
    }

    public static void versions(String latest, String minimum) throws Exception {
        // Only this app's package entry is written; HomeRulesTest swaps in an apps object without
        // it to make the version check fail.
        write("versions.json", "{\"apps\": {\"nz.co.valdavio.regionals\": {\"latest_version\": \"" + latest
                + "\", \"minimum_version\": \"" + minimum + "\"}}}");
    }

    static List<File> uploads() throws Exception {
        try (var files = Files.walk(UPLOADS.toPath())) {
            // Lists regular files at any depth and leaves out folders; the list it returns cannot
            // be changed.
            return files.map(java.nio.file.Path::toFile).filter(File::isFile).toList();
        }
    }

    private AppHost() {
    }
}
