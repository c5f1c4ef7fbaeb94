/*
 * Builds a URL-encoded form of the reason, purchase type, SKU, device id and the user's id and
 * email, then posts it from a new thread to the purchase-failure-reason path under
 * Utility.serverUrl. The caller gets no result; a failed send or a non-200 answer is only logged.
 */
package com.newstand.tasks;

import android.net.Uri;
import android.util.Log;

import com.newstand.model.UserDetails;
import com.newstand.utils.Utility;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Sends the reason a purchase was given up to the server, off the main thread, as soon as it is
 * constructed.
 */
public class PurchaseFailureSendReasonTask {

    public PurchaseFailureSendReasonTask(String reason, String purchaseType, String sku, String deviceId, UserDetails userDetails) {
        // For a guest user the user_id and email fields go out empty.
        String form = new Uri.Builder()
                .appendQueryParameter("reason", reason)
                .appendQueryParameter("purchase_type", purchaseType)
                .appendQueryParameter("sku", sku)
                .appendQueryParameter("device_id", deviceId)
                .appendQueryParameter("user_id", userDetails.getUserID())
                .appendQueryParameter("email", userDetails.getUsrEmail())
                .build().getEncodedQuery();

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(Utility.serverUrl + "/purchase-failure-reason").openConnection();
                    // Enabling output and writing a body makes HttpURLConnection send a POST.
                    connection.setDoOutput(true);
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(form.getBytes(StandardCharsets.UTF_8));
                    }
                    // Reading the response code completes the request, so this also waits for the
                    // server's answer.
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        Log.e("SendReason", "Server answered " + connection.getResponseCode());
                    }
                    connection.disconnect();
                } catch (IOException e) {
                    Log.e("SendReason", "Reason not sent", e);
                }
            }
        }).start();
    }
}
