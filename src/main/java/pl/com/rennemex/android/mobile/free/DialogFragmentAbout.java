package pl.com.rennemex.android.mobile.free;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

/**
 * What the app is, who made it, and its copyright.
 */
public class DialogFragmentAbout extends DialogFragment {

    @SuppressLint("InflateParams")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The layout is inflated with no parent because AlertDialog.setView attaches it later; the
        // InflateParams lint warning this raises is suppressed above.
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_about, null);
        ((TextView) view.findViewById(R.id.about_id)).setText(String.format("%s\n\n%s\n%s",
                getString(R.string.app_info), getString(R.string.author), getString(R.string.dgcs_copyrights)));
        return new AlertDialog.Builder(getActivity())
                .setCustomTitle(LibAndroid.getViewDialogTitle(getActivity(), R.drawable.dgcs_mobile_title, R.string.app_info_title))
                .setView(view).setPositiveButton(android.R.string.ok, null).create();
    }
}
