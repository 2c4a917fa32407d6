/*
 * Date and time dialog for a preference, backed by a string that SharedPreferencesWrapper stores
 * in UTC. It must be created through newInstance, which keeps the preference and passes its key.
 * onCreateDialogView fills the pickers from the stored value. A positive close saves the picked
 * moment and shows it in local time as the summary.
 */
package com.quasavo.starryskywalk.settings;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.preference.Preference;
import androidx.preference.PreferenceDialogFragmentCompat;

import com.quasavo.starryskywalk.R;
import com.quasavo.starryskywalk.util.Logger;
import com.quasavo.starryskywalk.util.SharedPreferencesWrapper;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateTimePicker extends PreferenceDialogFragmentCompat {

    /**
     * The preference from newInstance, kept only as long as this fragment. A positive close clears
     * it.
     */
    private Preference mPreference;
    private DatePicker mDatePicker;
    private TimePicker mTimePicker;

    public static DateTimePicker newInstance(@NonNull Preference preference) {
        DateTimePicker dateTimePicker = new DateTimePicker();
        dateTimePicker.mPreference = preference;

        // 引数にキーを登録(後の操作に使う)
        Bundle args = new Bundle(1);
        // "key" is the argument PreferenceDialogFragmentCompat reads to find its preference, which
        // also needs a target fragment set by the caller.
        args.putString("key", preference.getKey());
        dateTimePicker.setArguments(args);

        return dateTimePicker;
    }

    @Override
    protected View onCreateDialogView(Context context) {
        View view = super.onCreateDialogView(context);

        mDatePicker = view.findViewById(R.id.datePicker);
        mTimePicker = view.findViewById(R.id.timePicker);

        // The string is parsed as UTC, but the Date getters below read local time, so the pickers
        // show local wall time: 12:00 stored at UTC+9 shows 21:00. On a parse error the pickers
        // keep their defaults.
        DateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date date = null;
        try {
            date = format.parse(SharedPreferencesWrapper.getInstance().loadDateTime());
        } catch (ParseException e) {
            Logger.e(e);
        }
        if (date != null) {
            // getYear counts from 1900, and getMonth from 0 as DatePicker does.
            mDatePicker.updateDate(date.getYear() + 1900, date.getMonth(), date.getDate());
            mTimePicker.setCurrentHour(date.getHours());
            mTimePicker.setCurrentMinute(date.getMinutes());
        }

        return view;
    }

    @Override
    public void onDialogClosed(boolean positiveResult) {
        // mDatePicker is null if the dialog view was never built. The Date constructor reads its
        // fields in the local zone.
        if (positiveResult && mDatePicker != null) {
            final Date date = new Date(mDatePicker.getYear() - 1900, mDatePicker.getMonth(),
                    mDatePicker.getDayOfMonth(), mTimePicker.getCurrentHour(), mTimePicker.getCurrentMinute());
            // Saved as the same instant in UTC, with the offset in force at that date (DST too).
            // E.g. 21:00 picked at UTC+9 is saved as 12:00.
            final DateFormat utcFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.US);   // ★保存値はUTC時間となる
            utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            // No zone is set on this format, so the summary shows the picked local time, e.g.
            // 21:00 rather than the saved 12:00.
            final DateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.US);
            SharedPreferencesWrapper.getInstance().saveDateTime(utcFormat.format(date));
            if (mPreference != null) {
                mPreference.setSummary(format.format(date));
                mPreference = null;
            }
        }
    }
}
