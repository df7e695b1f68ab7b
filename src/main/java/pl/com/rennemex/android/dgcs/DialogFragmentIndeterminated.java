/*
 * Shows an indeterminate spinner with a message that is set before the dialog is built; touching
 * outside it does not close it.
 */
package pl.com.rennemex.android.dgcs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.os.Bundle;

/**
 * A spinner with a message, shown while a ContentProviderTask runs.
 */
public class DialogFragmentIndeterminated extends DialogFragment {
    private String message = "...";

    /**
     * Call before the dialog is created: the text is read only in onCreateDialog, so a later call
     * does not change a message already on screen.
     */
    public void setProgressMessage(String message) {
        this.message = message;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setIndeterminate(true);
        dialog.setMessage(message);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
}
