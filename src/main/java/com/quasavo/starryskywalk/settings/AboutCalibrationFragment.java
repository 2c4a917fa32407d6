/*
 * Shows how well the device sensors are calibrated as one icon and one line of text. onCreateView
 * registers the fragment with the shared SensorManager, and teardown unregisters it, so accuracy
 * callbacks arrive only between the two. updateAccuracies folds the per-sensor levels of
 * MainActivity.USE_SENSOR_LIST into the lowest one. Only when that level differs from
 * mLastAccuracy does it post a main-thread task that finds the result image and text in the
 * activity and sets them. Location and azimuth callbacks are accepted and ignored.
 */
package com.quasavo.starryskywalk.settings;

import static android.hardware.SensorManager.SENSOR_STATUS_ACCURACY_HIGH;
import static android.hardware.SensorManager.SENSOR_STATUS_ACCURACY_LOW;
import static android.hardware.SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM;
import static android.hardware.SensorManager.SENSOR_STATUS_UNRELIABLE;

import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.quasavo.starryskywalk.MainActivity;
import com.quasavo.starryskywalk.R;
import com.quasavo.starryskywalk.util.BaseFragment;
import com.quasavo.starryskywalk.util.Logger;
import com.quasavo.starryskywalk.util.SensorManager;

import java.util.Locale;

public class AboutCalibrationFragment extends BaseFragment
        implements SensorManager.ISensorCallback {

    /**
     * Holds the level last drawn, or -1 before any. A first reading between 0 and 3 therefore
     * differs from it and gets drawn.
     */
    private int mLastAccuracy = -1;

    public AboutCalibrationFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.v("");

        View view = inflater.inflate(R.layout.fragment_about_calibration, container, false);

        // A new view shows the layout's defaults, so the next callback must update it.
        mLastAccuracy = -1;
        // Paired with unregisterCallback in teardown, which ends the callbacks for this view.
        SensorManager.getInstance().registerCallback(this);

        return view;
    }

    @Override
    protected void teardown() {
        SensorManager.getInstance().unregisterCallback(this);
    }

    // ----------------------------------------------------------------------------------------
    // ISensorCallback
    // ----------------------------------------------------------------------------------------
    @Override
    public void updateAccuracies(@NonNull SparseIntArray accuracies) {
        // Accuracy levels: 3 = high, 2 = middle, 1 = low, 0 = unreliable
        int current = SENSOR_STATUS_ACCURACY_HIGH;
        // Collects each sensor key with its reading, as in "1[3] 2[2] ", for one debug line after
        // the loop.
        StringBuilder log = new StringBuilder("Accuracies: ");
        // Keeps the lowest level seen, starting from high, because each case only moves current
        // down. E.g. readings 2, 3, 0 give 3 to 2, then 3 is ignored, then 0, so the result is
        // unreliable. SparseIntArray.get returns 0 for a key not in the array, so a sensor with no
        // entry counts as unreliable.
        for (Integer i : MainActivity.USE_SENSOR_LIST) {
            log.append(String.format(Locale.US, "%d[%d] ", i, accuracies.get(i)));
            // Any case takes a reading outside 0 to 3. That value then matches no case, so it
            // stays for the rest of the list, and the display below shows it as unreliable.
            switch (current) {
                case SENSOR_STATUS_ACCURACY_HIGH:
                    if (accuracies.get(i) != SENSOR_STATUS_ACCURACY_HIGH) {
                        current = accuracies.get(i);
                    }
                    break;
                case SENSOR_STATUS_ACCURACY_MEDIUM:
                    if (accuracies.get(i) != SENSOR_STATUS_ACCURACY_HIGH) {
                        current = accuracies.get(i);
                    }
                    break;
                case SENSOR_STATUS_ACCURACY_LOW:
                    if (accuracies.get(i) != SENSOR_STATUS_ACCURACY_HIGH
                            && accuracies.get(i) != SENSOR_STATUS_ACCURACY_MEDIUM) {
                        current = accuracies.get(i);
                    }
                    break;
                case SENSOR_STATUS_UNRELIABLE:
                    if (accuracies.get(i) != SENSOR_STATUS_ACCURACY_HIGH
                            && accuracies.get(i) != SENSOR_STATUS_ACCURACY_MEDIUM
                            && accuracies.get(i) != SENSOR_STATUS_ACCURACY_LOW) {
                        current = accuracies.get(i);
                    }
                    break;
            }
        }
        Logger.d(log.toString());

        // Skipping an unchanged level keeps repeated callbacks from posting UI work.
        if (current != mLastAccuracy) {
            mLastAccuracy = current;
            Logger.v("Accuracy is %d.", mLastAccuracy);
            int id, textId;
            // The default branch covers unreliable and any value outside 0 to 3.
            switch (mLastAccuracy) {
                case SENSOR_STATUS_ACCURACY_HIGH:
                    id = R.drawable.compass_level3;
                    textId = R.string.text_accuracy_high;
                    break;
                case SENSOR_STATUS_ACCURACY_MEDIUM:
                    id = R.drawable.compass_level2;
                    textId = R.string.text_accuracy_middle;
                    break;
                case SENSOR_STATUS_ACCURACY_LOW:
                    id = R.drawable.compass_level1;
                    textId = R.string.text_accuracy_low;
                    break;
                default:
                    id = R.drawable.compass_level0;
                    textId = R.string.text_accuracy_unreliable;
                    break;
            }
            final int finalId = id;
            final int finalTextId = textId;
            // Posting to the main looper makes the view changes run on the UI thread, whichever
            // thread delivers the callback.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // The views are looked up in the activity by id. When they are not there, for
                    // instance after the view was torn down before this task ran, the result is
                    // null and is only logged.
                    ImageView view = ((AppCompatActivity) mContext).findViewById(R.id.imageViewCalibrationResult);
                    if (view != null) {
                        view.setImageResource(finalId);
                    } else {
                        Logger.d("ImageView is null.");
                    }
                    TextView textView = ((AppCompatActivity) mContext).findViewById(R.id.textViewCalibrationResult);
                    if (textView != null) {
                        textView.setText(finalTextId);
                    } else {
                        Logger.d("textView is null.");
                    }
                }
            });
        }
    }

    /**
     * This callback and updateDegree belong to ISensorCallback and are unused on this screen.
     */
    @Override
    public void updateGPSInformation(Location location) {
        // nothing to do
    }

    @Override
    public void updateDegree(int azimuth) {
        // nothing to do
    }
}
