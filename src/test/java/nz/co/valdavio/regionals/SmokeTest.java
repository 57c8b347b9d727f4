package nz.co.valdavio.regionals;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.ListView;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import nz.co.valdavio.regionals.ui.RegHomeScreenActivity;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void starts() throws Exception {
        AppHost.startBackend(new File("stubs/data"), new File("target/uploads"));
        RegHomeScreenActivity a = Robolectric.buildActivity(RegHomeScreenActivity.class).setup().get();
        ListView list = a.findViewById(R.id.newsList);
        boolean ok = AppHost.runUntil(() -> list.getVisibility() == View.VISIBLE && list.getAdapter() != null && list.getAdapter().getCount() > 4, 20000);
        System.out.println("OK " + ok + " count " + (list.getAdapter() == null ? -1 : list.getAdapter().getCount()));
        assertTrue(ok);
    }
}
