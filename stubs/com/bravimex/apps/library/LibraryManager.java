/* Stand-in for the licence library, which can't be had here: it always refuses, so nothing is premium through it. */
package com.bravimex.apps.library;

import android.app.Activity;

public class LibraryManager {

    public LibraryManager(Activity activity, String productKey, String publisherKey, String productName,
                          boolean isTv, boolean isDark){
    }

    public boolean isPremium(){
        return false;
    }
}
