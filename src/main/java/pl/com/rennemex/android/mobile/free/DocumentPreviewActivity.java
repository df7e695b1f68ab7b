package pl.com.rennemex.android.mobile.free;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;

import java.io.File;

import pl.com.rennemex.android.LibJava;
import pl.com.rennemex.android.dgcs.Commons;

/**
 * Builds a PDF for the document whose XML was handed over in settings, starts an external viewer
 * and finishes at once, so this activity shows no screen of its own but the missing-viewer dialog.
 */
public class DocumentPreviewActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String pdfPath = Environment.getExternalStorageDirectory() + File.separator + Commons.pdfFileName;
		DocumentClass doc = new DocumentClass(this, DocumentSettings.getDocPreviewXml(this));

		// The hand-over XML is cleared as soon as it is read, so a later start without a new
		// hand-over does not pick up this document again.
		DocumentSettings.setDocPreviewXml(this, null);

		// Only the bill of sale, VAT invoice and proforma produce a file; any other value, with 0 as
		// the fallback for an unreadable type, shows nothing and just finishes.
		switch (LibJava.asInteger(doc.getDhDocumentType(), 0)) {
		case DocumentClass.DOC_TYPE_BILL_OF_SALE: {
			DocumentPDFBillOfSale pdf = new DocumentPDFBillOfSale(this, doc);
			if (pdf.createBillOfSale(pdfPath))
				showPDF();
			break;
		}
		case DocumentClass.DOC_TYPE_VAT_INVOICE: {
			DocumentPDFVatInvoice pdf = new DocumentPDFVatInvoice(this, doc);
			if (pdf.createInvoice(pdfPath))
				showPDF();
			break;
		}
		case DocumentClass.DOC_TYPE_PROFORMA: {
			DocumentPDFProforma pdf = new DocumentPDFProforma(this, doc);
			if (pdf.createInvoice(pdfPath))
				showPDF();
			break;
		}

		} // switch document type
		// Runs on every path but the one where the viewer could not be started: its dialog stays
		// until the user closes it.
		if (!viewerMissing)
			finish();
	}

	private boolean viewerMissing = false;

	/**
	 * The file name here must match the one written in onCreate.
	 */
	private void showPDF() {
		try {
			File pdfFile = new File(Environment.getExternalStorageDirectory(), Commons.pdfFileName);
			Intent pdfIntent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(pdfFile));
			// setPackage limits the intent to that single package, so other PDF apps are never
			// offered; if it is missing, startActivity throws and the dialog below is shown.
			pdfIntent.setDataAndType(Uri.fromFile(pdfFile), "application/pdf").setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
					.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY).setPackage("com.adobe.reader");
			startActivity(pdfIntent);
		} catch (ActivityNotFoundException e) {
			viewerMissing = true;
			DialogInfoClass info = new DialogInfoClass();
			info.setTitle(R.string.adobe_reader_is_not_installed_title);
			info.setMessage(getString(R.string.adobe_reader_is_not_installed_message));
			info.show(getFragmentManager(), "DialogFragmentInfo");
		}
	}

}
