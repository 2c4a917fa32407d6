/*
 * Base for Robolectric tests that drive MainActivity through its real lifecycle. Before each test
 * it fixes the default time zone to UTC, clears the SensorManager singleton, installs a fresh
 * SharedMemory and sets StarWalkGL.mMagnification to its maximum, so state from one test does not
 * carry into the next. After each test it tears down the activity if it is still alive. Helpers
 * write preferences before start, start the activity, read the fragment shown in a container, and
 * advance the main looper together with the sky fragment's two HandlerThreads.
 */
package com.quasavo.starryskywalk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.HandlerThread;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.quasavo.starryskywalk.util.SensorManager;
import com.quasavo.starryskywalk.util.SharedMemory;
import com.quasavo.starryskywalk.util.SharedPreferencesWrapper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.TimeZone;

/** Starts MainActivity as a user would, with fresh app singletons and preferences. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected final Application app = RuntimeEnvironment.getApplication();
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected SharedMemory shared;

    @Before
    public void resetApp() {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        // Setting the private static field to null discards any instance left by an earlier test.
        ReflectionHelpers.setStaticField(SensorManager.class, "mInstance", null);
        shared = new SharedMemory();
        // The test keeps this same instance in shared, so it can read and write the values the app
        // sees.
        ReflectionHelpers.setStaticField(SharedMemory.class, "mInstance", shared);
        StarWalkGL.mMagnification = StarWalkGL.MAGNIFICATION_MAX;
    }

    @After
    public void closeApp() {
        // Skipped when a test never started the activity or already destroyed it, so the activity
        // is not torn down a second time.
        if (controller != null && !activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    }

    /** Pairs of a preference key's string id and a Boolean or String value. */
    protected void prefs(Object... pairs) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(app).edit();
        // Keys are string resource ids read in pairs, so the array must have even length, and any
        // value that is not a Boolean is cast to String. commit writes synchronously, so the
        // values are in place before start reads them.
        for (int i = 0; i < pairs.length; i += 2) {
            String key = app.getString((Integer) pairs[i]);
            if (pairs[i + 1] instanceof Boolean) {
                editor.putBoolean(key, (Boolean) pairs[i + 1]);
            } else {
                editor.putString(key, (String) pairs[i + 1]);
            }
        }
        editor.commit();
    }

    protected MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        return activity;
    }

    /** Manual place 35.68 N 139.77 E and manual time 2026/12/17 12:00 UTC, after the first time poll. */
    protected StarWalkFragment startManual() {
        prefs(R.string.preferences_key_select_mode, false, R.string.preferences_key_automatic_time_setting, false,
                R.string.preferences_key_site_latitude, "35.68", R.string.preferences_key_site_longitude, "139.77");
        start();
        SharedPreferencesWrapper.getInstance().saveDateTime("2026/12/17 12:00");
        run(1100);
        return sky();
    }

    protected Fragment shown(int containerId) {
        // Idling the main looper first runs pending fragment transactions, so the fragment found
        // is the one now shown.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(containerId);
    }

    protected StarWalkFragment sky() {
        return (StarWalkFragment) shown(R.id.fragmentContainer);
    }

    /** Lets the clock run, with the sky view's time poll and game thread working through it. */
    protected void run(long ms) {
        // Both threads are read from private fields of the current sky fragment, so a
        // StarWalkFragment must be shown and its threads started.
        HandlerThread planet = ReflectionHelpers.getField(sky(), "mPlanetThread");
        HandlerThread game = ReflectionHelpers.getField(sky(), "mGameThread");
        for (long t = 0; t < ms; t += 17) {
            // Each step advances the main clock 17 ms, then runs the tasks due on the planet and
            // game loopers. A call with 1100 gives 65 steps, 1105 ms in total.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(17));
            shadowOf(planet.getLooper()).idle();
            shadowOf(game.getLooper()).idle();
        }
    }
}
