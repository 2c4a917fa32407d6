/*
 * Computes where the Sun, planets, Pluto and the Moon appear as right ascension and declination
 * for one instant. PlanetController keeps one PlanetCalculator per PlanetType, indexed by ordinal,
 * and calculate(long) feeds each the UTC date fields in ordinal order. The Earth calculator runs
 * first: it derives a Julian date, Greenwich sidereal time and Earth's heliocentric ecliptic
 * position, and every other calculator copies the date and that position from it. Bodies with
 * orbital elements go through Kepler's equation to heliocentric ecliptic coordinates, then Earth's
 * position is subtracted and the result rotated into equatorial angles, while the Moon's angles
 * come from MoonController. register hands each non-Earth calculator to StarWalkGL with its icon
 * and label.
 */
package com.quasavo.starryskywalk.controller;

import com.quasavo.starryskywalk.R;
import com.quasavo.starryskywalk.StarWalkGL;
import com.quasavo.starryskywalk.display.GLTextureDisplay;
import com.quasavo.starryskywalk.util.Logger;
import com.quasavo.starryskywalk.util.SharedPreferencesWrapper;

import java.util.Calendar;
import java.util.TimeZone;

/****************************************************************
*	惑星制御クラス
 ***************************************************************/
public class PlanetController {
    private static double degreesToRadians = Math.PI / 180.0d;
    /**
     * One calculator per PlanetType, at the index equal to its ordinal, so Earth is at 0.
     */
    PlanetCalculator[] mPlanets;


    /****************************************************************
    * 惑星計算クラス
    ****************************************************************/
    static class PlanetCalculator extends GLTextureDisplay {

        final double K0 = 0.01720209895;    //ガウスの定数

        /**
         * Ordinal order matters: it indexes mPlanets and the rows of planetParams. Earth must come
         * first so that the ascending loop in PlanetController.calculate runs it before the bodies
         * that copy from it.
         */
        public enum PlanetType {
            /**
             * Earth's -1 ids and size 0 are never passed on, because register starts at index 1.
             */
            Earth(-1, 0, -1, 0,0),        // 地球
            Sun(R.drawable.ic_sun, 32, R.string.planet_name_sun, -1, 32),            // 太陽
            Mercury(R.drawable.ic_mercury, 32, R.string.planet_name_mercury, -1, 32),         // 水星
            Venus(R.drawable.ic_venus, 32, R.string.planet_name_venus, -1, 32),           // 金星
            Mars(R.drawable.ic_mars, 32, R.string.planet_name_mars, -1, 32),              // 火星
            Jupiter(R.drawable.ic_jupiter, 32, R.string.planet_name_jupiter, -1, 32),           // 木星
            Saturn(R.drawable.ic_saturn, 32, R.string.planet_name_saturn, -1, 32),           // 土星
            Uranus(R.drawable.ic_uranus, 32, R.string.planet_name_uranus, -1, 32),           // 天王星
            Neptune(R.drawable.ic_neptune, 32, R.string.planet_name_neptune, -1, 32),           // 海王星
            Pluto(R.drawable.ic_pluto, 32, R.string.planet_name_pluto, -1, 32),            // 冥王星
            Moon(R.drawable.ic_moon, 32,R.string.planet_name_moon, -1, 32);             // 月

            int mResourceId;          // リソースID
            int mSize;          // サイズ
            int mStringResourceId;            // 文字リソースID
            int mStringColor;        // 文字色
            int mStringSize;           // 文字サイズ

            PlanetType(int resourceId, int size,
                       int resourceIdString, int colorString, int sizeString) {
                mResourceId = resourceId;
                mSize = size;
                mStringResourceId = resourceIdString;
                mStringColor = colorString;
                mStringSize = sizeString;
            }

            int getResourceId() {
                return mResourceId;
            }

            int getSize() {
                return mSize;
            }
        }

