/*
 * Writes a bill of sale as an A4 PDF to the path given to createBillOfSale, using the fonts and
 * the columns helper inherited from DocumentPDF. Each content row is its own one-row table, added
 * in page order: title and dates, seller details from DocumentSettings, notes, the item table read
 * through InvoiceContentProvider, totals per VAT rate, payment lines, the gross amount spelled out
 * in Polish, and signature lines. The constructor has to run first because it fills the shared
 * fonts. The method owns the output file and deletes it if any step throws.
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

public class DocumentPDFBillOfSale extends DocumentPDF {
    final Context context;
    final DocumentClass doc;

    /**
     * The implicit super() call fills the shared fonts, so they are set before createBillOfSale
     * builds its font arrays.
     */
    public DocumentPDFBillOfSale(Context context, DocumentClass doc) {
        this.context = context;
        this.doc = doc;
    }

    private String getString(int id) {
        return context.getString(id);
    }

    /** Returns false, with no file left, when the PDF could not be written whole. */
    public boolean createBillOfSale(String pdfFile) {
        boolean written = false;
        // Built on each call from the static fonts, so they use whatever the most recent
        // constructor set.
        Font[] threeFontBold10 = new Font[] { font10Bold, font8Normal, font16BoldItalic };
        Font[] threeFontBold8 = new Font[] { font8Bold, font8Normal, font8Normal };
        Font[] threeFontNormal = new Font[] { font8Normal, font8Normal, font8Normal };
        // Margins in points: 27 on the left, right and bottom, and 45 on top.
        Document document = new Document(PageSize.A4, 27f, 27f, 45f, 27f);
        // This is the full A4 width, margins included; tables take 100% of the text width, so the
        // value only scales the relative widths.
        float pageWidth = document.getPageSize().getWidth();
        try {
            // The writer must be attached before open. If the path cannot be opened, control goes
            // straight to the catch with written still false.
            PdfWriter.getInstance(document, new FileOutputStream(pdfFile));
            document.open();
            // header page
            document.add(new Paragraph("", font8Normal));
            document.add(columns(pageWidth, new float[] {100f}, new String[] { getString(R.string.dgcs_copyrights)}, null,
                new int[] { Element.ALIGN_LEFT }, new int[] { Rectangle.NO_BORDER }, new Font[] { font5Normal }));
            // The null second entry makes columns stack the document date and the delivery date in
            // the right-hand cell, while the document number sits centered in the left cell.
            document.add(columns(pageWidth, new float[] {55f, 45f}, new String[] { doc.getDhDocumentIdent(), null},
                new String[] { getString(R.string.invoice_doc_date) + " : " + doc.getDhDocumentDate(), getString(R.string.invoice_delivery_date) + " : " + doc.getDhDeliveryDate()},
                new int[] { Element.ALIGN_CENTER, Element.ALIGN_RIGHT }, new int[] { 0, 0 }, new Font[] { font16BoldItalic, font8Normal }));
            document.add(Chunk.NEWLINE);
            document.add(columns(pageWidth, new float[] {100f}, new String[] { getString(R.string.doc_original_copy)}, null,
                new int[] { Element.ALIGN_CENTER }, new int[] { Rectangle.NO_BORDER }, new Font[] { font8Normal }));
            // seller
            document.add(columns(pageWidth, customerColWidth, new String[] {getString(R.string.invoice_seller), " ", ""}, null,
                new int[] { Element.ALIGN_CENTER, Element.ALIGN_CENTER, Element.ALIGN_CENTER }, new int[] { Rectangle.BOTTOM, 0, 0 },
                new Font[] { font8Bold, font8Normal, font8Bold }));
            document.add(columns(pageWidth, customerColWidth, new String[] {DocumentSettings.getSellerName(context), " ", ""}, null,
                customerColAlignment, threeBorder, threeFontNormal));
            document.add(columns(pageWidth, customerColWidth, new String[] {DocumentSettings.getSellerAddress1(context), " ", ""}, null,
                customerColAlignment, threeBorder, threeFontNormal));
            document.add(columns(pageWidth, customerColWidth, new String[] {DocumentSettings.getSellerPostCode(context).concat(" ").concat(DocumentSettings.getSellerAddress2(context)), " ", ""}, null,
                customerColAlignment, threeBorder, threeFontNormal));
            document.add(columns(pageWidth, customerColWidth, new String[] {getString(R.string.invoice_vatNo) + " : " + DocumentSettings.getSellerVatNo(context), "", ""}, null,
                customerColAlignment, threeBorder, threeFontNormal));
            document.add(columns(pageWidth, customerColWidth, new String[] {getString(R.string.invoice_bank_name) + " : " + DocumentSettings.getSellerBankName(context), "", ""}, null,
                customerColAlignment, threeBorder, threeFontNormal));
            document.add(columns(pageWidth, customerColWidth, new String[] {getString(R.string.invoice_bank_swift) + " : " + DocumentSettings.getSellerBankSwift(context), "", ""}, null,
                customerColAlignment, threeBorder, threeFontNormal));
            document.add(columns(pageWidth, customerColWidth, new String[] {getString(R.string.invoice_bank_account) + " : " + DocumentSettings.getSellerBankAccount(context), "", ""}, null,
                customerColAlignment, threeBorder, threeFontNormal));
            document.add(Chunk.NEWLINE);
            // notes
            document.add(columns(pageWidth, new float[] {8, 2, 140}, new String[] {getString(R.string.invoice_notes), " : ", doc.getDhNotes()}, null,
                new int[] { Element.ALIGN_LEFT, Element.ALIGN_CENTER, Element.ALIGN_LEFT }, new int[] { 0, 0, 0}, threeFontBold8));
            document.add(Chunk.NEWLINE);
            // item header
            document.add(columns(pageWidth, tenColWidth, new String[0],
                new String[] {getString(R.string.invoice_item_order_no),
                getString(R.string.invoice_item_product_name),
                getString(R.string.invoice_item_quantity),
                getString(R.string.invoice_item_um),
                getString(R.string.invoice_item_classification),
                getString(R.string.invoice_item_net_price),
                getString(R.string.invoice_item_discount_rate),
                getString(R.string.invoice_item_total_net),
                getString(R.string.invoice_item_vat_rate),
                getString(R.string.invoice_item_total_vat),
                getString(R.string.invoice_item_total_gross)}, tenColAlignment));
            // read all items from invoice
            Cursor cursor = context.getContentResolver().query(InvoiceContentProvider.URI_SELECT, null,
                "select * from items where item_doc_id=?", new String[] {doc.getDhRecordID()}, null);
            // A null cursor leaves the item table with only its header row.
            if (cursor != null) {
                int lp = 1;
                for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                    // Each row's item_XML column is handed to DocumentItemClass, which supplies
                    // every cell value for that line.
                    DocumentItemClass item = new DocumentItemClass(context, cursor.getString(cursor.getColumnIndex("item_XML")));
                    String discount = LibJava.asNumber(item.getItemDiscount());
                    // A discount that reads as 0.0 is printed as an empty cell instead of a
                    // number.
                    if (LibJava.asDouble(item.getItemDiscount(), 0.0) == 0.0) {
                        discount = "";
                    }
                    // lp++ numbers the rows 1, 2, 3 in cursor order.
                    document.add(columns(pageWidth, tenColWidth, new String[] {
                        Integer.toString(lp++), item.getItemName(), LibJava.asNumber(item.getItemUnits()), item.getItemUM(),
                        item.getItemClassification(),
                        LibJava.asNumber(item.getItemPriceNet()),
                        discount,
                        LibJava.asNumber(item.getItemNet()),
                        item.getItemTaxName(), LibJava.asNumber(item.getItemVAT()), LibJava.asNumber(item.getItemGross()) }, null, tenColAlignment));
                }
                cursor.close();
            }
            // summary net/vat/gross amounts
            Map<String, VatContent> vatMap = doc.getItemsStat();
            // The last four sixColWidth entries (2.2, 1.2, 1.8, 2.7) equal the last four item
            // columns, so the totals sit under total net, VAT rate, total VAT and total gross. The
            // VAT-rate cell shows X because this row covers all rates, and sixBorder boxes only
            // the four amount cells.
            document.add(columns(pageWidth, sixColWidth,
                new String[] {getString(R.string.invoice_item_totals), ": ", LibJava.asNumber(doc.getTotalToPayNet()),
                "X",
                LibJava.asNumber(doc.getTotalToPayVat()), LibJava.asNumber(doc.getTotalToPayGross())}, null, sixColAlignment, sixBorder , 
                new Font[] { font8Bold, font8Bold, font8Bold, font8Bold, font8Bold, font8Bold }));
            // The "includes" label appears only beside the first VAT-rate row; later rows leave
            // that cell blank.
            boolean firstTime = true;
            for (Map.Entry<String, VatContent> ve : vatMap.entrySet()) {
                document.add(columns(pageWidth, sixColWidth,
                    new String[] {firstTime ? getString(R.string.invoice_item_totals_include) : "", "",
                    LibJava.asNumber(ve.getValue().netToString()),
                    ve.getKey(),
                    LibJava.asNumber(ve.getValue().vatToString()),
                    LibJava.asNumber(ve.getValue().grossToString())
                }, null, sixColAlignment, sixBorder));
                firstTime = false;
            }
            // payment information
            document.add(columns(pageWidth, threeColWidth, 
                new String[] {getString(R.string.invoice_payment_type), ":", doc.getDhPaymentType()}, null, threeColAlignment, threeBorder, threeFontBold8));
            document.add(columns(pageWidth, threeColWidth, 
                new String[] {getString(R.string.invoice_already_paid), ":", LibJava.asNumber(doc.getDhAlreadyPaid())}, null, threeColAlignment, threeBorder, threeFontBold8));
            // threeFontBold10 prints the gross total value in the 16-point bold italic font.
            document.add(columns(pageWidth, threeColWidth, 
                new String[] {getString(R.string.invoice_total_gross), ":", LibJava.asNumber(doc.getTotalToPayGross()) + " PLN"}, null, threeColAlignment, threeBorder, threeFontBold10));
            // get total amount to pay (in user friendly format)
            final double totalToPayGross = doc.getTotalToPayGross();
            // Both parts come from the amount rounded to whole hundredths. Example: 1234.5 gives 1234
            // whole units and 50 is printed as "PLN 50/100". %d does not pad, so 5 hundredths
            // prints as 5/100.
            final long totalGrossPln = Math.round(totalToPayGross * 100.0) / 100;
            final long totalGrossGr = Math.round(totalToPayGross * 100.0) % 100;
            document.add(columns(pageWidth, threeColWidth,
                new String[] {getString(R.string.invoice_total_gross_description), ":", NumberSpeller.spellInPolish(totalGrossPln).trim() + String.format(" PLN %d/100", totalGrossGr)}, null, threeColAlignment, threeBorder, threeFontBold8));
            // what is left to pay
            double leftToPay = totalToPayGross - LibJava.asDouble(doc.getDhAlreadyPaid(), 0.0);
            // Nothing is printed when the document is paid in full or overpaid.
            if (leftToPay > 0) {
                document.add(columns(pageWidth, threeColWidth, 
                    new String[] {getString(R.string.invoice_total_gross_left), ":", LibJava.asNumber(leftToPay)}, null, threeColAlignment, threeBorder, threeFontBold8));
            }
            // Five blank lines leave room for handwritten signatures above the lines drawn next.
            document.add(Chunk.NEWLINE);
            document.add(Chunk.NEWLINE);
            document.add(Chunk.NEWLINE);
            document.add(Chunk.NEWLINE);
            document.add(Chunk.NEWLINE);
            // The salesman name goes in the third column, above the seller's signature line.
            document.add(columns(pageWidth, customerColWidth, 
                new String[] { "", "", DocumentSettings.getSalesman(context) }, null, new int[] { Element.ALIGN_CENTER, Element.ALIGN_CENTER, Element.ALIGN_CENTER }, new int[] { 0, 0, 0 },
                new Font[] { font8Normal, font8Normal, font8Normal }));
            // Top borders on the two outer cells draw the signature lines, for the customer on the
            // left and the seller on the right.
            document.add(columns(pageWidth, customerColWidth, 
                new String[] { getString(R.string.doc_on_behalf_customer), "", getString(R.string.doc_on_behalf_seller) }, null, new int[] { Element.ALIGN_CENTER, Element.ALIGN_CENTER, Element.ALIGN_CENTER }, new int[] { Rectangle.TOP, 0, Rectangle.TOP },
                new Font[] { font8Italic, font8Normal, font8Italic }));
            // last lines
            document.addCreationDate();
            document.addTitle(doc.getDhDocumentIdent());
            document.addAuthor(context.getString(R.string.app_author));
            document.addSubject(getString(R.string.app_name));
            document.addKeywords(getString(R.string.author));
            // This is set only after every add has succeeded; any exception above leaves it false.
            written = true;
        }
        catch (Exception e) {
            // Any failure, including an unwritable file, is logged. The document is still closed
            // below with whatever was added so far, and the file is then removed.
            Log.e("PDF - TypeVatInvoice", String.valueOf(e.getMessage()));
        }
        // close runs on both paths, so the writer releases the output stream before a failed file
        // is deleted.
        document.close();
        // A failed run removes the partial PDF, so callers can rely on the returned boolean alone.
        if (!written)
            new File(pdfFile).delete();
        return written;
    }
}
