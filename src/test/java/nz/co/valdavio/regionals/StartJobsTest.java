/*
 * Checks the app's start from the home screen against the stub backend. It covers the first start,
 * the suggested and forced update prompts, a failed start and its retry, a second start in a new
 * process, and what reaches the analytics and crash managers. Backend state is set before launch
 * with AppHost.versions or by editing the config file, and each dialog is awaited rather than
 * assumed. The forced-update decline runs in a child JVM, whose exit code is checked.
 */
package nz.co.valdavio.regionals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.hockeyapp.android.CrashManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import nz.co.valdavio.regionals.manager.RegPreferencesManager;
import nz.co.valdavio.regionals.ui.RegHomeScreenActivity;

/** Jobs 1, 2, 3, 15 and 16: the start, its update prompt, its failure, a later start, analytics. */
public class StartJobsTest extends AppTest {

    static String drawerTexts(RegHomeScreenActivity home) {
        return AppHost.rows(home.findViewById(R.id.content));
    }

    @Test
    public void startShowsSectionsAndFirstSectionNews() throws Exception {
        RegHomeScreenActivity home = AppHost.startHome();

        // Once the sections and news are in, the loading box is hidden and the drawer lists every
        // section in the backend's order.
        assertEquals(View.GONE, home.findViewById(R.id.loadingBox).getVisibility());
        assertEquals("News\nSport\nPhotos\nVideos\nContact\nWeather\nReporting\nSend a tip\nAssignments\n", drawerTexts(home));
        assertEquals("News", ((TextView) home.findViewById(R.id.handle_left_text)).getText().toString());
        String news = AppHost.texts(home.findViewById(R.id.newsList));
        // Stories are matched as title and subtitle pairs rather than by position, and the Last
        // updated line must be present. The escaped letter checks that non-ASCII text survives
        // download and display.
        assertTrue(news, news.contains("Bridge approved\nOpens in spring\n") && news.contains("School roll grows\nA fifth year\n")
                && news.contains("Dry summer in \u014ctaki\nFeed runs short\n") && news.contains("Last updated"));
    }

    @Test
    public void suggestedUpdateCanBeDeclined() throws Exception {
        AppHost.versions("1.1", "1.0");
        RegHomeScreenActivity home = AppHost.launch(RegHomeScreenActivity.class, null);
        AlertDialog prompt = AppHost.awaitDialog();
        assertEquals("There is an update available for this app. Would you like to update?", shadowOf(prompt).getMessage().toString());

        // a rotation while the prompt shows asks again on the new screen
        ShadowAlertDialog.reset();
        // The reset before recreating means the dialog awaited next is the one the new screen
        // shows, not the old one.
        RegHomeScreenActivity turned = AppHost.recreate(home);
        prompt = AppHost.awaitDialog();
        assertEquals("There is an update available for this app. Would you like to update?", shadowOf(prompt).getMessage().toString());

        prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ListView news = turned.findViewById(R.id.newsList);
        // Declining lets the start carry on, and the news list becoming visible marks the end of
        // loading.
        assertTrue(AppHost.runUntil(() -> news.getVisibility() == View.VISIBLE, 30000));
    }

    @Test
    public void forcedUpdateOffersTheStore() throws Exception {
        AppHost.versions("2.0", "2.0");
        RegHomeScreenActivity home = AppHost.launch(RegHomeScreenActivity.class, null);
        AlertDialog prompt = AppHost.awaitDialog();
        assertTrue(shadowOf(prompt).getMessage().toString().contains("You must update"));
        assertEquals("No thanks, Close the app", prompt.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());

        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The positive button starts the store page for this package and finishes the home screen.
        Intent store = shadowOf(home).getNextStartedActivity();
        assertEquals("market://details?id=nz.co.valdavio.regionals", store.getDataString());
        assertTrue(home.isFinishing());
    }

