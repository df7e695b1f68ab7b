/*
 * Serves the products, customers, documents and items tables to other apps through content URIs,
 * and offers a raw SQL path that only this app may use. Each CRUD method opens the shared
 * DatabaseAccess and maps the URI to a table with the matcher filled in onCreate. For a path
 * ending in a number, whereId and whereIdArgs narrow the statement to that _id. Writes then notify
 * the content resolver, and query tags its cursor with the request URI so that table observers see
 * later changes. onCreate must run before any other method, because it fills the matcher and
 * creates data.
 */
package pl.com.rennemex.android.mobile.free;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Binder;
import android.os.Process;
import android.text.TextUtils;
import android.support.annotation.NonNull;

import pl.com.rennemex.android.dgcs.DatabaseAccess;

/**
 * <p>This class is used for exchange of data between applications</p>
 * Gives access to products, customers, documents and document items,
 * and allows raw SELECT queries to this app alone.
 */
public class InvoiceContentProvider extends ContentProvider {
    /**
     * Authority under which the matcher routes every path, and the prefix of each table URI below.
     */
    public static final String AUTHORITY_DATABASESERVER = "pl.com.rennemex.android.mobile.free.infor";
    public static final String PACKAGE_DATABASESERVER   = "pl.com.rennemex.android.mobile.free";
    public static final String CONTENT_TYPE_INFOR       = "vnd.android.cursor.item/infor";
    /**
     * Match codes put the table in the tens digit and the path kind in the units digit: 0 for the
     * whole table and 1 for one row by _id. For example, 21 is a single customer.
     */
    public static final int    MATCH_PRODUCT_ALL        = 10;
    public static final int    MATCH_PRODUCT_SINGLE     = 11;
    public static final int    MATCH_CUSTOMER_ALL       = 20;
    public static final int    MATCH_CUSTOMER_SINGLE    = 21;
    public static final int    MATCH_DOCUMENT_ALL       = 30;
    public static final int    MATCH_DOCUMENT_SINGLE    = 31;
    public static final int    MATCH_DOCUMENT_ITEM_ALL  = 40;
    public static final int    MATCH_DOCUMENT_ITEM_SINGLE = 41;
    public static final int    MATCH_SELECT             = 100;
    public static final String CONTENT                  = "content://";
    public static final String TABLE_CUSTOMER           = CONTENT + AUTHORITY_DATABASESERVER + "/customers";
    public static final String TABLE_PRODUCT            = CONTENT + AUTHORITY_DATABASESERVER + "/products";
    public static final String TABLE_DOCUMENT           = CONTENT + AUTHORITY_DATABASESERVER + "/documents";
    public static final String TABLE_DOCUMENT_ITEM      = CONTENT + AUTHORITY_DATABASESERVER + "/items";
    /**
     * Parsed once so that callers can pass these URIs straight to a ContentResolver.
     */
    public static final Uri    TABLE_PRODUCT_URI        = Uri.parse(TABLE_PRODUCT);
    public static final Uri    TABLE_CUSTOMER_URI       = Uri.parse(TABLE_CUSTOMER);
    public static final Uri    TABLE_DOCUMENT_URI       = Uri.parse(TABLE_DOCUMENT);
    public static final Uri    TABLE_DOCUMENT_ITEM_URI  = Uri.parse(TABLE_DOCUMENT_ITEM);
    /**
     * The path segment of URI_SELECT; query treats the selection sent with it as a full SQL
     * statement.
     */
    public static final String REQUEST_SELECT           = "SELECT";
    public static final Uri    URI_SELECT               = Uri.parse(CONTENT + AUTHORITY_DATABASESERVER + "/" + REQUEST_SELECT);

    /**
     * Shared by all four CRUD methods and filled in onCreate; a path that is not registered
     * matches NO_MATCH and falls to each switch's default.
     */
    public final UriMatcher             uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    /**
     * Created in onCreate with the provider's context; every CRUD method calls open on it before
     * touching a table.
     */
    public DatabaseAccess               data;

