/*
 * Imports one XML file of records from FTP or external storage into the app's content provider, as
 * a background task that reports progress to an optional dialog fragment and broadcasts its
 * outcome. doInBackground fetches the file, validates it against the schema from getXSD and counts
 * the elements named by getXMLTagName. It then calls buildExtIdLink once to fill the shared link
 * map before handing each rebuilt element to xmlElementAccepted. Subclasses supply the file-name
 * prefix, tag, schema and these two hooks, and link must be filled before the element pass because
 * the hooks use it to choose between insert and update. Failures are broadcast with
 * ACTION_IMPORT_EXCEPTION and cancel the task.
 */
package pl.com.rennemex.android.mobile.free;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.util.Log;

import it.sauronsoftware.ftp4j.FTPClient;
import it.sauronsoftware.ftp4j.FTPFile;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import pl.com.rennemex.android.LibXML;

abstract class InterfaceImport extends InterfaceClass {

	/**
	 * Prefix that a file name must start with to be picked up, on FTP and on external storage
	 * alike.
	 */
	public abstract String getImportFileNameMask();
	public abstract String getXMLTagName();
	public abstract int getXSD();
	
	public abstract void buildExtIdLink();
	/**
	 * Called once per rebuilt record element; returning true counts the record as processed in the
	 * totals broadcast at the end.
	 */
	public abstract boolean xmlElementAccepted(String xml);
	
	/**
	 * Maps an external identifier to a local row id; filled by buildExtIdLink before the element
	 * pass and read by xmlElementAccepted to pick update over insert.
	 */
	public final Map<String, LinkRecord> link = new HashMap<String, LinkRecord>();
	
	/**
	 * Number of record start tags found in the counting pass; it becomes both the dialog maximum
	 * and the total of records interfaced.
	 */
	int itemsCounter = 0;
	/**
	 * Counts -22 progress events; each shown message carries the value from before its increment.
	 */
	int codeCounter = 0;

	public InterfaceImport(Context context, DialogFragmentHorizontal fragment) {
		super(context, fragment);
	}

	class LinkRecord {
		private long recID;

		public LinkRecord(long recID) { setRecID(recID); }

		public long getRecID() { return recID; }
		public void setRecID(long recID) { this.recID = recID; }
	}

