/*
 * Stores per-item listening positions in a SQLite table keyed by item id, with one row per id. A
 * single shared instance comes from getInstance. openDb must run before any read, write or reset,
 * because every query uses the db field it sets, and closeDb clears that field again. Writes run
 * on a new background thread and keep the largest position stored so far as the furthest position.
 * Reads map each row's four columns into OnDemandInfo objects.
 */
package com.renvolia.framework.player;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.renvolia.framework.utils.Log;

/**
 * On Demand information object used to store and retrieve users listening positions within on
 * demand content.
 */

public class OnDemandInfoManager extends SQLiteOpenHelper {
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade the next time an older database is
     * opened.
     */
    private static final int DATABASE_VERSION = 3;

    /**
     * Databases at or below this version lack the furthest-position column and are migrated in
     * place rather than rebuilt.
     */
    private static final int DATABASE_ORIGINAL_VERSION = 2;

    private static final String DATABASE_NAME = "on_demand_info";

    private static final String TABLE_ON_DEMAND_INFO = "on_demand_info";

    private static final String KEY_ON_DEMAND_URL = "on_demand_url";

    private static final String KEY_ON_DEMAND_POSITION = "on_demand_position";

    private static final String KEY_ON_DEMAND_DURATION = "on_demand_duration";

    private static final String KEY_ON_DEMAND_FURTHEST_POSITION = "on_demand_furthest_position";

    /**
     * Created on the first getInstance call and reused after that, whatever Context later calls
     * pass.
     */
    private static OnDemandInfoManager instance = null;

    public static OnDemandInfoManager getInstance(Context context) {
        if (instance == null) {
            instance = new OnDemandInfoManager(context);
        }

        return instance;
    }

    // Database Handler
    private SQLiteDatabase db;

    /**
     * Instantiates a new on demand info manager.
     *
     * @param context the context
     */
    public OnDemandInfoManager(final Context context) {
        super(context, DATABASE_NAME, null /* FACTORY */, DATABASE_VERSION);
    }

    /**
     * Opens the writable database once; later calls keep the existing handle.
     */
    public void openDb() {
        if (db == null)
            db = getWritableDatabase();
    }

    public void closeDb() {
        if (db != null) {
            db.close();
            db = null;
        }
    }

    /**
     * On create.
     *
     * @param db the database
     */
    @Override
    public void onCreate(final SQLiteDatabase db) {
        // The column order here (id, position, duration, furthest position) is what the
        // index-based cursor reads in both getOnDemandInfo methods rely on.
        final String onDemandInfoCreateSql = "CREATE TABLE " + TABLE_ON_DEMAND_INFO + "("
                + KEY_ON_DEMAND_URL + " STRING PRIMARY KEY," + KEY_ON_DEMAND_POSITION + " INTEGER,"
                + KEY_ON_DEMAND_DURATION + " INTEGER," + KEY_ON_DEMAND_FURTHEST_POSITION
                + " INTEGER" + ")";
        db.execSQL(onDemandInfoCreateSql);
    }

    /**
     * On upgrade.
     *
     * @param db         the database
     * @param oldVersion the old version
     * @param newVersion the new version
     */
    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        // Add the furthest position column to old tables, otherwise recreate the table
        if (oldVersion <= DATABASE_ORIGINAL_VERSION) {
            // Example: a version 2 database gains the column, with existing rows set to 0. The
            // column is appended last, so cursor index 3 still reads it.
            db.execSQL("ALTER TABLE " + TABLE_ON_DEMAND_INFO + " ADD COLUMN "
                    + KEY_ON_DEMAND_FURTHEST_POSITION + " INTEGER DEFAULT 0");
        } else {
            // Versions above the original are rebuilt from scratch, so their saved rows are lost.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_ON_DEMAND_INFO);
            onCreate(db);
        }
    }

    /**
     * Adds or updates the on demand info.
     *
     * @param id       the id
     * @param position the position
     * @param duration the duration
     */
    public void updateOnDemandInfo(
            final String id,
            final int position,
            final int duration) {
        // Runs off the caller's thread, so the write is not finished when this method returns, and
        // any error is only logged.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    OnDemandInfo currentInfo = getOnDemandInfo(id);
                    final ContentValues values = new ContentValues();
                    values.put(KEY_ON_DEMAND_URL, id);
                    values.put(KEY_ON_DEMAND_POSITION, position);
                    values.put(KEY_ON_DEMAND_DURATION, duration);

                    // Example: with a stored furthest position of 300, a new position of 120 keeps
                    // 300, while 450 stores 450. With no stored row, the position becomes the
                    // furthest.
                    if (currentInfo != null && position <= currentInfo.furthestPosition) {
                        values.put(KEY_ON_DEMAND_FURTHEST_POSITION, currentInfo.furthestPosition);
                    } else {
                        values.put(KEY_ON_DEMAND_FURTHEST_POSITION, position);
                    }

                    // Because the id column is the primary key, CONFLICT_REPLACE swaps out any
                    // existing row with the same id.
                    db.insertWithOnConflict(TABLE_ON_DEMAND_INFO, null, values, SQLiteDatabase.CONFLICT_REPLACE);
                } catch (final Exception e) {
                    Log.e("Exception: " + e.getMessage());
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Gets the on demand info.
     *
     * @return the on demand info
     */
    public OnDemandInfo[] getOnDemandInfo() {
        OnDemandInfo[] onDemandInfo = null;
        try {
            final String selectQuery = "SELECT * FROM " + TABLE_ON_DEMAND_INFO;
            final Cursor cursor = db.rawQuery(selectQuery, null);
            // The array is sized from the row count, so an empty table gives an empty array, while
            // any exception gives null.
            onDemandInfo = new OnDemandInfo[cursor.getCount()];
            if (cursor.moveToFirst()) {
                int onDemandIdx = 0;
                do {
                    onDemandInfo[onDemandIdx] = new OnDemandInfo();
                    onDemandInfo[onDemandIdx].id = cursor.getString(0);
                    onDemandInfo[onDemandIdx].position = cursor.getInt(1);
                    onDemandInfo[onDemandIdx].duration = cursor.getInt(2);
                    onDemandInfo[onDemandIdx].furthestPosition = cursor.getInt(3);
                    onDemandIdx++;
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (final Exception e) {
            Log.e("Exception: " + e.getMessage());
            e.printStackTrace();
            onDemandInfo = null;
        }
        return onDemandInfo;
    }

    /**
     * Gets the on demand info.
     *
     * @param id the id
     * @return the on demand info
     */
    public OnDemandInfo getOnDemandInfo(final String id) {
        OnDemandInfo onDemandInfo = null;
        try {
            // Matches the exact id as a bound argument; an id with no row yields null.
            final Cursor cursor = db.query(TABLE_ON_DEMAND_INFO, null, KEY_ON_DEMAND_URL + " = ?",
                    new String[]{id}, null, null, null, null);
            if (cursor.moveToFirst()) {
                onDemandInfo = new OnDemandInfo();
                onDemandInfo.id = cursor.getString(0);
                onDemandInfo.position = cursor.getInt(1);
                onDemandInfo.duration = cursor.getInt(2);
                onDemandInfo.furthestPosition = cursor.getInt(3);
            }
            cursor.close();
        } catch (final Exception e) {
            Log.e("Exception: " + e.getMessage());
            e.printStackTrace();
            onDemandInfo = null;
        }
        return onDemandInfo;
    }

    /**
     * Deletes all saved positions by dropping and recreating the table; openDb must have run
     * first.
     */
    public void reset() {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_ON_DEMAND_INFO);

        // Create tables again
        onCreate(db);
    }
}
