/*
 * Checks MainActivity end to end. The first start shows the sky view, asks for location permission
 * with code 101 and has an interstitial ad loaded. Permission results start sensors only when
 * granted. With no location provider, the location settings screen opens and location is checked
 * again on return. A settings link carrying the right fragment tag swaps in SettingsFragment with
 * one ad and stops the sky threads. The lifecycle calls reach the ad controller and the sensor
 * listener. Sensors and location providers are set up on Robolectric shadows before start.
 */
package com.quasavo.starryskywalk;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.location.LocationManager;
import android.net.Uri;
import android.os.HandlerThread;
import android.provider.Settings;

import com.google.android.gms.ads.InterstitialAd;
import com.quasavo.starryskywalk.settings.SettingsFragment;
import com.quasavo.starryskywalk.util.SensorManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.util.ReflectionHelpers;

public class MainActivityTest extends AppTest {
    /**
     * One permission array, used for both the grant and the result callbacks.
     */
    private final String[] perms = {ACCESS_FINE_LOCATION};

    private ShadowSensorManager sensors() {
        return shadowOf(app.getSystemService(android.hardware.SensorManager.class));
    }

    private ShadowLocationManager location() {
        return shadowOf(app.getSystemService(LocationManager.class));
    }

    /** quit() only asks the thread to end, so it is given time to finish. */
    private static boolean stopped(StarWalkFragment sky, String field) throws InterruptedException {
        HandlerThread thread = ReflectionHelpers.getField(sky, field);
        // Waits up to 5 s, so a thread still running after that makes the method return false
        // instead of hanging the test.
        thread.join(5000);
        return !thread.isAlive();
    }

    private int adsShown() {
        // The test treats each log line under the InterstitialAd tag as one ad shown.
        return ShadowLog.getLogsForTag("InterstitialAd").size();
    }

    @Test
    public void startShowsSkyViewAndAsksForLocation() {
        start();
        assertTrue(sky().getView() instanceof StarWalkGL);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(101, request.requestCode);
        assertArrayEquals(SensorManager.getInstance().getNeedPermissions(), request.requestedPermissions);
        // Reads the private field to check that start has loaded a first ad, ready for
        // showInterstitialAd.
        InterstitialAd ad = ReflectionHelpers.getField(activity.mAdController, "mInterstitialAd");
        assertTrue(ad.isLoaded());
    }

    @Test
    public void grantedPermissionStartsSensorsAndDeniedDoesNothing() {
        sensors().addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        location()
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        start();
        // A denied result and an empty result array, the form a cancelled request takes, must both
        // leave the sensor listener unregistered.
        activity.onRequestPermissionsResult(101, perms, new int[]{PackageManager.PERMISSION_DENIED});
        activity.onRequestPermissionsResult(101, perms, new int[0]);
        assertFalse(sensors().hasListener(SensorManager.getInstance()));

        // The permission is granted on the shadow before the GRANTED result is delivered, so a
        // check of the real permission state also passes.
        shadowOf(activity.getApplication()).grantPermissions(perms);
        activity.onRequestPermissionsResult(101, perms, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(sensors().hasListener(SensorManager.getInstance()));
        assertTrue(SensorManager.getInstance().isLocationValid());
    }

    @Test
    public void noLocationProviderOpensLocationSettingsAndRetriesOnReturn() {
        shadowOf(app).grantPermissions(perms);
        // With both providers off, start must send the user to the location settings screen.
        location().setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        location().setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        start();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, intent.getAction());
        assertFalse(SensorManager.getInstance().isLocationValid());

        location()
                .setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // Returning with request code 1 and RESULT_CANCELED still checks the providers again, and
        // the now-enabled network provider makes location valid.
        activity.onActivityResult(1, android.app.Activity.RESULT_CANCELED, null);
        assertTrue(SensorManager.getInstance().isLocationValid());
    }

    @Test
    public void settingsRequestOpensSettingsWithAnAd() throws InterruptedException {
        start();
        int ads = adsShown();
        // None of these four opens settings: a null uri, the settings query without a fragment
        // tag, the query with another fragment's tag, and the tag without the query. The sky view
        // stays, and the ad count is unchanged.
        activity.onFragmentInteraction(null);
        activity.onFragmentInteraction(Uri.parse("app://main?SETTING_DISPLAY=1"));
        activity.onFragmentInteraction(Uri.parse("app://main?SETTING_DISPLAY=1#OtherFragment"));
        activity.onFragmentInteraction(Uri.parse("app://main#StarWalkFragment"));
        assertTrue(shown(R.id.fragmentContainer) instanceof StarWalkFragment);
        assertEquals(ads, adsShown());

        StarWalkFragment sky = sky();
        // Only the query and the StarWalkFragment tag together open settings, and they show
        // exactly one more ad.
        activity.onFragmentInteraction(Uri.parse("app://main?SETTING_DISPLAY=1#StarWalkFragment"));
        assertTrue(shown(R.id.fragmentContainer) instanceof SettingsFragment);
        assertEquals(ads + 1, adsShown());
        // The replaced sky fragment must have ended both of its threads.
        assertTrue(stopped(sky, "mGameThread"));
        assertTrue(stopped(sky, "mPlanetThread"));
        // Back returns from settings, and a StarWalkFragment is shown again.
        activity.onBackPressed();
        assertTrue(shown(R.id.fragmentContainer) instanceof StarWalkFragment);
    }

    @Test
    public void lifecycleReachesAdsAndSensors() throws InterruptedException {
        sensors().addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        shadowOf(app).grantPermissions(perms);
        start();
        StarWalkFragment sky = sky();
        assertTrue(sensors().hasListener(SensorManager.getInstance()));
        // AdController.pause logs an empty message under the StarrySkyWalk tag with Logger's
        // class#method prefix, so a message starting with AdController#pause shows that the
        // activity's pause reached it.
        controller.pause().resume();
        assertTrue(ShadowLog.getLogsForTag("StarrySkyWalk").stream()
                .anyMatch(log -> log.msg.startsWith("AdController#pause")));
        // A full teardown must unregister the sensor listener and end the planet thread.
        controller.pause().stop().destroy();
        assertFalse(sensors().hasListener(SensorManager.getInstance()));
        assertTrue(stopped(sky, "mPlanetThread"));
        // After the activity is destroyed, the test expects no loaded interstitial. This shows in
        // the log line from the else branch of showInterstitialAd.
        activity.mAdController.showInterstitialAd();
        assertTrue(ShadowLog.getLogsForTag("StarrySkyWalk").stream()
                .anyMatch(log -> log.msg.contains("wasn't loaded")));
    }
}
