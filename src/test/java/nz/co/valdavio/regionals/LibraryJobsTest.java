/*
 * Calls the app's helper libraries directly against the stub backend and local files: the HTTP
 * helpers, the bitmap cache, the notification centre, retries, the synchroniser, the Android
 * helpers, the scroll view and the API manager. Asynchronous calls are awaited with
 * AppHost.runUntil, and every test relies on the data AppTest rebuilds before it.
 */
package nz.co.valdavio.regionals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.apache.http.impl.client.DefaultHttpClient;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import nz.co.valdavio.regionals.data.model.RegConfig;
import nz.co.valdavio.regionals.manager.RegAPIManager;
import nz.co.valdavio.regionals.updates.VersionMgr;
import nz.co.valdavio.regionals.util.HttpClients;
import nz.co.valdavio.regionals.util.SmudgeAndroidHelper;
import nz.co.valdavio.regionals.util.SmudgeAndroidNotificationCenter;
import nz.co.valdavio.regionals.util.SmudgeAppWideBitmapCache;
import nz.co.valdavio.regionals.util.SmudgeConnectionHelper;
import nz.co.valdavio.regionals.util.SmudgeCustomUnidirectionalScrollView;
import nz.co.valdavio.regionals.util.SmudgeRetryObject;
import nz.co.valdavio.regionals.util.SmudgeSynchroniser;

/** Jobs 17 to 20, 22 and 23: the public calls that the app's own screens don't use. */
public class LibraryJobsTest extends AppTest {

    /**
     * Base url of the images makeData writes, all 60 × 40 pixels.
     */
    static final String IMAGES = "http://content.example/images/";
    final Context context = RuntimeEnvironment.getApplication();
    /**
     * A new client per test, since JUnit makes a new instance of the class for each test method;
     * its User-Agent is "test/1.0".
     */
    final DefaultHttpClient client = HttpClients.createHttpClient("test", "1.0");

    @Test
    public void connectionHelperGetsAndPostsSynchronouslyAndAsynchronously() throws Exception {
        SmudgeConnectionHelper.ResultObject page = SmudgeConnectionHelper.doGetSynchronous(client, URI.create("http://content.example/contact.html"), null, null);
        assertEquals(200, page.statusCode);
        // The body is exactly the page makeData writes.
        assertEquals("<html><body>Newsroom</body></html>", page.body);

        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(zipped)) {
            out.write("zipped news".getBytes());
        }
        // The compressed bytes go into the data folder, and when asked with Accept-Encoding gzip
        // the helper gives back the text from before compression.
        Files.write(new File(AppHost.DATA, "content/news.gz").toPath(), zipped.toByteArray());
        HashMap<String, String> gzip = new HashMap<String, String>();
        gzip.put("Accept-Encoding", "gzip");
        assertEquals("zipped news", SmudgeConnectionHelper.doGetSynchronous(client, URI.create("http://content.example/news.gz"), gzip, null).body);

        URI token = URI.create("https://auth.example/oauth2/authorise?client_id=regionals-android&client_secret=regionals-android-secret");
        // The id and secret match the client in clients.json, so the answer holds an access token.
        assertTrue(SmudgeConnectionHelper.doPostSynchronous(client, token, null, null, null).body.contains("access_token"));

        List<Object> answers = new ArrayList<Object>();
        // The three calls answer asynchronously and may arrive in any order, so runUntil waits for
        // all three and the check below looks for each answer rather than an order.
        SmudgeConnectionHelper.doGetAsynchronous((status, body, uri, extra) -> answers.add(status + body), client, URI.create("http://content.example/contact.html"), null, null);
        // The unknown client id x gets status 401.
        SmudgeConnectionHelper.doPostAsynchronous((status, body, uri, extra) -> answers.add(status), client, URI.create("https://auth.example/oauth2/authorise?client_id=x"), null, "", null);
        // The width 60 shows that the bitmap was decoded from s1.png.
        SmudgeConnectionHelper.doGetBitmapAsynchronous((status, image, extra) -> answers.add(image.getWidth()), client, URI.create(IMAGES + "s1.png"), null, null);
        assertTrue(AppHost.runUntil(() -> answers.size() == 3, 10000));
        assertTrue(answers.toString(), answers.contains("200<html><body>Newsroom</body></html>") && answers.contains(401) && answers.contains(60));