        // 定数
        final double[][] planetParams = {
                // a, e, varpi, dvarpi, Omega, dOmega, i, L, dL
                {1.00000261, 0.01671123, 102.93768193, 0.32327364,        // Earth
                        0.0, 0.0, -0.00001531, 100.46457166, 35999.37244981},
                {0.0,         0.0,         0.0,           0.0,              // Sun
                        0.0, 0.32327364,   0.0,             0.0,          0.0},
                {0.38709927, 0.20563593, 77.45779628, 0.16047689,          // Mercury
                        48.33076593, -0.12534081, 7.00497902, 252.25032350, 149472.67411175},
                {0.72333566, 0.00677672, 131.60246718, 0.00268329,         // Venus
                        76.67984255, -0.27769418, 3.39467605, 181.97909950, 58517.81538729},
                {1.52371034, 0.09339410, -23.94362959, 0.44441088,          // Mars
                        49.55953891, -0.29257343, 1.84969142, -4.55343205, 19140.30268499},
                {5.20288700, 0.04838624, 14.72847983, 0.21252668,          // Jupiter
                        100.47390909, +0.20469106, 1.30439695, 34.39644051, 3034.74912775},
                {9.53667594, 0.05386179, 92.59887831, -0.41897216,         // Saturn
                        113.66242448, -0.28867794, 2.48599187, 49.95424423, 1222.49362201},
                {19.18916464, 0.04725744, 170.95427630, 0.40805281,        // Uranus
                        74.01692503, 0.04240589, 0.77263783, 313.23810451, 428.48202785},
                {30.06992276, 0.00859048, 44.96476227, -0.32242464,        // Neptune
                        131.78422574, -0.00508664, 1.77004347, -55.12002969, 218.45945325},
                {39.48211675, 0.24882730, 224.06891629, -0.04062942,       // Pluto
                        110.30393684, -0.01183482, 17.14001206, 238.92903833, 145.20780515},
                {1.00000261, 0.01671123, 0.0,        0.0,                   // Moon
                        0.0,          0.32327364, 0.002, 0.0,          0.0}
        };

        // ユリウス日
        private void calculateJD(double year, double month, double day, double hour, double min){
            // Moving January and February to months 13 and 14 of the previous year makes the month
            // term run from March. For 2000-01-01 12:00 this gives year 1999, month 13, a=19, b=4,
            // c=-15, d=730134 and e=336, so T_eph = 730134-15+336+1+1721088.5+0.5 = 2451545.0.
            if (month < 3) {
                year = year - 1;
                month = month + 12;
            }
            double a = Math.floor((year / 100));
            double b = Math.floor(a / 4);
            double c = -a + b;
            double d = Math.floor(365.25 * year);
            double e = Math.floor(30.59 * (month - 2));

            // T_eph is later read by calculatePerihelionArgument, calculateMeanAnomaly and
            // calculateGreenwichStellarTime, and every other calculator copies it from Earth's.
            T_eph = d + c + e + day + 1721088.5 + (hour / 24) + (min / 1440);
        }

        // 近日点引数
        private void calculatePerihelionArgument(double varpi_0, double dvarpi, double Omega_0, double dOmega) {
            // t is in units of 36525 days counted from JD 2451545, so dvarpi and dOmega are rates
            // per such century. All four inputs arrive already in radians.
            double t = (T_eph - 2451545) / 36525;

            varpi = varpi_0 + (dvarpi * t);
            Omega = Omega_0 + (dOmega * t);
            // Omega and omega must be set before convertOrbital2Zodiac, and varpi before
            // calculateMeanAnomaly.
            omega = varpi - Omega;
        }
        PlanetType planetType;    // 惑星種別

        private void calculateGreenwichStellarTime() {
            // Scales days since JD 2440000.5 by 1.0027379094 and adds 0.671262, giving sidereal
            // time in days. The next lines keep the fractional day and convert it to degrees (×24
            // hours, ×15 degrees per hour): a sum of 12345.25 gives 0.25×24×15 = 90. The int cast
            // truncates toward zero, so this holds while the sum is positive.
            GST = 0.671262 + (1.0027379094 * (T_eph - 2440000.5));
            int GST_integer = (int) GST;
            GST = GST - GST_integer;
            GST = GST * 24;
            GST = GST * 15;
        }

        /**
         * Reads GST from an earlier calculate on this Earth calculator; before that, GST is 0 and
         * LST is just the longitude reduced mod 360.
         */
        public void calculateGreenwichStellarTime(double longitude) {
            // GST is in degrees, so the east longitude is added in degrees. Adding 360 keeps the %
            // result non-negative as long as the sum exceeds -360.
            LST = (GST + longitude + 360.0d) % 360;
        }
        double GST;
        double LST;

        /**
         * On Earth's calculator this ends up as the same array object as r_ecl, and the other
         * calculators copy that reference. Earth's in-place updates of r_ecl are therefore visible
         * to them without copying.
         */
        double[] r_ecl_earth;     // 地球の黄道座標
        double T_eph;             // ユリウス日

        double[] r_prime = new double[3]; // {x', y', 0.0} 軌道面の座標
        double[] r_ecl = new double[3];

        double Omega;             // 昇交点黄経 (ラジアン)
        double varpi;             // 近日点の存在する黄経 (ラジアン)
        double omega;             // 近日点引数 (ラジアン) // ϖ-Ω
        double meanAnomaly;               // 平均近点角

