/*
 * Keeps message, maximum and progress in fields so a task can set them before the dialog exists;
 * onCreateDialog copies them into the inflated view, and later setter calls also write to that
 * view directly. The stop button cancels the attached task with interruption and closes the
 * dialog, and touching outside does not close it.
 */
package pl.com.rennemex.android.mobile.free;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Progress of an import or export; the stop button cancels the running task.
 */
public class DialogFragmentHorizontal extends DialogFragment {
    /**
     * volatile so that a value written by setMax from another thread is seen when onCreateDialog
     * reads it.
     */
    private volatile int max = 100;
    private int progress = 0;
    private String message = "";
    private View view = null;
    private AsyncTask<?, ?, ?> task = null;

    public void setTask(AsyncTask<?, ?, ?> task) {
        this.task = task;
    }

    public void setMessage(String message) {
        this.message = message;
        if (view != null)
            ((TextView) view.findViewById(R.id.progress_text_id)).setText(message);
    }

    public int getMax() {
        return max;
    }

    /**
     * Safe off the UI thread: the bar itself is changed on its own thread.
     */
    public void setMax(final int max) {
        this.max = max;
        // Copied into a local so the null check and the posted runnable both use the view that
        // existed when setMax was called.
        final View v = view;
        if (v != null)
            v.post(new Runnable() {
                @Override
                public void run() {
                    ((ProgressBar) v.findViewById(R.id.progress_bar_id)).setMax(max);
                }
            });
    }

    /**
     * Unlike setMax, this touches the bar directly, so it must run on the UI thread, for example
     * from a task's onProgressUpdate.
     */
    public void setProgress(int progress) {
        this.progress = progress;
        if (view != null)
            ((ProgressBar) view.findViewById(R.id.progress_bar_id)).setProgress(progress);
    }

    @SuppressLint("InflateParams")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        view = LayoutInflater.from(getActivity()).inflate(R.layout.progress_horizontal, null);
        ((TextView) view.findViewById(R.id.dialog_title_progress_id)).setText(R.string.import_eksport_title);
        ProgressBar bar = view.findViewById(R.id.progress_bar_id);
        bar.setMax(max);
        bar.setProgress(progress);
        ((TextView) view.findViewById(R.id.progress_text_id)).setText(message);
        view.findViewById(R.id.btn_interface_stop_id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // cancel(true) may interrupt the running work; when no task was set, the button
                // only closes the dialog.
                if (task != null)
                    task.cancel(true);
                dismiss();
            }
        });
        Dialog dialog = new AlertDialog.Builder(getActivity()).setCancelable(false).setView(view).create();
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
}
