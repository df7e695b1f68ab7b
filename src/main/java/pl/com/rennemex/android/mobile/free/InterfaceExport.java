/*
 * Exports pending records as one XML document to either an FTP server or a directory on external
 * storage, then stamps those records as exported. Subclasses supply the record cursor, the per-row
 * XML building, the wrapped document text, the file name and the marking of exported ids.
 * doInBackground walks the cursor and collects each row's id from column 0 while the subclass
 * appends XML. It then writes the text to the configured medium and marks ids only after the
 * write. Each failure becomes an ACTION_EXPORT_EXCEPTION broadcast followed by cancel(true), so
 * every run ends with either a done broadcast or a cancelled broadcast.
 */
package pl.com.rennemex.android.mobile.free;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;

import it.sauronsoftware.ftp4j.FTPClient;
import it.sauronsoftware.ftp4j.FTPDataTransferListener;
import it.sauronsoftware.ftp4j.FTPFile;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

abstract class InterfaceExport extends InterfaceClass
{
    public InterfaceExport(Context ctx, DialogFragmentHorizontal df)
    {
        super(ctx, df);
    }

    /**
     * getXMLAtCursor is called once per row while the cursor sits on that row, and the loop moves
     * the cursor itself; getXML is read only after all rows were visited.
     */
    public abstract void getXMLAtCursor(Cursor cursor);
    public abstract String getXML();
    public abstract Cursor selectRecords();
    public abstract void markRecordsAsExported(List<Long> ids);
    public abstract String getExportFileName();

    @Override
    protected Void doInBackground(Void... params)
    {
        // Shows the waiting message before any record work starts.
        publishProgress(-1);
        if (!isCancelled())
        {
            List<Long> idList = new ArrayList<Long>();

            try
            {
                // A zero step switches the message to the in-progress percentage without moving
                // the counter.
                publishProgress(0);
                Cursor c = selectRecords();
                if (c != null) {
                    // A null or empty cursor leaves the count at 0 and idList empty, so the
                    // empty-XML check below ends the run with export_nothing_to_export.
                    if (c.moveToFirst()) {
                        setNoOfRecordsInterfaced(c.getCount());
                        if (getDialogFragment() != null)
                        {
                            // Setting max to the row count makes each step of 1 worth one record;
                            // for example, 8 records give 12.5% per row.
                            getDialogFragment().setMax(c.getCount());
                        }
                        while (!c.isAfterLast()) {
                            // Progress is published before the cancel check, so the row at which
                            // cancellation is noticed still advances the bar.
                            publishProgress(1); // increment progress bar by 1
                            if (isCancelled())
                        {
                                break;
                            }
                            getXMLAtCursor(c);
                            // Column 0 is taken as the record id; these ids are the only ones
                            // later passed to markRecordsAsExported.
                            long id = c.getLong(0);
                            idList.add(id);
                            c.moveToNext();
                        }
                    }
                }
                // The cursor is closed before any network or file work, including when the loop
                // stopped on cancellation.
                if (c != null)
                {
                    c.close();
                }

            /* all records are now prepared as XML */
                if (!isCancelled())
                {
                    // Trimming makes whitespace-only output count as nothing to export.
                    String exportXml = getXML().trim();
                    if (exportXml.isEmpty())
                    {
                        throw new InterfaceExceptionR(R.string.export_nothing_to_export);
                    }

                    // A medium other than FTP or HD writes nothing and marks nothing. The task still
                    // ends through onPostExecute with ACTION_EXPORT_DONE.
                    switch (getInterfaceParams().getMedium())
                    {
                        // The FTP path connects, logs in, enters the directory, uploads, marks
                        // records and disconnects. Connect and login failures each map to their
                        // own resource error, so the message tells which step failed.
                        case InterfaceParameters.INTERFACE_FTP:
                        {
                            publishProgress(-10);
                            FTPClient ftp = new FTPClient();
                            try
                            {
                                ftp.connect(getInterfaceParams().getFtpHost());
                            } catch (Exception e) {
                                throw new InterfaceExceptionR(R.string.ftp_connect_error);
                            }

                            publishProgress(-11);
                            try
                            {
                                ftp.login(getInterfaceParams().getFtpUser(), getInterfaceParams().getFtpPassword());
                            } catch (Exception e) {
                                throw new InterfaceExceptionR(R.string.ftp_login_error);
                            }
                            // -30 is handled by this class's onProgressUpdate and shows the file
                            // upload message.
                            publishProgress(-30);

                            ftp.setType(FTPClient.TYPE_BINARY);
                            ftp.setPassive(true);

                            ftp.setMLSDPolicy(FTPClient.MLSD_IF_SUPPORTED);

                            // An empty directory setting means the file goes to the directory
                            // reached at login. Otherwise the name must equal a directory entry in
                            // that listing exactly, or the export fails with ftp_adm_error.
                            boolean result = getInterfaceParams().getMediumDir().isEmpty();
                            if (!result)
                            {
                                FTPFile[] files = ftp.list();
                                for(FTPFile file : files)
                                {
                                    if (file.getType() == FTPFile.TYPE_DIRECTORY)/* check for directories */
                                    {
                                        final String directoryName = getInterfaceParams().getMediumDir();
                                        if (directoryName.equals(file.getName()))
                                        {
                                            result = true;
                                            ftp.changeDirectory(getInterfaceParams().getMediumDir());
                                            break;
                                        }
                                    }
                                }
                            }

                            if (result)
                            {
                                try
                                {
                                    // The text is encoded as UTF-8. Both offsets are zero, so the
                                    // whole stream is sent from the start of the file.
                                    InputStream in = new ByteArrayInputStream(exportXml.getBytes("UTF-8"));
                                    ftp.upload(getExportFileName(), in, 0, 0, new UploadListener());
                                    // Records are marked only after upload returns. Any failure in
                                    // this block, including marking or disconnecting, is reported
                                    // as ftp_transfer_error.
                                    markRecordsAsExported(idList);
                                    in.close();
                                    ftp.disconnect(true);
                                } catch (Exception e) {
                                    throw new InterfaceExceptionR(R.string.ftp_transfer_error);
                                }
                            } else {
                                throw new InterfaceExceptionR(R.string.ftp_adm_error);
                            }
                            break;
                        }
                        case InterfaceParameters.INTERFACE_HD: // file on external storage
                        {
                            String state = Environment.getExternalStorageState();
                            if (Environment.MEDIA_MOUNTED.equals(state))
                            { // do work
                                publishProgress(-30);// reuses the upload message
                                // The directory is resolved under the external storage root and
                                // must already exist; it is not created here.
                                File dir = new File(Environment.getExternalStorageDirectory(), getInterfaceParams().getMediumDir());
                                if (dir.exists())
                                {
                                    File file = new File(dir, getExportFileName());
                                    FileOutputStream out = null;
                                    try
                                    {
                                        // A FileOutputStream opened this way replaces any existing
                                        // file with the same name.
                                        out = new FileOutputStream(file);
                                        out.write(exportXml.getBytes("UTF-8"));
                                        out.flush();
                                        // Marking comes after the write and flush, so a failed
                                        // write leaves the records selectable on the next run.
                                        markRecordsAsExported(idList);
                                        out.close();
                                    } catch (Exception e)
                                    {
                                        if (out != null)
                                            out.close();
                                        // The exception is rethrown as a plain Exception carrying
                                        // only the message, so it reaches the generic catch and is
                                        // broadcast under EXCEPTION_TAG.
                                        throw new Exception(e.getMessage());
                                    }
                                } else {
                                    throw new InterfaceExceptionR(R.string.interface_dir_not_found);
                                }
                            } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                                throw new InterfaceExceptionR(R.string.ext_storage_write_not_granted);
                            } else { // External storage may be mounted into the host machine using USB Mass Storage
                                // or the card was removed.
                                throw new InterfaceExceptionR(R.string.ext_storage_unavailable);
                            }
                            break;
                        }
                    }// end switch
                }
            } catch (InterfaceExceptionR e) {
                // Each error kind uses its own extra key: a resource id under "r", a ready text
                // under "s" and any other message under "e". cancel(true) then routes completion
                // through onCancelled instead of onPostExecute.
                getContext().sendBroadcast(
                        new Intent().setAction(ACTION_EXPORT_EXCEPTION).
                        putExtra(INTERFACE_EXCEPTION_R_TAG, e.getR()));
                cancel(true);
            } catch (InterfaceExceptionS e) {
                getContext().sendBroadcast(
                        new Intent().setAction(ACTION_EXPORT_EXCEPTION).
                        putExtra(INTERFACE_EXCEPTION_S_TAG, e.getMessage()));
                cancel(true);
            } catch (Exception e) {
                getContext().sendBroadcast(
                        new Intent().setAction(ACTION_EXPORT_EXCEPTION).
                                       putExtra(EXCEPTION_TAG, e.getMessage()));
                cancel(true);
            }
        }

