/*
 * Lazily creates a single wrapper around the app's default SharedPreferences, using the context
 * from TalaApp. getInstance is synchronized, so concurrent first calls still create only one
 * instance. getLanguage returns the stored language, or the resource default when none has been
 * saved.
 */
package org.beldarel.tala.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.beldarel.tala.R;
import org.beldarel.tala.TalaApp;

public class SharedPref {

    private static SharedPref instance = null;
    SharedPreferences sharedpreferences;
    /**
     * Runs before the constructor body, so TalaApp.getContext must already return a context on the
     * first getInstance call.
     */
    Context mContext = TalaApp.getContext();

    private SharedPref() {
        sharedpreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
    }

    public static synchronized SharedPref getInstance() {
        if (instance == null) {
            instance = new SharedPref();
        }
        return instance;
    }

    public String getLanguage() {
        return sharedpreferences.getString(mContext.getString(R.string.language_setting_key), mContext.getString(R.string.language_setting_default));
    }

}
