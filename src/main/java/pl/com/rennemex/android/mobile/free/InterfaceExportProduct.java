/*
 * Exports products that were never exported or were changed since their last export. It builds one
 * XML fragment per row from the stored prod_xml, with the row's _id set as the product id, and
 * wraps all fragments in the product open and close markers. For two external systems, the VAT
 * rate, units and prices are rescaled or reformatted first. Exported ids get prod_exported set to
 * the current time, so they drop out of the next selection until they are modified again.
 */
package pl.com.rennemex.android.mobile.free;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.List;

import pl.com.rennemex.android.LibJava;
import pl.com.rennemex.android.dgcs.XML;

public class InterfaceExportProduct extends InterfaceExport
{
    /**
     * Collects the fragments of all rows in this run; empty means nothing was added.
     */
    private String xml = "";

    public InterfaceExportProduct(Context ctx, DialogFragmentHorizontal df)
    {
        super(ctx, df);
    }

    @Override
    public String getExportFileName()
    {
        return LibAndroid.getExportFileName(getContext(), "ET");
    }

    @Override
    public Cursor selectRecords()
    {
        // Ties between prod_exported and prod_modified count as still pending.
        return context.getContentResolver().query(InvoiceContentProvider.TABLE_PRODUCT_URI, null,
                        "(prod_exported is null) or (prod_exported <= prod_modified)",
                        null, null);

    }

    @Override
    public void getXMLAtCursor(Cursor c)
    {
        ProductClass product = new ProductClass(getContext(), c.getString(c.getColumnIndex("prod_xml")));
        // The product id is taken from the table row's _id.
        product.setId(c.getString(c.getColumnIndex("_id")));

        String recordXml = "";
        switch (getInterfaceParams().getExtSystem())
        {
            case InterfaceParameters.SYSTEM_INFOR:
            case InterfaceParameters.SYSTEM_DGCS_BIZNESMEN:
                {
                    // For both external systems the VAT rate is divided by 100, so 23 becomes
                    // "0.2300". Units use four decimals and prices use two.
                    double productVatRate = LibJava.asDouble(product.getVatRate(), 0) / 100;
                    product.setVatRate(LibJava.asString(productVatRate, "#0.0000"));
                    // Units get four decimals and prices two, for example 2 becomes "2.0000" and a
                    // net price of 10 becomes "10.00".
                    product.setNumberOfUnits(LibJava.asString(LibJava.asDouble(product.getNumberOfUnits(), 0), "#0.0000"));
                    product.setNetPrice(LibJava.asString(LibJava.asDouble(product.getNetPrice(), 0), "#0.00"));
                    product.setGrossPrice(LibJava.asString(LibJava.asDouble(product.getGrossPrice(), 0), "#0.00"));
                    recordXml = product.toXML();
                    break;
                }
            default:
                {
                    recordXml = product.toXML();
                    break;
                }
        }
        xml += recordXml;
    }

    @Override
    public String getXML()
    {
        // Empty text is returned without wrappers so the base export stops with nothing to export.
        if (xml.isEmpty())
        {
            return xml;
        }
        else
        {
            return XML.PROD_open + xml + XML.PROD_close;
        }
    }

    @Override
    public void markRecordsAsExported(List<Long> ids)
    {
        // Each non-null id is stamped with the current time in prod_exported through a single-row
        // update on its URI and _id.
        ContentValues cv = new ContentValues();
        for (Long id : ids)
        {
            if (id != null)
            {
                String recordId = Long.toString(id);
                cv.clear();
                cv.put("prod_exported", LibJava.getTimeNowAsString());
                getContext().getContentResolver().update(Uri.parse(InvoiceContentProvider.TABLE_PRODUCT + "/" + recordId),
                                                                                cv,
                                                                                "_id=?",
                                                                                new String[]{recordId});
            }
        }
    }

}
