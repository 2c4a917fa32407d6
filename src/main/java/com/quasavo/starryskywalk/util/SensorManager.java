package com.quasavo.starryskywalk.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.util.SparseIntArray;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Process-wide singleton that receives both sensor and location events and forwards them to every
 * registered ISensorCallback.
 */
public class SensorManager implements SensorEventListener, LocationListener {

	public class SensorException extends Exception {
		private static final long serialVersionUID = 1L;
		SensorException() { super(); }
		SensorException(String message) { super(message); }
	}

	/**
	 * Unification of sensor callback interface.
	 * If the necessary sensor values are updated, these interfaces will be called.
	 */
	public interface ISensorCallback {
		/**
		 * Scheme to receive callback of current degree.
		 * @param degree Degree has not been corrected yet. So it's a magnetic north standard.
		 */
		void updateDegree(int degree);

		/**
		 * Scheme to receive and reflect sensor accuracies on callback interface.
		 * @param array Sensors accuracies.
		 */
		void updateAccuracies(@NonNull SparseIntArray array);

		/**
		 * Schemes to receive callbacks from the GPS sensor.
		 * @param location GPS location object.
		 */
		void updateGPSInformation(Location location);
	}

	/**
	 * Both stay null until the first event of that sensor type arrives, so no degree is calculated
	 * until both sensors have reported.
	 */
	private float[] mAccelerometerValues;
	private float[] mMagneticValues;

	private static final int DIMENSION = 3; // X, Y, Defining the Z axis sensor value dimension.

	private android.hardware.SensorManager mSensor;

	/**
	 * -1 lies outside the 0..359 range of toDegrees, so the first median is always delivered.
	 */
	private int mLastDegree;
	/**
	 * The first 10 readings produce no callback. From the 11th on, the queue is trimmed back to 10
	 * and the sixth-smallest value (index 5) is reported.
	 */
	private static final int DEGREE_QUEUE_SIZE = 10; // Specify the number to get the degree median.
	private final ArrayDeque<Integer> mDegreeQueue = new ArrayDeque<>(); // For median.

	private static SensorManager mInstance;

	private SparseIntArray mSensorAccuracy = new SparseIntArray();

	private final Object mCallbackLock = new Object();
	private ArrayList<ISensorCallback> mCallbackList = new ArrayList<ISensorCallback>();

	private static final int MATRIX_SIZE = 16;

	/**
	 * Definition about location manager.
	 */
	// Ignore update distances.
	private static final int GPS_NOTIFY_MIN_DISTANCE = 3;
	// Minimum update time (ms)
	private static final int GPS_NOTIFY_MIN_TIMER = 1000;
	private LocationManager mLocationManager;

	private final String[] NEED_PERMISSION_LIST = {
			android.Manifest.permission.ACCESS_FINE_LOCATION,
			android.Manifest.permission.ACCESS_COARSE_LOCATION,
	};

	private boolean mIsSensorValid = false;
	private boolean mIsLocationValid = false;

	private SensorManager() {}

	/**
	 * Created lazily on the first call and shared by all callers afterwards.
	 */
	public static SensorManager getInstance() {
		if (mInstance == null) {
			mInstance = new SensorManager();
		}
		return mInstance;
	}

	/**
	 * Initialization process of various sensors.
	 */
	public void setup(@NonNull Context context, @NonNull List<Integer> sensorTypes) throws SensorException {
		Logger.v("");

		// Passes when either fine or coarse location is granted, or below API 23.
		if (!checkPermission(context)) {
			Logger.w("Sensor permission deny.");
			throw new SensorException();
		}

		// Initialize default value.
		mIsLocationValid = false;
		mIsSensorValid = false;

		initialSensor(context, sensorTypes);
		initialLocation(context);
	}

	public void registerCallback(@NonNull ISensorCallback cb) {
		synchronized (mCallbackLock) {
			// A callback that is already registered is ignored, so it is never notified twice.
			if (!mCallbackList.contains(cb)) {
				mCallbackList.add(cb);
			}
		}
	}

	public void unregisterCallback(@NonNull ISensorCallback cb) {
		synchronized (mCallbackLock) {
			mCallbackList.remove(cb);
		}
	}

	/**
	 * Stop all sensors and location updates.
	 */
	public void teardown() {

		Logger.v("");
		// Initialize default value.
		mIsLocationValid = false;
		mIsSensorValid = false;

		if (mSensor != null) {
			mSensor.unregisterListener(this);
		}
		if (mLocationManager != null) {
			mLocationManager.removeUpdates(this);
		}
	}

	public boolean checkPermission(@NonNull Context context) {
		return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
				|| ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
				|| ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
	}

	public @NonNull String[] getNeedPermissions() {
		// Returns the internal array itself, so changes by the caller affect every later call.
		return NEED_PERMISSION_LIST;
	}

