/*
 * Copies the application context into a static field in onCreate; getAppContext returns null until
 * the Application has been created.
 */
package jp.co.ralnelia.uhfrfid.dotr_android;

import android.app.Application;
import android.content.Context;

/**
 * Keeps the application context for DotrReader, which reads it in its constructor.
 */
public class DotrApplication extends Application {
    private static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
    }

    public static Context getAppContext() {
        return appContext;
    }
}
