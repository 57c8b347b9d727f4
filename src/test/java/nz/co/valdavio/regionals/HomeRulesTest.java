/*
 * Checks the home screen's row layout, how a failed refresh shows, and how the start behaves after
 * a failed version check or a failed client lookup. Each test rewrites one backend file before it
 * starts the app.
 */
package nz.co.valdavio.regionals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import nz.co.valdavio.regionals.data.model.RegStory;
import nz.co.valdavio.regionals.ui.RegHomeScreenActivity;

/** The rules of the home screen: its rows, a failed update, and the start's error paths. */
public class HomeRulesTest extends AppTest {

    @Test
    public void newsRowsPlaceAdsAtFixedRowsBetweenStories() throws Exception {
        StringBuilder stories = new StringBuilder();
        for (int i = 0; i < 20; i++) {
            stories.append(i == 0 ? "" : ", ").append(AppHost.story("s" + i, "Story " + i, ""));
        }
        AppHost.write("content/feeds/news.json", "{\"entries\": [" + stories + "]}");
        ListAdapter rows = ((ListView) AppHost.startHome().findViewById(R.id.newsList)).getAdapter();

        // 20 stories give 26 rows: rows 0 and 1, four ad rows and the 20 stories.
        assertEquals(26, rows.getCount());
        StringBuilder types = new StringBuilder();
        for (int row = 0; row < rows.getCount(); row++) {
            types.append(rows.getItemViewType(row));
        }
        // Type 2 marks the ads, at rows 2, 7, 16 and 25, and the first story is type 3 at row 3.
        // So s4 lands at row 8, after the ad at row 7, and s12 at row 17, after the ad at row 16.
        assertEquals("10234442444444442444444442", types.toString());
        assertEquals("s0", ((RegStory) rows.getItem(3)).id);
        assertEquals("s4", ((RegStory) rows.getItem(8)).id);
        assertEquals("s12", ((RegStory) rows.getItem(17)).id);
        assertEquals("s19", ((RegStory) rows.getItem(24)).id);
    }

    @Test
    public void aFailedRefreshSaysSo() throws Exception {
        RegHomeScreenActivity home = AppHost.startHome();
        ListView list = home.findViewById(R.id.newsList);
        // Without the feed file the next refresh fails, while the stories already stored stay.
        new File(AppHost.DATA, "content/feeds/news.json").delete();

        // Row 1 starts the refresh and afterwards shows its outcome.
        NewsJobsTest.tap(list, 1);
        AppHost.waitForNews(home);
        assertEquals("Failed to update", AppHost.texts(list.getAdapter().getView(1, null, list)).trim());
        assertTrue("the stored stories stay", NewsJobsTest.news(home).contains("Bridge approved"));
    }

    @Test
    public void startGoesOnAfterAFailedVersionCheck() throws Exception {
        // An apps object with no entry for this app.
        AppHost.write("versions.json", "{\"apps\": {}}");
        AppHost.startHome();
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void startupFailureCanCloseTheApp() throws Exception {
        // An empty client list makes the startup fail and show a dialog.
        AppHost.write("clients.json", "{\"expires_in\": 600, \"clients\": []}");
        RegHomeScreenActivity home = AppHost.launch(RegHomeScreenActivity.class, null);
        AppHost.awaitDialog();
        assertEquals(View.GONE, home.findViewById(R.id.loadingBox).getVisibility());

        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The negative button finishes the home activity.
        assertTrue(home.isFinishing());
    }
}
