/*
 * Shows the dashboard help text held in a layout, under the help icon and title; OK closes it.
 */
package pl.com.rennemex.android.mobile.free;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

/**
 * The help text of the dashboard.
 */
public class DialogFragmentHelp extends DialogFragment {

    @SuppressLint("InflateParams")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The help text stands in the layout.
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_help, null);
        // The title bar comes from LibAndroid.getViewDialogTitle, the same helper the about and
        // date dialogs use, so icon and title look alike.
        return new AlertDialog.Builder(getActivity())
                .setCustomTitle(LibAndroid.getViewDialogTitle(getActivity(), R.drawable.ic_menu_help, R.string.main_help_title))
                .setView(view).setPositiveButton(android.R.string.ok, null).create();
    }
}