        return null;
    }

    /**
     * Intercepts -30 before the base handler and passes all other values to it. Without a dialog
     * nothing runs, not even the base handler.
     */
    protected void onProgressUpdate(Integer... values)
    {
        if (getDialogFragment() != null)
        {
            switch (values[0])
            {
                case -30: { // upload file or writing file
                                getDialogFragment().setMessage(getContext().getString(R.string.interface_file_upload));
                                break;
                          }
                default:    super.onProgressUpdate(values);
            }
        }
    }

    @Override
    protected void onPostExecute(Void result)
    {
        // Sent only for runs that were not cancelled. The total is the cursor's row count, which
        // is reported even when the medium matched neither FTP nor HD.
        getContext().sendBroadcast(new Intent().setAction(ACTION_EXPORT_DONE).putExtra(NUMBER_OF_RECORDS_TOTAL_TAG, getNoOfRecordsInterfaced()));
        super.onPostExecute(result);
    }

    @Override
    protected void onCancelled(Void result)
    {
        // Sent both for user cancellation and after every error broadcast, since each error path
        // calls cancel(true).
        getContext().sendBroadcast(new Intent().setAction(ACTION_EXPORT_CANCELLED));
        super.onCancelled(result);
    }// end onCancelled

    /**
     * Its callbacks all do nothing; it is passed only because the upload call takes a listener,
     * and it reports no transfer progress.
     */
    private class UploadListener implements FTPDataTransferListener
    {
        /* (non-Javadoc)
         * @see it.sauronsoftware.ftp4j.FTPDataTransferListener#aborted()
         */
        public void aborted()
        {
        }

        /* (non-Javadoc)
         * @see it.sauronsoftware.ftp4j.FTPDataTransferListener#completed()
         */
        public void completed()
        {
        }

        /* (non-Javadoc)
         * @see it.sauronsoftware.ftp4j.FTPDataTransferListener#started()
         */
        public void started()
        {
        }

        /* (non-Javadoc)
         * @see it.sauronsoftware.ftp4j.FTPDataTransferListener#transferred(int)
         */
        public void transferred(int length)
        {

        }

        /* (non-Javadoc)
         * @see it.sauronsoftware.ftp4j.FTPDataTransferListener#failed()
         */
        public void failed()
        {
        }
    }
}
