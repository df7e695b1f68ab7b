/*
 * Collects a from/to date range for a report, prefills it from default shared preferences, and
 * starts the report activity that a subclass supplies through getReportIntent. The fragment is
 * retained, so onCreateDialog may run again on the same instance: it inflates a new layout each
 * time, copies the old field text into it, and repoints the EditText fields at the new widgets.
 * The per-field buttons open a date picker that gets this fragment as its DateDialogSetup, and
 * `date` records which field that picker edits. The month button opens DialogMonth, which writes a
 * month's first and last day into both fields. The positive button saves valid input as the next
 * defaults and passes it to the report as extras.
 */
package pl.com.rennemex.android.mobile.free;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import java.util.Calendar;

import pl.com.rennemex.android.LibJava;
import pl.com.rennemex.android.MyTextWatcher;

abstract class DialogFragmentPeriodForReport extends DialogFragment implements DialogFragmentDate.DateDialogSetup {
    public static final String TAG_PeriodDialogFragment = "PeriodDialogFragment";
    public static final String TAG_DATE_FROM = "date_from";
    public static final String TAG_DATE_TO = "date_to";
    /**
     * Layout of the current dialog; it outlives each dialog so a recreated dialog can read the
     * previous one's fields.
     */
    View view = null;
    EditText period_from = null;
    EditText period_to = null;
    /**
     * Field that the single-date picker is editing, set by setDate before the picker is shown and
     * read by the DateDialogSetup callbacks.
     */
    EditText date = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    @SuppressLint("InflateParams")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        @SuppressWarnings("ConstantConditions")
        final Context context = getActivity();
        LayoutInflater factory = LayoutInflater.from(context);
        if (view != null) {
            if (period_from != null)
                period_from.setText(((EditText) view.findViewById(R.id.period_date_from_id)).getText());
            if (period_to != null)
                period_to.setText(((EditText) view.findViewById(R.id.period_date_to_id)).getText());
        }
        // Inflated with no parent because the AlertDialog supplies the container, which is why
        // InflateParams is suppressed.
        view = factory.inflate(R.layout.dialog_date_period, null);
        view.findViewById(R.id.btn_date_month_year_id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogMonth monthDialog = new DialogMonth();
                // DialogMonth acts as its own setup, so the month picker's result goes into both
                // period fields of this view and not into `date`.
                monthDialog.setDateDialogSetup(monthDialog);
                // setView has to run before show: DialogMonth finds both fields in this view, and
                // with a null view it reads today's date and ignores the pick.
                monthDialog.setView(view);
                monthDialog.show(getFragmentManager(), "DialogFragmentDate01");
            }
        });
        // On first creation the value comes from the stored preference, falling back to the
        // current time string, and is passed through asDate and getDateAsString before display.
        if (period_from == null) {
            period_from = view.findViewById(R.id.period_date_from_id);
            String date = PreferenceManager.getDefaultSharedPreferences(context).getString(
                    context.getString(R.string.rep_period_start_key), LibJava.getTimeNowAsString());
            period_from.setText(LibJava.getDateAsString(LibJava.asDate(date)));
        } else {
            ((EditText) view.findViewById(R.id.period_date_from_id)).setText(period_from.getText());
            period_from = view.findViewById(R.id.period_date_from_id);
        }
        view.findViewById(R.id.btn_date_from_id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setDate(R.id.period_date_from_id);
            }
        });
        // The watcher goes on the new widget on each creation. It clears the error, then marks the
        // field when the trimmed text fails isDate.
        period_from.addTextChangedListener(new MyTextWatcher() {
            @Override
            public void onAfterTextChanged(Editable s) {
                period_from.setError(null);
                if (!LibJava.isDate(s.toString().trim()))
                    period_from.setError(getString(R.string.date_format_error));
            }
        });
        if (period_to == null) {
            period_to = view.findViewById(R.id.period_date_to_id);
            String date = PreferenceManager.getDefaultSharedPreferences(context).getString(
                    context.getString(R.string.rep_period_end_key), LibJava.getTimeNowAsString());
            period_to.setText(LibJava.getDateAsString(LibJava.asDate(date)));
        } else {
            ((EditText) view.findViewById(R.id.period_date_to_id)).setText(period_to.getText());
            period_to = view.findViewById(R.id.period_date_to_id);
        }
        period_to.addTextChangedListener(new MyTextWatcher() {
            @Override
            public void onAfterTextChanged(Editable s) {
                period_to.setError(null);
                if (!LibJava.isDate(s.toString().trim()))
                    period_to.setError(getString(R.string.date_format_error));
            }
        });
        view.findViewById(R.id.btn_date_to_id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setDate(R.id.period_date_to_id);
            }
        });
        view.findViewById(R.id.btn_date_period_positive_id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A date the watcher would flag keeps the dialog open with its mark; valid
                // strings are stored unchanged as the next defaults.
                if (!LibJava.isDate(period_from.getText().toString().trim()) || !LibJava.isDate(period_to.getText().toString().trim()))
                    return;
                // The stored strings keep any surrounding spaces, because only the check above
                // trims them.
                PreferenceManager.getDefaultSharedPreferences(context).edit().putString(context.getString(R.string.rep_period_start_key), period_from.getText().toString()).apply();
                PreferenceManager.getDefaultSharedPreferences(context).edit().putString(context.getString(R.string.rep_period_end_key), period_to.getText().toString()).apply();
                // Appending " 23:59:59" to the end date moves its bound to the last second of that
                // day, so the end day is included. The start date goes with no time, and the
                // preferences keep both plain dates.
                Intent i = getReportIntent().putExtra(TAG_DATE_FROM, period_from.getText().toString())
                        .putExtra(TAG_DATE_TO, period_to.getText().toString() + " 23:59:59");
                startActivity(i);
                dismiss();
            }
        });
        view.findViewById(R.id.btn_date_period_negative_id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        Dialog dialog = new AlertDialog.Builder(context).setView(view).create();
        // Touches outside the dialog do not close it, so a typed range is lost only through the
        // buttons or a normal cancel.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public void onDestroyView() {
        // Clearing the dismiss message stops the retained fragment from being dismissed when its
        // dialog window is torn down on a configuration change.
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }

    @Override
    public Calendar getDialogDate() {
        // `date` stays null until setDate has chosen a field, so this and the two callbacks below
        // assume the picker was opened through setDate.
        return LibJava.asDate(date.getText().toString());
    }

    @Override
    public void setDialogDate(Calendar date) {
        this.date.setText(LibJava.getDateAsString(date));
    }

    @Override
    public int getDateDialogTitle() {
        // The title depends on the targeted widget: the to-field gets the end title, and any other
        // field gets the start title.
        return date.getId() == R.id.period_date_to_id ? R.string.period_to_title : R.string.period_from_title;
    }

    @Override
    public Boolean daySpinnerOff() {
        // The single-date picker returns false here, while DialogMonth returns true for the same
        // flag.
        return false;
    }

    /**
     * Opens the picker only when a view exists and the id resolves to a widget; otherwise the
     * click does nothing.
     */
    private void setDate(int dateId) {
        if (view != null) {
            date = view.findViewById(dateId);
            if (date != null) {
                DialogFragmentDate datePicker = new DialogFragmentDate();
                datePicker.setDateDialogSetup(this);
                datePicker.show(getFragmentManager(), "DialogFragmentDate");
            }
        }
    }

    /**
     * relates to subclasses
     *
     * @return Intent to class ReportXxx activity
     */
    abstract Intent getReportIntent();

    /**
     * Month picker that serves as its own DateDialogSetup. It reads its starting month from the
     * from-field and writes a whole month into both fields of the view given to setView.
     */
    public static class DialogMonth extends DialogFragmentDate implements DialogFragmentDate.DateDialogSetup {
        private View view = null;
        EditText period_from = null;
        EditText period_to = null;

        public void setView(View view) {
            this.view = view;
            if (view != null) {
                period_from = view.findViewById(R.id.period_date_from_id);
                period_to = view.findViewById(R.id.period_date_to_id);
            }
        }

        public Calendar getDialogDate() {
            // The from-field's month is the start point, with the day forced to 1. Without a view
            // it uses the current date.
            Calendar c = view == null ? Calendar.getInstance() : LibJava.asDate(period_from.getText().toString());
            c.set(Calendar.DAY_OF_MONTH, 1);
            return c;
        }

        public void setDialogDate(Calendar date) {
            if (view != null) {
                // This changes the Calendar that is passed in. For a 30-day month the from-field
                // gets day 1, and getActualMaximum gives day 30 for the to-field.
                date.set(Calendar.DAY_OF_MONTH, 1);
                period_from.setText(LibJava.getDateAsString(date));
                date.set(Calendar.DAY_OF_MONTH, date.getActualMaximum(Calendar.DAY_OF_MONTH));
                period_to.setText(LibJava.getDateAsString(date));
            }
        }

        public int getDateDialogTitle() {
            return R.string.period_month_year_title;
        }

        @Override
        public Boolean daySpinnerOff() {
            return true;
        }
    }
}