    @Test
    public void decliningAForcedUpdateEndsTheProcess() throws Exception {
        AppHost.versions("2.0", "2.0");
        // Runs the decline test in a child JVM on the same class path, so whatever the decline
        // does to its process does not stop this run.
        List<String> command = new ArrayList<String>(List.of(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                "--add-opens", "java.base/java.io=ALL-UNNAMED"));
        for (String property : new String[] { "robolectric.usePreinstrumentedJars", "jdk.net.hosts.file", "javax.net.ssl.trustStore",
                "javax.net.ssl.trustStorePassword", "stub.keystore" }) {
            // Copies the properties the child needs to reach the stub backend as this run does. A
            // property that is unset here is passed as the text null.
            command.add("-D" + property + "=" + System.getProperty(property));
        }
        command.addAll(List.of("org.junit.runner.JUnitCore", ForcedUpdateDecline.class.getName()));
        Process app = new ProcessBuilder(command).redirectErrorStream(true).start();
        // The output is read to its end before waitFor, so a full pipe cannot stall the child. An
        // exit code of 0 and the word declining in the output are both required.
        String output = new String(app.getInputStream().readAllBytes());
        assertEquals(output, 0, app.waitFor());
        assertTrue(output, output.contains("declining"));
    }

    @Test
    public void startupFailureOffersRetry() throws Exception {
        File config = new File(AppHost.DATA, AppHost.CONFIG);
        String saved = new String(java.nio.file.Files.readAllBytes(config.toPath()));
        // Deleting the config makes the start fail. The saved text is written back before Retry is
        // pressed, so the second attempt succeeds.
        config.delete();
        RegHomeScreenActivity home = AppHost.launch(RegHomeScreenActivity.class, null);
        AlertDialog error = AppHost.awaitDialog();
        assertEquals("There was a problem retrieving data from the server. Do you wish to try again?", shadowOf(error).getMessage().toString());
        assertEquals(View.GONE, home.findViewById(R.id.loadingBox).getVisibility());

        AppHost.write(AppHost.CONFIG, saved);
        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ListView news = home.findViewById(R.id.newsList);
        assertTrue(AppHost.runUntil(() -> news.getVisibility() == View.VISIBLE, 30000));
        assertTrue(drawerTexts(home).startsWith("News\nSport\n"));
    }

    @Test
    public void laterStartWithUnchangedConfigurationComesUpAsTheFirst() throws Exception {
        RegHomeScreenActivity first = AppHost.startHome();
        String sections = drawerTexts(first);
        // Everything from Last updated to the end of that line is dropped, since its time differs
        // between the two starts.
        String news = AppHost.texts(first.findViewById(R.id.newsList)).replaceAll("Last updated.*", "");
        // The sections' last-modified value is kept as a date ending in GMT.
        assertTrue("the configuration's date is kept", RegPreferencesManager.retrieveSectionsLastModified(first).endsWith(" GMT"));
        AppHost.endActivities();
        AppHost.endBackgroundWork();

        AppHost.newProcess();
        // After AppHost.newProcess, onCreate is called by hand to run the application's start code
        // again. The second home screen is then built from whatever the first start left stored.
        RuntimeEnvironment.getApplication().onCreate();
        RegHomeScreenActivity second = AppHost.startHome();

        assertEquals(sections, drawerTexts(second));
        assertEquals(news, AppHost.texts(second.findViewById(R.id.newsList)).replaceAll("Last updated.*", ""));
    }

    @Test
    public void analyticsReachTheTracker() throws Exception {
        AppHost.startHome();

        GoogleAnalyticsTracker tracker = GoogleAnalyticsTracker.getInstance();
        assertEquals("UA-1-1", tracker.account);
        assertTrue(tracker.pageViews.contains("Home Screen"));
        // The tracker must hold the configured account, the Home Screen page view and both App
        // Loaded events. The crash manager's identifier, read through AppHost.get, must match the
        // host's key.
        assertTrue(tracker.events.toString(), tracker.events.contains("App Loaded/Loaded//0") && tracker.events.contains("App Loaded/First//0"));
        assertEquals(AppHost.HOCKEY_KEY, AppHost.get(CrashManager.class, "identifier"));
    }
}
