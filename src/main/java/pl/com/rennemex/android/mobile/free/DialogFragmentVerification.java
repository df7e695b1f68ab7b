/*
 * Base progress dialog for data verification that cannot be canceled; a subclass supplies the
 * action for the stop button. Each progress accessor looks up the bar in the current view on every
 * call. Without a view they do nothing, and getMax reports 100. The instance is retained, so a
 * recreated dialog reads max and progress from the previous view before it inflates a new one.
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

public abstract class DialogFragmentVerification extends DialogFragment {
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

    public ProgressBar getProgressBar() {
        // The lookup runs on every call, so callers always reach the bar of the current dialog and
        // never a stale one.
        return view == null ? null : (ProgressBar) view.findViewById(R.id.progress_bar_verification_id);
    }

    public void setMax(int max) {
        if (getProgressBar() != null)
            getProgressBar().setMax(max);
    }

    public int getMax() {
        return getProgressBar() == null ? 100 : getProgressBar().getMax();
    }

    public void setProgress(int progress) {
        if (getProgressBar() != null)
            getProgressBar().setProgress(progress);
    }

    public void incrementProgressBy(int diff) {
        if (getProgressBar() != null)
            getProgressBar().incrementProgressBy(diff);
    }

    @SuppressLint("InflateParams")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // On first creation these defaults give an empty bar that runs to 100.
        int max = 100;
        int progress = 0;
        if (view != null) {
            max = getMax();
            progress = getProgressBar().getProgress();
        }
        LayoutInflater factory = LayoutInflater.from(getActivity());
        view = factory.inflate(R.layout.progress_verification, null);
        TextView title = view.findViewById(R.id.dialog_verification_title_id);
        title.setText(R.string.data_verification_dialog_title);
        setMax(max);
        setProgress(progress);
        // The dialog cannot be canceled by back or outside touch, so the stop button is the only
        // way the user can leave it.
        final Dialog dialog = new AlertDialog.Builder(getActivity()).setCancelable(false).setView(view).create();
        dialog.setCanceledOnTouchOutside(false);
        view.findViewById(R.id.btn_verification_stop_id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // onStopButtonClick runs before the dialog is dismissed.
                onStopButtonClick();
                dialog.dismiss();
            }
        });
        return dialog;
    }

    public abstract void onStopButtonClick();
}
