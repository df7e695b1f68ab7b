/*
 * Base for a plain message dialog: a subclass supplies a title resource and the message text, and
 * the layout's own OK button closes it.
 */
package pl.com.rennemex.android.mobile.free;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

/**
 * A message with an OK button; subclasses give the title and the message.
 */
public abstract class DialogFragmentInfo extends DialogFragment {

    public abstract int getTitleInfo();

    public abstract String getMessageInfo();

    @SuppressLint("InflateParams")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_info, null);
        ((TextView) view.findViewById(R.id.dialog_title_info_id)).setText(getTitleInfo());
        ((TextView) view.findViewById(R.id.dialog_info_message_id)).setText(getMessageInfo());
        // The OK button belongs to the inflated layout, not to the AlertDialog builder, so it has
        // to call dismiss() itself.
        view.findViewById(R.id.btn_dialog_info_ok_id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return new AlertDialog.Builder(getActivity()).setView(view).create();
    }
}
