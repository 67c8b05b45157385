/*
 * Keeps the Application instance in a static field, so code without a Context, such as LBXAddress,
 * can reach resources. getContext returns null until the Application has been constructed.
 */
package com.garnenia.sbot;

import android.app.Application;
import android.content.Context;

public class LBXApplication extends Application {
    private static LBXApplication instance;

    public LBXApplication(){
        instance = this;
    }

    public static Context getContext(){
        return instance;
    }

    public LBXApplication asApplication(){
    return this;
}
}
