/*
 * Keeps the cloud access token in app-private shared preferences under the key AccessToken. The
 * preferences come from the application context, so the store holds no activity. Reads take a
 * lock, while writes commit synchronously without it.
 */
package com.jalvotec.android;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class CloudTokenStore {
    private final SharedPreferences prefs;
    private final Lock lock;

    public CloudTokenStore(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("ScioCloudPrefs", Context.MODE_PRIVATE);
        lock = new ReentrantLock();
    }

    private SharedPreferences.Editor getEditor() {
        return prefs.edit();
    }

    public void saveAccessToken(String accessToken) {
        getEditor().putString("AccessToken", accessToken).commit();
    }

    public String getAccessToken() {
        lock.lock();

        try {
            // Returns null when no token has been saved.
            return prefs.getString("AccessToken", null);
        }
        finally {
            lock.unlock();
        }
    }
}
