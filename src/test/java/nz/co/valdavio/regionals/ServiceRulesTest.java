/*
 * Calls the managers and helpers directly, without screens, using the application context and one
 * HTTP client shared by each test. Before a call, a test changes the backend's data through
 * AppHost.write or AppHost.versions to steer the outcome. It then checks the token cache, weather
 * parsing, version levels, the retry and thread helpers, and the notification centre.
 */
package nz.co.valdavio.regionals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.HttpClient;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import nz.co.valdavio.regionals.data.RegDatabaseHelper;
import nz.co.valdavio.regionals.data.RegDownloadService;
import nz.co.valdavio.regionals.manager.RegAPIManager;
import nz.co.valdavio.regionals.manager.RegManager;
import nz.co.valdavio.regionals.manager.RegPreferencesManager;
import nz.co.valdavio.regionals.updates.CannotCompleteException;
import nz.co.valdavio.regionals.updates.VersionMgr;
import nz.co.valdavio.regionals.util.HttpClients;
import nz.co.valdavio.regionals.util.SmudgeAndroidNotificationCenter;
import nz.co.valdavio.regionals.util.SmudgeRetryObject;
import nz.co.valdavio.regionals.util.SmudgeSynchroniser;

/** The rules of the token, the weather, the version check, and the retry, thread and notification helpers. */
public class ServiceRulesTest extends AppTest {

    final Context context = RuntimeEnvironment.getApplication();
    final HttpClient client = HttpClients.createHttpClient("test", "1.0");

    @Test
    public void tokenIsKeptUntilItExpiresAndRefusedForAWrongClient() throws Exception {
        String token = RegAPIManager.getAuthenticationToken(client, context);
        assertEquals(36, token.length());
        // A 36-character token comes back, and a second call within its lifetime returns the same
        // one, so it is cached rather than fetched again.
        assertEquals(token, RegAPIManager.getAuthenticationToken(client, context));
        long expiry = RegPreferencesManager.retrieveTokenExpiryDate(context);
        // The expiry is kept in epoch seconds, 600 ahead of now, with 5 seconds of slack for the
        // time the request took.
        assertEquals(java.time.Instant.now().getEpochSecond() + 600, expiry, 5);

        // An expiry one second in the past forces a new token on the next call.
        RegPreferencesManager.saveTokenExpiryDate(java.time.Instant.now().getEpochSecond() - 1, context);
        assertNotEquals(token, RegAPIManager.getAuthenticationToken(client, context));

        AppHost.write("clients.json", "{\"expires_in\": 600, \"clients\": [{\"client_id\": \"someone-else\", \"client_secret\": \"x\"}]}");
        // With only another client id in the backend's list, the request is refused and null is
        // returned. The expiry is reset to 0 first so the cached token is not reused.
        RegPreferencesManager.saveTokenExpiryDate(0, context);
        assertNull(RegAPIManager.getAuthenticationToken(client, context));
    }

    @Test
    public void weatherIsReadFromTheForecastOrIsNone() throws Exception {
        RegAPIManager.WeatherObject weather = RegAPIManager.performWeatherReportRequestWithPostcode("3330");
        assertEquals("Taupo", weather.city);
        assertEquals("9", weather.currentTemp);
        assertEquals(4, weather.days.size());
        RegAPIManager.WeatherDay tuesday = weather.days.get(1);
        // Postcode 3330 gives the sample forecast. The day at index 1 is joined into one string of
        // name, minimum, maximum, chance and image name.
        assertEquals("Tuesday 7 17 20 sunny.gif", tuesday.dayName + " " + tuesday.min + " " + tuesday.max + " " + tuesday.precipitationChance + " " + tuesday.imageName);
        assertEquals("Whanganui", RegAPIManager.performWeatherReportRequestWithLocation(-40, 175).city);

        assertNull("an unknown postcode has no weather", RegAPIManager.performWeatherReportRequestWithPostcode("9999"));
        // Replacing the weather credentials in the backend's data makes the request fail, and the
        // result is null.
        AppHost.write("weather.json", "{\"user\": \"YOUR_WEATHER_SERVICE_USER_ID\", \"password\": \"another\", \"locations\": []}");
        assertNull("a wrong key has no weather", RegAPIManager.performWeatherReportRequestWithPostcode("3330"));
    }

