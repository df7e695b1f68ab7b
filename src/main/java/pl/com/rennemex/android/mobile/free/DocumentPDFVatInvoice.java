/*
 * Renders a proforma as an A4 PDF with iText: the title and dates, seller and customer blocks,
 * notes, item lines, VAT totals, payment details and signature places. All the work happens in
 * createInvoice. It builds each row with the inherited columns helper from parallel arrays of
 * widths, texts, alignments, borders and fonts, several of them inherited fields. The
 * DocumentClass gives the header, totals and per-rate VAT groups, and DocumentSettings gives the
 * seller data through the Context. The item lines come from a content-provider query keyed by the
 * document's record id.
 */
package pl.com.rennemex.android.mobile.free;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

import pl.com.rennemex.android.LibJava;
import pl.com.rennemex.android.NumberSpeller;

public class DocumentPDFVatInvoice extends DocumentPDF 
{
	/**
	 * Needed for label strings, seller settings and the item query during createInvoice.
	 */
	final Context context;
	/**
	 * Holds the header fields, customer data, totals and VAT groups that the PDF prints.
	 */
	final DocumentClass doc;
	
	public DocumentPDFVatInvoice(Context ctx, DocumentClass d)
	{
		super();
		context=ctx;
		doc=d;
	}
	
	/**
	 * Short form of Context.getString; a missing resource throws, which createInvoice catches and
	 * reports as false.
	 */
	private String getString(int id)
	{
		return context.getString(id);
	}

