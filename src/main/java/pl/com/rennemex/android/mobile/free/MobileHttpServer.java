/*
 * Serves a small HTTP interface over the local network that lists stored documents and lets a
 * browser download each one as XML or PDF. getHttpRespond reads the text of the first request
 * message and picks a branch by substring. One branch builds an HTML document list through
 * getDocumentTable, one returns getDocumentXML output, and one renders a PDF with
 * createDocumentPdf and reads it back from a fixed external-storage path. With no request message
 * it sends a welcome form. The limited flag swaps in other link snippets and adds a link above the
 * table.
 */
package pl.com.rennemex.android.mobile.free;

import android.content.Context;
import android.database.Cursor;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import pl.com.rennemex.android.Android;
import pl.com.rennemex.android.LibJava;
import pl.com.rennemex.socket.ServerSocketHttp;
import pl.com.rennemex.socket.ToolBox;
import pl.com.rennemex.android.dgcs.Commons;

public class MobileHttpServer extends ServerSocketHttp {

	/**
	 * Selects which PDF/XML link snippets getDocumentTable loads, and whether a link is prepended
	 * to the table.
	 */
	final Boolean limited;
	final Context context; 
	final String port;
	/**
	 * Read once at construction, so every page built later carries this address in its lci.ip
	 * placeholders.
	 */
	final String ip;
	
	public MobileHttpServer(Context context, Boolean limited, int port) {
		super(port);
		this.context = context;
		this.limited = limited;
		this.port = Integer.toString(port);
		this.ip = ToolBox.getIpAddress();
	}
	
	/**
	 * Turns a null asset read into an empty string so the replace chains below never run on null.
	 */
	private String readAssetTextFile(String fileName) {
		String text = Android.readAssetTextFile(context, fileName);
		return text == null ? "" :text;
	}

	@Override
	public void getHttpRespond() {

		// Default for the HTML branches; the XML and PDF branches clear it and set their own
		// headers.
		this.responseHeader.add(new HttpHeader("Content-Type: text/html"));

		String htmlTemplate = this.readAssetTextFile("lan.template.html"); 

		if (this.requestMessage.size() > 0) {

			// The three checks are separate ifs matched with contains, not else-if. A message
			// matching several keywords runs each matching branch, and the last one to set
			// responseBody wins.
			if (this.requestMessage.get(0).message.contains("welcome") || this.requestMessage.get(0).message.contains("doc.status")) {
				
				// Index 2 lists documents not exported since their last change, unless the request
				// says otherwise.
				int docListIndex = 2;
				
				if ((this.requestMessage.get(0).message.contains("doc.status"))) {
					// Everything after the first '=' is parsed as the index, with 2 as fallback.
					// For example, "...doc.status=1" gives 1.
					docListIndex = LibJava.asInteger(this.requestMessage.get(0).message.substring(this.requestMessage.get(0).message.indexOf("=")+1), 2);
				}
				
				this.responseBody = htmlTemplate
				  .replace("lci.head", "")
				  .replace("lci.body", this.getDocumentTable(docListIndex)).getBytes();

			}

			if (this.requestMessage.get(0).message.contains("xml.view")) {

				// The first part holds the document id after '=', and the optional second part
				// holds the download file name.
				String[] filePair = this.requestMessage.get(0).message.split("&");

				// An unparseable id becomes -1. If no row matches, getDocumentXML returns its bare
				// Document fallback.
				Long xml_id = LibJava.asLong(filePair[0].substring(filePair[0].indexOf("=")+1), -1L);
				// Control characters are stripped because the name goes straight into the
				// Content-Disposition header. A missing second part gives an empty name.
				String xml_file = filePair.length < 2 ? "" : filePair[1].substring(filePair[1].indexOf("=")+1).replaceAll("\\p{Cntrl}", "");

				this.responseBody = this.getDocumentXML(Long.toString(xml_id)).getBytes();

				this.responseHeader.clear();
				this.responseHeader.add(new HttpHeader("Content-Type: text/xml"));
				this.responseHeader.add(new HttpHeader("Content-Disposition: attachment; filename="+xml_file));

			}

			if (this.requestMessage.get(0).message.contains("pdf.view")) {

				Long pdf_id = LibJava.asLong(this.requestMessage.get(0).message.substring(this.requestMessage.get(0).message.indexOf("=")+1), -1L);

				// Writes the PDF to the same external-storage file that is opened just below, so
				// it must run before the read.
				createDocumentPdf(Long.toString(pdf_id));

				File pdfFile = new File(Environment.getExternalStorageDirectory(),Commons.pdfFileName);

				FileInputStream fis;

				try {

					fis = new FileInputStream(pdfFile);

					long length = pdfFile.length();

					this.responseBody = new byte[(int)length];

					// Content-Length reports the byte count this single read returned.
					int bytes = fis.read(this.responseBody);
					fis.close();

					this.responseHeader.clear();
					this.responseHeader.add(new HttpHeader("Content-Type: application/pdf"));
					this.responseHeader.add(new HttpHeader("Content-Length: "+Integer.toString(bytes)));
					// The download name replaces "pdf" in Commons.pdfFileName with the id and
					// appends ".pdf". For a name like "x.pdf" and id 7, that gives "x.7.pdf".
					this.responseHeader.add(new HttpHeader("Content-Disposition: attachment; filename=" + Commons.pdfFileName.replace("pdf", Long.toString(pdf_id))+".pdf"));

				} catch (IOException e) {

					// If the file is absent (for example, no PDF was created), the headers stay
					// text/html and responseBody is left as it was.
					e.printStackTrace();

				}

			}

		}
		else
		{

			// With no request message, the welcome form gets this server's ip and port filled in.
			this.responseBody = htmlTemplate
					.replace("lci.head", "")
					.replace("lci.body", this.readAssetTextFile("lan.form.welcome.txt").replace("lci.ip", this.ip).replace("lci.port", this.port)).getBytes();
		}

	}
	
