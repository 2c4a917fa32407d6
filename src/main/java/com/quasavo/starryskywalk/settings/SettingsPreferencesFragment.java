/*
 * Settings list built from R.xml.preferences. On view creation it shows the stored date and time
 * in local form. It enables the manual site and date entries only while their automatic flags are
 * off. onPreferenceTreeClick routes clicks by key: toggles refresh those enabled states, and other
 * keys open the calibration screen, the map picker or the store page, go back, or finish the
 * activity. The date-time entry opens DateTimePicker, and the map picker reports its point through
 * notifyCoordinate, which saves it and rewrites the latitude and longitude summaries.
 */
package com.quasavo.starryskywalk.settings;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.quasavo.starryskywalk.R;
import com.quasavo.starryskywalk.util.Logger;
import com.quasavo.starryskywalk.util.SharedPreferencesWrapper;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class SettingsPreferencesFragment
        extends PreferenceFragmentCompat
        implements CoordinateMapFragment.ICoordinateMapResult {

    /**
     * Tag of the shown preference dialog. onDisplayPreferenceDialog opens nothing while a fragment
     * with this tag is present.
     */
    private static final String DIALOG_FRAGMENT_TAG = "com.example.setting.BasePreferenceFragment.DIALOG";
    private final String MY_APP_URL = "https://play.google.com/store/apps/details?id=com.example.stargazer";
    Toast mToast = null;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.preferences, rootKey);
    }

    /**
     * Turns a stored UTC string into local time for display by adding the zone's offset at that
     * instant (DST included) and formatting in UTC. E.g. 12:00 at UTC+9 gives 21:00. An
     * unparseable string is returned unchanged.
     */
    private String getLocaleTimeString(@NonNull String dateString) {
        // 表示はローカル時間、保存値はUTC時間

        // 保存されている設定時間(UTC時間)を取得
        final DateFormat utcFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.US);
        utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date date = null;
        try {
            date = utcFormat.parse(dateString);
        } catch (ParseException e) {
            Logger.e(e);
        }

        // ローカル時間に変換
        if (date != null) {
            date.setTime(date.getTime() + TimeZone.getDefault().getOffset(date.getTime()));
            dateString = utcFormat.format(date);
        }

        return dateString;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // 現時点の設定日時をセット
        final Preference pref = findPreference(getString(R.string.preferences_key_date_time_setting));
        if (pref != null) {
            pref.setSummary(getLocaleTimeString(SharedPreferencesWrapper.getInstance().loadDateTime()));
        }
        // Called here as well as on clicks, so the enabled states match the stored flags when the
        // list first appears.
        changeEnableManualSite();
        changeEnableDateTime();
    }

    private void changeEnableManualSite() {
        // Latitude, longitude and the map entry are editable only while loadObservationAutoFlag is
        // false.
        boolean enabled = !SharedPreferencesWrapper.getInstance().loadObservationAutoFlag();
        final Preference latitude = findPreference(getString(R.string.preferences_key_site_latitude));
        if (latitude != null) {
            latitude.setEnabled(enabled);
        }
        final Preference longitude = findPreference(getString(R.string.preferences_key_site_longitude));
        if (longitude != null) {
            longitude.setEnabled(enabled);
        }
        final Preference showMap = findPreference(getString(R.string.preferences_key_show_map));
        if (showMap != null) {
            showMap.setEnabled(enabled);
        }
    }

    private void changeEnableDateTime() {
        boolean enabled = !SharedPreferencesWrapper.getInstance().loadDateTimeAutoFlag();
        final Preference pref = findPreference(getString(R.string.preferences_key_date_time_setting));
        if (pref != null) {
            pref.setEnabled(enabled);
        }
    }

    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
        Logger.d("Key is %s.", preference.getKey());

        // Keys are compared with string resources, so a key renamed in the XML must change in
        // strings too. A preference runs its own click handling before this method is called.
        if (preference.getKey().equals(getString(R.string.preferences_key_select_mode))) {
            changeEnableManualSite();
        } else if (preference.getKey().equals(getString(R.string.preferences_key_automatic_time_setting))) {
            changeEnableDateTime();
        } else if (preference.getKey().equals(getString(R.string.preferences_key_show_map))) {
            mapLocation();
        } else if (preference.getKey().equals(getString(R.string.preferences_key_compensation))) {
            showCalibrationSetting();
        } else if (preference.getKey().equals(getString(R.string.preferences_key_scoring))) {
            showPlayStoreOfMyApp();
        } else if (preference.getKey().equals(getString(R.string.preferences_key_back))) {
            if (getFragmentManager() != null) {
                getFragmentManager().popBackStack();
            }
        } else if (preference.getKey().equals(getString(R.string.preferences_key_finish))) {
            finishActivity();
        } else if (preference.getKey().equals(getString(R.string.preferences_key_site_longitude)) ||
                preference.getKey().equals(getString(R.string.preferences_key_site_latitude))) {
            // These two keys are cast to EditTextPreference. The listener limits the keyboard to
            // signed decimals such as -33.5. The simple provider shows the entered text as
            // summary. Both are set only here, on click, and notifyCoordinate removes the provider
            // again.
            EditTextPreference editTextPreference = (EditTextPreference)preference;
            editTextPreference.setOnBindEditTextListener(
                    new EditTextPreference.OnBindEditTextListener() {
                        @Override
                        public void onBindEditText(@NonNull EditText editText) {
                            editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
                        }
                    });
            preference.setSummaryProvider(EditTextPreference.SimpleSummaryProvider.getInstance());
        } else {
            // True marks the click as handled, so an intent on the preference is not started. The
            // keys handled above fall through to false, which lets such an intent start.
            return true;
        }

        return false;
    }

    @Override
    public void onDisplayPreferenceDialog(Preference preference) {
        FragmentManager fm = getFragmentManager();

        if (fm != null) {
            if (fm.findFragmentByTag(DIALOG_FRAGMENT_TAG) != null) {
                return;
            }

            if (preference.getKey().equals(getString(R.string.preferences_key_date_time_setting))) {
                final DialogFragment f = DateTimePicker.newInstance(preference);
                // The target fragment lets DateTimePicker's base class find the preference from
                // its key argument. Other dialog preferences get the library's default dialogs.
                f.setTargetFragment(this, 0);
                f.show(fm, DIALOG_FRAGMENT_TAG);
            } else {
                super.onDisplayPreferenceDialog(preference);
            }
        }
    }

    private void showCalibrationSetting() {
        if (getFragmentManager()  != null) {
            // This fragment itself sits in fragment_container_of_settings, so replace swaps it
            // out. addToBackStack lets back or popBackStack bring the list back.
            getFragmentManager().beginTransaction().addToBackStack("")
                    .replace(R.id.fragment_container_of_settings, new AboutCalibrationFragment()).commit();
        }
    }

    private void mapLocation() {
        final AppCompatActivity activity = (AppCompatActivity) getContext();
        if (activity == null) {
            Logger.w("Activity is null.");
            return;
        }

        CoordinateMapFragment fragment = new CoordinateMapFragment();

        Bundle args = new Bundle(1);
        // Index 0 is the only value sent, and notifyCoordinate does not read the index.
        args.putInt(CoordinateMapFragment.ARGS_MAP_INDEX, 0);
        fragment.setArguments(args);

        // The map reports to this fragment before it pops, while the list is still replaced by the
        // map.
        fragment.registerResultCallback(this);

        activity.getSupportFragmentManager().beginTransaction().addToBackStack("")
                .replace(R.id.fragment_container_of_settings, fragment).commit();
    }

    private void showPlayStoreOfMyApp() {
        startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse(MY_APP_URL)));
    }

    private void finishActivity() {
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    @Override
    public void notifyCoordinate(int index, double longitude, double latitude) {
        SharedPreferencesWrapper.getInstance().saveObservationLongitude(longitude);
        SharedPreferencesWrapper.getInstance().saveObservationLatitude(latitude);
        final Preference latPref = findPreference(getString(R.string.preferences_key_site_latitude));
        if (latPref != null) {
            // setSummary throws IllegalStateException while a summary provider is set, so the
            // provider is removed first. The next click on the entry installs the simple provider
            // again.
            latPref.setSummaryProvider(null);
            latPref.setSummary(String.valueOf(latitude));
        }
        final Preference longPref = findPreference(getString(R.string.preferences_key_site_longitude));
        if (longPref != null) {
            longPref.setSummaryProvider(null);
            longPref.setSummary(String.valueOf(longitude));
        }
    }
}
