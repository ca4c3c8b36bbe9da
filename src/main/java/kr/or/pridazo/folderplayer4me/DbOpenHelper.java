/*
 * Stores playlist rows (position, path, name, length, directory flag) in one SQLite table and
 * offers insert, update, delete and query calls on it. open() must run before any other method,
 * because it builds the SQLiteOpenHelper and puts the writable database into the static mDB that
 * every operation uses. Because mDB is static, all instances share whichever database was opened
 * last, and close() closes that shared handle. The inner helper builds the table from
 * DbColumns._CREATE on first use and drops and rebuilds it when the version changes.
 */
package kr.or.pridazo.folderplayer4me;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

public class DbOpenHelper {
    private static final String DATABASE_NAME = "myDB.db";
    private static final int DATABASE_VERSION = 1;
    /**
     * Static and public, so it is shared by all instances; it stays null until open() has run.
     */
    public static SQLiteDatabase mDB;
    private Context mContext = null;
    
    private DatabaseHelper mDBHelper;
    
    private class DatabaseHelper extends SQLiteOpenHelper{
        public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        // DB가 만들어지지 않았을 때만 호출이 된다.
        @Override
        public void onCreate(SQLiteDatabase db) {
            // Runs only when the database file has no schema yet, creating the single playlist
            // table.
            db.execSQL(DbColumns._CREATE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // A version change discards every stored row, because the table is dropped and then
            // built again empty.
            db.execSQL("DROP TABLE IF EXISTS " + DbColumns._TABLE_NAME);
            onCreate(db);
        }
        
    }
    
    public DbOpenHelper(Context context) {
        this.mContext = context;
    }
    
    // open this db
    public DbOpenHelper open() throws SQLException {
        // A new helper is built on every call, and the resulting database replaces the shared mDB.
        mDBHelper = new DatabaseHelper(mContext, DATABASE_NAME, null, DATABASE_VERSION);
        mDB = mDBHelper.getWritableDatabase();
        return this;
    }
    
    // db close
    public void close() {
        // Closes the shared handle, so other instances that rely on mDB lose it as well.
        mDB.close();
    }
    
    public long insertRow(int position_int, String file_path, String file_name, int time_length, int directory_int) {
        ContentValues values = new ContentValues();
        values.put(DbColumns.POSITION_INT, position_int);
        values.put(DbColumns.FILE_PATH, file_path);
        values.put(DbColumns.FILE_NAME, file_name);
        values.put(DbColumns.TIME_LENGTH, time_length);
        values.put(DbColumns.DIRECTORY_INT, directory_int);
        
        // Returns the new row id, or -1 if the insert fails; all five columns are NOT NULL, so
        // null strings cannot be stored.
        return mDB.insert(DbColumns._TABLE_NAME, null, values);
    }
    
    // update
    public boolean updateRow(long _id, int position_int, String file_path, String file_name, int time_length, int directory_int) {
        ContentValues values = new ContentValues();
        values.put(DbColumns.POSITION_INT, position_int);
        values.put(DbColumns.FILE_PATH, file_path);
        values.put(DbColumns.FILE_NAME, file_name);
        values.put(DbColumns.TIME_LENGTH, time_length);
        values.put(DbColumns.DIRECTORY_INT, directory_int);

        // The numeric id is put straight into the WHERE text; the result is true when at least one
        // row changed.
        return mDB.update(DbColumns._TABLE_NAME, values, DbColumns._ID + "=" + _id, null) > 0;
    }
    
    public boolean updateRow(int position_int, String file_path, String file_name, int time_length, int directory_int) {
        ContentValues values = new ContentValues();
        values.put(DbColumns.POSITION_INT, position_int);
        values.put(DbColumns.FILE_PATH, file_path);
        values.put(DbColumns.FILE_NAME, file_name);
        values.put(DbColumns.TIME_LENGTH, time_length);
        values.put(DbColumns.DIRECTORY_INT, directory_int);

        // Matches on position_int instead of _id, so every row with that position is rewritten
        // with the same values.
        return mDB.update(DbColumns._TABLE_NAME, values, DbColumns.POSITION_INT + "=" + position_int, null) > 0;
    }
    
    public boolean deleteAllRows() {
        // Returns false when the table was already empty, since no rows were deleted.
        return mDB.delete(DbColumns._TABLE_NAME, null, null) > 0;
    }
    
    public boolean deleteRowId(long _id) {
        return mDB.delete(DbColumns._TABLE_NAME, DbColumns._ID + "=" + _id, null) > 0;
    }
    
    public boolean deleteRowPosition(int position_int) {
        return mDB.delete(DbColumns._TABLE_NAME, DbColumns.POSITION_INT + "=" + position_int, null) > 0;
    }
    
    public Cursor getAllRows() {
        // No ORDER BY is given, so rows come back in whatever order SQLite returns them.
        return mDB.query(DbColumns._TABLE_NAME, null, null, null, null, null, null);
    }
    
    public Cursor getRow(long _id) {
        Cursor c = mDB.query(DbColumns._TABLE_NAME, null, DbColumns._ID + "=" + _id, null, null, null, null);
        // Moves to the first row only when there is a match; with no match the cursor stays before
        // the first row, so callers must check getCount().
        if (c != null && c.getCount() != 0)
            c.moveToFirst();
        return c;
    }

    public Cursor getMatchFileName(String file_name) {
        // The table name is written out and equals DbColumns._TABLE_NAME; the name is bound
        // through "?", and the returned cursor is not moved to a row.
        Cursor c = mDB.rawQuery("select * from playlist where file_name=?", new String[] { String.valueOf(file_name) });
        return c;
    }
    
    // helper with fixed name
    public final class DbColumns implements BaseColumns {
        // table
        public static final String _TABLE_NAME = "playlist";
        
        // position_int
        public static final String POSITION_INT = "position_int";
        
        // file_path
        public static final String FILE_PATH = "file_path";
        
        // file_name
        public static final String FILE_NAME = "file_name";
        
        // time_length
        public static final String TIME_LENGTH = "time_length";
        
        // directory_int
        public static final String DIRECTORY_INT = "directory_int";
        
        // SQL_CREATE Query
        public static final String _CREATE = "create table " + _TABLE_NAME
                + "(" + _ID + " integer primary key autoincrement, "
                + POSITION_INT + " int not null , " + FILE_PATH + " text not null , " + FILE_NAME + " text not null , "
                + TIME_LENGTH + " int not null , " + DIRECTORY_INT + " int not null "
                + ");";
    }
}