        // Port 0 takes any free port; the receiver records the Content-Type and raw body of each
        // request and replies with two lines.
        HttpServer receiver = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        List<String> received = new ArrayList<String>();
        receiver.createContext("/", exchange -> {
            received.add(exchange.getRequestHeaders().getFirst("Content-Type") + "\n" + new String(exchange.getRequestBody().readAllBytes()));
            byte[] reply = "stored\nimage.jpg".getBytes();
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        receiver.start();
        try {
            String reply = SmudgeConnectionHelper.doPostBytes("JPEG".getBytes(), URI.create("http://127.0.0.1:" + receiver.getAddress().getPort() + "/upload"));
            // Of the reply "stored\nimage.jpg", only image.jpg comes back.
            assertEquals("image.jpg", reply);
        } finally {
            receiver.stop(0);
        }
        // The exact multipart body: a boundary of five asterisks, a userfile part named image.jpg
        // of type application/octet-stream holding the four bytes JPEG, and the closing boundary.
        assertEquals("multipart/form-data;boundary=*****\n\r\n--*****\r\nContent-Disposition: form-data; name=\"userfile\"; filename=\"image.jpg\"\r\n"
                + "Content-Type: application/octet-stream\r\n\r\nJPEG\r\n--*****--\r\n", received.get(0));
    }

    /**
     * Runs with Robolectric's native graphics, so the bitmaps are real and have their true sizes.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void bitmapCacheKeepsMemoryAndDiskWithinLimitsAndRemoves() throws Exception {
        File dir = new File(context.getCacheDir(), "bitmaps");
        dir.mkdirs();
        File old = new File(dir, "old.bin");
        // A 3000-byte file dated at time 0, older than anything the cache writes; it is gone after
        // the first download.
        Files.write(old.toPath(), new byte[3000]);
        old.setLastModified(0);
        // The assertions below treat 20 as the memory limit in KB.
        SmudgeAppWideBitmapCache.setup(dir.getPath() + "/", 20, 1, 0, "test");

        Bitmap first = SmudgeAppWideBitmapCache.downloadImageFromUrlSynchronous(context, IMAGES + "s1.png", null, true, true, false, 0);
        assertEquals(60, first.getWidth());
        assertFalse("the disk cache went past its limit", old.exists());
        assertTrue(new File(dir, "s1.png").exists());
        SmudgeAppWideBitmapCache.downloadImageFromUrlSynchronous(context, IMAGES + "s2.png", null, true, true, false, 0);
        SmudgeAppWideBitmapCache.downloadImageFromUrlSynchronous(context, IMAGES + "g1.png", null, true, true, false, 0);
        // Three 9,600-byte images come to about 27 KB, past 20; dropping s1, the first added,
        // leaves s2 and g1 at about 18 KB.
        assertNull("three images of 9 KB are past the 20 KB memory limit", SmudgeAppWideBitmapCache.loadImageFromMemoryCacheSynchronous("s1.png"));
        assertNotNull(SmudgeAppWideBitmapCache.loadImageFromMemoryCacheSynchronous("s2.png"));
        // Dropped from memory, s1.png is still on disk.
        assertNotNull(SmudgeAppWideBitmapCache.loadImageLocallySynchronous("s1.png", false));

        // Removal clears both the memory entry and the file.
        SmudgeAppWideBitmapCache.removeBitmapFromCaches("g1.png");
        assertNull(SmudgeAppWideBitmapCache.loadImageFromMemoryCacheSynchronous("g1.png"));
        assertFalse(new File(dir, "g1.png").exists());
        assertNotNull("unchanged on the server but no longer cached: downloaded again",
                SmudgeAppWideBitmapCache.downloadImageFromUrlSynchronous(context, IMAGES + "g1.png", null, true, true, true, 0));
    }

    @Test
    public void notificationsRetriesAndSynchronisedWork() throws Exception {
        List<Object> heard = new ArrayList<Object>();
        SmudgeAndroidNotificationCenter.NotificationCenterObserver listener = new SmudgeAndroidNotificationCenter.NotificationCenterObserver() {
        };
        // The empty observer is what add and remove pair on; the lambda does the hearing.
        SmudgeAndroidNotificationCenter.addObserver(listener, "news", (name, data) -> heard.add(name + data));
        SmudgeAndroidNotificationCenter.postNotification("news", 1);
        SmudgeAndroidNotificationCenter.postNotification("other", 2);
        SmudgeAndroidNotificationCenter.removeObserver(listener, "news");
        SmudgeAndroidNotificationCenter.postNotification("news", 3);
        // Only news1 arrives: other has no observer, and news 3 comes after the removal.
        assertEquals(List.of("news1"), heard);

        int[] tries = new int[1];
        String result = new SmudgeRetryObject<String>(2, 1) {
            @Override
            public String Retry() {
                // Tries 1 and 2 set failed and try 3 clears it, so the result comes from the third
                // call.
                failed = ++tries[0] < 3;
                return "try " + tries[0];
            }
        }.doRetry();
        assertEquals("try 3", result);

        // A synchronised list, since the runnables may run on other threads.
        List<Integer> ran = java.util.Collections.synchronizedList(new ArrayList<Integer>());
        ArrayList<Runnable> work = new ArrayList<Runnable>();
        for (int i = 0; i < 5; i++) {
            int n = i;
            work.add(() -> ran.add(n));
        }
        Integer done = new SmudgeSynchroniser<Integer>(work, 2) {
            @Override
            public Integer synchronisedRun() {
                return 42;
            }
        }.RunSychronised();
        // The value comes from synchronisedRun, and all five runnables have run by the time it
        // returns.
        assertEquals(Integer.valueOf(42), done);
        assertEquals(5, ran.size());
    }

    @Test
    public void androidHelperHelpers() throws Exception {
        // Each word gets an upper-case first letter and a lower-case rest, with a space after
        // every word, the last one included.
        assertEquals("Hello World ", SmudgeAndroidHelper.asUpperCaseFirstChar("hELLO wORLD"));
        assertEquals("nd", SmudgeAndroidHelper.getDayOfMonthSuffix(22));
        assertTrue(SmudgeAndroidHelper.canParseToInteger("-12"));
        assertEquals(2, SmudgeAndroidHelper.countOccurrencesOfString("a,b,", ","));
        // One degree of latitude along a meridian is about 111.19 km.
        assertEquals(111.19, SmudgeAndroidHelper.distanceInKilometersBetweenPoints(0, 0, 1, 0), 0.01);
        // From (0, 0) to (10, -10) gives 45 degrees; screen y grows downward, so -10 is up.
        assertEquals(45.0, SmudgeAndroidHelper.degreesForPointAroundPoint(new Point(0, 0), new Point(10, -10)), 0.001);
        assertEquals("900150983cd24fb0d6963f7d28e17f72", SmudgeAndroidHelper.md5("abc"));
        assertEquals("1.5", SmudgeAndroidHelper.getPlistString("Duration", "<key>Duration</key> <string>1.5</string>"));
        // The trailing slash is ignored, giving the last path segment.
        assertEquals("main.jpg", SmudgeAndroidHelper.getFilenameFromUrl("http://a.example/pics/main.jpg/"));
        assertEquals("ab", SmudgeAndroidHelper.changeCharactersNotInSetToString("a--b", "ab", ""));
        org.json.JSONObject json = new org.json.JSONObject("{\"a\": {\"b\": 1}}");
        assertEquals(1, SmudgeAndroidHelper.valueForKeyPath(json, "a.b"));
        assertNull("a missing key has no value", SmudgeAndroidHelper.valueForKeyPath(json, "a.c"));

        String dir = SmudgeAndroidHelper.getAppdir(context) + "helper/deep/";
        SmudgeAndroidHelper.createPathIfNotExist(dir + "file.txt");
        assertTrue(SmudgeAndroidHelper.writeTextToFile(dir + "file.txt", "text"));
        assertTrue(SmudgeAndroidHelper.doesFileExist(dir + "file.txt"));
        SmudgeAndroidHelper.deleteFolder(new File(SmudgeAndroidHelper.getAppdir(context) + "helper"));
        assertFalse(SmudgeAndroidHelper.doesFileExist(dir));
        SmudgeAndroidHelper.saveObjectToFile(context, "saved", new ArrayList<String>(List.of("kept")));
        // The list survives being written to a file and read back.
        assertEquals(List.of("kept"), SmudgeAndroidHelper.readObjectFromFile(context, "saved"));

        Bitmap wide = Bitmap.createBitmap(1000, 500, Bitmap.Config.ARGB_8888);
        // A 1000 × 500 bitmap bounded by 400 × 300 comes out 300 × 150, keeping its 2 : 1 shape.
        Bitmap scaled = SmudgeAndroidHelper.scaleDownBitmap(wide, 400, 300, context);
        assertEquals(300, scaled.getWidth());
        assertEquals(150, scaled.getHeight());
        // A 90-degree turn swaps the sides, so the width of 300 becomes the height.
        assertEquals(300, SmudgeAndroidHelper.RotateBitmap(scaled, 90, context).getHeight());

        android.app.Activity screen = AppHost.launch(android.app.Activity.class, null);
        // Robolectric's default screen is 320 dp wide at density 1, so 5 dp is 5 pixels.
        assertEquals(320, SmudgeAndroidHelper.getScreenWidth(screen));
        assertEquals(5, SmudgeAndroidHelper.dpToPixels(screen, 5));

        // xhdpi means density 2 for activities launched after this.
        RuntimeEnvironment.setQualifiers("xhdpi");
        android.app.Activity dense = AppHost.launch(android.app.Activity.class, null);
        View box = new View(dense);
        FrameLayout.LayoutParams margins = new FrameLayout.LayoutParams(100, 60);
        margins.setMargins(20, 40, 0, 0);
        box.setLayoutParams(margins);
        box.layout(0, 0, 100, 60);
        // At density 2, margins of 20 and 40 pixels are 10 and 20 dp, and the 100 × 60 box is 50 ×
        // 30 dp, so the centre is 10 + 25 = 35 across and 20 + 15 = 35 down.
        assertEquals("margins and size both in dp", new Point(35, 35), SmudgeAndroidHelper.getXYOfCenterBasedOnMargins(dense, box));
    }

    /**
     * Builds a motion event with one pointer per x value, all at y 50, with pointer ids 0, 1 and
     * so on, and every time set to 0.
     */
    static MotionEvent touch(int action, float... xs) {
        MotionEvent.PointerProperties[] pointers = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] places = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            pointers[i] = new MotionEvent.PointerProperties();
            pointers[i].id = i;
            places[i] = new MotionEvent.PointerCoords();
            places[i].x = xs[i];
            places[i].y = 50;
        }
        return MotionEvent.obtain(0, 0, action, xs.length, pointers, places, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void scrollViewReportsScrollingAndZooms() {
        SmudgeCustomUnidirectionalScrollView scroll = new SmudgeCustomUnidirectionalScrollView(context, null);
        List<String> reports = new ArrayList<String>();
        scroll.setScrollDelegate(new SmudgeCustomUnidirectionalScrollView.SmudgeCustomUnidirectionalScrollViewListener() {
            public void scrolled(int l, int t, int oldl, int oldt, boolean horizontal) {
                reports.add(l + "," + t + (horizontal ? " horizontal" : " vertical"));
            }

            public void finishedHorizontalScroll(int scrollX) {
            }

            public void finishedVericalScroll(int scrollY) {
            }

            public void StoppedAllScrolling(int scrollX, int scrollY) {
            }

            public void flingTick() {
            }

            public void sizeChanged() {
            }
        });
        View content = new View(context);
        // 300 pixels of content in a view 100 pixels tall leave room to scroll up to 200.
        scroll.addView(content, new FrameLayout.LayoutParams(100, 300));
        scroll.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        scroll.layout(0, 0, 100, 100);

        scroll.manuallyScrollTo(0, 50);
        // One report, with the new position and the direction.
        assertEquals(List.of("0,50 vertical"), reports);
        scroll.manuallyScrollBy(0, 20);
        assertEquals(70, scroll.getScrollY());

        List<Float> scales = new ArrayList<Float>();
        scroll.setupForZooming(scales::add, 3f, 1f, 1f);
        // a pinch whose second finger lifts first, then the first finger moves on
        scroll.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 10));
        // Pointer index 1 goes into the action's index bits, so the second finger goes down here
        // and up next.
        scroll.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10, 90));
        scroll.onTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10, 90));
        scroll.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 20));
        scroll.setScale(2f);
        scroll.shutdownZooming();
        scroll.setScale(1.5f);
        // Only the 2f set while zooming was on is reported; the pinch itself and the 1.5f after
        // shutdownZooming add nothing.
        assertEquals(List.of(2f), scales);
    }

    @Test
    public void apiCallsAndSavedConfigurationWorkAsWritten() throws Exception {
        AppHost.startHome();
        // The configuration the home screen loaded is saved, dropped from memory and read back
        // from the file.
        RegConfig.saveConfig(context);
        RegConfig.theConfig = null;
        RegConfig.loadConfig(context);
        assertEquals("UA-1-1", RegConfig.theConfig.ga);
        assertNotNull(RegConfig.theConfig.getConfigImageSynchronous(RegConfig.IMGHEADER));

        RegAPIManager.createBucket(context, client, "reports");
        RegAPIManager.getBucketList(context, client);
        // The first log under the tag Sdfds holds the name reports, from the bucket just made.
        assertTrue(ShadowLog.getLogsForTag("Sdfds").get(0).msg.contains("\"name\": \"reports\""));

        AppHost.versions("1.1", "1.0");
        // With the latest at 1.1 and the minimum still at 1.0, the answer is UPDATE_AVAILABLE, not
        // forced.
        assertEquals(RegAPIManager.UPDATE_AVAILABLE, RegAPIManager.makeNeedsUpdateRequest(client, context));
        VersionMgr.getInstance().setOnCompleteListener(null);
        AppHost.versions("2.0", "2.0");
        // Raising the minimum to 2.0 makes the update forced.
        assertEquals(VersionMgr.UPGRADE_FORCED, VersionMgr.getInstance().validateVersion(context, "nz.co.valdavio.regionals"));
    }
}
