/*
 * Checks the sky view fragment as a whole: what it registers with the renderer at start and how
 * the camera is placed. It also checks how taps, double taps, flings, pinch messages, sensor
 * readings and location fixes change shared state. Gestures go straight to its private tap
 * listener, and sensor and location events go straight to the SensorManager singleton. Results are
 * read from SharedMemory, the stored preferences and the renderer's static fields.
 */
package com.quasavo.starryskywalk;

import static org.junit.Assert.*;

import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.location.Location;
import android.os.HandlerThread;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.quasavo.starryskywalk.display.GLTextureDisplay;
import com.quasavo.starryskywalk.settings.SettingsFragment;
import com.quasavo.starryskywalk.util.SensorManager;
import com.quasavo.starryskywalk.util.SharedMemory;
import com.quasavo.starryskywalk.util.SharedPreferencesWrapper;
import com.quasavo.starryskywalk.util.ZodiacUtil;

import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Random;
import java.util.TimeZone;

public class SkyViewTest extends AppTest {
    private GestureDetector.SimpleOnGestureListener tap() {
        return ReflectionHelpers.getField(sky(), "mTapListener");
    }

    private String storedTime() {
        return SharedPreferencesWrapper.getInstance().loadDateTime();
    }

    private static Sensor sensor(int type) {
        return ShadowSensor.newInstance(type);
    }

    /**
     * Builds a SensorEvent of the given type and delivers it through SensorManager as the platform
     * would.
     */
    private void sense(int type, float... values) {
        SensorManager.getInstance().onSensorChanged(
                SensorEventBuilder.newBuilder().setSensor(sensor(type)).setValues(values).build());
    }

    @Test
    public void skyViewRegistersTheSkyAndRunsItsThreads() {
        StarWalkGL gl = (StarWalkGL) startManual().getView();
        List<GLTextureDisplay> stars = ReflectionHelpers.getField(gl, "mTextures");
        // The counts fix how many stars, lines and movable bodies the renderer holds after start.
        assertEquals(519, stars.size());
        assertEquals(150, ((List<?>) ReflectionHelpers.getField(gl, "mLines")).size());
        assertEquals(10, ((List<?>) ReflectionHelpers.getField(gl, "mMovableTextures")).size());
        assertTrue(((HandlerThread) ReflectionHelpers.getField(sky(), "mGameThread")).isAlive());
        assertEquals(1797508800000L, shared.getObservationTime());

        // After the size change each star sits 5400 from the origin, the distance RendererTest
        // reaches at its zoom cap. One star must lie along the direction convertXYZ gives for
        // declination -16.72 and right ascension 101.29, within a summed error of 2.
        gl.onSurfaceChanged(null, 1080, 1920);
        float[] sirius = ZodiacUtil.convertXYZ(Math.toRadians(-16.72), Math.toRadians(101.29));
        assertTrue(stars.stream().anyMatch(star -> {
            float[] w = ReflectionHelpers.getField(star, "mWorldMatrix");
            return Math.abs(w[12] - sirius[0] * 5400) + Math.abs(w[13] - sirius[1] * 5400)
                    + Math.abs(w[14] - sirius[2] * 5400) < 2;
        }));
    }

    @Test
    public void cameraFacesTheZenithInAnyTimeZone() {
        // The zenith's declination equals the site latitude, and its right ascension is the local
        // sidereal time. Neither depends on the default zone, so a Tokyo default must still give
        // 35.68 and 45.90.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        startManual();
        assertEquals(45.90, StarWalkGL.mCameraLongitude, 0.1);
        assertEquals(35.68, StarWalkGL.mCameraLatitude, 0.1);
    }