        double eccentricAnomaly;         // ケプラー方程式を解いて離心近点角を得る
        double x_prime, y_prime;          // 近点方向に x'
        double zodiacMatrix11, zodiacMatrix12, zodiacMatrix21, zodiacMatrix22;               // 方向余弦
        double zodiacMatrix31, zodiacMatrix32;               // 方向余弦
        double UTC;
        double meanMotion;     // 平均運動
        double semiMinorAxis;           // 短半径

        double RA;                // 赤経
        double Dec;               // 赤緯

        /****************************************************************
        * コンストラクタ
        ****************************************************************/
        PlanetCalculator() {
            super();
        }

        /****************************************************************
        * 位置を計算する
        ****************************************************************/
        void calculate(double year, double month, double day, double hour, double min,
                PlanetType planetType, PlanetCalculator earthPlanet) {

            this.planetType = planetType;

            // ユリウス日の計算
            if (planetType == PlanetType.Earth) {
                // Only Earth derives the time from the date fields. Every other body copies T_eph
                // and r_ecl_earth from earthPlanet, so if Earth were not calculated first in a
                // pass, those values would be stale, and r_ecl_earth would still be null on the
                // very first pass.
                calculateJD(year, month, day, hour, min);
                calculateGreenwichStellarTime();
            } else {
                r_ecl_earth = earthPlanet.r_ecl_earth;
                T_eph = earthPlanet.T_eph;
            }

            if (planetType == PlanetType.Moon){
                // The Moon takes its position from MoonController, not from orbital elements. Its
                // result is {declination, right ascension}.
                double[] result = MoonController.calcMoonZodiac(year, month, day, hour, min);

                // MoonController returns right ascension in (-π, π], whereas
                // calculateEquatorialCoordinates gives the other bodies a value in [0, 2π).
                RA = result[1];
                Dec = result[0];

                updateRadian(this.Dec, this.RA);

            } else {
                // The Sun skips the orbital steps, so its r_ecl keeps its initial {0, 0, 0}.
                // calculateEquatorialCoordinates then works on the negated heliocentric position
                // of Earth, which is the Sun's direction seen from Earth.
                if (planetType != PlanetType.Sun) {
                    // 太陽以外
                    calculatePerihelionArgument(
                            Math.toRadians(planetParams[planetType.ordinal()][2]),
                            Math.toRadians(planetParams[planetType.ordinal()][3]),
                            Math.toRadians(planetParams[planetType.ordinal()][4]),
                            Math.toRadians(planetParams[planetType.ordinal()][5])
                    );
                    // Columns 2 to 5 (varpi, dvarpi, Omega, dOmega) were converted to radians
                    // above, but the inclination in column 6 is passed in degrees and converted
                    // inside. convertOrbital2Zodiac uses the Omega and omega just set.
                    convertOrbital2Zodiac(planetParams[planetType.ordinal()][6]);

                    // Sets semiMinorAxis, which calculateHeliocentricOrbitPlaneCoordinates needs.
                    calculateMeanMotion(planetParams[planetType.ordinal()][0], planetParams[planetType.ordinal()][1]);

                    // Columns 7 and 8 are the mean longitude and its rate per century. varpi, set
                    // above, is subtracted inside.
                    calculateMeanAnomaly(
                            Math.toRadians(planetParams[planetType.ordinal()][7]),
                            Math.toRadians(planetParams[planetType.ordinal()][8])
                    );

                    // Solves Kepler's equation from meanAnomaly, so it must follow
                    // calculateMeanAnomaly and precede the orbit-plane coordinates.
                    calculateEccentricAnomaly(planetParams[planetType.ordinal()][1]);
                    // Columns 0 and 1 are a and e. This step also uses semiMinorAxis and
                    // eccentricAnomaly, both set above.
                    calculateHeliocentricOrbitPlaneCoordinates(planetParams[planetType.ordinal()][0], planetParams[planetType.ordinal()][1]);
                    calculateHeliocentricZodiacCoordinates();
                }

                // Earth stops at its heliocentric ecliptic position and gets no right ascension or
                // declination of its own.
                if (planetType == PlanetType.Earth) {
                    // 地球の黄道座標を他の惑星の計算に使う
                    r_ecl_earth = r_ecl;
                } else {
                    calculateEquatorialCoordinates();
                }
            }
        }