    @Override
    public boolean onCreate ()
    {
        // "#" accepts only a numeric segment, so ContentUris.parseId in whereIdArgs sees digits on
        // every single-row match.
        uriMatcher.addURI(AUTHORITY_DATABASESERVER, "products",MATCH_PRODUCT_ALL);
        uriMatcher.addURI(AUTHORITY_DATABASESERVER, "products/#",MATCH_PRODUCT_SINGLE);
        uriMatcher.addURI(AUTHORITY_DATABASESERVER, "customers",MATCH_CUSTOMER_ALL);
        uriMatcher.addURI(AUTHORITY_DATABASESERVER, "customers/#",MATCH_CUSTOMER_SINGLE);
        uriMatcher.addURI(AUTHORITY_DATABASESERVER, "documents",MATCH_DOCUMENT_ALL);
        uriMatcher.addURI(AUTHORITY_DATABASESERVER, "documents/#",MATCH_DOCUMENT_SINGLE);
        uriMatcher.addURI(AUTHORITY_DATABASESERVER, "items",MATCH_DOCUMENT_ITEM_ALL);
        uriMatcher.addURI(AUTHORITY_DATABASESERVER, "items/#",MATCH_DOCUMENT_ITEM_SINGLE);
        uriMatcher.addURI(AUTHORITY_DATABASESERVER, REQUEST_SELECT,MATCH_SELECT);
        // Opened per call in the CRUD methods, not here.
        data = new DatabaseAccess(getContext());
        return true;
    }
    @Override
    public String getType (@NonNull Uri uri)
    {
        // Every path, whether a whole table or a single row, reports the same item type.
        return CONTENT_TYPE_INFOR;
    }
    @Override
    public Uri insert (@NonNull Uri uri, ContentValues values)
    {
        data.open(false);
        long result;
        switch (uriMatcher.match(uri)) {
            case MATCH_PRODUCT_ALL:
                // A collection path inserts with CONFLICT_FAIL, so a clash with an existing key is
                // not resolved. A single-row path uses CONFLICT_REPLACE, which replaces the
                // clashing row; the id in the path is not used, and the row comes from values
                // alone.
                result = data.insertWithOnConflict("products", null, values, SQLiteDatabase.CONFLICT_FAIL);
                break;
            case MATCH_PRODUCT_SINGLE:
                result = data.insertWithOnConflict("products", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                break;

            case MATCH_CUSTOMER_ALL:
                result = data.insertWithOnConflict("customers", null, values, SQLiteDatabase.CONFLICT_FAIL);
                break;
            case MATCH_CUSTOMER_SINGLE:
                result = data.insertWithOnConflict("customers", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                break;

            case MATCH_DOCUMENT_ALL:
                result = data.insertWithOnConflict("documents", null, values, SQLiteDatabase.CONFLICT_FAIL);
                break;
            case MATCH_DOCUMENT_SINGLE:
                result = data.insertWithOnConflict("documents", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                break;

            case MATCH_DOCUMENT_ITEM_ALL:
                result = data.insertWithOnConflict("items", null, values, SQLiteDatabase.CONFLICT_FAIL);
                break;
            case MATCH_DOCUMENT_ITEM_SINGLE:
                result = data.insertWithOnConflict("items", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                break;
            // An unknown path writes nothing and yields the id -1, which is appended to the
            // returned URI.
            default:
                result = -1;
            }

            // The new row id is appended to the URI exactly as it was given, and observers are
            // notified on the resulting path.
            uri = ContentUris.withAppendedId(uri, result);
            if (getContext() != null) {
                getContext().getContentResolver().notifyChange(uri, null);
            }
            return uri;
    }
    @Override
    public int delete (@NonNull Uri uri, String selection, String[] selectionArgs)
    {
        data.open(false);
        int result;
        switch (uriMatcher.match(uri)) {
            case MATCH_PRODUCT_ALL:
                // A whole-table path passes the caller's selection through unchanged; a null
                // selection is handed on as is.
                result = data.delete("products", selection, selectionArgs);
                break;
            case MATCH_PRODUCT_SINGLE:
                // A single-row path deletes only the row whose _id ends the URI, and only if the
                // caller's selection also matches it.
                result = data.delete("products", whereId(selection), whereIdArgs(uri, selectionArgs));
                break;

            case MATCH_CUSTOMER_ALL:
                result = data.delete("customers", selection, selectionArgs);
                break;
            case MATCH_CUSTOMER_SINGLE:
                result = data.delete("customers", whereId(selection), whereIdArgs(uri, selectionArgs));
                break;

            case MATCH_DOCUMENT_ALL:
                result = data.delete("documents", selection, selectionArgs);
                break;
            case MATCH_DOCUMENT_SINGLE:
                result = data.delete("documents", whereId(selection), whereIdArgs(uri, selectionArgs));
                break;

            case MATCH_DOCUMENT_ITEM_ALL:
                result = data.delete("items", selection,selectionArgs);
                break;
            case MATCH_DOCUMENT_ITEM_SINGLE:
                result = data.delete("items", whereId(selection), whereIdArgs(uri, selectionArgs));
                break;
            default:
                // An unknown path deletes nothing and reports 0 rows.
                result = 0;
        }

        // The notified path carries the number of deleted rows rather than a row id; it is a child
        // of the request path.
        uri = ContentUris.withAppendedId(uri, result);
        if (getContext() != null) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return result;
    }
    @Override
    public int update (@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        data.open(false);
        int result;
        switch (uriMatcher.match(uri)) {
            case MATCH_PRODUCT_ALL:
                // As in insert, a whole-table update fails on a constraint clash, while a
                // single-row update replaces the clashing row.
                result = data.updateWithOnConflict("products", values, selection,selectionArgs, SQLiteDatabase.CONFLICT_FAIL);
                break;
            case MATCH_PRODUCT_SINGLE:
                result = data.updateWithOnConflict("products", values, whereId(selection), whereIdArgs(uri, selectionArgs), SQLiteDatabase.CONFLICT_REPLACE);
                break;

            case MATCH_CUSTOMER_ALL:
                result = data.updateWithOnConflict("customers", values, selection,selectionArgs, SQLiteDatabase.CONFLICT_FAIL);
                break;
            case MATCH_CUSTOMER_SINGLE:
                result = data.updateWithOnConflict("customers", values, whereId(selection), whereIdArgs(uri, selectionArgs), SQLiteDatabase.CONFLICT_REPLACE);
                break;

            case MATCH_DOCUMENT_ALL:
                result = data.updateWithOnConflict("documents", values, selection,selectionArgs, SQLiteDatabase.CONFLICT_FAIL);
                break;
            case MATCH_DOCUMENT_SINGLE:
                result = data.updateWithOnConflict("documents", values, whereId(selection), whereIdArgs(uri, selectionArgs), SQLiteDatabase.CONFLICT_REPLACE);
                break;

            case MATCH_DOCUMENT_ITEM_ALL:
                result = data.updateWithOnConflict("items", values, selection,selectionArgs, SQLiteDatabase.CONFLICT_FAIL);
                break;
            case MATCH_DOCUMENT_ITEM_SINGLE:
                result = data.updateWithOnConflict("items", values, whereId(selection), whereIdArgs(uri, selectionArgs), SQLiteDatabase.CONFLICT_REPLACE);
                break;
            default:
                result = 0;
        }

        uri = ContentUris.withAppendedId(uri, result);
        if (getContext() != null) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return result;
    }
    @Override
    public Cursor query (@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        // Unlike the write methods, query opens data with true.
        data.open(true);
        // Stays null for a path that matches nothing, so the caller gets a null cursor.
        Cursor result = null;
        switch (uriMatcher.match(uri)) {
            case MATCH_PRODUCT_ALL:
                // The caller's projection is never passed on, so every column of the table comes
                // back.
                result = data.query("products", null, selection, selectionArgs, null,null,sortOrder);
                break;
            case MATCH_CUSTOMER_ALL:
                result = data.query("customers", null, selection, selectionArgs, null,null,sortOrder);
                break;
            case MATCH_DOCUMENT_ALL:
                result = data.query("documents", null, selection, selectionArgs, null,null,sortOrder);
                break;
            case MATCH_DOCUMENT_ITEM_ALL:
                result = data.query("items", null, selection, selectionArgs, null,null,sortOrder);
                break;
            case MATCH_PRODUCT_SINGLE:
                result = data.query("products", null, whereId(selection), whereIdArgs(uri, selectionArgs), null,null,sortOrder);
                break;
            case MATCH_CUSTOMER_SINGLE:
                result = data.query("customers", null, whereId(selection), whereIdArgs(uri, selectionArgs), null,null,sortOrder);
                break;
            case MATCH_DOCUMENT_SINGLE:
                result = data.query("documents", null, whereId(selection), whereIdArgs(uri, selectionArgs), null,null,sortOrder);
                break;
            case MATCH_DOCUMENT_ITEM_SINGLE:
                result = data.query("items", null, whereId(selection), whereIdArgs(uri, selectionArgs), null,null,sortOrder);
                break;
            case MATCH_SELECT:
                // Raw SQL is this app's own: another app reaches the tables through the paths above.
                if (Binder.getCallingUid() != Process.myUid())
                    throw new SecurityException(uri.toString());
                // Here the selection holds the whole SQL statement and selectionArgs fill its
                // placeholders.
                result = data.rawQuery(selection, selectionArgs);
                break;
        }
        // Tags the cursor with the request URI, so a notifyChange from insert, update or delete on
        // this path, or on a child of it, reaches the cursor.
        if (result != null && getContext() != null) {
            result.setNotificationUri(getContext().getContentResolver(), uri);
        }
        return result;
    }

    /** A single-record path is limited to the row whose _id it ends with, besides any selection. */
    private static String whereId(String selection)
    {
        // The caller's selection is wrapped in parentheses so that an OR inside it cannot widen
        // the match beyond the _id row. For example, "qty>? OR qty<?" becomes "_id=? AND (qty>? OR
        // qty<?)".
        return "_id=?" + (TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ")");
    }
    private static String[] whereIdArgs(Uri uri, String[] selectionArgs)
    {
        // The id takes slot 0, because "_id=?" is the first placeholder in whereId's clause. For
        // example, items/7 with ["3"] gives ["7","3"], and with null arguments it gives ["7"].
        String[] args = new String[1 + (selectionArgs == null ? 0 : selectionArgs.length)];
        args[0] = Long.toString(ContentUris.parseId(uri));
        if (selectionArgs != null)
            System.arraycopy(selectionArgs, 0, args, 1, selectionArgs.length);
        return args;
    }
}
