/*
 * Wraps a single SQLite database holding two tables, stored markers and pending marker updates,
 * named by BMContract. The constructor opens or creates the database through DatabaseHelper and
 * compiles a shared statement that reads the highest marker sync counter. Writes go through
 * marker2ContentValues or markerUpdate2ContentValues and SQLite replace, so a row with the same
 * unique uuid is overwritten instead of duplicated. Reads build objects from cursors with
 * markerFromCursor and markerUpdateFromCursor, which look up columns by name. Every method uses
 * the database handle directly, so callers depend on the constructor having opened it.
 */
package ru.lanvivan.reader.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import ru.lanvivan.reader.data.Marker;
import ru.lanvivan.reader.data.MarkerUpdate;
import ru.lanvivan.reader.logger.Logger;

public class BMDatabase {

    public static final String TAG = "BMDatabase";
    /**
     * Used for the open failure and for verbose cursor output in getMarkersForItemUuid.
     */
    private static final Logger logger = Logger.getLogger(BMDatabase.class);

    /**
     * Set once in the constructor and null when opening failed; every method after that
     * dereferences it directly.
     */
    private SQLiteDatabase db;

    private static final String DATABASE_NAME = "lanvivan.db";
    /**
     * Raising this number makes onUpgrade drop and recreate both tables, discarding every stored
     * row.
     */
    private static final int DATABASE_VERSION = 4;

    /**
     * Static, so it is compiled by the first instance that opens the database and then reused by
     * every later instance.
     */
    private static SQLiteStatement getMarkerSyncCounterQuery;

    private static final String TEXT_TYPE = " TEXT";
    private static final String INT_TYPE = " INTEGER";
    private static final String REAL_TYPE = " REAL";
    private static final String PRIMARY_ID_TYPE = " INTEGER PRIMARY KEY";
    private static final String UNIQUE = " UNIQUE";
    private static final String COMMA_SEP = ",";
    /**
     * The uuid column is UNIQUE, which is what lets insertOrReplaceMarker overwrite an existing
     * marker by uuid.
     */
    private static final String SQL_CREATE_MARKER = "CREATE TABLE " + BMContract.Marker.TABLE_NAME + " (" +
            BMContract.Marker._ID + PRIMARY_ID_TYPE + COMMA_SEP +
            BMContract.Marker.COLUMN_NAME_UUID + TEXT_TYPE + UNIQUE + COMMA_SEP +
            BMContract.Marker.COLUMN_NAME_ITEM_UUID + TEXT_TYPE + COMMA_SEP +
            BMContract.Marker.COLUMN_NAME_DOC_UUID + TEXT_TYPE + COMMA_SEP +
            BMContract.Marker.COLUMN_NAME_STATE + TEXT_TYPE + COMMA_SEP +
            BMContract.Marker.COLUMN_NAME_ACCESS + TEXT_TYPE + COMMA_SEP +
            BMContract.Marker.COLUMN_NAME_START_NODE_XPATH + TEXT_TYPE + COMMA_SEP +
            BMContract.Marker.COLUMN_NAME_START_NODE_OFFSET + INT_TYPE + COMMA_SEP +
            BMContract.Marker.COLUMN_NAME_FINISH_NODE_XPATH + TEXT_TYPE + COMMA_SEP +
            BMContract.Marker.COLUMN_NAME_FINISH_NODE_OFFSET + INT_TYPE + COMMA_SEP +
            BMContract.Marker.COLUMN_NAME_KIND + TEXT_TYPE + COMMA_SEP +
            BMContract.Marker.COLUMN_NAME_CONTENT + TEXT_TYPE + COMMA_SEP +
            BMContract.Marker.COLUMN_NAME_COMMENT + TEXT_TYPE + COMMA_SEP +
            BMContract.Marker.COLUMN_NAME_COLOR + TEXT_TYPE + COMMA_SEP +
            BMContract.Marker.COLUMN_NAME_CREATED_AT + INT_TYPE + COMMA_SEP +
            BMContract.Marker.COLUMN_NAME_UPDATED_AT + INT_TYPE + COMMA_SEP +
            BMContract.Marker.COLUMN_NAME_SYNC_COUNTER + INT_TYPE + " )";


