/*
 * Exports documents other than doc_type 500 that are new or were changed since their last export.
 * For each document row it queries the document's items by item_doc_id and converts each item's
 * stored XML, then converts the header. It appends the header and the items between per-document
 * markers. getXML wraps all documents with a fixed system line and a version line. For two
 * external systems, numbers are rescaled and reformatted before serialisation. Exported ids get
 * doc_exported stamped with the current time.
 */
package pl.com.rennemex.android.mobile.free;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.List;

import pl.com.rennemex.android.LibJava;
import pl.com.rennemex.android.dgcs.XML;

public class InterfaceExportDocuments extends InterfaceExport
{
    /**
     * Collects the XML of every document in this run; the constructor also resets it to empty.
     */
    String xml = "";

    public InterfaceExportDocuments(Context ctx, DialogFragmentHorizontal df)
    {
        super(ctx, df);
        xml = "";
    }

    @Override
    public String getXML()
    {
        // Empty text is returned without the header lines so the base export sees nothing to
        // export.
        if (xml.isEmpty())
        {
            return xml;
        }
        else
        {
            return XML.DOCS_open + "<System>dGCS.MOBILE</System>\n" + XML.DOCS_SourceFileVersion_line + xml + "</Documents>\n";
        }
    }

    @Override
    public String getExportFileName()
    {
        return LibAndroid.getExportFileName(getContext(), "ED");
    }

    @Override
    public Cursor selectRecords()
    {
        // Documents of type 500 are never selected, and ties between export and modification time
        // count as pending.
        return context.getContentResolver().query(InvoiceContentProvider.TABLE_DOCUMENT_URI, null,
                                                  "(doc_type<>500) and ((doc_exported is null) or (doc_exported <= doc_modified))",
                                                  null, null);
    }

    @Override
    public void getXMLAtCursor(Cursor c)
    {
        String itemsXml = "";
        String docId = c.getString(c.getColumnIndex("_id"));
        // Runs one item query per exported document, filtered by the document's _id.
        Cursor items = getContext().getContentResolver().query(InvoiceContentProvider.TABLE_DOCUMENT_ITEM_URI, null,
                                                             "item_doc_id=?",
                                                            new String[]{docId}, null);
        if (items != null)
        {
            // For a document with no items, moveToFirst fails and isAfterLast is true on an empty
            // cursor, so the loop is skipped and itemsXml stays empty.
            items.moveToFirst();
            while (!items.isAfterLast())
            {
                DocumentItemClass item = new DocumentItemClass(context, items.getString(items.getColumnIndex("item_XML")));
                String itemXml = "";
                switch (getInterfaceParams().getExtSystem())
                {
                    case InterfaceParameters.SYSTEM_INFOR:
                    case InterfaceParameters.SYSTEM_DGCS_BIZNESMEN:
                    {
                        // For both external systems, units are written with four decimals and
                        // prices with two. Tax rate and discount are scaled by 0.01, so a tax rate
                        // of 23 becomes "0.2300".
                        item.setItemUnits(LibJava.asString(LibJava.asDouble(item.getItemUnits(), 0), "#0.0000"));
                        item.setItemReservedUnits(LibJava.asString(LibJava.asDouble(item.getItemReservedUnits(), 0), "#0.0000"));
                        // Prices are kept at two decimals, for example 12.5 becomes "12.50".
                        item.setItemPriceNet(LibJava.asString(LibJava.asDouble(item.getItemPriceNet(), 0), "#0.00"));
                        item.setItemPriceGross(LibJava.asString(LibJava.asDouble(item.getItemPriceGross(), 0), "#0.00"));
                        double vatRate = LibJava.asDouble(item.getItemTaxRate(), 0) * 0.01;
                        item.setItemTaxRate(LibJava.asString(vatRate, "#0.0000"));
                        // The discount is scaled by 0.01 the same way, so 5 becomes "0.0500".
                        double itemDiscount = LibJava.asDouble(item.getItemDiscount(), 0) * 0.01;
                        item.setItemDiscount(LibJava.asString(itemDiscount, "#0.0000"));
                        itemXml = item.toXML(false);
                        break;
                    }
                    default:
                    {
                        itemXml = item.toXML(false);
                        break;
                    }
                }

                itemsXml += itemXml;

                items.moveToNext();
            }
            items.close();
        }

        String headerXml = "";
        DocumentClass document = new DocumentClass(getContext(), c.getString(c.getColumnIndex("doc_xml")));
        // The header record id is taken from the table row's _id rather than from the stored XML.
        document.setDhRecordID(docId);
        switch (getInterfaceParams().getExtSystem())
        {
            case InterfaceParameters.SYSTEM_INFOR:
            case InterfaceParameters.SYSTEM_DGCS_BIZNESMEN:
            {
                // The one-time discount is divided by 100 (3 becomes "0.0300"), the paid amount
                // gets two decimals, and the exchange date is overwritten with the document date.
                document.setDhOnTimeDiscount(LibJava.asString(LibJava.asDouble(document.getDhOnTimeDiscount(), 0) / 100, "#0.0000"));
                document.setDhAlreadyPaid(LibJava.asString(LibJava.asDouble(document.getDhAlreadyPaid(), 0), "#0.00"));
                document.setDhExchangeDate(document.getDhDocumentDate());
                headerXml = document.toXML(false);
                break;
            }
            default:
            {
                headerXml = document.toXML(false);
                break;
            }
        }

        // Each document is written as its header followed by its items inside one pair of document
        // markers.
        xml += XML.DOC_open + headerXml + itemsXml + XML.DOC_close;
    }

    @Override
    public void markRecordsAsExported(List<Long> ids)
    {
        // Same marking pattern as the other exports: one reused ContentValues, and the current
        // time stamped into doc_exported for each non-null id.
        ContentValues cv = new ContentValues();
        for (Long id : ids)
        {
            if (id != null)
            {
                String recordId = Long.toString(id);
                cv.clear();
                cv.put("doc_exported", LibJava.getTimeNowAsString());
                getContext().getContentResolver().update(Uri.parse(InvoiceContentProvider.TABLE_DOCUMENT + "/" + recordId),
                                                                                        cv,
                                                                                        "_id=?",
                                                                                        new String[]{recordId});
            }
        }
    }

}
