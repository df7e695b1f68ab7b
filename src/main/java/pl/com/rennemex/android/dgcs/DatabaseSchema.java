/*
 * Keeps one SQLiteOpenHelper for the process, created lazily from the application context, and
 * builds four tables the first time the database file is opened: products, customers, documents
 * and document items. Each table gets an autoincrement _ID key and keeps the whole record as XML
 * text beside the columns it is searched or linked by. Table and column names all come from the
 * Database contract class, so a rename there changes the schema created here.
 */
package pl.com.rennemex.android.dgcs;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

/**
 * The SQLite database behind InvoiceContentProvider: one instance for the whole app.
 */
public class DatabaseSchema extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "dgcs.mobile.db";
    /**
     * Passed to SQLiteOpenHelper: onCreate runs only when no database file of this name exists
     * yet, and raising the number makes the framework call onUpgrade on the existing file instead.
     */
    public static final int DATABASE_VERSION = 1;

    private static DatabaseSchema instance = null;

    /**
     * synchronized so that two threads arriving together on first use cannot each build a helper;
     * the application context is kept instead of the caller's, so a passed-in activity is not held
     * for the life of the process.
     */
    public static synchronized DatabaseSchema getInstance(Context context) {
        if (instance == null)
            instance = new DatabaseSchema(context.getApplicationContext());
        return instance;
    }

    private DatabaseSchema(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Shared key prefix that ends in a comma and a space, so the first column definition can
        // follow it directly.
        final String key = BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, ";
        db.execSQL("CREATE TABLE " + Database.Product.TABLE_NAME + " (" + key
                + Database.Product.XML + " TEXT, " + Database.Product.NAME + " TEXT, " + Database.Product.NAME_UPPER + " TEXT, "
                + Database.Product.EXT_ID + " TEXT, " + Database.Product.BARCODE + " TEXT, " + Database.Product.KEY + " TEXT, "
                + Database.Product.MODIFIED + " TEXT, " + Database.Product.EXPORTED + " TEXT)");
        db.execSQL("CREATE TABLE " + Database.Customer.TABLE_NAME + " (" + key
                + Database.Customer.XML + " TEXT, " + Database.Customer.NAME + " TEXT, " + Database.Customer.NAME_UPPER + " TEXT, "
                + Database.Customer.VAT_ID + " TEXT, " + Database.Customer.MODIFIED + " TEXT, " + Database.Customer.EXPORTED + " TEXT)");
        // DocumentType and DocCustomerID are declared INTEGER, unlike the TEXT columns around
        // them, and the item table below does the same with StoreID and DocID.
        db.execSQL("CREATE TABLE " + Database.Document.TABLE_NAME + " (" + key
                + Database.Document.XML + " TEXT, " + Database.Document.DocNumber + " TEXT, " + Database.Document.DocumentID + " TEXT, "
                + Database.Document.DocumentType + " INTEGER, " + Database.Document.DocCustomerID + " INTEGER, " + Database.Document.KEY + " TEXT, "
                + Database.Document.MODIFIED + " TEXT, " + Database.Document.EXPORTED + " TEXT)");
        db.execSQL("CREATE TABLE " + Database.Item.TABLE_NAME + " (" + key
                + Database.Item.XML + " TEXT, " + Database.Item.StoreID + " INTEGER, " + Database.Item.DocID + " INTEGER, "
                + Database.Item.CalcBasis + " TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
