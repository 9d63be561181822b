package com.jalvotec.android.sdk.config;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * manages all the preferences for the scio
 */
public class ScioCloudPreferences {

    /**
     * The name of the shared preferences file
     */
    private static final String FILE_NAME = "ScioCloudPrefs";

    /**
     * The preferences keys
     */
    public final class Keys {
        /**
         * These strings are the stored key names; renaming one leaves values saved under the old
         * name unread.
         */
        private final static String PREF_ACCESS_TOKEN = "AccessToken";
        private final static String PREF_APP_ID = "AppID";
        private final static String PREF_SERVER_INDEX = "ServerIndex";
        private final static String PREF_SCIO_USERNAME = "scio.username";
    }

    /**
     * The lock belongs to each instance, so it only serializes calls made through the same object,
     * not other instances using the same file.
     */
    private final Lock preferencesLock;
    private final SharedPreferences sp;

    public ScioCloudPreferences(Context context) {

        // Application context avoids holding a shorter-lived context; MODE_PRIVATE limits the file
        // to this app.
        this.sp = context.getApplicationContext().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        this.preferencesLock = new ReentrantLock();
    }

    /**
     * Static and unlocked: wipes every key in the file (token, app id, server index, username) in
     * one synchronous commit.
     */
    public static void clearPreferences(Context context) {
        SharedPreferences sp = context.getApplicationContext().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        sp.edit().clear().commit();
    }

    private SharedPreferences.Editor edit() {
        return this.sp.edit();
    }

    /**
     * stored a new access token
     *
     * @param accessToken the access token to be stored
     */
    public void storeAccessToken(String accessToken) {

        preferencesLock.lock();
        try {
            // commit writes synchronously and blocks the caller; its boolean result is ignored.
            edit().putString(Keys.PREF_ACCESS_TOKEN, accessToken).commit();

        } finally {
            preferencesLock.unlock();
        }
    }

    /**
     * get the app access token from storage
     *
     * @return the access token, or null if doesn't exists
     */
    public String getAccessToken() {

        preferencesLock.lock();
        try {
            return this.sp.getString(Keys.PREF_ACCESS_TOKEN, null);
        } finally {
            preferencesLock.unlock();
        }
    }

    /**
     * stores a new app id
     *
     * @param appId the app id to be stored
     */
    public void storeAppId(String appId) {

        preferencesLock.lock();
        try {
            edit().putString(Keys.PREF_APP_ID, appId).commit();

        } finally {
            preferencesLock.unlock();
        }
    }

    /**
     * get the app id from storage
     *
     * @return the app id, or null if doesn't exists
     */
    public String getAppId() {

        preferencesLock.lock();
        try {
            return this.sp.getString(Keys.PREF_APP_ID, null);
        } finally {
            preferencesLock.unlock();
        }
    }

    /**
     * No range check; getServerIndex falls back to 0 when nothing is stored.
     */
    public void setServerIndex(int index) {

        preferencesLock.lock();
        try {
            edit().putInt(Keys.PREF_SERVER_INDEX, index).commit();

        } finally {
            preferencesLock.unlock();
        }
    }

    /**
     * get the server index from storage
     *
     * @return the server index, or 0 if doesn't exists
     */
    public int getServerIndex() {

        preferencesLock.lock();
        try {
            return this.sp.getInt(Keys.PREF_SERVER_INDEX, 0);
        } finally {
            preferencesLock.unlock();
        }
    }

    /**
     * Returns null when no username has been stored.
     */
    public String getUsername() {
        preferencesLock.lock();
        try {
            return this.sp.getString(Keys.PREF_SCIO_USERNAME, null);
        } finally {
            preferencesLock.unlock();
        }
    }

    public void setUsername(String username) {

        preferencesLock.lock();
        try {
            edit().putString(Keys.PREF_SCIO_USERNAME, username).commit();

        } finally {
            preferencesLock.unlock();
        }
    }
}
