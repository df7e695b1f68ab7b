package pl.com.rennemex.android.mobile.free;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.List;

import pl.com.rennemex.android.LibJava;

/**
 * Exports products that were never exported or were modified since their last export.
 */
public class InterfaceExportProduct extends InterfaceExport
{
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
        // Because of <=, a row exported at the same instant it was last modified is selected
        // again.
        return context.getContentResolver().query(InvoiceContentProvider.TABLE_PRODUCT_URI, null,
                        "(prod_exported is null) or (prod_exported <= prod_modified)",
                        null, null);

    }

    @Override
    public void getXMLAtCursor(Cursor c)
    {
        ProductClass product = new ProductClass(getContext(), c.getString(c.getColumnIndex("prod_xml")));
        product.setId(c.getString(c.getColumnIndex("_id")));

        String tmp_xml = "";
        switch (getInterfaceParams().getExtSystem())
        {
            case 0:
            case 1:
                {
                    // For external systems 0 and 1 the VAT rate is divided by 100, so 23 becomes
                    // "0.2300". Units use four decimals and prices use two.
                    double productVatRate = LibJava.asDouble(product.getVatRate(), 0) / 100;
                    product.setVatRate(LibJava.asString(productVatRate, "#0.0000"));
                    product.setNumberOfUnits(LibJava.asString(LibJava.asDouble(product.getNumberOfUnits(), 0), "#0.0000"));
                    product.setNetPrice(LibJava.asString(LibJava.asDouble(product.getNetPrice(), 0), "#0.00"));
                    product.setGrossPrice(LibJava.asString(LibJava.asDouble(product.getGrossPrice(), 0), "#0.00"));
                    tmp_xml = product.toXML();
                    break;
                }
            default:
                {
                    tmp_xml = product.toXML();
                    break;
                }
        }
        xml += tmp_xml;
    }

    @Override
    public String getXML()
    {
        // Returns empty when no row was added, so InterfaceExport reports that there is nothing to
        // export. Otherwise the rows are wrapped in the header and an Items root element.
        if (xml.isEmpty())
        {
            return xml;
        }
        else
        {
            return String.format("<%s?xml version=\"1.0\" encoding=\"utf-8\"?>\n%s\n%s</Items>\n",
                                 "", "<Items>", xml);
        }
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
                // The export time is taken per row, so ids in one run can differ slightly.
                cv.put("prod_exported", LibJava.getTimeNowAsString());
                getContext().getContentResolver().update(Uri.parse("content://pl.com.rennemex.android.mobile.free.infor/products/" + ss),
                                                                                cv,
                                                                                "_id=?",
                                                                                new String[]{ss});
            }
        }
    }

}
