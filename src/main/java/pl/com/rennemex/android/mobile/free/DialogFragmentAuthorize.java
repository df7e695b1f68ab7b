/*
 * Prefills the field with the stored seller tax id, checks the entered value against the checksum
 * rule when the authorize button is pressed, and only then calls LicenceServer on a background
 * thread. The answer goes out as a broadcast on the application context rather than back to the
 * dialog, because the dialog is dismissed as soon as the request starts.
 */
package pl.com.rennemex.android.mobile.free;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import pl.com.rennemex.licence.LicenceServer;

/**
 * Asks for the seller's tax id (NIP) and sends it for authorization; the answer comes back to
 * MainActivity as the broadcast "NIP APPROVED" or "NIP DENIED".
 */
public class DialogFragmentAuthorize extends DialogFragment {
    /**
     * Weights for the first nine digits; the tenth digit is the check digit.
     */
    private static final int[] NIP_WEIGHTS = {6, 5, 7, 2, 3, 4, 5, 6, 7};

    /**
     * Ten digits, dashes and spaces aside, whose weighted sum modulo 11 is the last digit.
     */
    static boolean isTaxId(String taxId) {
        // Example: "123-456-32-18" becomes 1234563218, the weighted sum is 6+10+21+8+15+24+15+12+7
        // = 118, and 118 % 11 = 8 equals the last digit, so it passes; a sum leaving 10 can never
        // match a single digit and is rejected.
        String digits = taxId.replaceAll("[-\\s]", "");
        if (!digits.matches("\\d{10}"))
            return false;
        int sum = 0;
        for (int i = 0; i < NIP_WEIGHTS.length; i++)
            sum += NIP_WEIGHTS[i] * (digits.charAt(i) - '0');
        return sum % 11 == digits.charAt(9) - '0';
    }

    @SuppressLint("InflateParams")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_authorization, null);
        final EditText taxId = view.findViewById(R.id.authorize_taxId_id);
        taxId.setText(DocumentSettings.getSellerVatNo(getActivity()));
        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setCustomTitle(LibAndroid.getViewDialogTitle(getActivity(), R.drawable.dgcs_authorize, R.string.authorize_title))
                .setView(view)
                .setPositiveButton(R.string.authorize, null)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        // The click handler is replaced in onShow because a button set through the builder closes
        // the dialog on every press; this way a wrong tax id leaves the dialog open with an error
        // on the field.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Dashes and spaces are stripped here as well, so the broadcast carries
                        // the bare ten digits.
                        final String nip = taxId.getText().toString().replaceAll("[-\\s]", "");
                        if (!isTaxId(nip)) {
                            taxId.setError(getString(R.string.authorize_taxId_error));
                            return;
                        }
                        // Captured before dismiss() so the task can still send its broadcast after
                        // the fragment has left its activity.
                        final Context context = getActivity().getApplicationContext();
                        new AsyncTask<Void, Void, Boolean>() {
                            @Override
                            protected Boolean doInBackground(Void... params) {
                                return new LicenceServer().authorize(context, nip);
                            }

                            @Override
                            protected void onPostExecute(Boolean approved) {
                                context.sendBroadcast(approved
                                        ? new Intent("NIP APPROVED").putExtra("AUTHORIZED NIP", nip)
                                        : new Intent("NIP DENIED"));
                            }
                        }.execute();
                        dismiss();
                    }
                });
            }
        });
        return dialog;
    }
}