	/**
	 * Initialization process of various sensors.
	 *
	 * @param context    Application context
	 * @param sensorList Specified candidates of sensor ID.
	 */
	private void initialSensor(@NonNull Context context, @NonNull List<Integer> sensorList) {
		Logger.v("initiate sensor.");

		// Drops readings from an earlier session so they do not enter the new median.
		mDegreeQueue.clear();
		mLastDegree = -1;

		mSensor = (android.hardware.SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		// If the service is missing, mIsSensorValid stays false and no sensor is registered.
		if (mSensor == null) {
			Logger.w("Sensor object is null.");
			return;
		}

		mSensorAccuracy.clear();
		for (Integer id : sensorList) {
			Sensor s = mSensor.getDefaultSensor(id);
			if (s != null) {
				// Accuracy is keyed by sensor type and reads as unreliable until onAccuracyChanged
				// reports otherwise.
				mSensorAccuracy.put(id, android.hardware.SensorManager.SENSOR_STATUS_UNRELIABLE);
				mSensor.registerListener(this, s, android.hardware.SensorManager.SENSOR_DELAY_UI);
				// True if at least one requested sensor exists, even if others are missing.
				mIsSensorValid = true;
			} else {
				Logger.w("Sensor[%d] don't support.", id);
			}
		}
	}

	/**
	 * Initialization process of location manager.
	 *
	 * @param context Application context
	 */
	public void initialLocation(@NonNull Context context) {
		Logger.v("initiate location.");
		// Avoids a second requestLocationUpdates while updates are already registered.
		if (mIsLocationValid) {
			Logger.d("LocationManager is already valid.");
			return;
		}

		mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (mLocationManager == null) {
			Logger.w("LocationManager is null.");
			return;
		}

		List<String> providers = new ArrayList<String>();
		if (mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			providers.add(LocationManager.GPS_PROVIDER);
		}
		if (mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			providers.add(LocationManager.NETWORK_PROVIDER);
		}

		// Each enabled provider is registered separately, so GPS and network fixes both reach
		// onLocationChanged. Each provider updates at most once per 1000 ms and only after a 3 m
		// move.
		if (providers.size() > 0 && checkPermission(context)) {
			for (String s : providers) {
				mLocationManager.requestLocationUpdates(s, GPS_NOTIFY_MIN_TIMER, GPS_NOTIFY_MIN_DISTANCE, this);
				mIsLocationValid = true;
			}
		}
	}

	/**
	 * Callback when the accelerometer or magnetic field sensor value changes.
	 *
	 * @see android.hardware.SensorEventListener#onSensorChanged(android.hardware.SensorEvent)
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {
		// Other sensor types are ignored here, but their accuracy is still tracked in
		// onAccuracyChanged.
		switch (event.sensor.getType()) {
			case Sensor.TYPE_MAGNETIC_FIELD:
				// Get the change of value of magnetic field.
				mMagneticValues = event.values.clone();
				calculateDegree(mMagneticValues, mAccelerometerValues);
				break;

			case Sensor.TYPE_ACCELEROMETER:
				// Get the change of value of acceleration.
				mAccelerometerValues = event.values.clone();
				calculateDegree(mMagneticValues, mAccelerometerValues);
				break;
		}
	}

	/**
	 * Callback when the accuracy of a sensor changes. Notifies the accuracies of all sensors.
	 *
	 * @see android.hardware.SensorEventListener#onAccuracyChanged(android.hardware.Sensor, int)
	 */
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

		final int type = sensor.getType();

		// Every callback receives this same live array, which later accuracy changes will modify.
		mSensorAccuracy.put(type, accuracy);
		// Callbacks run while holding mCallbackLock. A callback must not register or unregister
		// while the list is being iterated.
		synchronized (mCallbackLock) {
			for (ISensorCallback cb : mCallbackList) {
				cb.updateAccuracies(mSensorAccuracy);
			}
		}
	}

	/**
	 * Calculation of current degree.
	 * <p>
	 * Add the value to the queue. Calculate and output the median.
	 *
	 * @param magnetic Magnetic field sensor values.
	 * @param accele   Accelerometer sensor values.
	 */
	private void calculateDegree(float[] magnetic, float[] accele) {

		// getRotationMatrix accepts the 4x4 form as 16 floats. New arrays are allocated for every
		// event.
		float[] rotationMatrix = new float[MATRIX_SIZE];
		float[] inclinationMatrix = new float[MATRIX_SIZE];
		float[] orientation = new float[DIMENSION];

		if (magnetic == null || accele == null) {
			return;
		}

		// Calculate the rotation matrix.
		android.hardware.SensorManager.getRotationMatrix(rotationMatrix, inclinationMatrix, accele, magnetic);
		// Get the direction of the device.
		android.hardware.SensorManager.getOrientation(rotationMatrix, orientation);

		// Azimuth from getOrientation is in radians, in -π..π, relative to magnetic north.
		int degree = toDegrees(orientation[0]);
		mDegreeQueue.addFirst(degree);
		if (mDegreeQueue.size() > DEGREE_QUEUE_SIZE) {
			mDegreeQueue.removeLast();
			ArrayList<Integer> list = new ArrayList<>(mDegreeQueue);
			Collections.sort(list);

			// The mid value is used as a comparison object.
			degree = list.get((DEGREE_QUEUE_SIZE / 2));
			// Callbacks fire only when the median changes.
			if (mLastDegree != degree) {
				mLastDegree = degree;
				// Notifies that the degree has been updated.
				synchronized (mCallbackLock) {
					for (ISensorCallback cb : mCallbackList) {
						cb.updateDegree(mLastDegree);
					}
				}
			}
		}
	}

	/**
	 * Example: -0.5 rad is -28.65°, which floors to -29 and becomes 331. The result is always
	 * within 0..359.
	 */
	private int toDegrees(float azimuth) {
		// The conversion to degree.
		// Set it to a positive numerical value from zero to 360.
		int degree = (int) Math.floor(Math.toDegrees(azimuth));
		if (degree < 0) {
			degree = degree + 360;
		}
		return degree;
	}

	/*
	 * The following is the defined function about the location sensor.
	 */
	@Override
	public void onLocationChanged(Location location) {
		// Notifies that the GPS information has been updated.
		synchronized (mCallbackLock) {
			for (ISensorCallback cb : mCallbackList) {
				cb.updateGPSInformation(location);
			}
		}
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	public boolean isSensorValid() {
		return mIsSensorValid;
	}

	public boolean isLocationValid() {
		return mIsLocationValid;
	}
}
