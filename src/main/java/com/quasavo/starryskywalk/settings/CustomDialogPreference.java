/*
 * A dialog preference that also shows the parts_setting_observation_date layout as its widget, set
 * by its two- and four-argument constructors.
 */
package com.quasavo.starryskywalk.settings;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

import com.quasavo.starryskywalk.R;

public class CustomDialogPreference extends DialogPreference {
    public CustomDialogPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        // This and the two-argument constructor, which the preferences XML uses, set the widget
        // layout. The others leave the default.
        setWidgetLayoutResource(R.layout.parts_setting_observation_date);
    }

    public CustomDialogPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWidgetLayoutResource(R.layout.parts_setting_observation_date);
    }

    /**
     * Used when the preference is built in code. Such an instance gets no widget layout here.
     */
    public CustomDialogPreference(Context context) {
        super(context);
    }

}
