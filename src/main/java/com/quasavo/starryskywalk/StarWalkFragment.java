/*
 * Draws a sky view on a GL surface and turns touch gestures, sensor callbacks and a
 * once-per-second time check into messages for an OperatorHandler, which runs on its own
 * HandlerThread. onCreateView creates the StarWalkGL surface. onViewCreated then registers the
 * planet and star controllers with it, starts the game and planet threads and subscribes to sensor
 * callbacks, and teardown quits both threads. Heading, magnetic declination, accuracy, location,
 * display mode and observation time are written into the SharedMemory singleton before the handler
 * is told to redraw.
 */
package com.quasavo.starryskywalk;

import android.hardware.GeomagneticField;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.SparseIntArray;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.quasavo.starryskywalk.controller.PlanetController;
import com.quasavo.starryskywalk.controller.StarController;
import com.quasavo.starryskywalk.settings.SettingsFragment;
import com.quasavo.starryskywalk.util.AdController;
import com.quasavo.starryskywalk.util.BaseFragment;
import com.quasavo.starryskywalk.util.Logger;
import com.quasavo.starryskywalk.util.SensorManager;
import com.quasavo.starryskywalk.util.SharedMemory;
import com.quasavo.starryskywalk.util.SharedPreferencesWrapper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

public class StarWalkFragment extends BaseFragment implements SensorManager.ISensorCallback {
    /**
     * Sentinel altitude, so the first fix with any other altitude counts as a change and triggers
     * a declination lookup.
     */
    private static final double INITIAL_VALUE_ALTITUDE = -99999.0;
    /**
     * Sentinel for latitude and longitude, so the first fix at a different position is stored and
     * redraws the display.
     */
    private static final double INITIAL_VALUE_LAT_LON = -1.0;
    static boolean isStarted;
    private AdController mAdController;
    private HandlerThread mGameThread;
    private GestureDetector mGesture;
    private StarWalkGL mGlSurfaceView;
    private Handler mHandler;
    private OperatorHandler mOperatorHandler;
    private PlanetController mPlanetController;
    private HandlerThread mPlanetThread;
    private ScaleGestureDetector mScaleGesture;
    private StarController mStarController;
    /**
     * Magnetic declination in degrees that is currently folded into the stored heading; it is set
     * back to 0 when a null location arrives.
     */
    private float mTrueNorth = 0;
    private double mLastLatitude = INITIAL_VALUE_LAT_LON;
    private double mLastLongitude = INITIAL_VALUE_LAT_LON;
    private double mLastAltitude = INITIAL_VALUE_ALTITUDE;
    private Random mRandom = new Random();
    /**
     * Combined sensor accuracy last pushed to SharedMemory; only a differing value is pushed
     * again.
     */
    private int mLastAccuracy = -1;
    private ScaleGestureDetector.SimpleOnScaleGestureListener mScaleGestureListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Stops the tap detector from reading a held pinch as a long press; onScaleEnd turns
            // it back on.
            mGesture.setIsLongpressEnabled(false);
            return super.onScaleBegin(detector);
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            mGesture.setIsLongpressEnabled(true);
            super.onScaleEnd(detector);
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float scale = detector.getScaleFactor();
            Logger.d("Scale: %f", scale);
            // The factor is relative to the previous scale event, so 1.05 means the finger span
            // grew 5% since then; it is posted to the game thread.
            mOperatorHandler.sendMessage(OperatorHandler.GameEvent.eChangeScale, scale);
            return true;
        }

    };
    private GestureDetector.SimpleOnGestureListener mTapListener = new GestureDetector.SimpleOnGestureListener() {

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            // onDoubleTapEvent fires for the down, move and up events of the second tap, so
            // filtering for ACTION_UP opens settings once per double tap.
            if (e.getAction() == MotionEvent.ACTION_UP) {
                //show the setting page
                FragmentManager fragmentManager = getFragmentManager();
                if (null != fragmentManager) {
                    // The settings page replaces this fragment in fragmentContainer and is put on
                    // the back stack, so Back returns to the sky view.
                    fragmentManager
                            .beginTransaction()
                            .addToBackStack("")
                            .replace(R.id.fragmentContainer, new SettingsFragment())
                            .commit();
                    //show an interstitial ad with 75% ratio
                    if (mRandom.nextInt(100) < 75) {
                        // Reached when nextInt(100) returned 0 to 74, which is 75 of its 100
                        // values; the ad only shows if registerAdController was called earlier.
                        if ( null != mAdController ){
                            mAdController.showInterstitialAd();
                        }
                    }
                }
            }
            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Fling velocities, in pixels per second, are boxed into a two-element list ordered x
            // then y.
            mOperatorHandler.sendMessage(OperatorHandler.GameEvent.eFlingDisplay, new ArrayList<>(Arrays.asList(velocityX, velocityY)));
            return false;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // A confirmed single tap is one not followed by a second tap; it toggles between
            // zodiac and change-time, and any other mode goes to zodiac.
            if (SharedMemory.DisplayMode.eDisplayZodiac == SharedMemory.getInstance().getDisplayMode()) {
                SharedMemory.getInstance().setDisplayMode(SharedMemory.DisplayMode.eChangeTime);
            } else {
                SharedMemory.getInstance().setDisplayMode(SharedMemory.DisplayMode.eDisplayZodiac);
            }
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return true;
        }

        @Override
        public void onShowPress(MotionEvent e) {
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }
    };

    /**
     * Until this is called mAdController stays null, and the double-tap handler then skips the ad.
     */
    void registerAdController(@NonNull AdController controller) {
        mAdController = controller;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The fragment's view is the GL surface itself; onViewCreated relies on this field being
        // set here.
        mGlSurfaceView = new StarWalkGL(mContext);
        return mGlSurfaceView;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setDisplayOnOff();
        mPlanetController = new PlanetController();
        // Planet positions are computed for the current wall-clock time before the controller is
        // attached to the surface.
        mPlanetController.calculate(System.currentTimeMillis());
        mPlanetController.register(mGlSurfaceView);
        mStarController = new StarController();
        mStarController.register(mContext, mGlSurfaceView);
        mScaleGesture = new ScaleGestureDetector(mContext, mScaleGestureListener);
        mGesture = new GestureDetector(mContext, mTapListener);
        mGameThread = new HandlerThread("");
        mGameThread.start();
        mOperatorHandler = new OperatorHandler(mGameThread.getLooper(), mPlanetController, mStarController, mGlSurfaceView);
        // Registered only after mOperatorHandler exists, because updateDegree and
        // updateGPSInformation post to it.
        SensorManager.getInstance().registerCallback(this);
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Every event goes to both detectors, the scale detector first. Returning true
                // keeps this view receiving the whole touch sequence.
                view.performClick();
                mScaleGesture.onTouchEvent(motionEvent);
                mGesture.onTouchEvent(motionEvent);
                return true;
            }
        });
        mPlanetThread = new HandlerThread("mPlanetThread");
        mPlanetThread.start();
        mHandler = new Handler(mPlanetThread.getLooper());
        // Runs on the planet thread one second after setup, then reposts itself every second while
        // mHandler is non-null.
        mHandler.postDelayed(new Runnable() {

            // Starts at 0, so the first tick publishes the time unless that time is itself within
            // 55 s of the epoch.
            long mCurrentTime = 0;

            @Override
            public void run() {
                // Do repetitive method despite of AutoObservationTime mode.
                long time;
                if (SharedPreferencesWrapper.getInstance().loadDateTimeAutoFlag()) {
                    // Auto observation time
                    time = System.currentTimeMillis();
                } else {
                    // A manual date and time is read as UTC in yyyy/MM/dd HH:mm form; if parsing
                    // fails, date stays null and time falls back to 0, the epoch.
                    SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.US);
                    format.setTimeZone(TimeZone.getTimeZone("UTC"));
                    Date date = null;
                    try {
                        date = format.parse(SharedPreferencesWrapper.getInstance().loadDateTime());
                    } catch (ParseException e) {
                        Logger.e(e);
                    }
                    time = (date != null) ? date.getTime() : 0;
                }
                // Publishes only when the time moved by at least 55 s. In auto mode the clock
                // gains about 1000 ms per tick, so an update goes out roughly every 55 ticks. In
                // manual mode an edited setting shows up on the next tick and an unchanged one
                // never triggers again.
                if (Math.abs(mCurrentTime - time) >= 55000) {
                    SharedMemory.getInstance().setObservationTime(time);
                    mCurrentTime = time;
                    mOperatorHandler.sendMessage(OperatorHandler.GameEvent.eUpdateDisplay);
                }
                // teardown sets mHandler to null, which stops this loop from scheduling itself
                // again.
                if (mHandler != null) {
                    mHandler.postDelayed(this, 1000);
                }
            }
        }, 1 * 1000);
    }

    @Override
    protected void teardown() {
        if (null != mGameThread) {
            // quit drops messages still queued on the game thread's looper.
            mGameThread.quit();
        }
        if (null != mPlanetThread) {
            mPlanetThread.quit();
            mHandler = null;
        }
    }

    private void setDisplayOnOff() {
        // The keep-screen-on flag is set on the window of the hosting activity, which is reached
        // by casting mContext to AppCompatActivity.
        if (SharedPreferencesWrapper.getInstance().enableScreenOn()) {
            Logger.v("On");
            ((AppCompatActivity) mContext).getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            Logger.v("Off");
            ((AppCompatActivity) mContext).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    public void updateAccuracies(@NonNull SparseIntArray data) {
        StringBuilder out = new StringBuilder();
        out.append("Accuracies: ");
        // Starts at HIGH, the best level, so the first sensor's value always replaces it.
        int accuracy = android.hardware.SensorManager.SENSOR_STATUS_ACCURACY_HIGH;
        for (Integer sensorType : MainActivity.USE_SENSOR_LIST) {
            out.append(String.format(Locale.US, "%d[%d] ", sensorType, data.get(sensorType)));
            int sensorAccuracy = data.get(sensorType);
            // Keep the lowest accuracy among the used sensors
            switch (accuracy) {
                case android.hardware.SensorManager.SENSOR_STATUS_ACCURACY_HIGH:
                    accuracy = sensorAccuracy;
                    break;
                case android.hardware.SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM:
                    if (sensorAccuracy != android.hardware.SensorManager.SENSOR_STATUS_ACCURACY_HIGH) {
                        accuracy = sensorAccuracy;
                    }
                    break;
                case android.hardware.SensorManager.SENSOR_STATUS_ACCURACY_LOW:
                    if (sensorAccuracy != android.hardware.SensorManager.SENSOR_STATUS_ACCURACY_HIGH
                            && sensorAccuracy != android.hardware.SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM) {
                        accuracy = sensorAccuracy;
                    }
                    break;
                case android.hardware.SensorManager.SENSOR_STATUS_UNRELIABLE:
                    if (sensorAccuracy != android.hardware.SensorManager.SENSOR_STATUS_ACCURACY_HIGH
                            && sensorAccuracy != android.hardware.SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM
                            && sensorAccuracy != android.hardware.SensorManager.SENSOR_STATUS_ACCURACY_LOW) {
                        accuracy = sensorAccuracy;
                    }
                    break;
                default:
                    break;
            }
        }
        Logger.d(out.toString());
        // Writing only on change keeps repeated identical callbacks from touching SharedMemory.
        if (accuracy != mLastAccuracy) {
            mLastAccuracy = accuracy;
            SharedMemory.getInstance().setAccuracy(accuracy);
        }
    }

    @Override
    public void updateDegree(int degree) {
        // Adds the declination truncated to an int and wraps the result to 0..359, for example
        // (350 + 360 + 15) % 360 = 5. Adding 360 keeps the sum positive as long as degree plus
        // declination is above -360.
        SharedMemory.getInstance().setDegree((degree + 360 + (int) mTrueNorth) % 360);
        mOperatorHandler.sendMessage(OperatorHandler.GameEvent.eUpdateDisplay);
    }

    @Override
    public void updateGPSInformation(Location location) {
        // The stored heading is not recomputed here, so it keeps the old declination until the
        // next updateDegree call.
        if (null == location) {
            Logger.w("Location is null.");
            mTrueNorth = 0;
            return;
        }
        boolean changed = false;
        SharedMemory.getInstance().setLocationAccuracy(location.getAccuracy());
        // A change in altitude alone sets changed for the declination lookup but sends no display
        // update.
        if (mLastAltitude != location.getAltitude()) {
            mLastAltitude = location.getAltitude();
            changed = true;
        }
        if (mLastLatitude != location.getLatitude() || mLastLongitude != location.getLongitude()) {
            Logger.v("accuracy: %f, lat: %f, long: %f, Altitude: %f", location.getAccuracy(), location.getLatitude(), location.getLongitude(), location.getAltitude());
            mLastLatitude = location.getLatitude();
            mLastLongitude = location.getLongitude();
            SharedMemory.getInstance().setLocationLatitude(mLastLatitude);
            SharedMemory.getInstance().setLocationLongitude(mLastLongitude);
            mOperatorHandler.sendMessage(OperatorHandler.GameEvent.eUpdateDisplay);
            changed = true;
        }
        if (changed) {
            // Declination is computed for the last known position and altitude at the current
            // wall-clock time, not the observation time.
            final GeomagneticField field = new GeomagneticField(
                    (float) mLastLatitude,
                    (float) mLastLongitude,
                    (float) mLastAltitude,
                    new Date().getTime()
            );
            // Re-applies the heading only when the declination actually changed. The stored
            // heading holds the old declination, which is taken out before the new one goes in.
            if (mTrueNorth != field.getDeclination()) {
                // Example: stored heading 5 with old declination 15 gives degree -10; a new
                // declination of 12.3 is truncated to 12 in updateDegree, giving (-10 + 360 + 12)
                // % 360 = 2.
                final int degree = SharedMemory.getInstance().getDegree() - (int) mTrueNorth;
                mTrueNorth = field.getDeclination();
                updateDegree(degree);
            }
        }
    }
}
