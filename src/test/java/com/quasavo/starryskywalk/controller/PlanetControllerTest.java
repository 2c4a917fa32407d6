/*
 * Checks that PlanetController computes the Sun's place and sidereal time from the UTC instant
 * rather than local time, by running under a zone fourteen hours ahead of UTC.
 */
package com.quasavo.starryskywalk.controller;

import static org.junit.Assert.assertEquals;

import com.quasavo.starryskywalk.controller.PlanetController.PlanetCalculator.PlanetType;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class PlanetControllerTest {
    /**
     * Resets the default zone so later tests do not run under the shifted zone.
     */
    @After
    public void restoreTimeZone() {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    }

    @Test
    public void positionsAndSiderealTimeUseUniversalTime() {
        TimeZone.setDefault(TimeZone.getTimeZone("Pacific/Kiritimati"));   // UTC+14
        PlanetController planets = new PlanetController();
        planets.calculate(946728000000L);   // 2000-01-01 12:00 UTC
        PlanetController.PlanetCalculator sun = planets.mPlanets[PlanetType.Sun.ordinal()];
        assertEquals(281.3, Math.toDegrees(sun.getRightAscension()), 0.2);
        assertEquals(-23.0, Math.toDegrees(sun.getDeclination()), 0.2);
        // The argument is a longitude in degrees, added to Greenwich sidereal time and wrapped
        // into 0 to 360. So 280.46 + 139.77 = 420.23 becomes 60.23, and 280.46 - 30 gives 250.46.
        assertEquals(280.46, planets.getGreenwichStellarTime(0.0), 0.01);
        assertEquals(60.23, planets.getGreenwichStellarTime(139.77), 0.01);
        assertEquals(250.46, planets.getGreenwichStellarTime(-30.0), 0.01);
    }
}