	/**
	 * Renders one document to the shared PDF path, choosing the renderer by document type. Unknown
	 * types write nothing.
	 */
	private void createDocumentPdf(String docId) {

		String doc_pdf = Environment.getExternalStorageDirectory() + File.separator + Commons.pdfFileName;
		// The last request's PDF must not be served for a document that gets none.
		new File(doc_pdf).delete();

		String sqlStr = "select * from documents where _id=?";
		Cursor docCursor = context.getContentResolver().query(InvoiceContentProvider.URI_SELECT, null, sqlStr, new String[] {docId}, null);

		if (docCursor != null) {
			if (docCursor.moveToFirst()) {

				// The document is rebuilt from its stored doc_xml column.
				DocumentClass invoice = new DocumentClass(context, docCursor.getString(docCursor.getColumnIndex("doc_xml")));

				// document type: 1 = bill of sale, 3 = VAT invoice, 1998 = proforma
				switch (LibJava.asInteger(invoice.getDhDocumentType(), 0)) {
					case DocumentClass.DOC_TYPE_VAT_INVOICE:
						new DocumentPDFVatInvoice(context, invoice).createInvoice(doc_pdf);
						break;
					case DocumentClass.DOC_TYPE_BILL_OF_SALE:
						new DocumentPDFBillOfSale(context, invoice).createBillOfSale(doc_pdf);
						break;
					case DocumentClass.DOC_TYPE_PROFORMA:
						new DocumentPDFProforma(context, invoice).createInvoice(doc_pdf);
						break;
					default:
				}

			}

			// The cursor is closed whether or not a row was found.
			docCursor.close();
		}

	}
	
