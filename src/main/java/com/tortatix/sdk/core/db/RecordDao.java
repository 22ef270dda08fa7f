/*
 * Stores chat records in SQLite through one shared helper per process. getInstance makes the
 * helper lazily, onCreate builds the single table when the database file is new, and saveRecord
 * inserts one row per call. The record's uid and saved flag are not written, so saving the same
 * Record twice adds two rows.
 */
package com.tortatix.sdk.core.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.tortatix.sdk.core.cs.bean.Record;

/**
 * The customer-service chat records, one table in the app's database DB_NAME.
 */
public final class RecordDao extends SQLiteOpenHelper {

    public static final String DB_NAME = "tortatix_cs.db";
    public static final String TABLE = "record";

    private static final String SCHEMA = "CREATE TABLE " + TABLE + " ("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "service_id TEXT, role_id TEXT, outbound INTEGER NOT NULL, "
            + "date TEXT, time TEXT, content TEXT, type INTEGER NOT NULL, state TEXT)";

    private static RecordDao instance;

    private RecordDao(Context context) {
        // The schema version is 1 and onUpgrade is empty, so raising this number alone leaves the
        // existing table unchanged.
        super(context, DB_NAME, null, 1);
    }

    public static synchronized RecordDao getInstance(Context context) {
        if (instance == null) {
            // Using the application context keeps the singleton from holding on to an Activity
            // that may be destroyed.
            instance = new RecordDao(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SCHEMA);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * synchronized on the helper so that concurrent saves insert one after another; outbound and
     * type come from primitives, so the NOT NULL columns always get a value.
     */
    public synchronized void saveRecord(Record record) {
        ContentValues values = new ContentValues();
        values.put("service_id", record.getServiceId());
        values.put("role_id", record.getRoleId());
        values.put("outbound", record.isOutbound() ? 1 : 0);
        values.put("date", record.getDate());
        values.put("time", record.getTime());
        values.put("content", record.getContent());
        values.put("type", record.getType());
        // The state is stored by its enum name, or null when unset, the same way Record writes it
        // to a parcel.
        values.put("state", record.getState() == null ? null : record.getState().name());
        getWritableDatabase().insert(TABLE, null, values);
    }
}
