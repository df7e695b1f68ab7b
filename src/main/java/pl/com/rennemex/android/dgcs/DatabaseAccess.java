/*
 * Wraps one SQLiteDatabase handle taken from the DatabaseSchema singleton and forwards queries,
 * deletes, raw SQL, transactions and conflict-aware inserts and updates to it. Reads open the
 * handle read-only and writes open it writable on first use. The transaction, execSQL,
 * compiled-statement and insert/update-with-conflict calls do nothing, or return null or 0, until
 * some earlier call has opened it.
 */
package pl.com.rennemex.android.dgcs;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

public class DatabaseAccess {

    SQLiteDatabase db;
    final Context context;

    public DatabaseAccess(Context context) {

        this.context = context;
    }

    public void open(boolean readOnly) { db = readOnly ? DatabaseSchema.getInstance(context).getReadableDatabase() : DatabaseSchema.getInstance(context).getWritableDatabase(); }

    /**
     * This checks only whether a handle exists and is open, not its mode, so a handle first opened
     * read-only by query or rawQuery is reused unchanged by later update and delete calls.
     */
    public boolean isOpen() { return (db != null) && db.isOpen(); }

    public void update(String sql) {

        if (!isOpen())
            open(false);

        db.execSQL(sql);
    }

    public int delete(String table, String whereClause, String[] whereArgs) {

        if (!isOpen())
            open(false);

        return db.delete(table, whereClause, whereArgs);
    }


    // REMEMBER to close() after usage
    public SQLiteStatement getCompiledStatement(String statement) {

        return db == null ? null : db.compileStatement(statement);
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {

        if (!isOpen())
            open(true);

        return db.rawQuery(sql, selectionArgs);
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy) {

        if (!isOpen())
            open(true);

        return db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
    }

    public void beginTransaction() { if (isOpen()) db.beginTransaction(); }

    public void setTransactionSuccessful() { if (isOpen()) db.setTransactionSuccessful(); }

    public void execSQL(String sql) { if (isOpen()) db.execSQL(sql); }

    public void endTransaction() { if (isOpen()) db.endTransaction(); }

    /**
     * Unlike update and delete, this does not open the database. With no handle it returns 0,
     * which differs from the -1 that SQLiteDatabase returns when an insert fails.
     */
    public long insertWithOnConflict(String table, String nullColumnHack, ContentValues initialValues, int conflictAlgorithm) {

        return db == null ? 0 : db.insertWithOnConflict(table, nullColumnHack, initialValues, conflictAlgorithm);
    }

    public int updateWithOnConflict(String table, ContentValues values, String whereClause, String[] whereArgs, int conflictAlgorithm) {

        return db == null ? 0 : db.updateWithOnConflict(table, values, whereClause, whereArgs, conflictAlgorithm);
    }
}
