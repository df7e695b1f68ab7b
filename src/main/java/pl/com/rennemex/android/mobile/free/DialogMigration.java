/*
 * Shows a migration progress dialog with a message that the user cannot cancel. Callers update the
 * public progressBar and messageView fields directly. The instance is retained, so a recreated
 * dialog copies max, progress and text from the old view into a new layout and repoints both
 * public fields at the new widgets.
 */
package pl.com.rennemex.android.mobile.free;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

public class DialogMigration extends DialogFragment {
    public static final String DialogFragmentHorizontalTag = "DialogFragmentHorizontal";
    /**
     * These point at the widgets of the current dialog and are replaced on each onCreateDialog, so
     * callers must read them again after a recreation.
     */
    public ProgressBar progressBar;
    public TextView messageView;
    private View view = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    @Override
    public void onDestroyView() {
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }

    @SuppressLint("InflateParams")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int max = 100;
        int progress = 0;
        // The waiting message and an empty bar running to 100 are used when no earlier view
        // exists.
        String message = getString(R.string.interface_waits);
        // On recreation the old view still holds the last state, and it is read before the layout
        // is inflated again.
        if (view != null) {
            progressBar = view.findViewById(R.id.progress_bar_id);
            max = progressBar.getMax();
            progress = progressBar.getProgress();
            messageView = view.findViewById(R.id.progress_text_id);
            //noinspection ConstantConditions
            message = messageView.getText().toString();
        }
        LayoutInflater factory = LayoutInflater.from(getActivity());
        view = factory.inflate(R.layout.progress_migration, null);
        progressBar = view.findViewById(R.id.progress_bar_id);
        progressBar.setMax(max);
        progressBar.setProgress(progress);
        messageView = view.findViewById(R.id.progress_text_id);
        messageView.setText(message);

        // The dialog cannot be canceled by back or outside touch and has no buttons, so only code
        // can close it.
        final Dialog dialog = new AlertDialog.Builder(getActivity()).setCancelable(false).setView(view).create();
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
}
