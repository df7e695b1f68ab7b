/*
 * Imports products: each record element becomes a ProductClass written to the product table,
 * updating the row with the same external id or inserting a new one. buildExtIdLink reads external
 * ids straight from the prod_ext_ident column to fill link before the element pass. For two
 * external systems, VAT rates arrive as fractions and are scaled to percent, and the external id
 * is also added as a bar code.
 */
package pl.com.rennemex.android.mobile.free;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.Locale;

import pl.com.rennemex.android.LibJava;
import pl.com.rennemex.android.dgcs.XML;

public class InterfaceImportProduct extends InterfaceImport {

	public InterfaceImportProduct(Context context, DialogFragmentHorizontal fragment) {
		super(context, fragment);
	}

	@Override
	public int getXSD() {
		return R.raw.store;
	}

	@Override
	public String getXMLTagName() {
		return XML.PROD_Item;
	}

	@Override
	public String getImportFileNameMask() {
		return LibAndroid.getImportFileNamePrefix(getContext(), "IT");
	}
	
	@Override
	public void buildExtIdLink() {
		Cursor cur = getContext().getContentResolver().query(InvoiceContentProvider.URI_SELECT, null, "select * from products", null, null);
		if (cur != null) {
			cur.moveToFirst();
			while (!cur.isAfterLast() && !isCancelled()) {
				publishProgress(-22);
				String extId = cur.getString(cur.getColumnIndex("prod_ext_ident"));
				// Null or empty ids are not linked; for a duplicated id, the first row read keeps
				// the link.
				if (extId != null && !extId.isEmpty())
					if (link.get(extId) == null)
						link.put(extId, new InterfaceImport.LinkRecord(cur.getLong(cur.getColumnIndex("_id"))));
				cur.moveToNext();
			}
			cur.close();
		}
	}

	@Override
	public boolean xmlElementAccepted(String xml) {
		ProductClass item = new ProductClass(getContext(), xml);
		// Records without an external id are skipped and not counted as processed.
		if (item.getExtId().isEmpty()) {
			return false;
		}
		// stawki VAT wyrażone ułamkiem!
		switch (getInterfaceParams().getExtSystem()) {
		case InterfaceParameters.SYSTEM_INFOR:
		case InterfaceParameters.SYSTEM_DGCS_BIZNESMEN:
			// For example, a VAT rate of "0.23" becomes "23.0"; 0.0 is the fallback passed to
			// asDouble.
			item.setVatRate(Double.toString(LibJava.asDouble(item.getVatRate(), 0.0) * 100.0));
			if (!item.getExtId().isEmpty()) {
				// Bar codes are kept pipe-delimited with the external id first: id 123 with no
				// codes gives "|123|", and with codes "456" gives "|123|456|".
				String ean = "|" + item.getExtId() + "|";
				if (item.getBarCodes().isEmpty()) {
					item.setBarCodes(ean);
				} else {
					item.setBarCodes(ean + item.getBarCodes() + "|");
				}
			}
			break;
		}
		ContentValues cv = new ContentValues();
		cv.clear();
		cv.put("prod_xml", item.toXML());
		cv.put("prod_name", item.getName());
		cv.put("prod_name_upper", item.getName().toUpperCase(Locale.getDefault()));
		cv.put("prod_ext_ident", item.getExtId());
		cv.put("prod_bar_code", item.getBarCodes());
		cv.put("prod_modified", LibJava.getTimeNowAsString());
		cv.put("prod_exported", LibJava.getTimeNowAsString());
		// The external id and bar codes get their own columns beside the XML. link holds only rows
		// from before this pass, so matches are updated by _id and the rest inserted.
		if (link.get(item.getExtId()) == null)
			getContext().getContentResolver().insert(InvoiceContentProvider.TABLE_PRODUCT_URI, cv);
		else
			getContext().getContentResolver().update(InvoiceContentProvider.TABLE_PRODUCT_URI, cv, "_id=?", new String[] {Long.toString(link.get(item.getExtId()).getRecID())});
		return true;
	}
}
