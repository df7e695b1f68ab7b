/*
 * Reads and writes the app's persisted document settings through Android.storage. These cover
 * seller details, the document being edited, three numbering series with a yearly restart, a
 * monthly document counter and a numbered set of stored item XML strings. Each getter names its
 * key by a string resource and falls back to a fixed or resource default when nothing is stored.
 * Each setter writes its value with edit() and apply(). Getters and setters meet only through
 * these shared keys, so a value written by one setter is what the matching getter returns later.
 */
package pl.com.rennemex.android.mobile.free;

import android.content.Context;

import java.util.Calendar;

import pl.com.rennemex.android.Android;
import pl.com.rennemex.android.LibJava;

public class DocumentSettings {

	/**
	 * Salesman name and login fall back to resource defaults, while the seller fields below fall
	 * back to an empty string when unset.
	 */
	public static String getSalesman(Context context) {
		return Android.storage(context).getString(context.getString(R.string.salesman_name_key),
				context.getString(R.string.salesman_name_default));
	}

	public static String getUserLogin(Context context) {
		return Android.storage(context).getString(context.getString(R.string.salesman_login_key),
				context.getString(R.string.salesman_login_default));
	}

	public static String getSellerName(Context context) {
		return Android.storage(context).getString(context.getString(R.string.seller_name_key), "");
	}

	public static String getSellerVatNo(Context context) {
		return Android.storage(context).getString(context.getString(R.string.seller_vat_no_key), "");
	}

	public static String getSellerAddress1(Context context) {
		return Android.storage(context).getString(context.getString(R.string.seller_address_1_key), "");
	}

	public static String getSellerAddress2(Context context) {
		return Android.storage(context).getString(context.getString(R.string.seller_address_2_key), "");
	}

	public static String getSellerPostCode(Context context) {
		return Android.storage(context).getString(context.getString(R.string.seller_postCode_key), "");
	}

	public static String getSellerBankName(Context context) {
		return Android.storage(context).getString(context.getString(R.string.seller_bank_name_key), "");
	}

	public static String getSellerBankSwift(Context context) {
		return Android.storage(context).getString(context.getString(R.string.seller_bank_swift_key), "");
	}

	public static String getSellerBankAccount(Context context) {
		return Android.storage(context).getString(context.getString(R.string.seller_bank_account_key), "");
	}

	/**
	 * -1 comes back when no record id has been stored.
	 */
	public static long getDocRecID(Context context) {
		return Android.storage(context).getLong(context.getString(R.string.db_doc_record_id_key), -1);
	}

	/**
	 * -1 likewise when no document type has been stored.
	 */
	public static int getDocType(Context context) {
		return Android.storage(context).getInt(context.getString(R.string.db_document_type_key), -1);
	}

	public static String getDocNumber(Context context) {
		return Android.storage(context).getString(context.getString(R.string.db_document_number_key), "");
	}

	public static String getDocCalcMode(Context context) {
		// When unset, the mode defaults to the same string resource that names the net price
		// calculation type.
		return Android.storage(context).getString(context.getString(R.string.db_document_calc_mode_key),
				context.getString(R.string.priceCalcType_net));
	}

	public static String getDocXml(Context context) {
		// null, not an empty string, marks that no document XML is stored.
		return Android.storage(context).getString(context.getString(R.string.db_document_xml_key), null);
	}

	public static String getDocPreviewXml(Context context) {
		return Android.storage(context).getString(context.getString(R.string.document_preview_xml_key), null);
	}

	/**
	 * Year 0 when unset, so the first rollover check in setDoc001NextNo always sees an earlier
	 * year than the current one.
	 */
	public static int getDoc001Year(Context context) {
		return Android.storage(context).getInt(context.getString(R.string.doc001_year_key), 0);
	}

	/**
	 * Next numbers are kept as strings and parsed with LibJava.asInteger wherever arithmetic is
	 * done on them.
	 */
	public static String getDoc001NextNo(Context context) {
		return Android.storage(context).getString(context.getString(R.string.doc001_next_no_key),
				context.getString(R.string.doc001_next_no_default));
	}

	public static String getDoc001IdPrefix(Context context) {
		return Android.storage(context).getString(context.getString(R.string.doc001_id_prefix_key),
				context.getString(R.string.doc001_id_prefix_default));
	}

	public static String getDoc001IdTemplate(Context context) {
		return Android.storage(context).getString(context.getString(R.string.doc001_id_template_key),
				context.getString(R.string.doc001_id_template_default));
	}

	public static int getDoc002Year(Context context) {
		return Android.storage(context).getInt(context.getString(R.string.doc002_year_key), 0);
	}

	public static String getDoc002NextNo(Context context) {
		return Android.storage(context).getString(context.getString(R.string.doc002_next_no_key),
				context.getString(R.string.doc002_next_no_default));
	}

	public static String getDoc002IdPrefix(Context context) {
		return Android.storage(context).getString(context.getString(R.string.doc002_id_prefix_key),
				context.getString(R.string.doc002_id_prefix_default));
	}

