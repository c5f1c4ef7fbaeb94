/*
 * Either starSyncing method calls sync with the purchase type, subs or inapp, and the listener
 * method to run after. sync reads the user id on the calling thread, then a new thread GETs the
 * server's purchases path for that user, magazine and type, saves each returned product_id through
 * DbHelper.savePurchase and posts the callback to the main looper. The DbHelper must already be
 * open. On a network or JSON error only a log line is written and the listener is never called.
 */
package com.newstand.tasks;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.newstand.db.DbHelper;
import com.newstand.utils.Utility;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

/**
 * Fetches the user's purchases of one magazine from the server, stores them in the local database
 * and then tells the listener on the main thread.
 */
public class SyncUserData {

    public interface ISyncUserPurchase {

        void onSubscriptionSyncSuccess();

        void onSingleIssueSyncSuccess();
    }

    private final Handler mainHandler;
    private final ISyncUserPurchase listener;
    private final DbHelper dbHelper;
    private final String magazineId;

    // The kind of purchase to sync is chosen by which starSyncing method is called, so
    // isSubscription is not kept.
    public SyncUserData(Context context, ISyncUserPurchase listener, DbHelper dbHelper, String magazineId, boolean isSubscription) {
        // A Handler on the main looper makes the listener run on the main thread, whatever thread
        // did the I/O.
        this.mainHandler = new Handler(context.getMainLooper());
        this.listener = listener;
        this.dbHelper = dbHelper;
        this.magazineId = magazineId;
    }

    public void starSyncingSubscriptions() {
        sync("subs", new Runnable() {
            @Override
            public void run() {
                listener.onSubscriptionSyncSuccess();
            }
        });
    }

    public void starSyncingSingleIssue() {
        sync("inapp", new Runnable() {
            @Override
            public void run() {
                listener.onSingleIssueSyncSuccess();
            }
        });
    }

    private void sync(final String type, final Runnable onSuccess) {
        final String userId = dbHelper.getUserDetails().getUserID();
        new Thread(new Runnable() {
            @Override
            public void run() {
                String query = new Uri.Builder().appendQueryParameter("user_id", userId)
                        .appendQueryParameter("magazine_id", magazineId)
                        .appendQueryParameter("type", type).build().getEncodedQuery();
                try (InputStream in = new URL(Utility.serverUrl + "/purchases?" + query).openStream()) {
                    // The \A delimiter makes the whole body one token, read as a JSON array; a
                    // body of two objects with product_id issue_2026_11 and issue_2026_12 saves
                    // two rows.
                    JSONArray purchases = new JSONArray(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
                    for (int i = 0; i < purchases.length(); i++) {
                        dbHelper.savePurchase(userId, magazineId, type, purchases.getJSONObject(i).getString("product_id"));
                    }
                    // Posted only after every row is saved, so the listener finds them all in the
                    // database.
                    mainHandler.post(onSuccess);
                } catch (IOException | JSONException e) {
                    Log.e("SyncUserData", "Purchases not synced", e);
                }
            }
        }).start();
    }
}
