package com.baidu.gamesdk;

/**
 * Stand-in for the Baidu game SDK's session watch: it keeps the listener, through which a test
 * reports an invalid session.
 */
public class BDGameSDK {

    private static IResponse<Void> sessionInvalidListener;

    public static void setSessionInvalidListener(IResponse<Void> listener) {
        sessionInvalidListener = listener;
    }

    public static IResponse<Void> getSessionInvalidListener() {
        return sessionInvalidListener;
    }
}
