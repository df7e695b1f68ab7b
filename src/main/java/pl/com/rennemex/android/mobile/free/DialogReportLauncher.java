/*
 * Lists the available reports from a string array resource and starts the one the user picks. A
 * tap dismisses this list. The report's activity is then started directly, or a period dialog
 * opens first. Each period dialog is an anonymous DialogFragmentPeriodForReport whose
 * getReportIntent names the report's activity. The switch positions must match the order of the
 * reports_list array.
 */
package pl.com.rennemex.android.mobile.free;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;

public class DialogReportLauncher extends DialogFragment {
    public static final String DialogFragmentReportLauncher = "DialogFragmentReportLauncher";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    @Override
    public void onDestroyView() {
        // Clearing the dismiss message stops the retained fragment from being dismissed when its
        // dialog window is torn down on a configuration change.
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }

    @SuppressLint("InflateParams")
    @Override
    public Dialog onCreateDialog(Bundle saved) {
        String[] reports = getResources().getStringArray(R.array.reports_list);

        LayoutInflater factory = LayoutInflater.from(getActivity());
        View view = factory.inflate(R.layout.dialog_reports_list, null);
        ListView list = view.findViewById(R.id.dialog_reports_list_id);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list is dismissed first, so only the chosen report's dialog or activity
                // stays on screen.
                dismiss();
                switch (position) {
                    // Positions 0, 1 and 4 ask for a date range first, because their activities
                    // read the from and to extras. Positions 2 and 3 start their activities with
                    // no period.
                    case 0:
                        (new DialogFragmentPeriodForReport() {
                            @Override
                            Intent getReportIntent() {
                                //noinspection ConstantConditions
                                return new Intent(getActivity(), ReportSaleTotals.class);
                            }
                        }).show(getFragmentManager(), DialogFragmentPeriodForReport.TAG_PeriodDialogFragment);
                        break;
                    case 1:
                        (new DialogFragmentPeriodForReport() {
                            @Override
                            Intent getReportIntent() {
                                //noinspection ConstantConditions
                                return new Intent(getActivity(), ReportSalesByProduct.class);
                            }
                        }).show(getFragmentManager(), DialogFragmentPeriodForReport.TAG_PeriodDialogFragment);
                        break;
                    case 2:
                        startActivity(new Intent(getActivity(), ReportDocumentsByProduct.class));
                        break;
                    case 3:
                        startActivity(new Intent(getActivity(), ReportDocumentsByCustomer.class));
                        break;
                    case 4:
                        (new DialogFragmentPeriodForReport() {
                            @Override
                            Intent getReportIntent() {
                                //noinspection ConstantConditions
                                return new Intent(getActivity(), ReportDocumentsExported.class);
                            }
                        }).show(getFragmentManager(), DialogFragmentPeriodForReport.TAG_PeriodDialogFragment);
                        break;
                    // Array entries past position 4 close the list and do nothing else.
                    default: // nothing, only first 5 (index from 0 to 4) options implemented
                }
            }
        });
        // The resource id of -1 is never used to inflate, because getView inflates its own item
        // layout.
        list.setAdapter(new ArrayAdapterReports(getActivity(), -1, reports));

        return new AlertDialog.Builder(getActivity()).setView(view).create();
    }

    /**
     * Adapter that renders each report name in a CheckedTextView from the item layout.
     */
    private class ArrayAdapterReports extends ArrayAdapter<String> {
        private final Context context;
        private final String[] values;

        public ArrayAdapterReports(Context context, int viewId, String[] values) {
            super(context, viewId, values);
            this.context = context;
            this.values = values;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.dialog_reports_list_item, parent, false);
            CheckedTextView text = view.findViewById(R.id.textDialog);
            if (-1 < position && position < values.length) {
                text.setText(values[position]);
            }
            return view;
        }
    }
}
