/*
 * Holds one process-wide set of mutable values (a location fix, an accuracy and a degree, an
 * observation time and a display mode) behind plain getters and setters, so every caller of
 * getInstance() reads and writes the same fields.
 */
package com.quasavo.starryskywalk.util;

/*
 * Grouping the global variables.
 */
public class SharedMemory {

	/**
	 * The three location fields read 0 until set, so an unset location looks the same as a stored
	 * fix at latitude 0, longitude 0.
	 */
	private float locationAccuracy = 0;
	private double locationLatitude = 0.0;
	private double locationLongitude = 0.0;

	/**
	 * Both start at Java's default of 0, and their setters store any value as given.
	 */
	private int accuracy;
	private int degree;

	/**
	 * Created eagerly when the class loads, so getInstance never returns null.
	 */
	private static SharedMemory mInstance = new SharedMemory();

	private long observationTime = 0;

	/**
	 * Starts as eDisplayZodiac until setDisplayMode replaces it.
	 */
	private DisplayMode displayMode = DisplayMode.eDisplayZodiac;

	public enum DisplayMode {
		eDisplayZodiac, // Mode that displays the constellation.
		eChangeTime
	}

	public static SharedMemory getInstance() {
		return mInstance;
	}

	public float getLocationAccuracy() {
		return locationAccuracy;
	}

	public void setLocationAccuracy(float locationAccuracy) {
		this.locationAccuracy = locationAccuracy;
	}

	public double getLocationLatitude() {
		return locationLatitude;
	}

	public void setLocationLatitude(double locationLatitude) {
		this.locationLatitude = locationLatitude;
	}

	public double getLocationLongitude() {
		return locationLongitude;
	}

	public void setLocationLongitude(double locationLongitude) {
		this.locationLongitude = locationLongitude;
	}

	public int getAccuracy() {
		return accuracy;
	}

	public void setAccuracy(int accuracy) {
		this.accuracy = accuracy;
	}

	public int getDegree() {
		return degree;
	}

	public void setDegree(int degree) {
		this.degree = degree;
	}

	public long getObservationTime() {
		return observationTime;
	}

	public void setObservationTime(long observationTime) {
		this.observationTime = observationTime;
	}

	public DisplayMode getDisplayMode() {
		return displayMode;
	}

	public void setDisplayMode(DisplayMode displayMode) {
		this.displayMode = displayMode;
	}
}
