/*
 * Outer settings screen. It inflates a container, paints it light grey and puts a new
 * SettingsPreferencesFragment into that container through the fragment manager that holds this
 * fragment. The other overrides only log.
 */
package com.quasavo.starryskywalk.settings;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quasavo.starryskywalk.R;
import com.quasavo.starryskywalk.util.BaseFragment;
import com.quasavo.starryskywalk.util.Logger;

public class SettingsFragment extends BaseFragment {

    public SettingsFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.v("");
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Logger.v("");
        super.onViewCreated(view, savedInstanceState);

        view.setBackgroundColor(Color.LTGRAY);

        // Replaced without the back stack, so each new view gets a fresh preferences fragment that
        // popping does not undo.
        if (getFragmentManager() != null) {
            getFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container_of_settings, new SettingsPreferencesFragment()).commit();
        }
    }

    @Override
    public void onDestroyView() {
        Logger.v("");
        super.onDestroyView();
    }

    @Override
    protected void teardown() {
        Logger.v("");
    }
}