    @Test
    public void pinchZoomsUnlessConstellationModeFollowsThePhone() {
        OperatorHandler handler = ReflectionHelpers.getField(startManual(), "mOperatorHandler");
        // Scale changes go through the operator handler and take effect only after run advances
        // it; here one 0.5 message yields 4.9.
        handler.sendMessage(OperatorHandler.GameEvent.eChangeScale, 0.5f);
        run(34);
        assertEquals(4.9f, StarWalkGL.mMagnification, 1e-4);

        // With automatic place mode on in zodiac display, the same message leaves 4.9 unchanged.
        prefs(R.string.preferences_key_select_mode, true);
        handler.sendMessage(OperatorHandler.GameEvent.eChangeScale, 0.5f);
        run(34);
        assertEquals(4.9f, StarWalkGL.mMagnification, 1e-4);

        // In time mode zoom works again, and two doublings stop at the upper limit of 5.
        shared.setDisplayMode(SharedMemory.DisplayMode.eChangeTime);
        handler.sendMessage(OperatorHandler.GameEvent.eChangeScale, 2f);
        handler.sendMessage(OperatorHandler.GameEvent.eChangeScale, 2f);
        run(34);
        assertEquals(5f, StarWalkGL.mMagnification, 1e-4);
    }

    @Test
    public void singleTapTogglesTheDisplayMode() {
        startManual();
        // A null event is enough, and each tap flips between the two display modes.
        tap().onSingleTapConfirmed(null);
        assertEquals(SharedMemory.DisplayMode.eChangeTime, shared.getDisplayMode());
        tap().onSingleTapConfirmed(null);
        assertEquals(SharedMemory.DisplayMode.eDisplayZodiac, shared.getDisplayMode());
    }

    @Test
    public void flingInTimeModeStepsTheStoredTimeAlongTheLargerAxis() {
        startManual();
        shared.setDisplayMode(SharedMemory.DisplayMode.eChangeTime);
        // A mostly horizontal leftward fling moves the stored time back 2 minutes from 12:00. A
        // mostly vertical downward fling then moves it forward 2 hours.
        tap().onFling(null, null, -4200f, 900f);
        run(100);
        assertEquals("2026/12/17 11:58", storedTime());
        tap().onFling(null, null, 100f, 3000f);
        run(100);
        assertEquals("2026/12/17 13:58", storedTime());
        // A fling of 1400 right and 1000 up changes nothing.
        tap().onFling(null, null, 1400f, -1000f);
        run(100);
        assertEquals("2026/12/17 13:58", storedTime());

        // Unparseable stored text is left untouched, not replaced.
        SharedPreferencesWrapper.getInstance().saveDateTime("not a time");
        tap().onFling(null, null, 1500f, 0f);
        run(100);
        assertEquals("not a time", storedTime());
    }

    @Test
    public void flingInConstellationModeTurnsTheCameraOnlyForAManualPlace() {
        startManual();
        double longitude = StarWalkGL.mCameraLongitude;
        tap().onFling(null, null, 3000f, 0f);
        run(300);
        // Magnification 5: 3000 / 2500 = 1.2 degrees a step, 2 x 3 steps.
        assertEquals(longitude + 7.2, StarWalkGL.mCameraLongitude, 1e-3);
        StarWalkGL.mMagnification = 2f;
        tap().onFling(null, null, -3000f, 0f);
        run(300);
        // 3000 / 400 = 7.5 is clamped to 1.25 a step.
        assertEquals(longitude - 0.3, StarWalkGL.mCameraLongitude, 1e-3);

        // With automatic place on, the fling is ignored even at speeds that turned the camera
        // above.
        prefs(R.string.preferences_key_select_mode, true);
        double before = StarWalkGL.mCameraLongitude;
        tap().onFling(null, null, 3000f, 3000f);
        run(300);
        assertEquals(before, StarWalkGL.mCameraLongitude, 0);
    }