    /**
     * marker_uuid is UNIQUE, so storing a second update for the same marker replaces the first.
     */
    private static final String SQL_CREATE_MARKER_UPDATES = "CREATE TABLE " + BMContract.MarkerUpdate.TABLE_NAME + " (" +
            BMContract.MarkerUpdate._ID + PRIMARY_ID_TYPE + COMMA_SEP +
            BMContract.MarkerUpdate.COLUMN_NAME_MARKER_UUID + TEXT_TYPE + UNIQUE + COMMA_SEP +
            BMContract.MarkerUpdate.COLUMN_NAME_ITEM_UUID + TEXT_TYPE + COMMA_SEP +
            BMContract.MarkerUpdate.COLUMN_NAME_START_NODE_XPATH + TEXT_TYPE + COMMA_SEP +
            BMContract.MarkerUpdate.COLUMN_NAME_START_NODE_OFFSET + INT_TYPE + COMMA_SEP +
            BMContract.MarkerUpdate.COLUMN_NAME_FINISH_NODE_XPATH + TEXT_TYPE + COMMA_SEP +
            BMContract.MarkerUpdate.COLUMN_NAME_FINISH_NODE_OFFSET + INT_TYPE + COMMA_SEP +
            BMContract.MarkerUpdate.COLUMN_NAME_KIND + TEXT_TYPE + COMMA_SEP +
            BMContract.MarkerUpdate.COLUMN_NAME_CONTENT + TEXT_TYPE + COMMA_SEP +
            BMContract.MarkerUpdate.COLUMN_NAME_COMMENT + TEXT_TYPE + COMMA_SEP +
            BMContract.MarkerUpdate.COLUMN_NAME_COLOR + INT_TYPE + COMMA_SEP +
            BMContract.MarkerUpdate.COLUMN_NAME_IS_REMOVED + INT_TYPE + " )";


    /**
     * IF EXISTS lets onUpgrade run even when a table was never created.
     */
    private static final String SQL_DELETE_MARKER = "DROP TABLE IF EXISTS " + BMContract.Marker.TABLE_NAME;
    private static final String SQL_DELETE_MARKER_UPDATES = "DROP TABLE IF EXISTS " + BMContract.MarkerUpdate.TABLE_NAME;

