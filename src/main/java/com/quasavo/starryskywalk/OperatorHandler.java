/*
 * Handler on a given looper that turns queued events into camera, scale and observation-time
 * changes on the StarWalkGL view. Each sendMessage overload posts the event's ordinal as msg.what
 * with a 17 ms delay, and handleMessage maps it back to a GameEvent. A display update recomputes
 * planet positions and aims the camera at the local sidereal longitude and the latitude, taken
 * from the device location in auto mode or saved coordinates otherwise. A fling either steps the
 * stored date/time by minutes or hours, or rotates the camera in fixed steps; both loops repost
 * eContinuousRotate until their counters reach zero, and updateDisplay stays idle meanwhile.
 * Rotation steps add up into offsets that shift every later camera position.
 */
package com.quasavo.starryskywalk;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.quasavo.starryskywalk.controller.PlanetController;
import com.quasavo.starryskywalk.controller.StarController;
import com.quasavo.starryskywalk.util.Logger;
import com.quasavo.starryskywalk.util.SharedMemory;
import com.quasavo.starryskywalk.util.SharedPreferencesWrapper;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * StarryskyWalk rendering handler
 */
public class OperatorHandler extends Handler {
    enum GameEvent {    // 必ずhandleMessageのcaseと合わせること。
        eUpdateDisplay,     // 表示更新要求
        eChangeScale,       // 表示スケール変更
        eFlingDisplay,      // スクロール表示
        eContinuousRotate   // 連続回転要求
    }

    private PlanetController mPlanetController;
    private StarController mStarController;
    private StarWalkGL mGlSurfaceView;

    /**
     * Camera-rotation frames still to run; each frame moves by mRotateLongitude and
     * mRotateLatitude degrees.
     */
    private int mRotateCount = 0;
    private double mRotateLongitude = 0.0;
    private double mRotateLatitude = 0.0;
    /**
     * Last values sent to onUpdateCamera, kept to skip sending unchanged ones.
     */
    private float mLastDegree = 0.0f;
    private double mCurrentLongitude = 0.0;
    private double mCurrentLatitude = 0.0;
    /**
     * Summed rotation offsets in 0 to 360, added to each camera position in updateDisplay.
     */
    private double mCurrentRotateLongitude = 0.0;
    private double mCurrentRotateLatitude = 0.0;
    /**
     * Milliseconds added per time step: plus or minus 60000 (one minute) or 3600000 (one hour).
     */
    private long mTimeInterval = 0;
    private int mTimeRotateCount = 0;
    private long mOldTime = -1L;

    OperatorHandler(Looper looper, PlanetController planetController,
                    StarController starController, StarWalkGL glSurfaceView) {
        super(looper);
        mPlanetController = planetController;
        mStarController = starController;
        mGlSurfaceView = glSurfaceView;
    }

    @Override
    public void handleMessage(Message msg) {
        // Values past the last GameEvent ordinal are logged and dropped.
        if (msg.what >= GameEvent.values().length) {
            Logger.w("%d is wrong parameter.", msg.what);
            return;
        }

        switch (GameEvent.values()[msg.what]) {
            case eUpdateDisplay:
                updateDisplay();
                break;

            case eChangeScale:
                // Scale changes are ignored only when in zodiac mode with automatic observation
                // on; obj must be a Float.
                if (SharedMemory.getInstance().getDisplayMode() != SharedMemory.DisplayMode.eDisplayZodiac
                        || !SharedPreferencesWrapper.getInstance().loadObservationAutoFlag()) {
                    mGlSurfaceView.onChangeScale((Float) msg.obj);
                }
                break;

            case eFlingDisplay:
                // obj holds the x and y movement of the fling, in that order.
                ArrayList<Float> params = (ArrayList<Float>) msg.obj;

                // Outside zodiac mode a fling moves time; in zodiac mode it rotates the camera
                // only with manual observation, and is ignored otherwise.
                if (SharedMemory.getInstance().getDisplayMode() != SharedMemory.DisplayMode.eDisplayZodiac) {
                    calculateCalendarParam(params.get(0), params.get(1));

                } else if (!SharedPreferencesWrapper.getInstance().loadObservationAutoFlag()) {
                    calculateRotateParam(params.get(0), params.get(1));
                }
                break;

            case eContinuousRotate:
                // One message drives both loops; each method does nothing when its own counter is
                // zero.
                repetitionRotate();
                repetitionRotateTime();
                break;
        }
    }

