/*
 * Looks up the Google Play advertising ID on a fresh background thread for each call, because that
 * lookup blocks, and hands the outcome to a callback. The ID, or any of the three caught
 * Play-services and I/O failures, is posted to the main looper, so the callback methods run on the
 * UI thread.
 */
package com.game.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

class GaidHelper {
    public interface GaidCallback {
        void onSuccess(String gaid);
        void onError(Exception e);
    }

    public static void getGaid(final Context context, final GaidCallback callback) {
        new Thread(() -> {
            try {
                final String gaid = AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
                new Handler(Looper.getMainLooper()).post(() -> callback.onSuccess(gaid));
            } catch (IOException | GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException e) {
                new Handler(Looper.getMainLooper()).post(() -> callback.onError(e));
            }
        }).start();
    }
}
