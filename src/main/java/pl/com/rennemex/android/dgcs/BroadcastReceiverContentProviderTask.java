/*
 * Receives the FAILURE and COMPLETED broadcasts that ContentProviderTask sends and turns them into
 * onFailure and onCompleted calls, passing the task code so one receiver can tell several tasks
 * apart.
 */
package pl.com.rennemex.android.dgcs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class BroadcastReceiverContentProviderTask extends BroadcastReceiver {

    public abstract void onCompleted(int taskCode);
    public abstract void onFailure(int taskCode, String failure);

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // A missing task code reads as VOID_TASK_CODE, and an intent with CANCELLED or any other
        // action reaches neither callback.
        if (action.equals(ContentProviderTask.FAILURE))
            onFailure(intent.getIntExtra(ContentProviderTask.TASK_CODE, ContentProviderTask.VOID_TASK_CODE), intent.getStringExtra(ContentProviderTask.FAILURE_TAG));
        if (action.equals(ContentProviderTask.COMPLETED))
            onCompleted(intent.getIntExtra(ContentProviderTask.TASK_CODE, ContentProviderTask.VOID_TASK_CODE));
    }
}