	/**
	 * Builds an XML export for one document: header data from doc_xml, followed by every item row,
	 * wrapped in Documents with System and FileVersion tags. If no document row matches, the
	 * minimal Document element is returned.
	 */
	public String getDocumentXML(String docId) {

		String systemName = "dGCS.MOBILE";
		String fileVersion = "1";
		String docStr = "<Document>\n</Document>\n";

		String sqlStr = "select * from documents where _id=?";
		
		Cursor docCursor = context.getContentResolver().query(InvoiceContentProvider.URI_SELECT, null, sqlStr, new String[] {docId}, null);

		if (docCursor != null) {
			if (docCursor.moveToFirst()) {
				
				String docItemStr = "";

				Cursor itemCursor = context.getContentResolver().query(InvoiceContentProvider.TABLE_DOCUMENT_ITEM_URI, null, "item_doc_id=?", new String[] {docId}, null);

				if (itemCursor != null) {
					// On an empty cursor moveToFirst leaves isAfterLast true, so the loop is
					// skipped.
					itemCursor.moveToFirst();
					while( !itemCursor.isAfterLast()) {

						DocumentItemClass invoiceItem = new DocumentItemClass(context, itemCursor.getString(itemCursor.getColumnIndex("item_XML")));

						// Each quantity and price is parsed with 0 as fallback and reformatted.
						// For example, units "2" become "2.0000".
						invoiceItem.setItemUnits(LibJava.asString(LibJava.asDouble(invoiceItem.getItemUnits(), 0.00), "#0.0000"));
						invoiceItem.setItemReservedUnits(LibJava.asString(LibJava.asDouble(invoiceItem.getItemReservedUnits(), 0.0), "#0.0000"));
						invoiceItem.setItemPriceNet(LibJava.asString(LibJava.asDouble(invoiceItem.getItemPriceNet(), 0.0), "#0.00"));
						invoiceItem.setItemPriceGross(LibJava.asString(LibJava.asDouble(invoiceItem.getItemPriceGross(), 0.0), "#0.00"));

						// Rates are stored as percents and exported as fractions. For example, 23
						// becomes "0.2300".
						invoiceItem.setItemTaxRate(LibJava.asString(LibJava.asDouble(invoiceItem.getItemTaxRate(), 0.0) * 0.01, "#0.0000"));
						invoiceItem.setItemDiscount(LibJava.asString(LibJava.asDouble(invoiceItem.getItemDiscount(), 0.0) * 0.01, "#0.0000"));
						
						docItemStr = docItemStr + invoiceItem.toXML(false);

						itemCursor.moveToNext();
						
					}	

					itemCursor.close();

				}

				DocumentClass invoice = new DocumentClass(context, docCursor.getString(docCursor.getColumnIndex("doc_xml")));
			    // The record id is set from the requested id rather than taken from the stored
			    // XML.
			    invoice.setDhRecordID(docId);
				// The percent is converted to a fraction the same way as the item rates. For
				// example, 5 becomes "0.0500".
				invoice.setDhOnTimeDiscount(LibJava.asString(LibJava.asDouble(invoice.getDhOnTimeDiscount(), 0.0)/100.0, "#0.0000"));
				invoice.setDhAlreadyPaid(LibJava.asString(LibJava.asDouble(invoice.getDhAlreadyPaid(), 0.00), "#0.00"));
				invoice.setDhExchangeDate(invoice.getDhDocumentDate());
				
				docStr = 
			    "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
				"<Documents>\n"+
					"<System>" + systemName + "</System>\n" + 
					"<FileVersion>" + fileVersion + "</FileVersion>\n" + 
					"<Document>\n" + invoice.toXML(false) + docItemStr + "</Document>\n" + 
				"</Documents>\n"; 

			}

			docCursor.close();

		}

		return docStr;

	}
	
