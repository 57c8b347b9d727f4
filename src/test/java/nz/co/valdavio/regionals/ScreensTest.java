/*
 * Starts the home screen, then launches every activity the package manager lists from the
 * manifest, giving each one the same set of extras. For each screen it checks that a content view
 * exists and, where the screen holds the slider fragment, that the fragment has a view. The extras
 * carry the current section's stories, one image URL and an empty assignment, so screens that read
 * them at start have them. The home screen's contact, weather and slider fragments are checked
 * last.
 */
package nz.co.valdavio.regionals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.support.v4.app.FragmentActivity;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

import nz.co.valdavio.regionals.data.RegDatabaseHelper;
import nz.co.valdavio.regionals.data.RegDownloadService;
import nz.co.valdavio.regionals.data.model.RegAssignment;
import nz.co.valdavio.regionals.manager.RegManager;
import nz.co.valdavio.regionals.ui.RegHomeScreenActivity;

/** Every screen the manifest declares comes up with the views and fragments it looks up. */
public class ScreensTest extends AppTest {

    @Test
    @SuppressWarnings("unchecked")
    public void everyScreenOfTheManifestComesUp() throws Exception {
        RegHomeScreenActivity home = AppHost.startHome();
        PackageManager packages = home.getPackageManager();
        ActivityInfo[] screens = packages.getPackageInfo(home.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
        // Exactly eight activities and the download service must be declared, so adding a screen
        // changes this count.
        assertEquals(8, screens.length);
        assertNotNull(packages.getServiceInfo(new ComponentName(home, RegDownloadService.class), 0));

        Intent extras = new Intent().putExtra("storiesarrayextra", RegDatabaseHelper.retrieveAllStoriesForSection(home, RegManager.getCurrentSection(home)))
                .putExtra("urlsextra", new ArrayList<String>(Arrays.asList("http://content.example/images/g1.png")))
                .putExtra("assignmentextra", new RegAssignment());
        for (ActivityInfo screen : screens) {
            // Each launch copies the shared extras and sets the class from the manifest entry, so
            // Class.forName must find every declared activity on the test classpath.
            Activity activity = AppHost.launch((Class<Activity>) Class.forName(screen.name), new Intent(extras).setClassName(home, screen.name));
            assertNotNull(screen.name, activity.getWindow().getDecorView().findViewById(android.R.id.content));
            if (activity instanceof FragmentActivity && activity.findViewById(R.id.sliderFragment) != null) {
                assertNotNull(((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.sliderFragment).getView());
            }
        }
        for (int fragment : new int[] { R.id.contactFragment, R.id.weatherFragment, R.id.sliderFragment }) {
            assertNotNull(home.getSupportFragmentManager().findFragmentById(fragment).getView());
        }
    }
}
