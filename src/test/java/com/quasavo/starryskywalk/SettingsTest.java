/*
 * Exercises the settings screen inside the running activity. It opens the preference list through
 * the activity's fragment-interaction URI, clicks entries, and fills in and confirms their
 * dialogs. It then checks the values stored through SharedPreferencesWrapper and the summaries and
 * enabled states the list shows. The tests cover which entries each switch enables, numeric
 * coordinate input, local-time display with UTC storage, and the map picker. They also cover the
 * calibration page and the entries that leave the screen or change window and label options.
 */
package com.quasavo.starryskywalk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.net.Uri;
import android.text.InputType;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.quasavo.starryskywalk.controller.PlanetController;
import com.quasavo.starryskywalk.settings.AboutCalibrationFragment;
import com.quasavo.starryskywalk.settings.CoordinateMapFragment;
import com.quasavo.starryskywalk.settings.DateTimePicker;
import com.quasavo.starryskywalk.settings.SettingsPreferencesFragment;
import com.quasavo.starryskywalk.util.SensorManager;
import com.quasavo.starryskywalk.util.SharedPreferencesWrapper;

import org.junit.Test;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class SettingsTest extends AppTest {
    /**
     * Starts the activity only when no earlier step did, so a test that stored preferences and
     * started it itself keeps that activity. The URI with SETTING_DISPLAY=1 then brings up the
     * preference list in the settings container.
     */
    private PreferenceFragmentCompat settings() {
        if (activity == null) {
            start();
        }
        activity.onFragmentInteraction(Uri.parse("app://main?SETTING_DISPLAY=1#StarWalkFragment"));
        return (PreferenceFragmentCompat) shown(R.id.fragment_container_of_settings);
    }

    private Preference pref(PreferenceFragmentCompat list, int keyId) {
        return list.findPreference(app.getString(keyId));
    }

    /**
     * Returns the clicked Preference so callers can read its summary or enabled state again later.
     */
    private Preference click(PreferenceFragmentCompat list, int keyId) {
        Preference preference = pref(list, keyId);
        preference.performClick();
        shown(R.id.fragmentContainer);
        return preference;
    }

    /**
     * Returns the dialog of the first DialogFragment held by the support fragment manager, or null
     * when none is open; preference dialogs are cast to AlertDialog to reach their buttons.
     */
    private AlertDialog dialog() {
        for (androidx.fragment.app.Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof DialogFragment) {
                return (AlertDialog) ((DialogFragment) f).getDialog();
            }
        }
        return null;
    }

    @Test
    public void summaryIsLocalTimeAndManualEntriesFollowTheirSwitches() {
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        PreferenceFragmentCompat list = settings();
        // Nothing stored yet: the stored time defaults to now (UTC), shown in local time.
        assertEquals(new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.US).format(new Date()),
                pref(list, R.string.preferences_key_date_time_setting).getSummary());
        // In the default automatic modes, the manual latitude and date-time entries are disabled.
        assertFalse(pref(list, R.string.preferences_key_site_latitude).isEnabled());
        assertFalse(pref(list, R.string.preferences_key_date_time_setting).isEnabled());

        // Clicking the mode switch turns automatic place off. This enables the manual longitude
        // and map entries and stores the flag as false.
        click(list, R.string.preferences_key_select_mode);
        assertTrue(pref(list, R.string.preferences_key_site_longitude).isEnabled());
        assertTrue(pref(list, R.string.preferences_key_show_map).isEnabled());
        assertFalse(SharedPreferencesWrapper.getInstance().loadObservationAutoFlag());
        // Turning automatic time off in the same way enables the date-time entry.
        click(list, R.string.preferences_key_automatic_time_setting);
        assertTrue(pref(list, R.string.preferences_key_date_time_setting).isEnabled());
    }

    @Test
    public void manualCoordinatesTakeSignedDecimalsAndReadNonNumbersAsZero() {
        // Manual place mode is stored before the list opens, so the latitude entry is enabled and
        // clickable.
        prefs(R.string.preferences_key_select_mode, false);
        PreferenceFragmentCompat list = settings();
        click(list, R.string.preferences_key_site_latitude);
        EditText edit = dialog().findViewById(android.R.id.edit);
        // The edit field accepts signed decimals, so a southern latitude such as -33.87 can be
        // typed.
        assertEquals(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED,
                edit.getInputType());
        edit.setText("-33.87");
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shown(R.id.fragmentContainer);
        assertEquals(-33.87f, SharedPreferencesWrapper.getInstance().loadObservationLatitude(), 1e-5);
        assertEquals("-33.87", pref(list, R.string.preferences_key_site_latitude).getSummary());

        // prefs takes key and value pairs. An empty string and a word are written straight into
        // storage, and both read back as 0 rather than failing.
        prefs(R.string.preferences_key_site_longitude, "", R.string.preferences_key_site_latitude, "north");
        assertEquals(0f, SharedPreferencesWrapper.getInstance().loadObservationLongitude(), 0);
        assertEquals(0f, SharedPreferencesWrapper.getInstance().loadObservationLatitude(), 0);
    }

    @Test
    public void dateTimeDialogShowsLocalTimeAndStoresUtc() {
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        // Automatic time is switched off so that the date-time entry opens its dialog.
        prefs(R.string.preferences_key_automatic_time_setting, false);
        start();
        // 12:00 UTC is stored, so the dialog must convert it: Tokyo is UTC+9, hence day 17 and
        // hour 21 below.
        SharedPreferencesWrapper.getInstance().saveDateTime("2026/12/17 12:00");
        PreferenceFragmentCompat list = settings();
        Preference dateTime = click(list, R.string.preferences_key_date_time_setting);
        DatePicker date = dialog().findViewById(R.id.datePicker);
        TimePicker time = dialog().findViewById(R.id.timePicker);
        assertEquals(17, date.getDayOfMonth());
        assertEquals(21, (int) time.getCurrentHour());

        // Month index 0 is January. Picking 08:30 local on its first day lies 9 hours ahead of
        // UTC, so storage gets 23:30 of the previous day while the summary keeps the local value.
        date.updateDate(2027, 0, 1);
        time.setCurrentHour(8);
        time.setCurrentMinute(30);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shown(R.id.fragmentContainer);
        assertEquals("2026/12/31 23:30", SharedPreferencesWrapper.getInstance().loadDateTime());
        assertEquals("2027/01/01 08:30", dateTime.getSummary());

        // Unparseable stored text must not stop the dialog from opening. Toggling automatic time
        // twice returns to manual mode with that text still stored.
        SharedPreferencesWrapper.getInstance().saveDateTime("garbage");
        click(list, R.string.preferences_key_automatic_time_setting);
        click(list, R.string.preferences_key_automatic_time_setting);
        dateTime.performClick();
        shown(R.id.fragmentContainer);
        assertNotNull(dialog().findViewById(R.id.datePicker));
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        // In summer time New York is UTC-4: shown as 08:00, and OK keeps 12:00 UTC.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        SharedPreferencesWrapper.getInstance().saveDateTime("2026/07/01 12:00");
        dateTime = click(settings(), R.string.preferences_key_date_time_setting);
        assertEquals("2026/07/01 08:00", dateTime.getSummary());
        assertEquals(8, (int) ((TimePicker) dialog().findViewById(R.id.timePicker)).getCurrentHour());
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shown(R.id.fragmentContainer);
        assertEquals("2026/07/01 12:00", SharedPreferencesWrapper.getInstance().loadDateTime());
    }

    @Test
    public void mapPickerStoresTheMapCentre() {
        // Manual place mode enables the map entry, and the device fix set below gives the map its
        // starting centre.
        prefs(R.string.preferences_key_select_mode, false);
        start();
        shared.setLocationAccuracy(5f);
        shared.setLocationLatitude(35.68);
        shared.setLocationLongitude(139.77);
        PreferenceFragmentCompat list = settings();
        click(list, R.string.preferences_key_show_map);
        // The picker replaces the preference list in the settings container.
        CoordinateMapFragment picker = (CoordinateMapFragment) shown(R.id.fragment_container_of_settings);
        shown(R.id.fragmentContainer);
        // The picker's GoogleMap records its camera position, so the initial centre and zoom can
        // be read back.
        GoogleMap map = ReflectionHelpers.getField(picker, "mMap");
        assertEquals(139.77, map.getCameraPosition().target.longitude, 1e-9);
        assertEquals(15f, map.getCameraPosition().zoom, 0);

        // Moving the camera imitates the user panning, and Done must store this centre rather than
        // the device fix.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(-33.87, 151.21), 10f));
        picker.getView().findViewById(R.id.button_coordinate_done).performClick();
        assertTrue(shown(R.id.fragment_container_of_settings) instanceof SettingsPreferencesFragment);
        // MapFragment is a platform android.app.Fragment, so its removal is checked through the
        // platform fragment manager rather than the support one.
        assertNull(activity.getFragmentManager().findFragmentById(R.id.fragment_map_container));
        assertEquals(-33.87f, SharedPreferencesWrapper.getInstance().loadObservationLatitude(), 1e-5);
        assertEquals(151.21f, SharedPreferencesWrapper.getInstance().loadObservationLongitude(), 1e-5);
        assertEquals("-33.87", pref(list, R.string.preferences_key_site_latitude).getSummary());
        assertEquals("151.21", pref(list, R.string.preferences_key_site_longitude).getSummary());
    }

    @Test
    public void calibrationShowsTheLowestSensorAccuracy() {
        PreferenceFragmentCompat list = settings();
        click(list, R.string.preferences_key_compensation);
        assertTrue(shown(R.id.fragment_container_of_settings) instanceof AboutCalibrationFragment);
        // Magnetic accuracy is 3 and accelerometer accuracy is 2. The lower value, 2, is the
        // platform's medium accuracy and selects the middle text.
        SensorManager.getInstance().onAccuracyChanged(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD), 3);
        SensorManager.getInstance().onAccuracyChanged(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER), 2);
        shown(R.id.fragmentContainer);
        assertEquals(app.getString(R.string.text_accuracy_middle),
                ((TextView) activity.findViewById(R.id.textViewCalibrationResult)).getText().toString());

        // The page is kept so that, after going back, the test can check it was removed from
        // SensorManager's callback list.
        Object calibration = shown(R.id.fragment_container_of_settings);
        activity.onBackPressed();
        assertTrue(shown(R.id.fragment_container_of_settings) instanceof SettingsPreferencesFragment);
        assertFalse(((java.util.List<?>) ReflectionHelpers.getField(SensorManager.getInstance(), "mCallbackList"))
                .contains(calibration));
    }

    @Test
    public void rateBackAndFinishEntries() {
        PreferenceFragmentCompat list = settings();
        // The rating entry starts a view intent toward the store page instead of showing a
        // fragment.
        click(list, R.string.preferences_key_scoring);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("play.google.com", intent.getData().getHost());

        // Back returns to the sky fragment. Finish, clicked from a freshly opened list, finishes
        // the activity.
        click(list, R.string.preferences_key_back);
        assertTrue(shown(R.id.fragmentContainer) instanceof StarWalkFragment);
        click(settings(), R.string.preferences_key_finish);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void switchesKeepTheScreenOnAndEnlargeLabels() {
        // Both switches are stored before start so the activity applies them as it is created.
        prefs(R.string.preferences_key_fixed_screen_on, true, R.string.preferences_key_large_font_size_on, true);
        start();
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        PlanetController planets = ReflectionHelpers.getField(sky(), "mPlanetController");
        Object[] bodies = ReflectionHelpers.getField(planets, "mPlanets");
        // With large labels on, mStringSize of the body at index 1 reads 48.
        assertEquals(48, (int) ReflectionHelpers.getField(bodies[1], "mStringSize"));

        // Clicking the switch turns it off, and the window flag must be cleared once the sky view
        // is shown again.
        click(settings(), R.string.preferences_key_fixed_screen_on);
        activity.onBackPressed();
        shown(R.id.fragmentContainer);
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
