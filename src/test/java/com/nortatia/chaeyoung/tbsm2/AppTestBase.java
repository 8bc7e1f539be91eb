/*
 * Base for the app's tests: resets the shared static state and pauses the Choreographer before
 * each test. It supplies helpers that launch the activity, turn queued service starts into created
 * services, move the main looper's clock in 80 ms steps, and feed GPS fixes and provider changes.
 * Started and stopped services are consumed in order from the application's queues, so each start
 * or stop a test causes must be popped before the next one is checked.
 */
package com.nortatia.chaeyoung.tbsm2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.View;
import android.view.WindowManager;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs the app in Robolectric as Android joins it: the activity first, then the services it asks
 * for. The clock moves only when a test moves it, one 80 ms frame at a time.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * The activity from the latest launch(). click() and visibility lookups go to it.
     */
    AlwaysOnTopActivity activity;

    @Before
    public void resetApp() {
        // Paused, frames are drawn only as the looper clock advances, 80 ms apart. This matches
        // the step run() takes.
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(80));
        // The app's static state outlives a test in Robolectric's sandbox, as it would a process.
        AlwaysOnTopActivity.projecting = false;
        AlwaysOnTopActivity.projecting2 = false;
        // The defaults the services expect: speed 20, pivot centred at 0.5, light speed 0.
        TopService.speed = 20;
        TopService.azi = 0.5f;
        TopServiceLight.speedKMH = 0;
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    AlwaysOnTopActivity launch() {
        // Each call builds a fresh activity and replaces the one held, so it re-reads the
        // preferences and statics.
        return activity = Robolectric.buildActivity(AlwaysOnTopActivity.class).setup().get();
    }

    void click(int id) {
        activity.findViewById(id).performClick();
    }

    /** Android's part after startService: the next started service, created. */
    static <T extends Service> ServiceController<T> createStarted(Class<T> type) {
        Intent intent = shadowOf(app()).getNextStartedService();
        // Checks that the oldest queued start is for the expected class. If no start is queued,
        // intent is null and this throws.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildService(type, intent).create();
    }

    static void assertStopped(Class<? extends Service> type) {
        // Throws NullPointerException when no stop is queued, so it also asserts that a stop
        // happened.
        assertEquals(type.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
    }

    static void run(long millis) {
        // The time is rounded up to whole 80 ms frames: run(100) idles 0 and 80, which is 160 ms,
        // and run(1300) idles 17 frames, which is 1360 ms.
        for (long t = 0; t < millis; t += 80) {
            ShadowLooper.idleMainLooper(80, TimeUnit.MILLISECONDS);
        }
    }

    /** A GPS fix, delivered once the clock moves on. */
    static void fix(float metresPerSecond, float bearing) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setSpeed(metresPerSecond);
        location.setBearing(bearing);
        // Stamped with the current wall and elapsed clocks, so the fix carries the present time.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        run(80);
    }

    static void setGps(boolean enabled) {
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, enabled);
        // One frame lets the provider change reach listeners before the caller checks.
        run(80);
    }

    static List<View> windows() {
        // Views currently added through the window manager, used to check that overlay windows are
        // added and removed.
        ShadowWindowManagerImpl windowManager = Shadow.extract(app().getSystemService(Context.WINDOW_SERVICE));
        return windowManager.getViews();
    }
}
