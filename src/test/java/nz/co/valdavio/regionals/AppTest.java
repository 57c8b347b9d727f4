/*
 * Gives every test a fresh backend before it and a clean process after it. Teardown ends
 * activities first, then drains queued tasks, then resets statics, so no running work sees the
 * reset state.
 */
package nz.co.valdavio.regionals;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Each test starts as a new process on fresh backend data, and leaves the process state as it
 * found it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @Before
    public void startBackend() throws Exception {
        AppHost.startBackend();
    }

    @After
    public void endProcess() throws Exception {
        AppHost.endActivities();
        AppHost.endBackgroundWork();
        AppHost.newProcess();
    }
}
