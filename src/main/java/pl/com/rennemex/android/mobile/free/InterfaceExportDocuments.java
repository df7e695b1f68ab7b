package pl.com.rennemex.android.mobile.free;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.List;

import pl.com.rennemex.android.LibJava;

/**
 * Exports documents, each wrapped in a Document element that holds the header XML followed by its
 * items.
 */
public class InterfaceExportDocuments extends InterfaceExport
{
    String xml = "";

    public InterfaceExportDocuments(Context ctx, DialogFragmentHorizontal df)
    {
        super(ctx, df);
        xml = "";
    }

    @Override
    public String getXML()
    {
        if (xml.isEmpty())
        {
            return xml;
        }
        else
        {
            // The root carries fixed System and FileVersion elements before the documents.
            return String.format("<%s?xml version=\"1.0\" encoding=\"utf-8\"?>\n%s\n%s\n%s\n%s</Documents>\n",
                    "", "<Documents>", "<System>dGCS.MOBILE</System>", "<FileVersion>1</FileVersion>", xml);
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
        // Rows with doc_type 500 are never selected. Otherwise the rule matches the customer
        // export: never exported, or modified at or after the last export.
        return context.getContentResolver().query(InvoiceContentProvider.TABLE_DOCUMENT_URI, null,
                                                  "(doc_type<>500) and ((doc_exported is null) or (doc_exported <= doc_modified))",
                                                  null, null);
    }

    @Override
    public void getXMLAtCursor(Cursor c)
    {
        String xx = "";
        String docId = c.getString(c.getColumnIndex("_id"));
        // Each document costs one extra query for its items.
        Cursor cc = getContext().getContentResolver().query(InvoiceContentProvider.TABLE_DOCUMENT_ITEM_URI, null,
                                                             "item_doc_id=?",
                                                            new String[]{docId}, null);
        if (cc != null)
        {
            // On an empty item cursor isAfterLast is true, so the loop does not run and the
            // document is exported with no items.
            cc.moveToFirst();
            while (!cc.isAfterLast())
            {
                DocumentItemClass dic = new DocumentItemClass(context, cc.getString(cc.getColumnIndex("item_XML")));
                String tmp_xx = "";
                switch (getInterfaceParams().getExtSystem())
                {
                    case 0:
                    case 1:
                    {
                        // For external systems 0 and 1, units are written with four decimals and
                        // prices with two. Tax rate and discount are scaled by 0.01, so a tax rate
                        // of 23 becomes "0.2300".
                        dic.setItemUnits(LibJava.asString(LibJava.asDouble(dic.getItemUnits(), 0), "#0.0000"));
                        dic.setItemReservedUnits(LibJava.asString(LibJava.asDouble(dic.getItemReservedUnits(), 0), "#0.0000"));
                        dic.setItemPriceNet(LibJava.asString(LibJava.asDouble(dic.getItemPriceNet(), 0), "#0.00"));
                        dic.setItemPriceGross(LibJava.asString(LibJava.asDouble(dic.getItemPriceGross(), 0), "#0.00"));
                        double vatRate = LibJava.asDouble(dic.getItemTaxRate(), 0) * 0.01;
                        dic.setItemTaxRate(LibJava.asString(vatRate, "#0.0000"));
                        double itemDiscount = LibJava.asDouble(dic.getItemDiscount(), 0) * 0.01;
                        dic.setItemDiscount(LibJava.asString(itemDiscount, "#0.0000"));
                        tmp_xx = dic.toXML(false);
                        break;
                    }
                    default:
                    {
                        tmp_xx = dic.toXML(false);
                        break;
                    }
                }

                xx += tmp_xx;

                cc.moveToNext();
            }
            cc.close();
        }

        String tmp_xml = "";
        // The header is built after the items but is placed before them in the output.
        DocumentClass document = new DocumentClass(getContext(), c.getString(c.getColumnIndex("doc_xml")));
        document.setDhRecordID(docId);
        switch (getInterfaceParams().getExtSystem())
        {
            case 0:
            case 1:
            {
                // The on-time discount is divided by 100. The exchange date is always overwritten
                // with the document date.
                document.setDhOnTimeDiscount(LibJava.asString(LibJava.asDouble(document.getDhOnTimeDiscount(), 0) / 100, "#0.0000"));
                document.setDhAlreadyPaid(LibJava.asString(LibJava.asDouble(document.getDhAlreadyPaid(), 0), "#0.00"));
                document.setDhExchangeDate(document.getDhDocumentDate());
                tmp_xml = document.toXML(false);
                break;
            }
            default:
            {
                tmp_xml = document.toXML(false);
                break;
            }
        }

        // Shape: "<Document>\n" + header XML + item XML + "</Document>\n".
        xml += String.format("%s\n%s%s%s\n",  "<Document>", tmp_xml, xx, "</Document>");
    }

    @Override
    public void markRecordsAsExported(List<Long> ids)
    {
        ContentValues cv = new ContentValues();
        for (Long id : ids)
        {
            if (id != null)
            {
                String ss = Long.toString(id);
                cv.clear();
                cv.put("doc_exported", LibJava.getTimeNowAsString());
                getContext().getContentResolver().update(Uri.parse("content://pl.com.rennemex.android.mobile.free.infor/documents/" + ss),
                                                                                        cv,
                                                                                        "_id=?",
                                                                                        new String[]{ss});
            }
        }
    }

}