	public static String getDoc002IdTemplate(Context context) {
		return Android.storage(context).getString(context.getString(R.string.doc002_id_template_key),
				context.getString(R.string.doc002_id_template_default));
	}

	public static int getDoc003Year(Context context) {
		return Android.storage(context).getInt(context.getString(R.string.doc003_year_key), 0);
	}

	public static String getDoc003NextNo(Context context) {
		return Android.storage(context).getString(context.getString(R.string.doc003_next_no_key),
				context.getString(R.string.doc003_next_no_default));
	}

	public static String getDoc003IdPrefix(Context context) {
		return Android.storage(context).getString(context.getString(R.string.doc003_id_prefix_key),
				context.getString(R.string.doc003_id_prefix_default));
	}

	public static String getDoc003IdTemplate(Context context) {
		return Android.storage(context).getString(context.getString(R.string.doc003_id_template_key),
				context.getString(R.string.doc003_id_template_default));
	}

	public static String getDocPaymentType(Context context) {
		return Android.storage(context).getString(context.getString(R.string.invoice_payment_type_key),
				context.getString(R.string.invoice_payment_type_default));
	}

	public static boolean isKeepCustomerOn(Context context) {
		return Android.storage(context).getBoolean(context.getString(R.string.doc_keep_customer_key), true);
	}

	public static long getKeptCustomerID(Context context) {
		return Android.storage(context).getLong(context.getString(R.string.db_customerID_key), -1);
	}

	public static boolean isNetPriceCalcType(Context context) {
		return Android.storage(context).getBoolean(context.getString(R.string.priceCalcType_key), true);
	}

	public static boolean isItemEditRequested(Context context) {
		return Android.storage(context).getBoolean(context.getString(R.string.item_edit_request_key), true);
	}

	public static void setDocRecID(Context context, long id) {
		Android.storage(context).edit().putLong(context.getString(R.string.db_doc_record_id_key), id).apply();
	}

	public static void setDocType(Context context, int id) {
		Android.storage(context).edit().putInt(context.getString(R.string.db_document_type_key), id).apply();
	}

	public static void setDocNumber(Context context, String number) {
		Android.storage(context).edit().putString(context.getString(R.string.db_document_number_key), number).apply();
	}

	public static void setDocCalcMode(Context context, String mode) {
		Android.storage(context).edit().putString(context.getString(R.string.db_document_calc_mode_key), mode).apply();
	}

	public static void setDocXml(Context context, String xml) {
		Android.storage(context).edit().putString(context.getString(R.string.db_document_xml_key), xml).apply();
	}

	public static void setDocPreviewXml(Context context, String xml) {
		Android.storage(context).edit().putString(context.getString(R.string.document_preview_xml_key), xml).apply();
	}

	public static void setDoc001Year(Context context, int year) {
		Android.storage(context).edit().putInt(context.getString(R.string.doc001_year_key), year).apply();
	}

	/**
	 * Advances the series by one. With the stored year current, a stored "7" becomes "8". When the
	 * stored year is earlier, the year is updated first and counting restarts from the resource
	 * default, which is then stored plus one.
	 */
	public static void setDoc001NextNo(Context context) {
		// asInteger is given 1 as the fallback for a stored next number that it cannot read.
		int lastNumb = LibJava.asInteger(getDoc001NextNo(context), 1);
		int thisYear = Calendar.getInstance().get(Calendar.YEAR);
		// Compared with the current calendar year, so the restart runs at most once per new year,
		// and a stored year later than the current one never triggers it.
		if (getDoc001Year(context) < thisYear) {
			setDoc001Year(context, thisYear);
			lastNumb = LibJava.asInteger(context.getString(R.string.doc001_next_no_default), 1);
		}
		Android.storage(context).edit().putString(context.getString(R.string.doc001_next_no_key), Integer.toString(lastNumb + 1)).apply();
	}

	/**
	 * Can only lower the next number. With "8" stored, 7 is written, while 8, 9, 0 or a negative
	 * value leave it unchanged.
	 */
	public static void setDoc001NextNo(Context context, int numb) {
		if (numb > 0 && numb < LibJava.asInteger(getDoc001NextNo(context), 1)) {
			Android.storage(context).edit().putString(context.getString(R.string.doc001_next_no_key), Integer.toString(numb)).apply();
		}
	}

	public static void setDoc002Year(Context context, int year) {
		Android.storage(context).edit().putInt(context.getString(R.string.doc002_year_key), year).apply();
	}

	/**
	 * Same rules as the 001 series, applied to the 002 keys.
	 */
	public static void setDoc002NextNo(Context context) {
		int lastNumb = LibJava.asInteger(getDoc002NextNo(context), 1);
		int thisYear = Calendar.getInstance().get(Calendar.YEAR);
		if (getDoc002Year(context) < thisYear) {
			setDoc002Year(context, thisYear);
			lastNumb = LibJava.asInteger(context.getString(R.string.doc002_next_no_default), 1);
		}
		Android.storage(context).edit().putString(context.getString(R.string.doc002_next_no_key), Integer.toString(lastNumb + 1)).apply();
	}

