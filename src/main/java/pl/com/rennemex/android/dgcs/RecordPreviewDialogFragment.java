/*
 * Builds a read-only dialog with an OK button from a layout the subclass names, writes the
 * subclass's title into one of its TextViews, then lets the subclass fill in the other fields.
 */
package pl.com.rennemex.android.dgcs;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

/**
 * Read-only view of one record: the layout getViewID() with getTitle() in the view getTitleID().
 */
public abstract class RecordPreviewDialogFragment extends DialogFragment {

    public abstract String getTitle();

    public abstract int getViewID();

    public abstract int getTitleID();

    public abstract void setViewFields(View view);

    @SuppressLint("InflateParams")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflated with no parent because AlertDialog supplies the container; getTitleID() must
        // name a TextView inside this layout, or the lookup and cast on the next line throw.
        View view = LayoutInflater.from(getActivity()).inflate(getViewID(), null);
        ((TextView) view.findViewById(getTitleID())).setText(getTitle());
        setViewFields(view);
        return new AlertDialog.Builder(getActivity()).setView(view).setPositiveButton(android.R.string.ok, null).create();
    }
}
