/*
 * Builds a spinner-only DatePicker set to the date from the DateDialogSetup and can hide its day
 * spinner; on OK it passes a new Calendar with the chosen year, month and day back through the
 * same setup. setDateDialogSetup must be called before the dialog is created, since onCreateDialog
 * reads from it at once.
 */
package pl.com.rennemex.android.mobile.free;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;

import java.util.Calendar;

/**
 * Date picker that opens on the setup's date and hands the chosen date back to it on OK.
 */
public class DialogFragmentDate extends DialogFragment {

    /**
     * The caller's side: it supplies the start date and the title, receives the chosen date, and
     * decides whether only month and year are shown.
     */
    public interface DateDialogSetup {
        Calendar getDialogDate();

        void setDialogDate(Calendar date);

        int getDateDialogTitle();

        Boolean daySpinnerOff();
    }

    private DateDialogSetup setup = null;
    DatePicker datePicker = null;

    public void setDateDialogSetup(DateDialogSetup setup) {
        this.setup = setup;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar date = setup.getDialogDate();
        datePicker = new DatePicker(getActivity());
        datePicker.setCalendarViewShown(false);
        datePicker.init(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH), null);
        if (setup.daySpinnerOff()) {
            // Looks up the platform's own view id "day"; when a device's picker has no such view
            // the lookup finds nothing and the day stays visible.
            View day = datePicker.findViewById(Resources.getSystem().getIdentifier("day", "id", "android"));
            if (day != null)
                day.setVisibility(View.GONE);
        }
        return new AlertDialog.Builder(getActivity())
                .setCustomTitle(LibAndroid.getViewDialogTitle(getActivity(), R.drawable.date_picker, setup.getDateDialogTitle()))
                .setView(datePicker)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // clear() first zeroes the time and every other field, so the result is
                        // the start of the chosen day rather than carrying the current time;
                        // DatePicker and Calendar both count months from 0, so the month passes
                        // through unchanged.
                        Calendar chosen = Calendar.getInstance();
                        chosen.clear();
                        chosen.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
                        setup.setDialogDate(chosen);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