	@Override
	protected Void doInBackground(Void... params) {
		// Negative progress values are stage codes: -20, -21 and -22 are shown by onProgressUpdate
		// here, while the others, such as -1, -10, -11 and the per-record 1, go to the superclass.
		publishProgress(-1);
		if (!isCancelled())
			try {
				String xml = null;
				publishProgress(-20);
				switch (getInterfaceParams().getMedium()) {
				case InterfaceParameters.INTERFACE_FTP:
					publishProgress(-10);
					FTPClient ftp = new FTPClient();
					try {
						ftp.connect(getInterfaceParams().getFtpHost());
					} catch (Exception e) {
						throw new InterfaceExceptionR(R.string.ftp_connect_error);
					}
					publishProgress(-11);
					try {
						ftp.login(getInterfaceParams().getFtpUser(), getInterfaceParams().getFtpPassword());
					} catch (Exception e) {
						throw new InterfaceExceptionR(R.string.ftp_login_error);
					}
					publishProgress(-20);
					FTPFile[] ftpDirList;
					ftp.setType(FTPClient.TYPE_BINARY);
					ftp.setPassive(true);
					ftp.setMLSDPolicy(FTPClient.MLSD_IF_SUPPORTED);
					// An empty medium directory means staying in the login directory; otherwise it
					// must be an existing subdirectory there.
					boolean ok = getInterfaceParams().getMediumDir().isEmpty();
					if (!ok) {
						ftpDirList = ftp.list();
						for (FTPFile dir : ftpDirList) {
							if (dir.getType() == FTPFile.TYPE_DIRECTORY)
								if (getInterfaceParams().getMediumDir().equals(dir.getName())) {
									ftp.changeDirectory(getInterfaceParams().getMediumDir());
									ok = true;
									break;
								}
						}
					}
					boolean imported = false;
					boolean notImported = false;
					// Both the accepted and the rejected subdirectory must exist in the working
					// directory, or the import stops with ftp_adm_error.
					if (ok) {
						ftpDirList = ftp.list();
						for (FTPFile dir : ftpDirList) {
							if (dir.getType() == FTPFile.TYPE_DIRECTORY) {
								if (getInterfaceParams().INTERFACE_FTP_DIR_ACCEPTED.equals(dir.getName()))
									imported = true;
								if (getInterfaceParams().INTERFACE_FTP_DIR_REJECTED.equals(dir.getName()))
									notImported = true;
							}
							if (imported && notImported)
								break;
						}
					}
					if (!ok || !imported || !notImported) {
						throw new InterfaceExceptionR(R.string.ftp_adm_error);
					}
					String ftpFileName = null;
					// Only the first listed .xml file whose name starts with the prefix is taken,
					// so each run imports one file.
					ftpDirList = ftp.list("*.xml");
					for (FTPFile dir : ftpDirList) {
						if (dir.getType() == FTPFile.TYPE_FILE) {
							if (dir.getName().startsWith(getImportFileNameMask())) {
								ftpFileName = dir.getName();
								break;
							}
						}
					}
					if (ftpFileName == null) {
						throw new InterfaceExceptionR(R.string.import_file_not_found);
					} else {
						// The file is held in memory and toString decodes it with the default
						// charset. It is then moved into the accepted directory so the next run
						// does not pick it up again; a failure in any of these steps is reported
						// as a transfer error.
						OutputStream out = new ByteArrayOutputStream();
						try {
							ftp.download(ftpFileName, out, 0L, null);
							xml = out.toString();
							ftp.rename(ftpFileName, getInterfaceParams().INTERFACE_FTP_DIR_ACCEPTED + File.separator + ftpFileName);
							ftp.disconnect(true);
						} catch (Exception e) {
							throw new InterfaceExceptionR(R.string.ftp_transfer_error);
						}
						out.close();
					}
					break;
				case InterfaceParameters.INTERFACE_HD:
					String state = Environment.getExternalStorageState();
					if (Environment.MEDIA_MOUNTED.equals(state)) {
						// The medium directory is resolved against the external storage root;
						// read-only or unavailable storage is reported separately below.
						File path = new File(Environment.getExternalStorageDirectory(), getInterfaceParams().getMediumDir());
						if (!path.exists())
							throw new InterfaceExceptionR(R.string.interface_dir_not_found);
						else {
							FilenameFilter filter = new FilenameFilter() {
								@Override
								public boolean accept(File dir, String filename) {
									return filename.startsWith(getImportFileNameMask());
								}
							};
							// Any name starting with the prefix matches here, not only .xml, and
							// File.list gives no guaranteed order, so which match ends up in
							// list[0] cannot be relied on.
							String[] list = path.list(filter);
							
							if ((list == null) || (list.length <= 0))
								throw new InterfaceExceptionR(R.string.import_file_not_found);
							
							File file = new File(path, list[0]);
							publishProgress(-20);
							StringBuilder text = new StringBuilder();
							BufferedReader buffer = new BufferedReader(new FileReader(file));
							String line;
			
							// Lines are rejoined with '\n', so the text always ends with a newline
							// and CRLF endings become LF.
							try {
								while ((line = buffer.readLine()) != null) {
									text.append(line);
									text.append('\n');
								}
								xml = text.toString();
							} catch (Exception e) {
								// the file stays for another try
								buffer.close();
								throw new InterfaceExceptionR(R.string.import_error);
							}
							buffer.close();
							// The file is deleted after a full read, before validation, so a later
							// schema or import failure leaves nothing for a retry.
							file.delete();
						}
					} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
						throw new InterfaceExceptionR(R.string.ext_storage_write_not_granted);
					} else {
						throw new InterfaceExceptionR(R.string.ext_storage_unavailable);
					}
					break;	
				}
	
				if (!isCancelled()) {
	
					// Blank content is reported as a file error before schema validation is tried.
					if ((xml == null) || xml.trim().isEmpty())
						throw new InterfaceExceptionR(R.string.import_file_error);
					else {
						try {
							// Schema errors are logged and reported as message text prefixed by
							// "xsd: " instead of as a resource id.
							LibXML.validateXML(getContext(), xml, getXSD());
						} catch (Exception e) {
							Log.e("dgcs.mobile-xsd", e.getMessage());
							throw new InterfaceExceptionS("xsd: " + e.getMessage());
						}
						publishProgress(-21);
						// obliczamy liczbę rekordów interfejsu
						XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
						factory.setNamespaceAware(true);
						XmlPullParser xpp = factory.newPullParser();
						xpp.setInput(new StringReader(xml));
						int eventType = xpp.getEventType();
						// This pass writes no rows; it only fixes the dialog maximum in advance,
						// and cancelling breaks out and leaves the count partial.
						while (eventType != XmlPullParser.END_DOCUMENT)
							if (isCancelled())
								break;
							else {
								if ((eventType == XmlPullParser.START_TAG) && xpp.getName().equals(getXMLTagName())) {
									publishProgress(-21);
									itemsCounter++;
								}
								eventType = xpp.next();
							}
						xpp.setInput(null);
						setNoOfRecordsInterfaced(itemsCounter);
						if (getDialogFragment() != null)
							getDialogFragment().setMax(itemsCounter);
						// Wstępnie przetwarzamy plik otwrzymany z eksportu
						// Tworzymy listę obiektów do potencjalnego zachowania lub
						// odrzucenia
						if (!isCancelled()) {
							publishProgress(-22);
							// link is built once here, after counting, so every xmlElementAccepted
							// call can look up existing rows.
							buildExtIdLink();
		
							// The second pass rebuilds each record as markup from names and text
							// only; attributes are dropped and the namespace-aware parser supplies
							// local names. With record tag R, the input <R><N>x</N></R> grows
							// element to "<R><N>", then x passed through LibXML.textToXML, then
							// "</N></R>", and the closing R hands it over.
							String element = "";
							String startTag, endTag;
							xpp.setInput(new StringReader(xml));
							eventType = xpp.getEventType();
							while (eventType != XmlPullParser.END_DOCUMENT)
								if (isCancelled())
									break;
								else {
									if (eventType == XmlPullParser.START_TAG) {
										startTag = String.format("<%s>", xpp.getName().trim());
										// A record start tag resets element, which discards any
										// text collected between records.
										if (xpp.getName().equals(getXMLTagName())) {
											publishProgress(1);
											element = startTag;
										} else {
											element += startTag;
										}
									} else if (eventType == XmlPullParser.END_TAG) {
										endTag = String.format("</%s>", xpp.getName().trim());
										element += endTag;
										// Only accepted records raise the processed count,
										// although rejected ones also used a progress step at
										// their start tag.
										if (xpp.getName().equals(getXMLTagName()))
											if (xmlElementAccepted(element))
												incNoOfRecordsProcessed();
									} else if (eventType == XmlPullParser.TEXT) {
										element += LibXML.textToXML(xpp.getText());
									}
									eventType = xpp.next();
								}
							xpp.setInput(null);
						}
					}
				}

			} catch (InterfaceExceptionR ie) {
				// Resource-id errors travel under INTERFACE_EXCEPTION_R_TAG and other errors as a
				// message under EXCEPTION_TAG; both paths cancel the task.
				getContext().sendBroadcast(new Intent().setAction(ACTION_IMPORT_EXCEPTION).putExtra(INTERFACE_EXCEPTION_R_TAG, ie.getR()));
				cancel(true);
			} catch (Exception e) {
				getContext().sendBroadcast(new Intent().setAction(ACTION_IMPORT_EXCEPTION).putExtra(EXCEPTION_TAG, e.getMessage()));
				cancel(true);
			}