    private void updateDisplay() {
        // No position update while a continuous rotation is running.
        if(mRotateCount > 0 || mTimeRotateCount > 0) {
            return;
        }

        mPlanetController.calculate(SharedMemory.getInstance().getObservationTime());
        mGlSurfaceView.onUpdatePosition();

        float longitude = 0.0f, latitude = 0.0f, degree;
        if (SharedPreferencesWrapper.getInstance().loadObservationAutoFlag()) {
            longitude = (float) SharedMemory.getInstance().getLocationLongitude();
            latitude = (float) SharedMemory.getInstance().getLocationLatitude();
            // The heading is turned by 90 degrees and wrapped: 30 gives (30 - 90 + 360) % 360 =
            // 300.
            degree = (SharedMemory.getInstance().getDegree() - 90.0f + 360.0f) % 360.0f;
        } else {
            longitude = SharedPreferencesWrapper.getInstance().loadObservationLongitude();
            latitude = SharedPreferencesWrapper.getInstance().loadObservationLatitude();
            // Differs from any wrapped heading, so switching modes always changes the degree and
            // forces a camera update.
            degree = -1.0f; // 使用しない
        }

        // The local sidereal time (GMST + east longitude) in degrees is the right ascension of
        // the zenith, where the camera looks.
        float greenLongitude = (float)mPlanetController.getGreenwichStellarTime(longitude);

        // Offsets are added with wrap-around: longitude 350 plus offset 20 gives 10; latitude is
        // wrapped too, so -35 plus 5 becomes 330.
        if(mCurrentRotateLongitude != 0.0 || mCurrentRotateLatitude != 0.0) {
            greenLongitude = (float) correctRotate(greenLongitude, mCurrentRotateLongitude);
            latitude = (float) correctRotate(latitude, mCurrentRotateLatitude);
        }

        // Exact comparison; the camera is touched only when a value differs from the last one
        // sent.
        if (mCurrentLongitude != greenLongitude
                || mCurrentLatitude != latitude
                || mLastDegree != degree) {
            mLastDegree = degree;
            mCurrentLongitude = greenLongitude;
            mCurrentLatitude = latitude;

            Logger.v("%f, %f, %f", greenLongitude, latitude, degree);
            mGlSurfaceView.onUpdateCamera(mCurrentLongitude, mCurrentLatitude, degree);
        }
    }

    private void calculateCalendarParam(float xMovement, float yMovement) {
        mTimeRotateCount = 0;

        // The larger axis wins: x steps minutes, y steps hours, one step per full 1500 of
        // movement, so x = -4000 gives two steps of -60000 ms.
        if (Math.abs(xMovement) >= Math.abs(yMovement)) {
            if (Math.abs(xMovement) >= 1500) {
                mTimeRotateCount = Math.abs((int) (xMovement / 1500));
                mTimeInterval = 60 * 1000;
                if (xMovement < 0.0) {
                    mTimeInterval *= -1;
                }
            }
        } else {
            if (Math.abs(yMovement) >= 1500) {
                mTimeRotateCount = Math.abs((int) (yMovement / 1500));
                mTimeInterval = 60 * 60 * 1000;
                if (yMovement < 0.0) {
                    mTimeInterval *= -1;
                }
            }
        }
        // Under 1500 the count stays 0, so this call returns at once even if an earlier interval
        // is kept.
        if(mTimeInterval != 0) {
            repetitionRotateTime();
        }
    }

