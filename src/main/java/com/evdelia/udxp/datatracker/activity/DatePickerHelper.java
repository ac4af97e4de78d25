/*
 * Opens a Material date range picker that only allows days from one year ago up to today, with
 * this month up to today selected at the start. The chosen range, as UTC milliseconds, goes to a
 * DateRangeListener; a cancel or a dismissal calls onRangeCancelled, with the tag on cancel and
 * null on dismissal.
 */
package com.evdelia.udxp.datatracker.activity;

import android.content.DialogInterface;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.util.Pair;

import com.evdelia.udxp.datatracker.R;
import com.google.android.material.datepicker.CalendarConstraints;
import com.google.android.material.datepicker.DateValidatorPointBackward;
import com.google.android.material.datepicker.MaterialDatePicker;
import com.google.android.material.datepicker.MaterialPickerOnPositiveButtonClickListener;

import java.util.Calendar;
import java.util.TimeZone;

public  class DatePickerHelper {

    /**
     * Default dialog style that callers pass as themeResId.
     */
    public static final int DIALOG_THEME = R.style.Calender_Dialog_Theme;

    public interface DateRangeListener {
        void onRangeSelected(long startUtcMillis, long endUtcMillis);

        void onRangeCancelled(String tag);
    }

    /**
     * Shows the picker at once under the given fragment tag; listener may be null, and then the
     * choice is dropped.
     */
    public static void showDateRangePicker(
            AppCompatActivity activity,
            int themeResId,
            DateRangeListener listener,
            String tag) {

        // The 365L keeps the product in long arithmetic: it is 31,536,000,000 ms, more than an int
        // can hold.
        long oneYearMillis = 365L * 24 * 60 * 60 * 1000;
        // current day is the latest selectable date
        long now = System.currentTimeMillis();
        long february = MaterialDatePicker.todayInUtcMilliseconds();

        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        cal.setTimeInMillis(february);
        // January
        cal.set(Calendar.MONTH, Calendar.JANUARY);
        // Minimum Time that is selectable
        long minTime = now - oneYearMillis;
        // Create constraints with date range and validator
        CalendarConstraints constraints = new CalendarConstraints.Builder()
                .setStart(minTime) // lower limit
                .setEnd(now) // upper limit
                .setValidator(DateValidatorPointBackward.now())
                .build();


        MaterialDatePicker<Pair<Long, Long>> datePicker =
                MaterialDatePicker.Builder
                        .dateRangePicker()
                        .setTitleText("Select dates")
                        .setTheme(themeResId)
                        .setCalendarConstraints(constraints)
                        .setSelection(new Pair<>(
                                MaterialDatePicker.thisMonthInUtcMilliseconds(),
                                MaterialDatePicker.todayInUtcMilliseconds()))
                        .build();


        datePicker.show(activity.getSupportFragmentManager(), tag);

        // The selection pair holds the first and last selected days, each at UTC midnight.
        datePicker.addOnPositiveButtonClickListener(new MaterialPickerOnPositiveButtonClickListener<Pair<Long, Long>>() {
            @Override
            public void onPositiveButtonClick(Pair<Long, Long> selection) {
                long startUtc = selection.first;
                long endUtc = selection.second;

                if (listener != null) {
                    listener.onRangeSelected(startUtc, endUtc);
                }
            }
        });

        datePicker.addOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                if (listener != null) {
                    listener.onRangeCancelled(tag);
                }
            }
        });

        // This also runs when the dialog closes for a reason other than cancelling, and it reports
        // the cancel with a null tag.
        datePicker.addOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (listener != null) {
                    listener.onRangeCancelled(null);
                }
            }
        });
    }
}