	/**
	 * Same lowering rule as for 001: only a positive value below the current 002 next number is
	 * stored.
	 */
	public static void setDoc002NextNo(Context context, int numb) {
		if (numb > 0 && numb < LibJava.asInteger(getDoc002NextNo(context), 1)) {
			Android.storage(context).edit().putString(context.getString(R.string.doc002_next_no_key), Integer.toString(numb)).apply();
		}
	}

	public static void setDoc003Year(Context context, int year) {
		Android.storage(context).edit().putInt(context.getString(R.string.doc003_year_key), year).apply();
	}

	/**
	 * Same rules again, on the 003 keys.
	 */
	public static void setDoc003NextNo(Context context) {
		int lastNumb = LibJava.asInteger(getDoc003NextNo(context), 1);
		int thisYear = Calendar.getInstance().get(Calendar.YEAR);
		if (getDoc003Year(context) < thisYear) {
			setDoc003Year(context, thisYear);
			lastNumb = LibJava.asInteger(context.getString(R.string.doc003_next_no_default), 1);
		}
		Android.storage(context).edit().putString(context.getString(R.string.doc003_next_no_key), Integer.toString(lastNumb + 1)).apply();
	}

	/**
	 * Same lowering rule, for the 003 next number.
	 */
	public static void setDoc003NextNo(Context context, int numb) {
		if (numb > 0 && numb < LibJava.asInteger(getDoc003NextNo(context), 1)) {
			Android.storage(context).edit().putString(context.getString(R.string.doc003_next_no_key), Integer.toString(numb)).apply();
		}
	}

	public static void setKeepCustomerID(Context context, long id) {
		Android.storage(context).edit().putLong(context.getString(R.string.db_customerID_key), id).apply();
	}

	/**
	 * The counter and its year and month all read as 1 before anything is stored.
	 */
	public static int getDocCounter(Context context) {
		return Android.storage(context).getInt(context.getString(R.string.version_free_doc_count_key), 1);
	}

	public static int getDocCounterYear(Context context) {
		return Android.storage(context).getInt(context.getString(R.string.version_free_year_key), 1);
	}

	public static int getDocCounterMonth(Context context) {
		return Android.storage(context).getInt(context.getString(R.string.version_free_month_key), 1);
	}

	/**
	 * Counts documents per year and month passed in. Say month 3 of a year is stored with count 5.
	 * A call for that same year and month 3, or for any earlier month or year, stores 6 and keeps
	 * the stored year and month. A call for month 4 stores that year and month 4 with count 1.
	 */
	public static void incDocCounter(Context context, int year, int month) {
		int iYear = getDocCounterYear(context);
		int iMnth = getDocCounterMonth(context);
		// 1 is the count for a later period than the stored one. This also applies on the first
		// call with fresh storage, since the stored year then defaults to 1.
		int iNumb = 1;

		if (year < iYear) {
			iNumb = getDocCounter(context) + 1;
		} else {
			if (year == iYear && month <= iMnth) {
				iNumb = getDocCounter(context) + 1;
			} else {
				iYear = year;
				iMnth = month;
			}
		}

		// The three values go through separate edits, one after another, rather than a single
		// combined change.
		Android.storage(context).edit().putInt(context.getString(R.string.version_free_year_key), iYear).apply();
		Android.storage(context).edit().putInt(context.getString(R.string.version_free_month_key), iMnth).apply();
		Android.storage(context).edit().putInt(context.getString(R.string.version_free_doc_count_key), iNumb).apply();
	}

	public static void setItemCountStored(Context context, int count) {
		Android.storage(context).edit().putInt(context.getString(R.string.db_item_count_key), count).apply();
	}

	/**
	 * Each item lives under its own key: the item key, then "_" and the id, so id 3 gets the item
	 * key followed by _3. A null XML removes that key instead of storing a value, and the stored
	 * count is not touched here.
	 */
	public static void setItemXMLStored(Context context, int id, String xml) {
		String key = context.getString(R.string.db_item_xml_key) + "_" + Integer.toString(id);
		if (xml == null) {
			Android.storage(context).edit().remove(key).apply();
		} else {
			Android.storage(context).edit().putString(key, xml).apply();
		}
	}

	/**
	 * 0 when unset. The count is only what setItemCountStored last wrote; the item keys themselves
	 * are never counted.
	 */
	public static int getItemCountStored(Context context) {
		return Android.storage(context).getInt(context.getString(R.string.db_item_count_key), 0);
	}

	public static String getItemXMLStored(Context context, int id) {
		String key = context.getString(R.string.db_item_xml_key) + "_" + Integer.toString(id);
		// null when no item XML is stored under that id.
		return Android.storage(context).getString(key, null);
	}

} // class
