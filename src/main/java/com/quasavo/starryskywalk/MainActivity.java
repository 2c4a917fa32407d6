/*
 * Hosts one fragment container that starts on StarWalkFragment and switches to SettingsFragment
 * when the fragment asks for it through onFragmentInteraction. onCreate runs a fixed order:
 * preferences wrapper, then sensors, then the first fragment, then the ad controller, which is
 * handed to that fragment. Sensor setup happens at once if permission is held, or after the
 * runtime permission result otherwise. When no location is available, the system location settings
 * screen is opened, and location is initialised on return. The ad controller follows the
 * activity's pause, resume and destroy calls.
 */
package com.quasavo.starryskywalk;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.quasavo.starryskywalk.settings.SettingsFragment;
import com.quasavo.starryskywalk.util.AdController;
import com.quasavo.starryskywalk.util.BaseFragment;
import com.quasavo.starryskywalk.util.Logger;
import com.quasavo.starryskywalk.util.SensorManager;
import com.quasavo.starryskywalk.util.SharedPreferencesWrapper;

import java.util.Arrays;
import java.util.List;

public class MainActivity extends AppCompatActivity implements BaseFragment.OnFragmentInteractionListener {
    /**
     * Sensor types handed to SensorManager.setup, both at start and after permission is granted.
     */
    public static final List<Integer> USE_SENSOR_LIST = Arrays.asList(
            Sensor.TYPE_MAGNETIC_FIELD,
            Sensor.TYPE_ACCELEROMETER
    );
    /**
     * Matched in onActivityResult to know the user is back from the location settings screen.
     */
    private static final int LOCATION_START_ACTIVITY_CODE = 1;
    /**
     * Matched in onRequestPermissionsResult to pick out the sensor permission request.
     */
    private static final int LOCATION_REQUEST_PERMISSION_CODE = 101;

    /**
     * Fragment now in fragmentContainer; it is replaced on every navigation, not stacked in this
     * field.
     */
    private Fragment mCurrentFragment;

    AdController mAdController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Called before the sensor, fragment and ad setup that follow.
        SharedPreferencesWrapper.factory(this);
        initialSensorManager();
        inflateInitialFragment();

        mAdController = new AdController(this, getString(R.string.starry_sky_walk_app_id));
        mAdController.setup(this,
                "5FA0B5152947E38E026E2B4FCBCFA04A",
                "0F303812C88706EA8169AB8E6A20E804")
                .interstitialAd(getString(R.string.starry_sky_walk_admob_unitid_inter));
        ((StarWalkFragment)mCurrentFragment).registerAdController(mAdController);
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();

        // Releases the shared sensor singleton set up in initialSensorManager.
        SensorManager.getInstance().teardown();
        mAdController.destroy();
    }

    @Override
    protected void onPause() {
        super.onPause();

        mAdController.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        mAdController.resume();
    }

    private void inflateInitialFragment() {
        Logger.v("");

        mCurrentFragment = new StarWalkFragment();
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragmentContainer, mCurrentFragment)
                .commit();
    }

    private void initialSensorManager(){
        // Below API 23 with no permission held, nothing is requested and sensor setup is skipped
        // for this run.
        if (SensorManager.getInstance().checkPermission(this)) {
            try {
                SensorManager.getInstance().setup(this, USE_SENSOR_LIST);
                if (!SensorManager.getInstance().isLocationValid()) {
                    // The result returns through onActivityResult, where the location is
                    // initialised.
                    startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), LOCATION_START_ACTIVITY_CODE);
                }
            } catch (SensorManager.SensorException e) {
                Logger.e(e);
            }

        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Logger.d("requestPermissions");
                // Sensor setup is deferred to onRequestPermissionsResult.
                requestPermissions(SensorManager.getInstance().getNeedPermissions(), LOCATION_REQUEST_PERMISSION_CODE);
            }
        }
    }

    @Override
    public void onFragmentInteraction(Uri uri) {
        Logger.v("");

        if (uri == null || uri.getFragment() == null) {
            Logger.w("Uri is null.");
            return;
        }

        // Only fragment "StarWalkFragment" with a SETTING_DISPLAY query parameter present,
        // whatever its value, leads anywhere; any other URI is ignored.
        if (uri.getFragment().equals("StarWalkFragment")) {
            if (uri.getQueryParameter("SETTING_DISPLAY") != null) {
                mCurrentFragment = new SettingsFragment();
                // Putting the transaction on the back stack lets Back return to the star view; the
                // interstitial is shown after the switch is queued.
                getSupportFragmentManager().beginTransaction()
                        .addToBackStack("")
                        .replace(R.id.fragmentContainer, mCurrentFragment)
                        .commit();
                mAdController.showInterstitialAd();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        Logger.v("");

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == LOCATION_REQUEST_PERMISSION_CODE) {
            // Only the first grant result is checked, whatever the array from getNeedPermissions
            // held.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Logger.d("Permission is Granted.");
                try {
                    SensorManager.getInstance().setup(this, USE_SENSOR_LIST);
                    // As at start: with no location provider on, the location settings are offered.
                    if (!SensorManager.getInstance().isLocationValid()) {
                        startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), LOCATION_START_ACTIVITY_CODE);
                    }

                } catch (SensorManager.SensorException e) {
                    Logger.e(e);
                }

            } else {
                Logger.w("Permission is not Granted.");
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.v("request: %d, result: %d", requestCode, resultCode);

        // Any resultCode leads to initialisation; only the request code is tested.
        if (requestCode == LOCATION_START_ACTIVITY_CODE) {
            SensorManager.getInstance().initialLocation(this);
        }
    }
}
