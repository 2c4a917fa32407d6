/*
 * Computes the Moon's position as declination and right ascension in radians from a calendar date
 * and time. calcMoonZodiac turns the date into the Julian day minus 2451545, plus 9132.5 days, and
 * divides that by 365.25 to get years. calcEcliptic sums periodic sine terms from three parallel
 * constant tables into ecliptic latitude and longitude in degrees. calcEquatorial then rotates
 * these by a time-dependent obliquity into equatorial angles. The only state is the three static
 * tables, which the methods only read.
 */
package com.quasavo.starryskywalk.controller;

//----------------------------------------------------------------
//	月の位置計算
//----------------------------------------------------------------
class MoonController {

    //----------------------------------------------------------------
    //	定数
    //----------------------------------------------------------------
    final static private double[] termAmplitudes = new double[]{
            6.2887, 1.274, 0.6583, 0.2136, 0.1856, 0.1143, 0.0588, 0.0572, 0.0533, 0.0459,
            0.041, 0.0348, 0.0305, 0.0153, 0.0125, 0.011, 0.0107, 0.01, 0.0085, 0.0079, 0.0068, 0.0052, 0.005, 0.0048,
            0.004, 0.004, 0.004, 0.0039, 0.0037, 0.0027, 0.0026, 0.0024, 0.0024, 0.0022, 0.0021, 0.0021, 0.0021, 0.002,
            0.0018, 0.0016, 0.0012, 0.0011, 0.0009, 0.0008, 0.0008, 0.0007, 0.0007, 0.0007, 0.0006, 0.0005, 0.0005,
            0.0005, 0.0005, 0.0004, 0.0004, 0.0004, 0.0004, 0.0003, 0.0003, 0.0003, 0.0003, 0.0003, 0.0003, 0.0, 0.0,
            0.0, 0.0, 7e-05, 3.5e-05, 1e-05, 1e-05, 0.0, 0.0, 5.1282, 0.2806, 0.2777, 0.1732, 0.0554, 0.0463, 0.0326,
            0.0172, 0.0093, 0.0088, 0.0082, 0.0043, 0.0042, 0.0034, 0.0025, 0.0022, 0.0021, 0.0019, 0.0018, 0.0018,
            0.0017, 0.0016, 0.0015, 0.0015, 0.0014, 0.0013, 0.0013, 0.0012, 0.0012, 0.0011, 0.001, 0.0008, 0.0008,
            0.0007, 0.0006, 0.0006, 0.0005, 0.0005, 0.0004, 0.0004, 0.0004, 0.0004, 0.0004, 0.0003, 0.0003, 0.0003,
            0.0003, 0.0, 0.0, 0.0, 0.0, 0.000466, 7.5e-05, 7e-05, 3.5e-05, 9e-06, 0.0, 0.0, 0.0, 0.9507, 0.0518, 0.0095,
            0.0078, 0.0028, 0.0009, 0.0005, 0.0004, 0.0003};

    /**
     * calcEcliptic pairs termAmplitudes[k] with the phase and rate at index k+1, forming the
     * argument phase + rate * t. termPhases[0] and termRates[0] instead give the linear part of
     * the longitude.
     */
    final static private double[] termPhases = new double[]{
            124.8754, 5.91518, 1.87183, 0.90178, 5.5472, 3.08105, 5.10444, 1.5038, 1.8113,
            0.5337, 2.1792, 5.9757, 0.4508, 2.7131, 4.2026, 4.7365, 3.9523, 0.9701, 5.1793, 0.602, 5.074, 3.983, 2.323,
            3.533, 1.197, 0.595, 0.166, 1.637, 1.803, 1.136, 5.608, 3.051, 1.443, 0.082, 2.119, 2.346, 3.021, 1.751,
            4.339, 1.712, 6.006, 0.909, 4.369, 1.41, 3.61, 0.54, 6.04, 5.13, 1.57, 4.14, 1.43, 4.82, 1.27, 1.95, 2.02,
            0.44, 3.16, 0.31, 1.05, 0.23, 0.23, 2.65, 5.53, 6.07, 0.0, 0.0, 0.0, 0.0, 1.637, 4.339, 1.15, 4.35, 0.0,
            0.0, 4.12301, 3.75502, 1.34942, 0.07964, 5.3927, 5.9949, 5.0248, 3.387, 0.447, 1.717, 0.019, 5.627, 4.657,
            3.281, 5.454, 5.086, 5.934, 3.815, 5.093, 0.922, 2.944, 1.288, 4.575, 0.553, 4.552, 4.184, 0.531, 5.322,
            0.216, 3.019, 5.461, 0.02, 3.32, 0.38, 2.04, 0.82, 0.38, 2.62, 2.08, 4.29, 5.25, 2.2, 1.82, 5.93, 4.71,
            6.25, 2.58, 0.0, 0.0, 0.0, 0.0, 1.198, 5.969, 1.637, 4.339, 6.25, 0.0, 0.0, 0.0, 0.0, 5.915, 5.013, 0.902,
            5.547, 0.54, 5.32, 4.96, 5.97};