        /**
         * Fills the first two columns of the rotation from the orbit plane to the ecliptic, built
         * from the perihelion argument, node and inclination. A third column is not needed because
         * z' is always 0.
         */
        private void convertOrbital2Zodiac(double i_degrees){
            double cosi = Math.cos(Math.toRadians(i_degrees));
            double sini = Math.sin(Math.toRadians(i_degrees));
            double cosNode = Math.cos(Omega);
            double sinNode = Math.sin(Omega);
            double cosArgPrihelion = Math.cos(omega);
            double sinArgPrihelion = Math.sin(omega);

            zodiacMatrix11 = cosArgPrihelion * cosNode - sinArgPrihelion * sinNode * cosi;
            zodiacMatrix12 = -sinArgPrihelion * cosNode - cosArgPrihelion * sinNode * cosi;
            zodiacMatrix21 = cosArgPrihelion * sinNode + sinArgPrihelion * cosNode * cosi;
            zodiacMatrix22 = -sinArgPrihelion * sinNode + cosArgPrihelion * cosNode * cosi;
            zodiacMatrix31 = sinArgPrihelion * sini;
            zodiacMatrix32 = cosArgPrihelion * sini;
        }

        /*
        * 平均運動
        */
        private void calculateMeanMotion(double a0, double e0){
            // K0 / a^1.5 gives radians per day; Earth's a = 1.00000261 gives about 0.0172. The
            // semi-minor axis a·√(1−e²) is about 0.99986 for Earth.
            meanMotion = K0 / (Math.sqrt(a0) * a0);
            semiMinorAxis = a0 * Math.sqrt(1 - (e0 * e0));
        }

        // 平均近点角
        private void calculateMeanAnomaly(double L0, double dL){
            double t = (T_eph - 2451545) / 36525;
            // Mean longitude minus the longitude of perihelion, in radians. It is not reduced to
            // one turn, which the periodic functions in Kepler's equation tolerate.
            meanAnomaly = L0 + (dL * t) - varpi;
        }

        // ケプラー方程式を解く
        private void calculateEccentricAnomaly(double e){
            // Newton's method on E − e·sin E = M, starting from E = M. d is the next correction,
            // and once |d| < 1e-6 the method returns with eccentricAnomaly holding the current E.
            // If 10000 steps pass without that, the last estimate is kept and only a warning is
            // logged.
            double E = meanAnomaly;
            eccentricAnomaly = E;

            for(int i=0; i<10000;i++) {
                final double d = (meanAnomaly - E + Math.sin(E) * e) / (1 - (Math.cos(E) * e));
                if (Math.abs(d) < 0.000001) {
                    return;
                }
                eccentricAnomaly = E + d;
                E = eccentricAnomaly;
            }
            Logger.w("Did not converge");
        }

        private void calculateHeliocentricOrbitPlaneCoordinates(double a0, double e0){
            // x' runs from the Sun toward perihelion. At E = 0 the point is at a(1 − e) on the x'
            // axis with y' = 0.
            x_prime = a0 * (Math.cos(eccentricAnomaly) - e0);
            y_prime = semiMinorAxis * Math.sin(eccentricAnomaly);

            r_prime[0] = x_prime;
            r_prime[1] = y_prime;
            r_prime[2] = 0.0;
        }

        private void calculateHeliocentricZodiacCoordinates(){
            // z' is 0, so only two terms per row are needed.
            r_ecl[0] = (zodiacMatrix11 * x_prime + zodiacMatrix12 * y_prime);
            r_ecl[1] = (zodiacMatrix21 * x_prime + zodiacMatrix22 * y_prime);
            r_ecl[2] = (zodiacMatrix31 * x_prime + zodiacMatrix32 * y_prime);
        }

        final double epsilon = Math.toRadians(23.439279444444445); // 地球の黄道傾斜

        private void calculateEquatorialCoordinates(){
            // Forms the geocentric ecliptic vector and rotates it about the x axis by the fixed
            // obliquity into equatorial axes.
            double dX = r_ecl[0] - r_ecl_earth[0];
            double dY = (r_ecl[1] - r_ecl_earth[1]) * Math.cos(epsilon) -
                    (r_ecl[2] - r_ecl_earth[2]) * Math.sin(epsilon);
            double dZ = (r_ecl[1] - r_ecl_earth[1]) * Math.sin(epsilon) +
                    (r_ecl[2] - r_ecl_earth[2]) * Math.cos(epsilon);

            // atan alone covers only (-π/2, π/2), so the branches below move the right ascension
            // into [0, 2π). For example, dX = -1 and dY = -1 give atan(1) = π/4, and adding π
            // gives 5π/4. The declination needs no correction because its denominator is never
            // negative.
            RA = Math.atan(dY/dX);
            Dec = Math.atan(dZ / (Math.sqrt(Math.pow(dX, 2) + Math.pow(dY, 2))));
            if (dX > 0 && dY < 0) {
                RA = RA + 2 * Math.PI;
            } else if (dX < 0) {
                RA = RA + Math.PI;
            }
            updateRadian(Dec, RA);
        }