	/**
	 * Writes the whole invoice to filename. Any exception is logged rather than thrown; the
	 * caller gets false, and no file is left, when the file could not be written whole.
	 */
	public boolean createInvoice(String filename)
	{
		// Becomes true only once all content and metadata are added; while it is false, the file
		// is removed at the end.
		boolean written = false;
		// Font triples follow the label, separator and value columns; the highlight triple
		// enlarges the gross-total label and value.
		Font customerFont[]={font8Normal,font8Normal,font8Normal};
		Font threeFontNormal[]={font8Bold,font8Normal,font8Normal};
		Font threeFontHighlight[]={font10Bold,font8Normal,font16BoldItalic};

		Document document = new Document(PageSize.A4,27,27,45,27);//left,right,top,bottom
		// The page width in points, margins included, handed to every columns call.
		float pageWidth=document.getPageSize().getWidth();
		try
		{
			// The writer must be attached before open(). The output file is created or truncated
			// here, so a later failure leaves a partial file to be cleaned up.
			PdfWriter.getInstance(document, new FileOutputStream(filename));
            document.open();
			document.add(new Paragraph("",font8Normal));
			document.add(columns(pageWidth, new float[]{100},new String[]
					{getString(R.string.dgcs_copyrights)}, 				null,new int[]{Element.ALIGN_LEFT},new int[]{Rectangle.NO_BORDER},new Font[]{font5Normal}));
			// The ident is large and centred in the 55 part, and the document and proforma dates
			// are right-aligned in the 45 part; the proforma date label shows the delivery date.
			document.add(columns(pageWidth, new float[]{55,45},new String[]
					{this.doc.getDhDocumentIdent(),
							null}, 									new String[]{
					getString(R.string.invoice_doc_date)+" : "+
							this.doc.getDhDocumentDate(),
					getString(R.string.invoice_delivery_date)+
							" : "+this.doc.getDhDeliveryDate()},
															new int[]{Element.ALIGN_CENTER,Element.ALIGN_RIGHT},new int[]{Rectangle.NO_BORDER,Rectangle.NO_BORDER},new Font[]{font16BoldItalic,font8Normal}));
			document.add(Chunk.NEWLINE);
			document.add(columns(pageWidth, new float[]{100},new String[]
					{getString(R.string.doc_original_copy)}, 				null,new int[]{Element.ALIGN_CENTER},new int[]{Rectangle.NO_BORDER},new Font[]{font8Normal}));

			// The seller block on the left and the customer block on the right, with a spacer
			// column between them. The bank rows below have no customer counterpart, so their
			// right cell stays empty.
			document.add(columns(pageWidth, customerColWidth,new String[]
					{getString(R.string.invoice_seller),
					   " ",		getString(R.string.invoice_customer)}, null,new int[]{Element.ALIGN_CENTER,Element.ALIGN_CENTER,Element.ALIGN_CENTER},new int[]{Rectangle.BOTTOM,Rectangle.NO_BORDER,Rectangle.BOTTOM},new Font[]{font8Bold,font8Normal,font8Bold}));
			document.add(columns(pageWidth, customerColWidth,new String[]
					{DocumentSettings.getSellerName(context),
					" ", doc.getCustomerName()}, null,customerColAlignment,threeBorder,customerFont));
			document.add(columns(pageWidth, customerColWidth,new String[]
					{DocumentSettings.getSellerAddress1(context)
					,	" ", doc.getCustomerAddr1()}, null,customerColAlignment,threeBorder,customerFont));
			// Post code and second address line are joined with a space; a null in any part makes
			// concat throw, which aborts the document.
			document.add(columns(pageWidth, customerColWidth,new String[]
					{DocumentSettings.getSellerPostCode(context).concat(" ").concat(DocumentSettings.getSellerAddress2(context))
					,	" "
					,	doc.getCustomerPostCode().concat(" ").concat(doc.getCustomerAddr2())}, null,customerColAlignment,threeBorder,customerFont));
			document.add(columns(pageWidth, customerColWidth,new String[]
					{getString(R.string.invoice_vatNo)+" : "+ DocumentSettings.getSellerVatNo(context)
					,""
					,getString(R.string.invoice_vatNo)+" : "+ doc.getCustomerVATno()}, null,customerColAlignment,threeBorder,customerFont));
			document.add(columns(pageWidth, customerColWidth,new String[]
					{getString(R.string.invoice_bank_name)+" : "
						+ DocumentSettings.getSellerBankName(context)
					,""
					,"e-mail : "+ doc.getCustomerEmail()}, null,customerColAlignment,threeBorder,customerFont));
			document.add(columns(pageWidth, customerColWidth,new String[]
					{getString(R.string.invoice_bank_swift)+" : "
							+ DocumentSettings.getSellerBankSwift(context)
					,""
					,""}, null,customerColAlignment,threeBorder,customerFont));
			document.add(columns(pageWidth, customerColWidth,new String[]
					{getString(R.string.invoice_bank_account)+" : "
							+ DocumentSettings.getSellerBankAccount(context)
					,""
					,""}, null,customerColAlignment,threeBorder,customerFont));
			document.add(Chunk.NEWLINE);
			// Notes line: a small label and separator, with the wide third column for the text.
			document.add(columns(pageWidth, new float[]{8,2,140},new String[]
					{getString(R.string.invoice_notes),
					 " : ",			  doc.getDhNotes()},		null,new int[]{Element.ALIGN_LEFT,Element.ALIGN_CENTER,Element.ALIGN_LEFT},new int[]{Rectangle.NO_BORDER,Rectangle.NO_BORDER,Rectangle.NO_BORDER},new Font[]{font8Bold,font8Normal,font8Normal}));
			document.add(Chunk.NEWLINE);

			// Column labels for the item lines; each item row uses the same width and alignment
			// arrays so the cells align.
			document.add(columns(pageWidth, tenColWidth,new String[]
			   {}, new String[]{
							getString(R.string.invoice_item_order_no),
							getString(R.string.invoice_item_product_name),
							getString(R.string.invoice_item_quantity),
							getString(R.string.invoice_item_um),
							getString(R.string.invoice_item_classification),
							getString(R.string.invoice_item_net_price),
							getString(R.string.invoice_item_discount_rate),
							getString(R.string.invoice_item_total_net),
							getString(R.string.invoice_item_vat_rate),
							getString(R.string.invoice_item_total_vat),
							getString(R.string.invoice_item_total_gross)},tenColAlignment));

			// Fetches the document's items by record id bound to the placeholder; each row's
			// item_XML text is used to build a DocumentItemClass.
			Cursor record= context.getContentResolver().query(
													InvoiceContentProvider.URI_SELECT,
													null,"select * from items where item_doc_id=?",new String[]{doc.getDhRecordID()},null);
			// If the query gives no cursor, the item lines are skipped but the totals still print.
			if(record != null) {

				// On an empty result the cursor counts as after-last, so no item line is written.
				record.moveToFirst();
				// Position counter for the first column, starting at 1.
				int ipos=1;

				while (!record.isAfterLast()) {
					DocumentItemClass item = new DocumentItemClass(context, record.getString(record.getColumnIndex("item_XML")));
					// Zero discounts become blank cells: asDouble of the discount text returning 0
					// replaces the formatted number with an empty string.
					String discount=LibJava.asNumber(item.getItemDiscount());
					double d= LibJava.asDouble(item.getItemDiscount(),0);
					if(d==0)
						discount="";
					document.add(
						columns(pageWidth, tenColWidth,
							new String[]{Integer.toString(ipos++),
									item.getItemName(),
									LibJava.asNumber(item.getItemUnits()),
									item.getItemUM(),
							item.getItemClassification(),
							LibJava.asNumber(item.getItemPriceNet()),
							discount,
							LibJava.asNumber(item.getItemNet()),
							item.getItemTaxName(),
							LibJava.asNumber(item.getItemVAT()),
							LibJava.asNumber(item.getItemGross())},
							null,
							tenColAlignment
								)
							);
					// Must run at the end of each pass, or the loop never reaches the last row.
					record.moveToNext();
				}
				record.close();
			}
			
			// Net, VAT and gross sums per rate name; the rows print in the map's iteration order.
			Map<String,VatContent> vatContentMap=this.doc.getItemsStat();

			// The overall totals in bold; the rate cell shows X since the sums span all rates.
			document.add(columns(pageWidth,
					sixColWidth, new String[]
							{	getString(R.string.invoice_item_totals),
								": ",
								LibJava.asNumber(this.doc.getTotalToPayNet()),
								"X",
								LibJava.asNumber(this.doc.getTotalToPayVat()),
								LibJava.asNumber(this.doc.getTotalToPayGross())},
							null,
							sixColAlignment,
							sixBorder,
							new Font[]{font8Bold, font8Bold, font8Bold, font8Bold, font8Bold, font8Bold}));
			
			// Marks the first rate row, which alone gets the 'including' caption.
			boolean first=true;
			for (Map.Entry<String,VatContent> entry: vatContentMap.entrySet()) {
				document.add(columns(pageWidth,
						sixColWidth, new String[]
						{ (first==true)?getString(R.string.invoice_item_totals_include):"",
							  "",	
							LibJava.asNumber(entry.getValue().netToString()),
							entry.getKey(),
							LibJava.asNumber(entry.getValue().vatToString()),
							LibJava.asNumber(entry.getValue().grossToString())},
							null,
							sixColAlignment,
							sixBorder
							));
				first=false;
			}

			
			document.add(columns(pageWidth, 
							 threeColWidth,new String[]{
							 getString(R.string.invoice_payment_type),":",this.doc.getDhPaymentType()},null,threeColAlignment,threeBorder,threeFontNormal));
			document.add(columns(pageWidth, 
							 threeColWidth,new String[]{
							 getString(R.string.invoice_payment_date),":",this.doc.getDhPaymentDate()},null,threeColAlignment,threeBorder,threeFontNormal));
			document.add(columns(pageWidth, 
							 threeColWidth,new String[]{
							 getString(R.string.invoice_already_paid),":",LibJava.asNumber(doc.getDhAlreadyPaid())},null,threeColAlignment,threeBorder,threeFontNormal));
			// Total gross with the PLN suffix, in the enlarged fonts.
			document.add(columns(pageWidth, 
							 threeColWidth,new String[]{
							 getString(R.string.invoice_total_gross),":",LibJava.asNumber(doc.getTotalToPayGross())+" PLN"},null,threeColAlignment,threeBorder,threeFontHighlight));

			// amount in words: whole PLN spelled out, cents as a fraction
			double d=this.doc.getTotalToPayGross() ;
			// Rounds once to whole cents and then splits: 99.999 becomes 10000 cents, giving 100
			// PLN and 0/100 rather than 99 and 100/100.
			long allCents=Math.round(d*100);
			long total=allCents/100;
			long cent=allCents%100;
			// The złoty amount is spelled in Polish words and trimmed; the cents follow as a
			// fraction without zero padding, e.g. 7/100.
			document.add(columns(pageWidth, 
					threeColWidth,new String[]{
					getString(R.string.invoice_total_gross_description)
					,":"
					,NumberSpeller.spellInPolish(total).trim()+String.format(" PLN %d/100",cent)},null,threeColAlignment,threeBorder,threeFontNormal));

			// Outstanding amount is the gross total minus the paid text read as a number, with 0
			// passed as the fallback. For example, 500 gross with 120 paid shows 380; the row is
			// left out when nothing remains.
			double gross=doc.getTotalToPayGross()-LibJava.asDouble(doc.getDhAlreadyPaid(),0);
			if(gross>0) {
				document.add(columns(pageWidth,
						threeColWidth, new String[]{
								getString(R.string.invoice_total_gross_left)
								, ":"
								, LibJava.asNumber(gross)}, null, threeColAlignment, threeBorder, threeFontNormal));
			}
			// Vertical space before the signature rows.
			document.add(Chunk.NEWLINE);
			document.add(Chunk.NEWLINE);
			document.add(Chunk.NEWLINE);
			document.add(Chunk.NEWLINE);
			document.add(Chunk.NEWLINE);

			// Salesman's name over the seller's signature place.
			document.add(columns(pageWidth, customerColWidth,new String[]
					{"",			"",			DocumentSettings.getSalesman(context)},			null,new int[]{Element.ALIGN_CENTER,Element.ALIGN_CENTER,Element.ALIGN_CENTER},new int[]{Rectangle.NO_BORDER,Rectangle.NO_BORDER,Rectangle.NO_BORDER}		,new Font[]{font8Normal,font8Normal,font8Normal}));
			// Signature captions with top borders that form the lines to sign on.
			document.add(columns(pageWidth, customerColWidth,new String[]
					{getString(R.string.doc_on_behalf_customer),"",getString(R.string.doc_on_behalf_seller)},null,new int[]{Element.ALIGN_CENTER,Element.ALIGN_CENTER,Element.ALIGN_CENTER},new int[]{Rectangle.TOP,Rectangle.NO_BORDER,Rectangle.TOP},new Font[]{font8Italic,font8Normal,font8Italic}));
			// Metadata: the creation date and the document ident as the title.
			document.addCreationDate();
			document.addTitle(doc.getDhDocumentIdent());
			document.addAuthor(context.getString(R.string.app_author));
			document.addSubject(getString(R.string.app_name));
			document.addKeywords(getString(R.string.author));
			written = true;
		}
        catch (Exception de)
		{
			// String.valueOf keeps a null exception message from being passed to Log.e as null.
			Log.e("PDF - TypeVatInvoice", String.valueOf(de.getMessage()));
		}
		// Runs on both the success and the failure path; on success it finishes and writes out the
		// PDF.
		document.close();
		if (!written)
			new File(filename).delete();
		return written;
	}

}