    /**
     * Rates multiply t, which is in years, so each entry is the change of its sine argument per
     * year. A zero rate makes that term a constant.
     */
    final static private double[] termRates = new double[]{
            4812.67881, 83.286913, -72.140629, 155.427542, 166.573828, 6.28302, 168.669324,
            11.14628, -65.85761, 238.71446, -149.14453, 77.00389, 77.71377, 89.56993, 13.24178, 251.95624, -85.38241,
            -227.56818, 249.86074, -144.2813, -78.4236, 161.7105, 5.5732, 83.9968, -0.3375, 232.4314, 322.0014, -0.0232,
            310.855, 94.4331, 160.2909, -240.8099, 17.4294, 161.0007, -142.8615, 172.8569, 12.566, -59.5745, -0.3375,
            70.0451, 324.0968, -221.2852, 335.2432, -149.854, 244.997, -137.998, 70.721, -84.706, 4.862, 19.525,
            394.142, 333.148, -304.572, 88.86, -6.959, -2.096, 167.285, 12.566, -66.567, -60.994, 314.845, 95.853,
            -0.71, 405.288, 0.0, 0.0, 0.0, 0.0, -0.0232, -0.3375, 0.003, -0.337, 0.0, 0.0, 84.334662, 167.621575,
            1.047749, -71.09288, 156.47529, 12.19404, 239.7622, 250.90848, -154.3798, -82.2392, -64.8098, 95.481,
            323.0491, -77.3759, 150.1922, 233.4792, 18.4771, 161.3386, -143.2336, 90.6177, 253.004, 7.3307, 162.0484,
            173.9046, -5.2353, 78.0516, 6.6209, 83.9971, -84.6722, 334.1955, -226.5203, 311.903, 169.718, 228.615,
            97.576, -237.667, -148.096, 73.189, -165.525, 406.335, 178.767, 162.759, 246.046, 395.19, 316.767, -58.526,
            336.29, 0.0, 0.0, 0.0, 0.0, -0.33756, -0.3379, -0.0232, -0.3375, -0.339, 0.0, 0.0, 0.0, 0.0, 83.2869,
            -72.1406, 155.4275, 166.5739, 238.714, -149.145, -65.858, 77.004};

    //----------------------------------------------------------------
    //	メソッド
    //----------------------------------------------------------------
    // Returns {declination, right ascension} in radians for a calendar date and time, with
    // hour and min taken as given.
    public static double[] calcMoonZodiac(double year, double month, double day, double hour, double min) {
        // Julian day
        double dayCount;
        double centuryCorrection;
        // January and February count as months 11 and 12 of the previous year, which is why the
        // other branch uses year+4799 and month+10. For May, floor((5-2)*367/12) = floor(91.75) =
        // 91.
        if (month > 2) {
            dayCount = Math.floor((year + 4800) * 1461 / 4) + Math.floor((month - 2) * 367 / 12);
            centuryCorrection = Math.floor(Math.floor((year + 4900) / 100) * 0.75);
        } else {
            // For January, floor((1+10)*367/12) = floor(336.42) = 336.
            dayCount = Math.floor((year + 4799) * 1461 / 4) + Math.floor((month + 10) * 367 / 12);
            centuryCorrection = Math.floor(Math.floor((year + 4899) / 100) * 0.75);
        }

        // (15*hour + 0.25*min)/360 is the fraction of a day: 15:30 gives (225+7.5)/360 ≈ 0.646.
        // Subtracting 32075.5 and 2451545 counts days from JD 2451545, and the added 9132.5 days
        // are removed again in calcEquatorial.
        double t = dayCount - centuryCorrection + day - 32075.5 - 2451545 + 9132.5 + ((15 * hour) + (0.25 * min)) / 360;
        double t1 = t / 365.25d;
        // calcEcliptic returns {latitude, longitude} in degrees, and calcEquatorial reads them in
        // that order.
        double[] el = calcEcliptic(t1);
        el = calcEquatorial(t1, el);

        return el;
    }