    static class DatabaseHelper extends SQLiteOpenHelper {
        public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Neither table references the other, so the creation order has no effect.
            db.execSQL(SQL_CREATE_MARKER_UPDATES);
            db.execSQL(SQL_CREATE_MARKER);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Ignores oldVersion and newVersion: every upgrade drops both tables and rebuilds them
            // empty.
            db.execSQL(SQL_DELETE_MARKER_UPDATES);
            db.execSQL(SQL_DELETE_MARKER);
            onCreate(db);
        }
    }

    public BMDatabase(Context context) {
        DatabaseHelper databaseHelper = new DatabaseHelper(context, DATABASE_NAME, null, DATABASE_VERSION);
        try {
            // Creates the database on first use or upgrades it when DATABASE_VERSION changed,
            // running the helper callbacks above.
            db = databaseHelper.getWritableDatabase();
            if (db != null) {
                if (getMarkerSyncCounterQuery == null) {
                    // Compiles "select MAX(sync_counter) from marker;" once, because later
                    // instances find it already set.
                    getMarkerSyncCounterQuery = db.compileStatement(String.format("select MAX(%s) from %s;", BMContract.Marker.COLUMN_NAME_SYNC_COUNTER, BMContract.Marker.TABLE_NAME));
                }
            }

        } catch (SQLiteException ex) {
            // the database stays unavailable
            db = null;
            logger.error("Database Opening exception", ex);
        }
    }

    public long insertMarkerUpdate(MarkerUpdate markerUpdate) {
        ContentValues initialValues = markerUpdate2ContentValues(markerUpdate);
        // replace runs INSERT OR REPLACE, so a conflict on marker_uuid deletes the old row and
        // inserts this one; -1 signals failure and becomes an SQLException.
        long rowID = db.replace(BMContract.MarkerUpdate.TABLE_NAME, null, initialValues);

        if (rowID < 0) {
            throw new SQLException("Failed to insert row with " + markerUpdate.toString());
        }
        return rowID;
    }

    /**
     * kind must be non-null because its string form is stored; the boolean isRemoved is read back
     * as any integer above 0.
     */
    private ContentValues markerUpdate2ContentValues(MarkerUpdate markerUpdate) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(BMContract.MarkerUpdate.COLUMN_NAME_ITEM_UUID, markerUpdate.itemUuid);
        initialValues.put(BMContract.MarkerUpdate.COLUMN_NAME_MARKER_UUID, markerUpdate.markerUuid);
        initialValues.put(BMContract.MarkerUpdate.COLUMN_NAME_START_NODE_XPATH, markerUpdate.startNodeXpath);
        initialValues.put(BMContract.MarkerUpdate.COLUMN_NAME_START_NODE_OFFSET, markerUpdate.startNodeOffset);
        initialValues.put(BMContract.MarkerUpdate.COLUMN_NAME_FINISH_NODE_XPATH, markerUpdate.finishNodeXpath);
        initialValues.put(BMContract.MarkerUpdate.COLUMN_NAME_FINISH_NODE_OFFSET, markerUpdate.finishNodeOffset);
        initialValues.put(BMContract.MarkerUpdate.COLUMN_NAME_KIND, markerUpdate.kind.toString());
        initialValues.put(BMContract.MarkerUpdate.COLUMN_NAME_CONTENT, markerUpdate.content);
        initialValues.put(BMContract.MarkerUpdate.COLUMN_NAME_COMMENT, markerUpdate.comment);
        initialValues.put(BMContract.MarkerUpdate.COLUMN_NAME_COLOR, markerUpdate.color);
        initialValues.put(BMContract.MarkerUpdate.COLUMN_NAME_IS_REMOVED, markerUpdate.isRemoved);
        return initialValues;
    }

    public Cursor queryMarkerUpdates(String selection, String[] selectionArgs, String sortOrder) {
        String orderBy;
        // A null or empty sortOrder falls back to insertion order, e.g. rows with _id 3, 1, 2 come
        // back as 1, 2, 3.
        if (TextUtils.isEmpty(sortOrder)) {
            orderBy = BMContract.MarkerUpdate._ID + " ASC";
        } else {
            orderBy = sortOrder;
        }
        // A null column list returns every column; the caller owns the cursor and must close it.
        return db.query(BMContract.MarkerUpdate.TABLE_NAME, null, selection, selectionArgs, null, null, orderBy);
    }

    private long deleteMarkerUpdates(String whereClause, String[] whereArgs) {
        // Returns the number of rows deleted, as reported by SQLite.
        return db.delete(BMContract.MarkerUpdate.TABLE_NAME, whereClause, whereArgs);
    }

    public long deleteMarkerUpdate(MarkerUpdate markerUpdate){
        // A negative id means the update was never read from the table, so it returns 0 without
        // querying; id 42 gives the clause _id='42'.
        return markerUpdate.id < 0 ? 0 : deleteMarkerUpdates(String.format("%s='%d'", BMContract.MarkerUpdate._ID, markerUpdate.id), null);
    }

    public long insertOrReplaceMarker(Marker marker) {
        ContentValues initialValues = marker2ContentValues(marker);
        // Same replace semantics as insertMarkerUpdate, keyed on the unique marker uuid.
        long rowID = db.replace(BMContract.Marker.TABLE_NAME, null, initialValues);
        if (rowID < 0) {
            throw new SQLException("Failed to insert row with " + marker.toString());
        }
        return rowID;
    }

    private ContentValues marker2ContentValues(Marker marker) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(BMContract.Marker.COLUMN_NAME_UUID, marker.uuid);
        initialValues.put(BMContract.Marker.COLUMN_NAME_ITEM_UUID, marker.itemUuid);
        initialValues.put(BMContract.Marker.COLUMN_NAME_DOC_UUID, marker.documentUuid);
        // state, access and kind must be non-null because their string forms are stored;
        // markerFromCursor parses them back with fromString.
        initialValues.put(BMContract.Marker.COLUMN_NAME_STATE, marker.state.toString());
        initialValues.put(BMContract.Marker.COLUMN_NAME_ACCESS, marker.access.toString());
        initialValues.put(BMContract.Marker.COLUMN_NAME_START_NODE_XPATH, marker.startNodeXpath);
        initialValues.put(BMContract.Marker.COLUMN_NAME_START_NODE_OFFSET, marker.startNodeOffset);
        initialValues.put(BMContract.Marker.COLUMN_NAME_FINISH_NODE_XPATH, marker.finishNodeXpath);
        initialValues.put(BMContract.Marker.COLUMN_NAME_FINISH_NODE_OFFSET, marker.finishNodeOffset);
        initialValues.put(BMContract.Marker.COLUMN_NAME_KIND, marker.kind.toString());
        initialValues.put(BMContract.Marker.COLUMN_NAME_CONTENT, marker.content);
        initialValues.put(BMContract.Marker.COLUMN_NAME_COMMENT, marker.comment);
        initialValues.put(BMContract.Marker.COLUMN_NAME_COLOR, marker.color);
        initialValues.put(BMContract.Marker.COLUMN_NAME_CREATED_AT, marker.createdAt);
        initialValues.put(BMContract.Marker.COLUMN_NAME_UPDATED_AT, marker.updatedAt);
        // A syncCounter of -1 or lower leaves the column out, so the replaced row gets NULL there,
        // and MAX in getMarkerSyncCounter ignores NULL values.
        if (marker.syncCounter > -1) {
            initialValues.put(BMContract.Marker.COLUMN_NAME_SYNC_COUNTER, marker.syncCounter);
        }
        return initialValues;
    }

    public long deleteMarker(Marker marker) {
        // A null marker deletes nothing and returns 0.
        return marker == null? 0 : deleteMarkerByUuid(marker.uuid);
    }

    /**
     * Delete markers by markerUuid
     * @return count of deleted markers.
     */
    public long deleteMarkerByUuid(String markerUuid) {
        if (markerUuid == null) {
            return 0;
        }
        // The uuid is bound as an argument instead of being formatted into the clause.
        String whereClause = String.format("(%s=?)", BMContract.Marker.COLUMN_NAME_UUID);

        return db.delete(BMContract.Marker.TABLE_NAME, whereClause, new String[]{markerUuid});
    }

    public long getMarkerSyncCounter() {
        // Runs the statement compiled in the constructor and returns the largest stored sync
        // counter.
        return getMarkerSyncCounterQuery.simpleQueryForLong();
    }

    public List<Marker> getMarkersForItemUuid(String itemUuid) {
        List<Marker> dst = new ArrayList<Marker>();
        // Reads all columns of markers whose item_uuid matches, binding the uuid as an argument.
        Cursor c = db.query(BMContract.Marker.TABLE_NAME, null, String.format("%s = ?", BMContract.Marker.COLUMN_NAME_ITEM_UUID), new String[]{itemUuid}, null, null, null);
        logger.verbose(c.toString());
        try {
            while (c.moveToNext()) {
                dst.add(markerFromCursor(c));
            }
        } catch (Exception e){
            e.printStackTrace();
        } finally {
            c.close();
        }
        return dst;
    }

    /**
     * Finds each column by name, so column order in the cursor does not matter, but every Marker
     * column must be present.
     */
    public static Marker markerFromCursor(Cursor c) {
        Marker marker = new Marker();
        marker.uuid = c.getString(c.getColumnIndex(BMContract.Marker.COLUMN_NAME_UUID));
        marker.itemUuid = c.getString(c.getColumnIndex(BMContract.Marker.COLUMN_NAME_ITEM_UUID));
        marker.documentUuid = c.getString(c.getColumnIndex(BMContract.Marker.COLUMN_NAME_DOC_UUID));
        marker.state = Marker.State.fromString(c.getString(c.getColumnIndex(BMContract.Marker.COLUMN_NAME_STATE)));
        marker.access = Marker.Access.fromString(c.getString(c.getColumnIndex(BMContract.Marker.COLUMN_NAME_ACCESS)));
        marker.startNodeXpath = c.getString(c.getColumnIndex(BMContract.Marker.COLUMN_NAME_START_NODE_XPATH));
        marker.startNodeOffset = c.getInt(c.getColumnIndex(BMContract.Marker.COLUMN_NAME_START_NODE_OFFSET));
        marker.finishNodeXpath = c.getString(c.getColumnIndex(BMContract.Marker.COLUMN_NAME_FINISH_NODE_XPATH));
        marker.finishNodeOffset = c.getInt(c.getColumnIndex(BMContract.Marker.COLUMN_NAME_FINISH_NODE_OFFSET));
        marker.kind = Marker.Kind.fromString(c.getString(c.getColumnIndex(BMContract.Marker.COLUMN_NAME_KIND)));
        marker.content = c.getString(c.getColumnIndex(BMContract.Marker.COLUMN_NAME_CONTENT));
        marker.comment = c.getString(c.getColumnIndex(BMContract.Marker.COLUMN_NAME_COMMENT));
        marker.color = c.getInt(c.getColumnIndex(BMContract.Marker.COLUMN_NAME_COLOR));
        marker.createdAt = c.getLong(c.getColumnIndex(BMContract.Marker.COLUMN_NAME_CREATED_AT));
        marker.updatedAt = c.getLong(c.getColumnIndex(BMContract.Marker.COLUMN_NAME_UPDATED_AT));
        marker.syncCounter = c.getLong(c.getColumnIndex(BMContract.Marker.COLUMN_NAME_SYNC_COUNTER));

        return marker;
    }

    public static MarkerUpdate markerUpdateFromCursor(Cursor c) {
        MarkerUpdate markerUpdate = new MarkerUpdate();
        // The row id read here is what deleteMarkerUpdate later uses to delete this row.
        markerUpdate.id = c.getInt(c.getColumnIndex(BMContract.MarkerUpdate._ID));
        markerUpdate.markerUuid = c.getString(c.getColumnIndex(BMContract.MarkerUpdate.COLUMN_NAME_MARKER_UUID));
        markerUpdate.itemUuid = c.getString(c.getColumnIndex(BMContract.MarkerUpdate.COLUMN_NAME_ITEM_UUID));
        markerUpdate.startNodeXpath = c.getString(c.getColumnIndex(BMContract.MarkerUpdate.COLUMN_NAME_START_NODE_XPATH));
        markerUpdate.startNodeOffset = c.getInt(c.getColumnIndex(BMContract.MarkerUpdate.COLUMN_NAME_START_NODE_OFFSET));
        markerUpdate.finishNodeXpath = c.getString(c.getColumnIndex(BMContract.MarkerUpdate.COLUMN_NAME_FINISH_NODE_XPATH));
        markerUpdate.finishNodeOffset = c.getInt(c.getColumnIndex(BMContract.MarkerUpdate.COLUMN_NAME_FINISH_NODE_OFFSET));
        markerUpdate.kind = Marker.Kind.fromString(c.getString(c.getColumnIndex(BMContract.MarkerUpdate.COLUMN_NAME_KIND)));
        markerUpdate.content = c.getString(c.getColumnIndex(BMContract.MarkerUpdate.COLUMN_NAME_CONTENT));
        markerUpdate.comment = c.getString(c.getColumnIndex(BMContract.MarkerUpdate.COLUMN_NAME_COMMENT));
        markerUpdate.color = c.getInt(c.getColumnIndex(BMContract.MarkerUpdate.COLUMN_NAME_COLOR));
        // Stored as an integer, so any value above 0 counts as removed.
        markerUpdate.isRemoved = c.getInt(c.getColumnIndex(BMContract.MarkerUpdate.COLUMN_NAME_IS_REMOVED)) > 0;

        return markerUpdate;
    }

    public List<Marker> getMarkersForDocUuid(String docUuid) {
        List<Marker> dst = new ArrayList<Marker>();
        // Unlike getMarkersForItemUuid, a failure while reading rows reaches the caller after the
        // cursor is closed.
        Cursor c = db.query(BMContract.Marker.TABLE_NAME, null, String.format("%s = ?", BMContract.Marker.COLUMN_NAME_DOC_UUID), new String[]{docUuid}, null, null, null);
        try {
            while (c.moveToNext()) {
                dst.add(markerFromCursor(c));
            }
        } finally {
            c.close();
        }
        return dst;
    }

    public void clearDatabase(){
        // Deletes every row from both tables but keeps the tables and the schema version.
        db.delete(BMContract.Marker.TABLE_NAME, null, null);
        db.delete(BMContract.MarkerUpdate.TABLE_NAME, null, null);
    }
}
