/*
 * SQLiteOpenHelper for the "zeeros" database at version 1, holding one product table with id,
 * status and progress columns. Its public constants name that table and its columns, and DB builds
 * its SQL from them.
 */
package com.nortarel.app.Database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class Database extends SQLiteOpenHelper {

    public static final int DATABASE_VERSION = 1;
    public static final String DATABASE_NAME = "zeeros";

    public static final String TABLE_PRODUCT = "tbl_product";
    public static final String PRODUCT_ID = "id";
    public static final String PRODUCT_STATUS = "status";
    public static final String PRODUCT_PROGRESS = "progress";
    /**
     * No primary key or constraints are declared. Status and progress are both TEXT, so progress
     * values are stored and returned as strings.
     */
    public static final String CREATE_TABLE_PRODUCT = "CREATE TABLE " + TABLE_PRODUCT + " (" +
            PRODUCT_ID + " INTEGER," +
            PRODUCT_STATUS + " TEXT," +
            PRODUCT_PROGRESS + " TEXT)";
    public static final String DROP_TABLE_PRODUCT = "DROP TABLE IF EXISTS " + TABLE_PRODUCT;

    public Database(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_PRODUCT);
    }

    /**
     * Any increase of DATABASE_VERSION drops the table and recreates it empty, which discards
     * every stored row.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL(DROP_TABLE_PRODUCT);
        onCreate(db);
    }
}
