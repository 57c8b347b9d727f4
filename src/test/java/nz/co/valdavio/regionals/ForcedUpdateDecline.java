/*
 * Launches the home screen, waits for the forced-update dialog and presses its negative button.
 * The test passes only if the process ends during that click; if the click returns, the fail at
 * the end marks the run as failed.
 */
package nz.co.valdavio.regionals;

import static org.junit.Assert.fail;

import android.app.AlertDialog;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

import nz.co.valdavio.regionals.ui.RegHomeScreenActivity;
import stubs.StubBackend;

/**
 * Declines a forced update, which ends the process; StartJobsTest runs it in a process of its
 * own, on the backend data it has made.
 */
@RunWith(RobolectricTestRunner.class)
public class ForcedUpdateDecline {

    @Test
    public void decline() throws Exception {
        // There is no makeData call here, so the backend serves whatever DATA already holds.
        StubBackend.start(AppHost.DATA, AppHost.UPLOADS);
        AppHost.launch(RegHomeScreenActivity.class, null);
        AppHost.awaitDialog();
        System.out.println("declining");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        fail("the app is still running");
    }
}
