package org.beldarel.tala;

import android.app.Application;
import android.content.Context;

/**
 * The application; keeps its context for code that has none of its own (SharedPref).
 */
public class TalaApp extends Application {

    /**
     * Null until onCreate runs; set once from the application context.
     */
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }
}