		return null;
	}

	@SuppressWarnings("incomplete-switch")
	@Override
	protected void onProgressUpdate(Integer... values) {
		if (getDialogFragment() != null)
			switch (values[0]) {
			case -22:
				// The message shows codeCounter before its increment, so the first -22 event shows
				// 0.
				getDialogFragment().setMessage(String.format(getContext().getString(R.string.import_optimalization), codeCounter));
				codeCounter++;
				break;
			case -21:
				getDialogFragment().setMessage(String.format(getContext().getString(R.string.import_counting), itemsCounter));
				break;
			case -20:
				getDialogFragment().setMessage(getContext().getString(R.string.interface_file_download));
				break;
			default:
				super.onProgressUpdate(values);
			}
	}

	@Override
	protected void onPostExecute(Void result) {
		// Total is the count set by setNoOfRecordsInterfaced in the counting pass; accepted is the
		// count raised by incNoOfRecordsProcessed for each true return.
		getContext().sendBroadcast(new Intent().setAction(ACTION_IMPORT_DONE)
				.putExtra(NUMBER_OF_RECORDS_ACCEPTED_TAG, getNoOfRecordsProcessed())
				.putExtra(NUMBER_OF_RECORDS_TOTAL_TAG, getNoOfRecordsInterfaced()));
		super.onPostExecute(result);
	}

	@Override
	protected void onCancelled(Void result) {
		// Sent with the counts reached so far when the task ends cancelled.
		getContext().sendBroadcast(new Intent().setAction(ACTION_IMPORT_CANCELLED)
				.putExtra(NUMBER_OF_RECORDS_ACCEPTED_TAG, getNoOfRecordsProcessed())
				.putExtra(NUMBER_OF_RECORDS_TOTAL_TAG, getNoOfRecordsInterfaced()));
		super.onCancelled(result);
	}
}
