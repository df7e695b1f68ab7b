/*
 * Imports customers: each record element is parsed into a CustomerClass and written to the
 * customer table, updating the row whose stored XML has the same external id or else inserting a
 * new one. buildExtIdLink first reads every customer row to fill link, which xmlElementAccepted
 * then consults; for two external systems, discounts arrive as fractions and are scaled to
 * percent.
 */
package pl.com.rennemex.android.mobile.free;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.Locale;

import pl.com.rennemex.android.LibJava;
import pl.com.rennemex.android.dgcs.XML;

public class InterfaceImportCustomer extends InterfaceImport {

	public InterfaceImportCustomer(Context context, DialogFragmentHorizontal fragment) {
		super(context, fragment);
	}

	@Override
	public int getXSD() {
		return R.raw.customer;
	}

	@Override
	public String getXMLTagName() {
		return XML.CUST_Customer;
	}

	@Override
	public String getImportFileNameMask() {
		return LibAndroid.getImportFileNamePrefix(getContext(), "IK");
	}
	
	@Override
	public void buildExtIdLink() {
		// The SQL goes in the selection argument of URI_SELECT; the external id comes from parsing
		// each row's cust_xml, not from a column.
		Cursor cur = getContext().getContentResolver().query(InvoiceContentProvider.URI_SELECT, null, "select * from customers", null, null);
		if (cur != null) {
			cur.moveToFirst();
			while (!cur.isAfterLast() && !isCancelled()) {
				publishProgress(-22);
				CustomerClass rec = new CustomerClass(getContext(), cur.getString(cur.getColumnIndex("cust_xml")));
				if (!rec.getExtId().isEmpty()) {
					// When an external id is duplicated, the first row read keeps the link.
					if (link.get(rec.getExtId()) == null)
						link.put(rec.getExtId(), new InterfaceImport.LinkRecord(cur.getLong(cur.getColumnIndex("_id"))));
				}
				cur.moveToNext();
			}
			cur.close();
		}
	}

	@Override
	public boolean xmlElementAccepted(String xml) {
		CustomerClass cust = new CustomerClass(getContext(), xml);
		// Records without an external id are skipped and not counted as processed.
		if (cust.getExtId().isEmpty()) {
			return false;
		}
		// rabat wyrażony ułamkiem!
		switch (getInterfaceParams().getExtSystem()) {
		case InterfaceParameters.SYSTEM_INFOR:
		case InterfaceParameters.SYSTEM_DGCS_BIZNESMEN:
			// For example, a discount of "0.15" becomes "15.0"; 0.0 is the fallback passed to
			// asDouble.
			cust.setDiscount(Double.toString(LibJava.asDouble(cust.getDiscount(), 0.0) * 100.0));
			break;
		}
		ContentValues cv = new ContentValues();
		cv.clear();
		cv.put("cust_xml", cust.toXML());
		cv.put("cust_name", cust.getName());
		cv.put("cust_name_upper", cust.getName().toUpperCase(Locale.getDefault()));
		cv.put("cust_vat_id", cust.getVatNo());
		cv.put("cust_modified", LibJava.getTimeNowAsString());
		cv.put("cust_exported", LibJava.getTimeNowAsString());
		// link is not changed here, so it reflects rows from before this pass; matched rows are
		// updated by _id, the rest inserted, and both timestamps are set to now.
		if (link.get(cust.getExtId()) == null)
			getContext().getContentResolver().insert(InvoiceContentProvider.TABLE_CUSTOMER_URI, cv);
		else
			getContext().getContentResolver().update(InvoiceContentProvider.TABLE_CUSTOMER_URI, cv, "_id=?", new String[] {Long.toString(link.get(cust.getExtId()).getRecID())});
		return true;
	}
}
