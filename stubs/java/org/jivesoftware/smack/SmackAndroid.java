package org.jivesoftware.smack;

import android.content.Context;

/**
 * Stand-in for aSmack's SmackAndroid, the Android set-up of Smack. On this JVM the plain Smack
 * jar needs no Android set-up, so it only keeps the app's context until onDestroy.
 */
public class SmackAndroid {

    private Context context;

    private SmackAndroid(Context context) {
        this.context = context;
    }

    public static SmackAndroid init(Context context) {
        return new SmackAndroid(context.getApplicationContext());
    }

    public void onDestroy() {
        context = null;
    }
}
