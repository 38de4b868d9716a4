/*
 * Application subclass holding a Utility built on itself; onCreate adds nothing beyond super.
 */
package com.nortarel.app.App;

import android.app.Application;

import com.nortarel.app.Library.Utility;

public class MainApp extends Application {
    Utility utility = new Utility(this);
    @Override
    public void onCreate() {
        super.onCreate();
    }
}
