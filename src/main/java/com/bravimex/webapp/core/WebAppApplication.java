/*
 * Creates one AppSettings and one Analytics per process in onCreate and hands the same instances
 * to every caller; the getters return null if called before onCreate has run.
 */
package com.bravimex.webapp.core;

import android.app.Application;

import helpers.Analytics;
import helpers.AppSettings;

public class WebAppApplication extends Application {
    private AppSettings settings;
    private Analytics analytics;

    @Override
    public void onCreate() {
        super.onCreate();

        settings = new AppSettings(this);
        analytics = new Analytics(this);
    }

    public AppSettings getSettings(){
        return settings;
    }

    public Analytics getAnalytics(){
        return analytics;
    }
}
