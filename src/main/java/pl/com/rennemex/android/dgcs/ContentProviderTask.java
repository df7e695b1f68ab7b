/*
 * Runs a subclass's task() on an AsyncTask background thread and reports the outcome as broadcasts
 * carrying the task code, which BroadcastReceiverContentProviderTask decodes. An optional
 * indeterminate progress dialog is shown from the constructor and dismissed when the task finishes
 * or is cancelled. Passing VOID_TASK_CODE runs the work with no broadcasts at all.
 */
package pl.com.rennemex.android.dgcs;

import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

public abstract class ContentProviderTask extends AsyncTask<Void, Void, Void> {
    private final int taskCode;
    public final Context context;
    private final DialogFragmentIndeterminated progress;

    public ContentProviderTask(Context context, int taskCode, FragmentManager fragmentManager, String progressMessage) {
        this.context = context;
        this.taskCode = taskCode;

        // With a null FragmentManager no dialog is made and progress stays null, which both
        // dismiss steps check for. Otherwise the dialog is shown here, as soon as the task is
        // constructed and before execute() is called.
        if (fragmentManager != null) {
            progress = new DialogFragmentIndeterminated();
            progress.setProgressMessage(progressMessage == null ? "..." : progressMessage);
            progress.show(fragmentManager, "ProgressDialogFragment");
        }
        else {
            progress = null;
        }
    }

    public abstract void task();

    @Override
    protected Void doInBackground(Void... params) {
        try {
            task();
        }
        catch (Exception e) {
            // The exception is swallowed, so doInBackground still returns normally and
            // onPostExecute runs as well. A failing task therefore sends FAILURE and then
            // COMPLETED. The failure text is the exception message, which may be null.
            if (taskCode != VOID_TASK_CODE)
                context.sendBroadcast(new Intent().setAction(FAILURE).putExtra(TASK_CODE, taskCode).putExtra(FAILURE_TAG, e.getMessage()));
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        if (progress != null)
            progress.dismiss();
        if (taskCode != VOID_TASK_CODE)
            context.sendBroadcast(new Intent().setAction(COMPLETED).putExtra(TASK_CODE, taskCode));
        super.onPostExecute(result);
    }

    @Override
    protected void onCancelled(Void result) {
        if (progress != null)
            progress.dismiss();
        if (taskCode != VOID_TASK_CODE)
            context.sendBroadcast(new Intent().setAction(CANCELLED).putExtra(TASK_CODE, taskCode));
        super.onCancelled(result);
    }

    public static final String COMPLETED = "CONTENT_PROVIDER_TASK_COMPLETED";
    public static final String FAILURE = "CONTENT_PROVIDER_TASK_FAILURE";
    public static final String CANCELLED = "CONTENT_PROVIDER_TASK_CANCELLED";
    public static final String TASK_CODE = "CONTENT_PROVIDER_TASK_CODE";
    public static final String FAILURE_TAG = "failure";
    public static final int VOID_TASK_CODE = -1;
}
