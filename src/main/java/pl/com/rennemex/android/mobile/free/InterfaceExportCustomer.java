/*
 * Exports customers that were never exported or were changed since their last export, one XML
 * fragment per row, wrapped in the customer open and close markers. Each fragment is built from
 * the stored cust_xml after the row's _id is set on the customer object. For two external systems
 * the discount is rescaled first. Exported ids get cust_exported set to the current time, which
 * keeps them out of the next selection until they are modified again.
 */
package pl.com.rennemex.android.mobile.free;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.List;

import pl.com.rennemex.android.LibJava;
import pl.com.rennemex.android.dgcs.XML;

public class InterfaceExportCustomer extends InterfaceExport
{
    /**
     * Collects the fragments of all rows in this run; it stays empty when no row was added.
     */
    private String xml = "";

    public InterfaceExportCustomer(Context ctx, DialogFragmentHorizontal df)
    {
        super(ctx, df);
    }

    @Override
    public String getXML()
    {
        // Empty text is returned without wrappers so the base export can detect that there is
        // nothing to export.
        if (xml.isEmpty())
        {
            return xml;
        }
        else
        {
            return XML.CUST_open + xml + XML.CUST_close;
        }
    }

    @Override
    public String getExportFileName()
    {
        return LibAndroid.getExportFileName(getContext(), "EK");
    }

    @Override
    public Cursor selectRecords()
    {
        // The <= comparison means a record whose modification time equals its export time is still
        // selected.
        return context.getContentResolver().query(InvoiceContentProvider.TABLE_CUSTOMER_URI, null,
                                                  "(cust_exported is null) or (cust_exported <= cust_modified)",
                                                  null, null);
    }

    @Override
    public void getXMLAtCursor(Cursor c)
    {
        // Column indexes are looked up by name, so this does not depend on the provider's column
        // order.
        CustomerClass customer = new CustomerClass(getContext(), c.getString(c.getColumnIndex("cust_xml")));
        customer.setId(c.getString(c.getColumnIndex("_id")));

        String recordXml = "";
        switch (getInterfaceParams().getExtSystem())
        {
            case InterfaceParameters.SYSTEM_INFOR:
            case InterfaceParameters.SYSTEM_DGCS_BIZNESMEN:
            {
                // For both external systems the discount is divided by 100 and written with
                // four decimals. For example, 12.5 becomes "0.1250".
                double customerDiscount = LibJava.asDouble(customer.getDiscount(), 0) / 100;
                customer.setDiscount(LibJava.asString(customerDiscount, "#0.0000"));
                recordXml = customer.toXML();
                break;
            }
            default:
            {
                recordXml = customer.toXML();
                break;
            }
        }
        xml += recordXml;
    }

    @Override
    public void markRecordsAsExported(List<Long> ids)
    {
        ContentValues cv = new ContentValues();
        for (Long id : ids)
        {
            if (id != null)
            {
                String recordId = Long.toString(id);
                // One ContentValues is reused and cleared for each id. Each update addresses a
                // single row through both the row URI and the _id selection.
                cv.clear();
                cv.put("cust_exported", LibJava.getTimeNowAsString());
                getContext().getContentResolver().update(Uri.parse(InvoiceContentProvider.TABLE_CUSTOMER + "/" + recordId),
                                                                                    cv,
                                                                                    "_id=?",
                                                                                    new String[]{recordId});
            }
        }
    }

}
