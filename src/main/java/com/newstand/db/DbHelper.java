/*
 * Holds the user and purchases tables in newstand.db at schema version 1; open must be called
 * before getUserDetails or savePurchase, because both use the database that open stores.
 */
package com.newstand.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.newstand.model.UserDetails;

/**
 * The app's local database: the signed-in user, and the purchases synced from the server.
 */
public class DbHelper extends SQLiteOpenHelper {

    private SQLiteDatabase database;

    public DbHelper(Context context) {
        super(context, "newstand.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE user (user_id TEXT, email TEXT, store_id TEXT)");
        // The key spans user, magazine and product, so the same product synced twice stays one
        // row.
        db.execSQL("CREATE TABLE purchases (user_id TEXT, magazine_id TEXT, type TEXT, product_id TEXT,"
                + " PRIMARY KEY (user_id, magazine_id, product_id))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void open() {
        database = getWritableDatabase();
    }

    // With no signed-in user the details are empty, which callers treat as a guest.
    public UserDetails getUserDetails() {
        // Has no ORDER BY, so with several user rows which one comes back is not fixed.
        try (Cursor cursor = database.rawQuery("SELECT user_id, email, store_id FROM user LIMIT 1", null)) {
            if (cursor.moveToFirst()) {
                return new UserDetails(cursor.getString(0), cursor.getString(1), cursor.getString(2));
            }
            return new UserDetails("", "", "");
        }
    }

    public void savePurchase(String userId, String magazineId, String type, String productId) {
        ContentValues values = new ContentValues();
        values.put("user_id", userId);
        values.put("magazine_id", magazineId);
        values.put("type", type);
        values.put("product_id", productId);
        // On a key clash the old row is replaced, so a repeated sync updates the type instead of
        // failing.
        database.insertWithOnConflict("purchases", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
