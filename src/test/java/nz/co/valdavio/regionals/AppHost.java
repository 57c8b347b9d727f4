package nz.co.valdavio.regionals;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubs.StubBackend;

/**
 * The host's part of running the app under Robolectric: the stub backend, the services the app
 * starts, and the main looper, run until the app has done what is waited for.
 */
public final class AppHost {

    public static void startBackend(File data, File uploads) throws Exception {
        StubBackend.start(data, uploads);
    }

    /** Runs started services and the main looper until done holds; false when time ran out. */
    @SuppressWarnings("unchecked")
    public static boolean runUntil(BooleanSupplier done, long millis) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent service;
            while ((service = shadowOf(app).getNextStartedService()) != null) {
                Class<? extends IntentService> type = (Class<? extends IntentService>) Class.forName(service.getComponent().getClassName());
                Robolectric.buildIntentService(type, service).create().handleIntent();
                shadowOf(Looper.getMainLooper()).idle();
            }
            if (done.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
    }

    private AppHost() {
    }
}
