/*
 * Runs background interface tasks on an AsyncTask and reports their progress into an optional
 * horizontal progress dialog. Subclasses publish integer progress values. The codes -1, -10 and
 * -11 replace the dialog message with a fixed status text, and any other value is added to a
 * running counter and shown as a percentage of the dialog's maximum. The constructor captures the
 * context and builds the interface parameters once. Both completion paths, normal and cancelled,
 * dismiss the dialog. The string constants are broadcast actions and intent extra keys used by
 * subclasses, and the two nested exceptions carry either a string resource id or a ready message.
 */
package pl.com.rennemex.android.mobile.free;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.text.NumberFormat;

abstract class InterfaceClass extends AsyncTask<Void, Integer, Void>
{
    public static final String INTERFACE_EXCEPTION_R_TAG                 = "r";
    public static final String INTERFACE_EXCEPTION_S_TAG                 = "s";

    public static final String ACTION_IMPORT_DONE                        = "import_done";
    public static final String ACTION_IMPORT_CANCELLED                   = "import_cancelled";
    public static final String ACTION_IMPORT_EXCEPTION                   = "import_exception";
    public static final String ACTION_EXPORT_DONE                        = "export_done";
    public static final String ACTION_EXPORT_CANCELLED                   = "export_cancelled";
    public static final String ACTION_EXPORT_EXCEPTION                   = "export_exception";
    public static final String NUMBER_OF_RECORDS_TOTAL_TAG               = "total_no_of_records";
    public static final String NUMBER_OF_RECORDS_ACCEPTED_TAG            = "accepted_no_of_records";
    public static final String EXPORT_MEDIUM_TAG                         = "medium_code";
    public static final String EXPORT_MEDIUM_DIR_TAG                     = "medium_dir";
    public static final String EXPORT_FILE_NAME_TAG                      = "medium_file_name";
    public static final String EXCEPTION_TAG                             = "e";

    /**
     * Sum of every non-status progress value published while a dialog is present; the dialog bar
     * is set to this raw sum.
     */
    public int                   progressPoint         = 0;

    private final InterfaceParameters iParam;

    protected final Context context;
    /* we hold a reference to this dialog to change its (max) value during the interface run */
    private DialogFragmentHorizontal dialogFragment = null;
    /**
     * Number of records selected for the run, set by subclasses; export reports it in its done
     * broadcast.
     */
    private int noOfRecordsInterfaced = 0;
    /**
     * Advanced one at a time by incNoOfRecordsProcessed and never reset here.
     */
    private int noOfRecordsProcessed = 0;

    public Context getContext()
    {
        return context;
    }

    public InterfaceClass(Context ctx, DialogFragmentHorizontal df)
    {
        context = ctx;
        if (df != null)
        {
            dialogFragment = df;
        }
        iParam = new InterfaceParameters(ctx);
    }

    public InterfaceParameters getInterfaceParams()
    {
        return iParam;
    }

    public DialogFragmentHorizontal getDialogFragment()
    {
        return  dialogFragment;
    }

    public int getNoOfRecordsInterfaced()
    {
        return noOfRecordsInterfaced;
    }
    public void setNoOfRecordsInterfaced(int count)
    {
        noOfRecordsInterfaced = count;
    }

    public int getNoOfRecordsProcessed()
    {
        return noOfRecordsProcessed;
    }
    public void  incNoOfRecordsProcessed()
    {
        ++ noOfRecordsProcessed;
    }

    /**
     * Runs on the UI thread for each publishProgress call and reads only values[0]; with no
     * dialog, nothing is shown and progressPoint is not changed, though the base callback still
     * runs.
     */
    protected void onProgressUpdate(Integer... values)
    {
        if (getDialogFragment() != null)
        {
            // The negative codes are status messages and leave progressPoint untouched; every
            // other value, including zero, is treated as an increment.
            switch (values[0])
            {
                case  -1: {
                                getDialogFragment().setMessage(getContext().getString(R.string.interface_waits));
                                break;
                          }
                case -10: {
                                getDialogFragment().setMessage(getContext().getString(R.string.interface_ftp_connect));
                                break;
                          }
                case -11: {
                                getDialogFragment().setMessage(getContext().getString(R.string.interface_ftp_login));
                                break;
                          }

                default: {
                                // Example: with max 40 and ten published steps of 1, progressPoint
                                // is 10 and the message shows 10 / 40, that is 25%.
                                progressPoint += values[0];
                                double shownPoint = progressPoint;

                                double max = getDialogFragment().getMax();
                                // The shown value is clamped so the text never passes 100%, while
                                // the bar below still gets the unclamped sum.
                                if(shownPoint > max)
                                {
                                    shownPoint = max;
                                }
                                // With no positive max, the message shows 100% rather than
                                // dividing by zero.
                                if (max <= 0)
                                {
                                    max = 1;
                                    shownPoint = 1;
                                }

                                // The percent format multiplies by 100 and rounds to a whole
                                // number, so 0.333 shows as 33%, with locale-dependent signs.
                                NumberFormat formatter = NumberFormat.getPercentInstance();
                                formatter.setMinimumFractionDigits(0);
                                formatter.setMaximumFractionDigits(0);

                                getDialogFragment().setMessage(String.format("%s: %s",
                                                                             getContext().getString(R.string.interface_in_progress),
                                                                             formatter.format(shownPoint / max)));

                                getDialogFragment().setProgress(progressPoint);

                        }
            }
        }
        super.onProgressUpdate(values);
    }

    @Override
    protected void onPostExecute(Void result)
    {
        if (getDialogFragment() != null)
        {
            try
            {
                // A failed dismiss is only logged, so the superclass callback below still runs.
                getDialogFragment().dismiss();
            } catch (Exception e) {
                Log.e("Interface-PostExecute", e.getMessage());
            }
        }
        super.onPostExecute(result);
    }

    @Override
    protected void onCancelled(Void result)
    {
        if (getDialogFragment() != null)
        {
            try
            {
                getDialogFragment().dismiss();
            } catch (Exception e) {
                Log.e("Interface-onCancelled", e.getMessage());
            }
        }
        super.onCancelled(result);
    }// end onCancelled

    /**
     * Carries a string resource id rather than a message text; as a non-static inner class it
     * needs an enclosing task instance to be created.
     */
    public class InterfaceExceptionR extends Exception
    {
        private final int r;
        public InterfaceExceptionR(int resourceId)
        {
            r = resourceId;
        }
        public int getR()
        {
            return r;
        }
    }

    /**
     * Stores its own message and returns it from getMessage, because the Exception superclass is
     * constructed without one.
     */
    public class InterfaceExceptionS extends Exception
    {
        private final String s;
        public InterfaceExceptionS(String message)
        {
            s = message;
        }
        @Override
        public String getMessage()
        {
            return s;
        }
    }

}
