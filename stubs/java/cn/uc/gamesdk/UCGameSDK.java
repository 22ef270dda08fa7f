package cn.uc.gamesdk;

import android.app.Activity;

/**
 * Stand-in for the UC game SDK's exit page and float button: the exit page answers with the
 * code that the player's choice gives, -703 (stay in the game) unless a test sets another one,
 * such as -702 (leave the game).
 */
public class UCGameSDK {

    private static final UCGameSDK sdk = new UCGameSDK();

    private int exitCode = -703;
    private boolean floatButtonShown = true;

    public static UCGameSDK defaultSDK() {
        return sdk;
    }

    public void setExitCode(int code) {
        exitCode = code;
        floatButtonShown = true;
    }

    public void exitSDK(Activity activity, UCCallbackListener<String> listener) {
        listener.callback(exitCode, exitCode == -702 ? "exit" : "continue");
    }

    public void destoryFloatButton(Activity activity) {
        floatButtonShown = false;
    }

    public boolean isFloatButtonShown() {
        return floatButtonShown;
    }
}
