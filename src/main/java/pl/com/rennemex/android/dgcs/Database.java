/*
 * Names the SQLite tables and columns used for customers, documents, products and items, first as
 * flat constants and then regrouped per table in nested classes. Each nested class implements
 * BaseColumns, so it also inherits _ID and _COUNT, and every record ID constant resolves to that
 * same _ID column. Every table name has a matching backup table name with a _backup suffix.
 */
package pl.com.rennemex.android.dgcs;

import android.provider.BaseColumns;

@SuppressWarnings({"WeakerAccess", "unused", "SpellCheckingInspection"})
public final class Database {

    public static final String cust_table_name = "customers";
    public static final String cust_table_name_backup = "customers_backup";
    public static final String doc_exported = "doc_exported";
    // The four record ID constants are the same string, BaseColumns._ID, so a query joining these
    // tables has to qualify the column with its table name to avoid an ambiguous column reference.
    public static final String doc_record_id = BaseColumns._ID;
    public static final String cust_record_id = BaseColumns._ID;
    public static final String prod_record_id = BaseColumns._ID;
    public static final String item_record_id = BaseColumns._ID;
    public static final String doc_table_name = "documents";
    public static final String doc_table_name_backup = "documents_backup";
    // This is the column in the documents table that holds a customer ID, exposed as
    // Document.DocCustomerID.
    public static final String doc_cust_id = "doc_cust_id";
    public static final String doc_xml = "doc_xml";
    public static final String doc_number = "doc_number";
    public static final String doc_identifier = "doc_id";
    public static final String doc_type = "doc_type";
    public static final String doc_modified = "doc_modified";
    public static final String doc_key = "doc_key";
    public static final String cust_xml = "cust_xml";
    public static final String cust_modified = "cust_modified";
    public static final String cust_exported = "cust_exported";
    public static final String cust_name_upper = "cust_name_upper";
    public static final String cust_vat_id = "cust_vat_id";
    public static final String cust_name = "cust_name";
    public static final String prod_table_name = "products";
    public static final String prod_table_name_backup = "products_backup";
    public static final String item_table_name = "items";
    public static final String item_table_name_backup = "items_backup";
    public static final String prod_xml = "prod_xml";
    public static final String prod_exported = "prod_exported";
    public static final String prod_modified = "prod_modified";
    // prod_key holds the same string as doc_key, "doc_key", so Product.KEY and Document.KEY both
    // name a column called doc_key.
    public static final String prod_key = "doc_key";
    public static final String prod_name = "prod_name";
    public static final String prod_bar_code = "prod_bar_code";
    // The constant name ends in _id but the column it names is prod_ext_ident, so SQL should go
    // through the constant rather than a spelled-out name.
    public static final String prod_ext_id = "prod_ext_ident";
    public static final String prod_name_upper = "prod_name_upper";
    // Unlike the other all-lowercase column names, this one is the mixed-case item_XML. SQLite
    // matches column names case-insensitively, so the column still resolves.
    public static final String item_xml = "item_XML";
    public static final String item_store_id = "item_store_id";
    public static final String item_doc_id = "item_doc_id";

    // Product is declared final and the other three grouping classes abstract. Each holds only
    // static constants plus those inherited from BaseColumns.
    public static final class Product implements BaseColumns {
        public static final String TABLE_NAME = prod_table_name;
        public static final String TABLE_NAME_BACKUP = prod_table_name_backup;
        public static final String BARCODE = prod_bar_code;
        public static final String NAME = prod_name;
        public static final String EXT_ID = prod_ext_id;
        public static final String NAME_UPPER = prod_name_upper;
        public static final String XML = prod_xml;
        public static final String EXPORTED = prod_exported;
        public static final String MODIFIED = prod_modified;
        public static final String KEY = prod_key;
    }

    public abstract static class Item implements BaseColumns {
        public static final String TABLE_NAME = item_table_name;
        public static final String TABLE_NAME_BACKUP = item_table_name_backup;
        public static final String XML = item_xml;
        public static final String StoreID = item_store_id;
        public static final String DocID = item_doc_id;
        /**
         * CalcBasis is the only column here written as a literal rather than through a top-level
         * constant, so it has no flat Database counterpart.
         */
        public static final String CalcBasis = "item_calc_basis";
    }

    public abstract static class Customer implements BaseColumns {
        public static final String TABLE_NAME = cust_table_name;
        public static final String TABLE_NAME_BACKUP = cust_table_name_backup;
        public static final String VAT_ID = cust_vat_id;
        public static final String NAME = cust_name;
        public static final String NAME_UPPER = cust_name_upper;
        public static final String XML = cust_xml;
        public static final String EXPORTED = cust_exported;
        public static final String MODIFIED = cust_modified;
    }

    public abstract static class Document implements BaseColumns {
        public static final String TABLE_NAME = doc_table_name;
        public static final String TABLE_NAME_BACKUP = doc_table_name_backup;
        public static final String DocCustomerID = doc_cust_id;
        public static final String DocumentID = doc_identifier;
        public static final String DocNumber = doc_number;
        public static final String DocumentType = doc_type;
        public static final String XML = doc_xml;
        public static final String EXPORTED = doc_exported;
        public static final String MODIFIED = doc_modified;
        /**
         * This points at prod_key, whose value is doc_key, so KEY names the same column as the
         * top-level doc_key constant.
         */
        public static final String KEY = Database.prod_key;
    }
}
