/*
 * Lets the user pick import or export and a table, saves the chosen external system, and checks
 * that an FTP host is set before anything starts. Both buttons share one listener, which builds
 * the matching InterfaceClass task, registers an OutcomeReceiver for all six outcome actions,
 * shows DialogFragmentHorizontal tied to the task, closes this dialog and then starts the task.
 * The receiver reports the outcome in an info dialog and unregisters itself when refresh() is
 * called.
 */
package pl.com.rennemex.android.mobile.free;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioGroup;

import pl.com.rennemex.android.Android;

/**
 * Import or export of one table: the task runs with DialogFragmentHorizontal as its progress and
 * its outcome comes back by broadcast.
 */
public class DialogFragmentInterface extends DialogFragment {
    /**
     * One receiver is registered once for each of these actions, so a single unregisterReceiver
     * call later removes all six registrations together.
     */
    private static final String[] ACTIONS = {InterfaceClass.ACTION_IMPORT_DONE, InterfaceClass.ACTION_IMPORT_CANCELLED,
            InterfaceClass.ACTION_IMPORT_EXCEPTION, InterfaceClass.ACTION_EXPORT_DONE, InterfaceClass.ACTION_EXPORT_CANCELLED,
            InterfaceClass.ACTION_EXPORT_EXCEPTION};

    /**
     * Shows the outcome of a task in the activity the dialog was opened from, then lets go of it.
     */
    static class OutcomeReceiver extends InterfaceBroadcastReceiver {
        private final Activity activity;

        /**
         * Holds the activity that registered the receiver, so the info dialog and the
         * unregistration both go through that same activity.
         */
        OutcomeReceiver(Activity activity) {
            this.activity = activity;
        }

        private void show(int title, String message) {
            DialogInfoClass info = new DialogInfoClass();
            info.setTitle(title);
            info.setMessage(message);
            info.show(activity.getFragmentManager(), "DialogFragmentInfo");
        }

        @Override
        public void refresh() {
            activity.unregisterReceiver(this);
        }

        @Override
        public void showDialogDone(String actionName, String message) {
            // The action name chooses the wording: anything other than the import action gets the
            // export title, and the two methods below follow the same rule.
            show(actionName.equals(InterfaceClass.ACTION_IMPORT_DONE) ? R.string.import_done : R.string.export_done, message);
        }

        @Override
        public void showDialogCancel(String actionName, String message) {
            show(actionName.equals(InterfaceClass.ACTION_IMPORT_CANCELLED) ? R.string.import_cancelled : R.string.export_cancelled, message);
        }

        @Override
        public void showDialogException(String actionName, String message) {
            show(actionName.equals(InterfaceClass.ACTION_IMPORT_EXCEPTION) ? R.string.import_error : R.string.export_error, message);
        }
    }

    @SuppressLint("InflateParams")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Context context = getActivity();
        final View view = LayoutInflater.from(context).inflate(R.layout.dialog_interface, null);
        final CheckBox biznesmen = view.findViewById(R.id.interface_biznesmen_id);
        // Checked only when the stored system is SYSTEM_DGCS_BIZNESMEN; any other stored value
        // leaves it unchecked.
        biznesmen.setChecked(new InterfaceParameters(context).getExtSystem() == InterfaceParameters.SYSTEM_DGCS_BIZNESMEN);
        View.OnClickListener start = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The choice is saved before the FTP check, so it is kept even when no task
                // starts.
                Android.storage(context).edit().putInt(context.getString(R.string.interface_system_key),
                        biznesmen.isChecked() ? InterfaceParameters.SYSTEM_DGCS_BIZNESMEN : InterfaceParameters.SYSTEM_INFOR).apply();
                // A missing FTP host stops here with an info dialog, and this dialog stays open.
                if (new InterfaceParameters(context).ftpHostIsEmpty()) {
                    DialogInfoClass info = new DialogInfoClass();
                    info.setTitle(R.string.import_eksport_title);
                    info.setMessage(getString(R.string.ftp_host_missing));
                    info.show(getFragmentManager(), "DialogFragmentInfo");
                    return;
                }
                Activity activity = getActivity();
                DialogFragmentHorizontal progress = new DialogFragmentHorizontal();
                InterfaceClass task;
                // Import: the store button gives a product import; any other checked id, including
                // -1 when none is checked, gives a customer import.
                if (v.getId() == R.id.btn_import_id)
                    task = ((RadioGroup) view.findViewById(R.id.import_table_group_id)).getCheckedRadioButtonId() == R.id.import_table_store_id
                            ? new InterfaceImportProduct(activity, progress) : new InterfaceImportCustomer(activity, progress);
                else
                    switch (((RadioGroup) view.findViewById(R.id.export_table_group_id)).getCheckedRadioButtonId()) {
                        case R.id.export_table_store_id:
                            task = new InterfaceExportProduct(activity, progress);
                            break;
                        case R.id.export_table_document_id:
                            task = new InterfaceExportDocuments(activity, progress);
                            break;
                        // Any id other than store or document, including -1 when no button is
                        // checked, gives a customer export.
                        default:
                            task = new InterfaceExportCustomer(activity, progress);
                    }
                // Registered before execute() so the receiver is already listening when the task
                // sends its outcome broadcast.
                OutcomeReceiver receiver = new OutcomeReceiver(activity);
                for (String action : ACTIONS)
                    activity.registerReceiver(receiver, new IntentFilter(action));
                progress.setTask(task);
                // Shown before execute(); until its view exists, the progress setters only store
                // values, and onCreateDialog applies them.
                progress.show(getFragmentManager(), "DialogFragmentHorizontal");
                dismiss();
                task.execute();
            }
        };
        view.findViewById(R.id.btn_import_id).setOnClickListener(start);
        view.findViewById(R.id.btn_export_id).setOnClickListener(start);
        return new AlertDialog.Builder(context)
                .setCustomTitle(LibAndroid.getViewDialogTitle(context, R.drawable.interface_title, R.string.import_eksport_title))
                .setView(view).create();
    }
}