    @Test
    public void versionLevelsAndAnUnknownApp() throws Exception {
        VersionMgr versions = VersionMgr.getInstance();
        assertEquals(VersionMgr.UPGRADE_NOT_REQUIRED, versions.validateVersion(context, "nz.co.valdavio.regionals"));
        AppHost.versions("1.10", "1.0");
        // With the backend's numbers set to 1.10 and 1.0 the level is a warning. With 2.0 and 1.1
        // it is forced, and makeNeedsUpdateRequest then reports UPDATE_REQUIRED.
        assertEquals(VersionMgr.UPGRADE_WARNING, versions.validateVersion(context, "nz.co.valdavio.regionals"));
        AppHost.versions("2.0", "1.1");
        assertEquals(VersionMgr.UPGRADE_FORCED, versions.validateVersion(context, "nz.co.valdavio.regionals"));
        assertEquals(RegAPIManager.UPDATE_REQUIRED, RegAPIManager.makeNeedsUpdateRequest(client, context));
        try {
            // An app id the backend does not know throws CannotCompleteException, with a message
            // that mentions unknown.
            versions.validateVersion(context, "another.app");
            fail("an unknown app passed");
        } catch (CannotCompleteException expected) {
            assertTrue(expected.getMessage().contains("unknown"));
        }
        // The three-argument call with null must not throw. Background work is then ended and the
        // main looper drained before the test returns.
        versions.validateVersion(context, "nz.co.valdavio.regionals", null);
        AppHost.endBackgroundWork();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void retriesEndInNoneAndThreadsSplitTheWork() {
        List<String> calls = new ArrayList<String>();
        // Built with 2 and 1. Because Retry sets failed on every attempt, the record is one try,
        // FirstFail, two more tries, then FinalFail, and doRetry returns null instead of the
        // partial result.
        String result = new SmudgeRetryObject<String>(2, 1) {
            public String Retry() {
                calls.add("try");
                failed = true;
                return "partial";
            }

            public void FirstFail() {
                calls.add("first");
            }

            public void FinalFail() {
                calls.add("final");
            }
        }.doRetry();
        assertNull(result);
        assertEquals(List.of("try", "first", "try", "try", "final"), calls);

        List<String> threads = java.util.Collections.synchronizedList(new ArrayList<String>());
        ArrayList<Runnable> work = new ArrayList<Runnable>();
        for (int i = 0; i < 3; i++) {
            work.add(() -> threads.add(Thread.currentThread().getName()));
        }
        // Five threads are offered three runnables, and the three collected names are all
        // different, so each runnable ran on its own thread.
        new SmudgeSynchroniser<Void>(work, 5) {
            public Void synchronisedRun() {
                return null;
            }
        }.RunSychronised();
        assertEquals("more threads than work: one each", 3, new java.util.HashSet<String>(threads).size());
        try {
            // An empty work list is refused in the constructor with IllegalArgumentException,
            // before anything runs.
            new SmudgeSynchroniser<Void>(new ArrayList<Runnable>(), 1) {
                public Void synchronisedRun() {
                    return null;
                }
            };
            fail("no work was taken");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void anObserverRemovedEverywhereHearsNothing() {
        List<String> heard = new ArrayList<String>();
        SmudgeAndroidNotificationCenter.NotificationCenterObserver one = new SmudgeAndroidNotificationCenter.NotificationCenterObserver() {
        };
        SmudgeAndroidNotificationCenter.NotificationCenterObserver two = new SmudgeAndroidNotificationCenter.NotificationCenterObserver() {
        };
        SmudgeAndroidNotificationCenter.addObserver(one, "a", (name, data) -> heard.add("one " + name));
        SmudgeAndroidNotificationCenter.addObserver(one, "b", (name, data) -> heard.add("one " + name));
        SmudgeAndroidNotificationCenter.addObserver(two, "a", (name, data) -> heard.add("two " + name));
        // Removing the observer without a name drops both of one's registrations, so only two
        // hears a and no one hears b.
        SmudgeAndroidNotificationCenter.removeObserver(one);
        SmudgeAndroidNotificationCenter.postNotification("a", null);
        SmudgeAndroidNotificationCenter.postNotification("b", null);
        assertEquals(List.of("two a"), heard);
    }

    @Test
    public void weatherObserversReadTheNewWeather() {
        List<Object> read = new ArrayList<Object>();
        SmudgeAndroidNotificationCenter.addObserver(new SmudgeAndroidNotificationCenter.NotificationCenterObserver() {
        }, RegManager.WEATHER_UPDATE_NOTIFICATION, (name, data) -> read.add(RegManager.getLatestWeather()));
        RegAPIManager.WeatherObject weather = new RegAPIManager.WeatherObject();
        // The observer reads getLatestWeather and must see the new object, so the value is stored
        // before the notification is posted. The post is heard at once, with no looper idling.
        RegManager.setLatestWeather(weather);
        assertEquals(List.of(weather), read);
    }

    @Test
    public void sectionsDownloadEndsWithinItsServiceRequest() {
        // The service's intent is handled on the test thread, so when handleIntent returns, all
        // six sample sections are already in the database.
        Robolectric.buildIntentService(RegDownloadService.class, new Intent()).create().handleIntent();
        assertEquals(6, RegDatabaseHelper.retrieveAllSections(context).size());
    }
}
