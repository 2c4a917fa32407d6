package com.quasavo.starryskywalk.util;

/**
 * Conversion process between the star information and the real world.
 */
public class ZodiacUtil {

	/**
	 * Converts the spherical coordinates of a star to Cartesian coordinates.
	 *
	 * @param dec Declination
	 * @param ra  Right ascension
	 */
	public static float[] convertXYZ(double dec, double ra) {

		// Both angles are in radians. The result is a unit vector: dec=0, ra=0 gives (-1,0,0), and
		// dec=π/2 gives (0,1,0).
		float[] coordinate = new float[3];
		coordinate[0] = -(float) (Math.cos(dec) * Math.cos(ra));
		coordinate[1] = (float) Math.sin(dec);
		coordinate[2] = (float) (Math.cos(dec) * Math.sin(ra));

		return coordinate;
	}
}
