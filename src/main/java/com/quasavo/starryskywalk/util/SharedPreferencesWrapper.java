package com.quasavo.starryskywalk.util;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.preference.PreferenceManager;

import com.quasavo.starryskywalk.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Static access to the app's preference files. getInstance returns null until factory has been
 * called.
 */
public class SharedPreferencesWrapper {

	private static Context mContext;
	private static SharedPreferencesWrapper mSharedPreferencesWrapper;

	private static final String SHARED_PREFERENCES_NAME = "StarrySkyWalkSettings";
	private static final String SETTINGS_PREFERENCES_NAME = "preferences";

	private static final String KEY_OBSERVATION_DATETIME = "KEY_OBSERVATION_DATETIME";

	public static SharedPreferencesWrapper getInstance() {
		return mSharedPreferencesWrapper;
	}

	/**
	 * Each call replaces both the instance and the stored context. All later reads and writes use
	 * this context.
	 */
	public static void factory(@NonNull Context context) {
		mContext = context;
		mSharedPreferencesWrapper = new SharedPreferencesWrapper();
	}

	/**
	 * Interface to SharedPreferences
	 */
	private void save(@NonNull String name, int value) {
		SharedPreferences sp = mContext.getSharedPreferences(
				SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt(name, value);
		// apply writes to disk asynchronously, but the new value is visible to readers
		// immediately.
		editor.apply();
	}

	private int load(@NonNull String name, int defValue) {
		SharedPreferences sp = mContext.getSharedPreferences(
				SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		return sp.getInt(name, defValue);
	}

	/**
	 * String values live in the "preferences" file, separate from the default preferences used by
	 * the settings accessors below.
	 */
	private void save(@NonNull String name, String value) {
		SharedPreferences sp = mContext.getSharedPreferences(
				SETTINGS_PREFERENCES_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(name, value);
		editor.apply();
	}

	private String load(@NonNull String name, String defValue) {
		SharedPreferences sp = mContext.getSharedPreferences(
				SETTINGS_PREFERENCES_NAME, Context.MODE_PRIVATE);
		return sp.getString(name, defValue);
	}

	private boolean load(@NonNull String name, boolean defValue) {
		SharedPreferences sp = mContext.getSharedPreferences(
				SETTINGS_PREFERENCES_NAME, Context.MODE_PRIVATE);
		return sp.getBoolean(name, defValue);
	}

	/**
	 * Save to shared preference the peripheral state of observation date (automatically or manually).
	 */
	public void saveDateTime(String dateTime) {
		save(KEY_OBSERVATION_DATETIME, dateTime);
	}

	/**
	 * Read from shared preference the peripheral state of observation date (automatically or manually).
	 */
	public String loadDateTime() {
		// The default is the current time in UTC, as stored values are, recomputed on each call,
		// so an unsaved value always reads as "now". Locale.US keeps the digits ASCII on any device
		// locale.
		SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		String defVal = format.format(Calendar.getInstance().getTime());
		return load(KEY_OBSERVATION_DATETIME, defVal);
	}

	/**
	 * Read from shared preference the peripheral state of observation date slider (automatically or manually).
	 */
	public boolean loadDateTimeAutoFlag() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext());
		// Defaults to true, meaning automatic time, when the setting was never stored.
		return sp.getBoolean(mContext.getString(R.string.preferences_key_automatic_time_setting), true);
	}

	/**
	 * Read from shared preference the peripheral state of observation point of slider (automatically or manually).
	 */
	public boolean loadObservationAutoFlag() {

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext());
		return sp.getBoolean(mContext.getString(R.string.preferences_key_select_mode), true);
	}

	/**
	 * Read from shared preference the eastern state of observation point of slider (automatically or manually).
	 */
	public float loadObservationLongitude() {

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext());
		// Coordinates are stored as strings. An unparseable value falls back to 0.0. Parsing as
		// float keeps about 7 significant digits, so 139.691706 loads as roughly 139.69171.
		String longitude = sp.getString(mContext.getString(R.string.preferences_key_site_longitude), "0.0");
		try {
			return Float.valueOf(longitude);
		} catch (NumberFormatException e) {
			return 0.0f;
		}
	}

	/**
	 * Read from shared preference the northern state of observation point of slider (automatically or manually).
	 */
	public float loadObservationLatitude() {

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext());
		String latitude = sp.getString(mContext.getString(R.string.preferences_key_site_latitude), "0.0");
		try {
			return Float.valueOf(latitude);
		} catch (NumberFormatException e) {
			return 0.0f;
		}
	}

	/**
	 * Save to shared preference the peripheral state of observation point of slider (automatically or manually).
	 */
	public void saveObservationLongitude(double longitude) {

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext());
		// Written with String.valueOf so loadObservationLongitude can parse it back.
		sp.edit().putString(mContext.getString(R.string.preferences_key_site_longitude),
				String.valueOf(longitude)).apply();
	}

	/**
	 * Save to shared preference the peripheral state of observation point of slider (automatically or manually).
	 */
	public void saveObservationLatitude(double latitude) {

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext());
		// Same string format as the longitude, so loadObservationLatitude can parse it.
		sp.edit().putString(mContext.getString(R.string.preferences_key_site_latitude),
				String.valueOf(latitude)).apply();
	}

	public boolean enableScreenOn() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
		return sp.getBoolean(mContext.getString(R.string.preferences_key_fixed_screen_on), false);
	}

	public boolean isLargeFontOn() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext());
		return sp.getBoolean(mContext.getString(R.string.preferences_key_large_font_size_on), false);
	}

	public boolean loadDisplayAccuracy() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext());
		// Defaults to showing the compensation value when the setting was never stored.
		return sp.getBoolean(mContext.getString(R.string.preferences_key_show_compensation), true);
	}
}
