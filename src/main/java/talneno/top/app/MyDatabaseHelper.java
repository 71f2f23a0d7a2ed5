/*
 * Stores string values under string keys in one SQLite table, one row per key. saveToSQLite writes
 * or replaces the row for a key, and loadFromSQLite reads it back. On the normal path each call
 * opens the database through the helper and closes it before returning. Every method swallows any
 * exception it hits.
 */
package talneno.top.app;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MyDatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "my_database";
    private static final String TABLE_NAME = "user_storage";
    private static final String COLUMN_KEY = "name";
    private static final String COLUMN_VALUE = "value";

    public MyDatabaseHelper(Context context) {
        // Version 1. Raising this number makes SQLiteOpenHelper call onUpgrade, which drops and
        // recreates the table and loses the stored pairs.
        super(context, DATABASE_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            // The key column is the primary key, so the table holds at most one row per key; the
            // replace behaviour in saveToSQLite depends on this.
            String createTableQuery = "CREATE TABLE " + TABLE_NAME + " (" +
                    COLUMN_KEY + " TEXT PRIMARY KEY," +
                    COLUMN_VALUE + " TEXT" +
                    ")";
            db.execSQL(createTableQuery);
        } catch (Exception ignored) {

        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        try {
            // Drops all stored data instead of migrating it; onCreate then rebuilds the empty
            // table.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
            onCreate(db);
        } catch (Exception ignored) {

        }
    }

    public void saveToSQLite(String key, String value) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(COLUMN_KEY, key);
            values.put(COLUMN_VALUE, value);
            // CONFLICT_REPLACE removes any row with the same key before inserting. For example,
            // saving ("a","1") and then ("a","2") leaves one row, and loadFromSQLite("a") returns
            // "2".
            db.insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            db.close();
        } catch (Exception ignored) {

        }
    }

    public String loadFromSQLite(String key) {
        try {
            // A key with no row yields "" rather than null. Null is returned only when an
            // exception is caught.
            String value = "";
            SQLiteDatabase db = getReadableDatabase();
            String selection = COLUMN_KEY + " = ?";
            String[] selectionArgs = { key };
            Cursor cursor = db.query(TABLE_NAME, new String[] { COLUMN_VALUE }, selection, selectionArgs, null, null, null);
            if (cursor.moveToFirst()) {
                value = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_VALUE));
            }
            cursor.close();
            db.close();
            return value;
        } catch (Exception ignored) {
            return null;
        }
    }
}