	/**
	 * Builds the HTML table of documents for a filter index, with per-row PDF and XML links and
	 * export-status radio options from asset snippets.
	 */
	private String getDocumentTable(int docListIndex) {
		
		String pdf_file = this.readAssetTextFile((this.limited) ? "lan.form.pdf.void.txt" : "lan.form.pdf.view.txt").replace("lci.ip", this.ip).replace("lci.port", this.port);
		String xml_file = this.readAssetTextFile((this.limited) ? "lan.form.xml.void.txt" : "lan.form.xml.view.txt").replace("lci.ip", this.ip).replace("lci.port", this.port);
		String doc_status = this.readAssetTextFile("lan.form.doc.status.txt").replace("lci.ip", this.ip).replace("lci.port", this.port);

		// Index 1 checks lci.1, index 2 checks lci.2, and any other value checks lci.0.
		switch (docListIndex) {
			case 1:
				doc_status = doc_status.replace("lci.0", "").replace("lci.1", "checked").replace("lci.2", "");
				break;
			case 2:
				doc_status = doc_status.replace("lci.0", "").replace("lci.1", "").replace("lci.2", "checked");
				break;
			default:
				doc_status = doc_status.replace("lci.0", "checked").replace("lci.1", "").replace("lci.2", "");
				break;
		}
		
		String docTable = this.limited ? "<a href=\"http://shop.example/mobile-invoice\">Zamów wersję płatną programu</a>" : "";

		docTable = docTable + "<table>" +
		    "<caption><h1>Lista dokumentów</h1></caption>" +
		    "<tr>" +
			"<th align=\"right\">LP</th>"+
		    "<th>Klient</th>"+
			"<th align=\"right\">Kwota brutto</th>"+
			"<th>Dokument (PDF)</th>"+
			"<th>Dokument (XML)</th>"+
			"<th  align=\"left\">" + doc_status + "</th>"+
			"</tr>";

		// Type 500 is excluded from every list.
		String sqlSelection = "(doc_type<>500)";

		if (docListIndex == 1) {
			// Index 1 shows documents exported after their last change.
			sqlSelection = sqlSelection + " and (doc_exported is not null) and (doc_exported > doc_modified)";
		}

		if (docListIndex == 2) {
			// Index 2 shows documents never exported or changed since export. Other indexes add no
			// filter and show all.
			sqlSelection = sqlSelection + " and ((doc_exported is null) or (doc_exported <= doc_modified))";
		}

		// Newest changes come first.
		Cursor docCursor = context.getContentResolver().query(InvoiceContentProvider.TABLE_DOCUMENT_URI, null, sqlSelection, null, "doc_modified desc");

		if (docCursor != null) {
			docCursor.moveToFirst();
			while( !docCursor.isAfterLast()) {

				DocumentClass invoice = new DocumentClass(context, docCursor.getString(docCursor.getColumnIndex("doc_xml")));

				String brutto = LibJava.asNumber(invoice.getTotalToPayGross());
				String contractorName = "";

				// bills of sale (type 1) show no customer
				if (LibJava.asInteger(invoice.getDhDocumentType(), 0) != DocumentClass.DOC_TYPE_BILL_OF_SALE) {
					contractorName = invoice.getCustomerName();
				}

				// Only the first ten characters of doc_exported are shown. Shorter or null values
				// show an empty cell.
				String doc_mod = docCursor.getString(docCursor.getColumnIndex("doc_exported"));

				if (doc_mod == null) {
					doc_mod = "";
				}

				String doc_id = docCursor.getString(docCursor.getColumnIndex("_id"));

				docTable = docTable 
						+ "<tr>"
						+ "<td align=\"right\">" + Integer.toString(docCursor.getPosition() + 1) + "</td>"
						+ "<td>" + contractorName + "</td>"
						+ "<td align=\"right\">" + brutto + "</td>"
						+ "<td>" + pdf_file.replace("doc_id", doc_id).replace("doc_ref", invoice.getDhDocumentIdent()) + "</td>"
						+ "<td>" + xml_file.replace("xml_id", doc_id).replaceAll("xml_file", LibAndroid.getExportFileName(context, "ED")) + "</td>"
						+ "<td align=\"center\">" + (doc_mod.length() > 9 ? doc_mod.substring(0,10) : "") + "</td>"
						+ "</tr>";

				docCursor.moveToNext();

			}

			docCursor.close();

		}

		docTable = docTable + "</table>";
		
		return docTable;
		
	}

}