    private void calculateRotateParam(float xMovement, float yMovement) {
        // Step size shrinks with magnification squared: at 1.0 the scale is 100, so x = 3000 gives
        // 30 degrees, clamped to 1.25.
        float scale = (float)(100.0 * Math.pow(StarWalkGL.mMagnification, 2.0));
        mRotateCount = 0;
        mRotateLongitude = 0.0;
        mRotateLatitude = 0.0;

        if (Math.abs(xMovement) >= 1500) {
            mRotateLongitude = correctMove(xMovement / scale);
            mRotateCount = Math.abs((int) (xMovement / 1500));
        }
        if (Math.abs(yMovement) >= 1500) {
            mRotateLatitude = correctMove(yMovement / scale);
            int latitudeCount = Math.abs((int) (yMovement / 1500));
            // Both axes share one frame count, the larger of the two, and each axis moves every
            // frame.
            mRotateCount = (latitudeCount > mRotateCount) ? latitudeCount : mRotateCount;
        }

        if (mRotateCount > 0) {
            // Three frames per 1500 of movement, capped at 300 frames, about 5.1 s at 17 ms each.
            mRotateCount *= 3;
            mRotateCount = (mRotateCount > 300) ? 300 : mRotateCount;
            Logger.d("Rotate: %f, %f / %d", mRotateLongitude, mRotateLatitude, mRotateCount);
            repetitionRotate();
        }
    }

    /**
     * Clamps the magnitude to 1.25 while keeping the sign, so -30 becomes -1.25; the % 360 keeps
     * the sign of its input.
     */
    private double correctMove(double value) {
        if (Math.abs(value) > 1.25) {
            return value / Math.abs(value) * 1.25 % 360.0;
        }
        return value % 360.0;
    }

    /**
     * Wraps the sum into 0 to 360 when it is above -360: 10 plus -20 gives 350.
     */
    private double correctRotate(double value, double addition) {
        return (value + addition + 360.0) % 360.0;
    }

    private void repetitionRotate() {
        if (mRotateCount > 0) {
            // Besides moving the camera, the step is added to the offsets so later display updates
            // keep the rotated view.
            mGlSurfaceView.onMoveCamera(mRotateLongitude, mRotateLatitude);
            mCurrentRotateLongitude = correctRotate(mCurrentRotateLongitude, mRotateLongitude);
            mCurrentRotateLatitude = correctRotate(mCurrentRotateLatitude, mRotateLatitude);
            mRotateCount--;
            Message message = Message.obtain();
            message.what = GameEvent.eContinuousRotate.ordinal();
            // Reposts itself every 17 ms, about 60 frames per second, until the count runs out.
            this.sendMessageDelayed(message, 17);
        }
    }

    private void repetitionRotateTime() {
        if (mTimeRotateCount > 0) {
            // Counted down before parsing, so a stored value that fails to parse still uses up a
            // step and the loop carries on.
            mTimeRotateCount--;
            // The stored date/time is read and written as minute-precision text in UTC.
            DateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.US);
            df.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date date = null;
            try {
                date = df.parse(SharedPreferencesWrapper.getInstance().loadDateTime());
            } catch (ParseException e) {
                Logger.e(e);
            }
            if (date != null) {
                date.setTime(date.getTime() + mTimeInterval);
                SharedPreferencesWrapper.getInstance().saveDateTime(df.format(date));
            }
            Message message = Message.obtain();
            message.what = GameEvent.eContinuousRotate.ordinal();
            this.sendMessageDelayed(message, 17);
        }
    }

    public void sendMessage(GameEvent event) {
        sendMessage(event, 0, 0);
    }

    public void sendMessage(GameEvent event, int arg1) {
        sendMessage(event, arg1, 0);
    }

    public void sendMessage(GameEvent event, int arg1, int arg2) {
        sendMessage(event, arg1, arg2, null);
    }

    public void sendMessage(GameEvent event, Object obj) {
        sendMessage(event, 0, 0, obj);
    }

    /**
     * Every overload ends here; zero and null fill any argument not given, and the 17 ms delay
     * applies to all events.
     */
    public void sendMessage(GameEvent event, int arg1, int arg2, Object obj) {
        Message message = Message.obtain();
        message.what = event.ordinal();
        message.arg1 = arg1;
        message.arg2 = arg2;
        message.obj = obj;

        this.sendMessageDelayed(message, 17);
    }
}
