/*
 * Static helpers used across the app's screens. They cover free-version checks, the title view for
 * dialogs, export and import file names, and joining validation messages. The free-version state
 * lives in the preferences returned by Android.storage, and the monthly document counter lives in
 * DocumentSettings.
 */
package pl.com.rennemex.android.mobile.free;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;

import pl.com.rennemex.android.Android;
import pl.com.rennemex.android.LibJava;

/**
 * Functions for the android part of the program
 *
 */
public class LibAndroid {

    public static boolean version_free(Context context) {
        // Reports the free version until the flag is stored as false, as MainActivity does on an
        // approved authorization.
        return Android.storage(context).getBoolean(context.getString(R.string.version_free_key), Boolean.TRUE);
    }
    public static int getVersionFreeCounter (Context context) {
        // The first call reads the default 1. The stored value then goes 2, 3 … 9, 0, 1, so the
        // value returned is 0 on every tenth call.
        int counter = Android.storage(context).getInt(context.getString(R.string.version_free_counter_key), 1);
        // apply writes in the background, so two quick calls may both read the same value.
        Android.storage(context).edit().putInt(context.getString(R.string.version_free_counter_key), (counter + 1) % 10).apply();
        return counter;
    }

    /**
     * Limits for the free version only
     */
    public static boolean version_free_limit_exhausted(Context context) {
        // The limit holds only while the current month is not later than the month saved with the
        // document counter. For example, with the counter month at 3 of the same year, a call in
        // month 3 counts while a call in month 4 does not.
        int yearLast = DocumentSettings.getDocCounterYear(context);
        // Formatting the current time to a string and parsing it back yields a Calendar limited to
        // what the string format keeps.
        Calendar c = LibJava.asDate(LibJava.getDateAsString(Calendar.getInstance()));
        int yearNow = c.get(Calendar.YEAR);
        int monthNow = c.get(Calendar.MONTH)+1;
        // The limit is reached once the counter is above 4, that is at five or more documents, and
        // only in the free version.
        return version_free(context) &&
                (yearNow < yearLast || (yearNow == yearLast && monthNow <= DocumentSettings.getDocCounterMonth(context))) &&
                (DocumentSettings.getDocCounter(context) > 4);
    }

    public static void setListItemColor(View v, boolean itemSelected) {
        // An unselected item clears the background to transparent instead of restoring a colour.
        v.setBackgroundColor(ContextCompat.getColor(v.getContext(), itemSelected ? R.color.itemSelected : android.R.color.transparent));
    }

    public static View getViewDialogTitle(Context context, int imageID, int textID) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflates without a parent, so layout parameters from the root of dialog_title_layout are
        // not applied; the caller sets the view as a dialog's custom title.
        View view = inflater.inflate(R.layout.dialog_title_layout, null);
        ((ImageView) view.findViewById(R.id.dialog_title_image_id)).setImageResource(imageID);
        ((TextView) view.findViewById(R.id.dialog_title_text_id)).setText(textID);
        return view;
    }
    public static View getViewDialogTitle(Context context, int imageID, String title) {
        LayoutInflater inflater = LayoutInflater.from(context);
        @SuppressLint("InflateParams") View view = inflater.inflate(R.layout.dialog_title_layout, null);
        ((ImageView) view.findViewById(R.id.dialog_title_image_id)).setImageResource(imageID);
        ((TextView) view.findViewById(R.id.dialog_title_text_id)).setText(title);
        return view;
    }
    /**
     * Leaves the image view at whatever the layout gives it, because no image is set here.
     */
    public static View getViewDialogTitle(Context context, int titleID) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.dialog_title_layout, null);
        ((TextView) view.findViewById(R.id.dialog_title_text_id)).setText(titleID);
        return view;
    }
    public static View getViewDialogTitle(Context context, String title) {
        LayoutInflater inflater = LayoutInflater.from(context);
        @SuppressLint("InflateParams") View view = inflater.inflate(R.layout.dialog_title_layout, null);
        ((TextView) view.findViewById(R.id.dialog_title_text_id)).setText(title);
        return view;
    }
    public static String getExportFileName(Context context, String name) {
        // The pattern is name, login and a timestamp with milliseconds, for example
        // "items_user_2020.01.31.10.15.30.123.xml", so that repeated exports get distinct names.
        return String.format("%s_%s_%s.xml", name, DocumentSettings.getUserLogin(context), LibJava.getTimeNowAsString("yyyy.MM.dd.HH.mm.ss.SSS"));
    }
    public static String getImportFileNamePrefix(Context context, String name) {
        // Matches the start of every name made by getExportFileName for the same name and login,
        // so import can find those files by prefix.
        return String.format("%s_%s_",name, DocumentSettings.getUserLogin(context));
    }
    public static String getValidationMessage(Context context, ArrayList<Integer> messages) {
        String message = "";
        for (int i=0; i<messages.size(); i++) {
            // A newline goes only between messages. If a resource string is empty and nothing has
            // been added yet, no newline is added before the next one.
            if (!message.isEmpty()) message = message + "\n";
            message = message + context.getString(messages.get(i));
        }
        return message;
    }
}