    /**
     * Takes el as {ecliptic latitude, ecliptic longitude} in degrees and returns a new
     * {declination, right ascension} array in radians.
     */
    private static double[] calcEquatorial(double t1, double[] el){
        double[] rad = {Math.toRadians(el[0]), Math.toRadians(el[1])};

        // t1 is in years, so it goes back to days before the epoch shift to JD 2451545.
        double t2 = (t1 * 365.25d - 9132.5) / 365.25d;
        // Obliquity in degrees as a cubic in t2/100. The linear coefficient is divided by 100 once
        // more, so every term uses t2/100, and at t2 = 0 the obliquity is exactly 23.4392911.
        double epsilon = 23.4392911
                - (0.013004166666666666 * t2) / 100
                - (Math.pow((t2 / 100), 2) * 1.638888888888889e-07)
                + (Math.pow((t2 / 100), 3) * 5.036111111111111e-07);

        double[] eq = new double[2];

        // asin keeps the declination within [-π/2, π/2].
        eq[0] = Math.asin(
                Math.sin(Math.toRadians(epsilon)) * Math.cos(rad[0]) * Math.sin(rad[1])
                        + Math.cos(Math.toRadians(epsilon)) * Math.sin(rad[0]));

        // atan2 picks the quadrant from the signs of both parts, so the right ascension lies in
        // (-π, π] and can be negative.
        eq[1] = Math.atan2(
                Math.cos(rad[0]) * Math.sin(rad[1]) * Math.cos(Math.toRadians(epsilon))
                        - Math.sin(rad[0]) * Math.sin(Math.toRadians(epsilon))
                , Math.cos(rad[0]) * Math.cos(rad[1]));

        return eq;
    }


    /**
     * Java's % keeps the sign of its operand, so either returned angle may be negative. The later
     * sine and cosine treat it the same as its positive equivalent.
     */
    private static double[] calcEcliptic(double t){
        double nodeSum = 0.0;
        // nodeSum covers amplitudes 124..128. It goes inside the sine of the main latitude term
        // rather than being added to the result.
        for (int i=124; i<129;i++){
            nodeSum = nodeSum + (termAmplitudes[i]*Math.sin(termPhases[i+1] + termRates[i+1] * t));
        }
        double latitudeSum = 0.0;
        // Covers amplitudes 74..119 with phases and rates 75..120.
        for (int i=74; i<120;i++){
            latitudeSum = latitudeSum + (termAmplitudes[i]*Math.sin(termPhases[i+1] + termRates[i+1] * t));
        }

        // Index 73 is the main latitude term. The smaller terms 74..119 are added outside its
        // sine.
        double latitude = termAmplitudes[73] * Math.sin(termPhases[73+1] + termRates[73+1] * t + nodeSum) + latitudeSum;

        double anomalySum = 0.0;
        // anomalySum covers amplitudes 67..70. It is added inside the sine of the main longitude
        // term, as nodeSum is for latitude.
        for (int i=67; i<71; i++){
            anomalySum = anomalySum + termAmplitudes[i] * Math.sin(termPhases[i+1]+ termRates[i+1] * t);
        }

        double longitudeSum = 0.0;
        // The indices i+1 and i+2 keep the one-step offset between amplitude and phase, covering
        // amplitudes 1..62.
        for (int i=0; i<62; i++){
            longitudeSum = longitudeSum + termAmplitudes[i+1] * Math.sin(termPhases[i+2] + termRates[i+2] * t);
        }

        // Longitude is the linear term termPhases[0] + termRates[0]*t, plus the main term of
        // amplitude 0 perturbed by anomalySum, plus longitudeSum.
        return new double[]{latitude % 360, (termPhases[0] + termRates[0] * t + termAmplitudes[0] * Math.sin(termPhases[0+1] + termRates[0+1] * t + anomalySum) + longitudeSum) % 360};
    }

}