        // 黄道座標を赤道座標に変換する
        private double[] eclipticToEquatorial(double[] ecl, double UTC_central) {
            if (ecl.length < 2) {
                return null;
            }
            double epsilon_central = (23.43929 - (0.013004 * UTC_central)) * degreesToRadians;
            double lambda = ecl[0] * degreesToRadians;
            double beta = ecl[1] * degreesToRadians;

            double f = Math.cos(beta) * Math.cos(lambda);
            double g = Math.cos(beta) * Math.sin(lambda) * Math.cos(epsilon_central) -
                    Math.sin(beta) * Math.sin(epsilon_central);
            double h = Math.cos(beta) * Math.sin(lambda) * Math.sin(epsilon_central) +
                    Math.sin(beta) * Math.cos(epsilon_central);

            double[] result = new double[2];
            result[0] = Math.atan(g / f);   // 赤経
            result[1] = Math.asin(h);     // 赤緯
            if (f > 0 && g < 0) {
                result[0] += Math.PI * 2d;
            } else if (f < 0) {
                result[0] += Math.PI;
            }
            return result;
        }

        double getRightAscension(){
            return RA;
        }

        double getDeclination(){
            return Dec;
        }
    }

    /****************************************************************/
    // コンストラクタ
    /****************************************************************/
    public PlanetController() {
        // Creates one calculator per type, with array indices matching the ordinals used
        // throughout.
        mPlanets = new PlanetCalculator[PlanetCalculator.PlanetType.values().length];
        for (int i = 0; i < mPlanets.length; i++) {
            mPlanets[i] = new PlanetCalculator();
        }
    }

    /****************************************************************
    *	惑星位置を算出
    ****************************************************************/
    public void calculate(long time) {
        // 日時(世界時)
        Calendar date = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // Seconds and milliseconds are dropped, because only fields down to the minute are passed
        // on.
        date.setTimeInMillis(time);

        // Ascending ordinal order runs Earth (index 0) first. Earth's own call also receives
        // itself as earthPlanet, which it ignores.
        for (int i = 0; i < PlanetCalculator.PlanetType.values().length; i++) {
            // The fields are read in UTC, as the calculators need Universal Time. Adding 1 gives
            // the 1-based month the calculators expect.
            mPlanets[i].calculate(date.get(Calendar.YEAR),
                    date.get(Calendar.MONTH) + 1,
                    date.get(Calendar.DAY_OF_MONTH),
                    date.get(Calendar.HOUR_OF_DAY),
                    date.get(Calendar.MINUTE),
                    PlanetCalculator.PlanetType.values()[i],
                    mPlanets[PlanetCalculator.PlanetType.Earth.ordinal()]
            );
        }
    }


    /****************************************************************
    *	恒星時計算
    ****************************************************************/
    public double getGreenwichStellarTime(double longitude) {
        // 地球上での場所を見る
        mPlanets[PlanetCalculator.PlanetType.Earth.ordinal()].calculateGreenwichStellarTime(longitude);
        // LST is in degrees and is meaningful only after calculate has run at least once.
        return mPlanets[PlanetCalculator.PlanetType.Earth.ordinal()].LST;
    }


    /****************************************************************
    *	StarWalkへリソースを登録
    ****************************************************************/
    public void register(StarWalkGL starWalkGL) {
        // Starts at 1 to leave out Earth, which has no icon or label.
        for (int i = 1; i < PlanetCalculator.PlanetType.values().length; i++) {
            starWalkGL.registerTextureMovable(mPlanets[i]);

            mPlanets[i].setResourceId(PlanetCalculator.PlanetType.values()[i].getResourceId());

            int stringSize = PlanetCalculator.PlanetType.values()[i].mStringSize;

            // 大きい文字が有効か確認
            if (SharedPreferencesWrapper.getInstance().isLargeFontOn()) {
                // The compound assignment truncates the result back to int, so 32 becomes 48.
                stringSize *= 1.5;
            }

            // 文字
            mPlanets[i].setStringResourceId(
                    PlanetCalculator.PlanetType.values()[i].mStringResourceId,
                    PlanetCalculator.PlanetType.values()[i].mStringColor,
                    stringSize
            );
        }
    }

}