    @Test
    public void doubleTapOpensSettingsWithAnAdThreeTimesInFour() {
        start();
        int ads = ShadowLog.getLogsForTag("InterstitialAd").size();
        // mRandom is replaced so that nextInt returns draw[0] whatever its bound, which makes the
        // ad choice predictable.
        int[] draw = {75};
        ReflectionHelpers.setField(sky(), "mRandom", new Random() {
            @Override
            public int nextInt(int bound) {
                return draw[0];
            }
        });
        // Only the ACTION_UP event of a double tap opens settings; the down event leaves the sky
        // shown.
        tap().onDoubleTapEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertTrue(shown(R.id.fragmentContainer) instanceof StarWalkFragment);
        tap().onDoubleTapEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        assertTrue(shown(R.id.fragmentContainer) instanceof SettingsFragment);
        // A draw of 75 opens settings without an ad. Each shown ad logs once under the
        // InterstitialAd tag.
        assertEquals(ads, ShadowLog.getLogsForTag("InterstitialAd").size());

        activity.onBackPressed();
        // A draw of 74 shows exactly one ad on the way to settings.
        draw[0] = 74;
        tap().onDoubleTapEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        assertTrue(shown(R.id.fragmentContainer) instanceof SettingsFragment);
        assertEquals(ads + 1, ShadowLog.getLogsForTag("InterstitialAd").size());
    }

    @Test
    public void headingIsTheMedianOfTheLastTenReadings() {
        start();
        // Gravity along z alone means the phone lies flat, so the magnetic readings set the
        // heading.
        sense(Sensor.TYPE_ACCELEROMETER, 0f, 0f, 9.8f);
        for (int i = 0; i < 10; i++) {
            sense(Sensor.TYPE_MAGNETIC_FIELD, 20f, 0.1f, -40f);   // facing west
        }
        // Ten west readings still leave 0, and the eleventh gives 270. With five west and five
        // north readings among the last ten, the heading stays 270; a sixth north reading makes
        // north the majority and gives 0.
        assertEquals(0, shared.getDegree());
        sense(Sensor.TYPE_MAGNETIC_FIELD, 20f, 0.1f, -40f);
        assertEquals(270, shared.getDegree());
        for (int i = 0; i < 5; i++) {
            sense(Sensor.TYPE_MAGNETIC_FIELD, 0f, 20f, -40f);   // facing north
        }
        assertEquals(270, shared.getDegree());
        sense(Sensor.TYPE_MAGNETIC_FIELD, 0f, 20f, -40f);
        assertEquals(0, shared.getDegree());
    }

    @Test
    public void gpsFixSetsThePlaceAndTheDeclination() {
        start();
        Location location = new Location("gps");
        location.setLatitude(35.68);
        location.setLongitude(139.77);
        location.setAltitude(40.0);
        location.setAccuracy(5f);
        SensorManager.getInstance().onLocationChanged(location);
        assertEquals(35.68, shared.getLocationLatitude(), 0);
        assertEquals(139.77, shared.getLocationLongitude(), 0);
        assertEquals(5f, shared.getLocationAccuracy(), 0);
        float declination = new GeomagneticField(35.68f, 139.77f, 40f, System.currentTimeMillis()).getDeclination();
        // The heading becomes the declination truncated toward zero and wrapped into 0 to 359, so
        // -7.6 becomes (360 - 7) % 360 = 353.
        assertEquals((360 + (int) declination) % 360, shared.getDegree());

        // A null fix resets mTrueNorth to 0 instead of failing.
        SensorManager.getInstance().onLocationChanged((Location) null);
        assertEquals(0f, (float) ReflectionHelpers.getField(sky(), "mTrueNorth"), 0);
    }

    @Test
    public void sensorAccuracyIsTheLowestOfTheUsedSensors() {
        start();
        SensorManager sensors = SensorManager.getInstance();
        // Accuracy is the minimum over the accelerometer and magnetic sensors, and a sensor not
        // yet reported counts as 0. So 3 alone gives 0, adding magnetic 2 gives 2, and
        // accelerometer 1 then gives 1.
        sensors.onAccuracyChanged(sensor(Sensor.TYPE_ACCELEROMETER), 3);
        assertEquals(0, shared.getAccuracy());
        sensors.onAccuracyChanged(sensor(Sensor.TYPE_MAGNETIC_FIELD), 2);
        assertEquals(2, shared.getAccuracy());
        sensors.onAccuracyChanged(sensor(Sensor.TYPE_ACCELEROMETER), 1);
        assertEquals(1, shared.getAccuracy());
    }
}
