/*
 * Maps import and export broadcasts onto abstract dialog callbacks, then calls refresh. Exception
 * actions produce an error message, while done and cancelled actions produce a record count.
 * refresh runs after every received action, whether or not any branch matched.
 */
package pl.com.rennemex.android.mobile.free;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class InterfaceBroadcastReceiver extends BroadcastReceiver {

	public abstract void refresh();

	public abstract void showDialogDone(String actionName, String message);

	public abstract void showDialogCancel(String actionName, String message);

	public abstract void showDialogException(String actionName, String message);

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		String message = "...";
		// Later extras override earlier ones: a string resource id wins over the S tag text, which
		// wins over the plain exception text. With none of them present, the message stays "...".
		if (action.equals(InterfaceClass.ACTION_EXPORT_EXCEPTION) || action.equals(InterfaceClass.ACTION_IMPORT_EXCEPTION)) {
			if (intent.hasExtra(InterfaceClass.EXCEPTION_TAG)) {
				message = intent.getStringExtra(InterfaceClass.EXCEPTION_TAG);
			}
			if (intent.hasExtra(InterfaceClass.INTERFACE_EXCEPTION_S_TAG)) {
				message = intent.getStringExtra(InterfaceClass.INTERFACE_EXCEPTION_S_TAG);
			}
			if (intent.hasExtra(InterfaceClass.INTERFACE_EXCEPTION_R_TAG)) {
				message = context.getString(intent.getIntExtra(InterfaceClass.INTERFACE_EXCEPTION_R_TAG, -1));
			}
			showDialogException(action, message);
		}
		// Detect data import or export completed
		if (action.equals(InterfaceClass.ACTION_IMPORT_DONE) || action.equals(InterfaceClass.ACTION_EXPORT_DONE)) {
			// Counts are read as int extras, 0 when absent, and widened to long for the %d
			// formats.
			long accepted = intent.getIntExtra(InterfaceClass.NUMBER_OF_RECORDS_ACCEPTED_TAG, 0);
			long total = intent.getIntExtra(InterfaceClass.NUMBER_OF_RECORDS_TOTAL_TAG, 0);
			if (action.equals(InterfaceClass.ACTION_IMPORT_DONE)) {
				// Imports show accepted out of total, so 12 and 15 give "12 z 15"; exports show
				// only the total.
				showDialogDone(action, String.format("%s: %s", context.getString(R.string.import_no_of_records),
						String.format("%d z %d", accepted, total)));
			} else {
				showDialogDone(action, String.format("%s: %d", context.getString(R.string.export_no_of_records), total));
			}
		}
		// Detect import or export is cancelled
		if (action.equals(InterfaceClass.ACTION_IMPORT_CANCELLED) || action.equals(InterfaceClass.ACTION_EXPORT_CANCELLED)) {
			// Cancelled runs use the same two formats, so a partial import still shows how many of
			// the total were accepted.
			long accepted = intent.getIntExtra(InterfaceClass.NUMBER_OF_RECORDS_ACCEPTED_TAG, 0);
			long total = intent.getIntExtra(InterfaceClass.NUMBER_OF_RECORDS_TOTAL_TAG, 0);
			if (action.equals(InterfaceClass.ACTION_IMPORT_CANCELLED)) {
				showDialogCancel(action, String.format("%s: %s", context.getString(R.string.import_no_of_records),
						String.format("%d z %d", accepted, total)));
			} else {
				showDialogCancel(action, String.format("%s: %d", context.getString(R.string.export_no_of_records), total));
			}
		}
		refresh();
	}
}
