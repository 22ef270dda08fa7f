package com.qihoo.gamecenter.sdk.matrix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the 360 SDK's Matrix, the door to 360's sign-in, payment and other screens. Each
 * screen that an intent opens (by its function_code) is kept in screens() and answered, on the main
 * thread as a closed screen would be, with JSON in the form that the 360 SDK gives:
 * sign-in and switch account (257, 258) sign the player in with the auth code AUTH_CODE;
 * pay (1025) stays unpaid; quit (2050) leaves the game (which 2); anti-addiction (2052) gives an
 * adult for a signed-in player; toolbar (2053) and real name (260) close without a change.
 * Only a test's own call to setAnswer changes an answer, for example to a paid order.
 */
public final class Matrix {

    public static final String AUTH_CODE = "360-player-auth-code";

    private static boolean initialized;
    private static final List<Intent> screens = new ArrayList<Intent>();
    private static final Map<Integer, String> answers = new HashMap<Integer, String>();

    private Matrix() {
    }

    public static void init(Activity activity) {
        initialized = true;
    }

    public static void destroy(Context context) {
        initialized = false;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    /** The 360 app id from the manifest's meta-data QHOPENSDK_APPID. */
    public static String getAppId(Context context) {
        try {
            Bundle meta = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA).metaData;
            return meta == null ? null : String.valueOf(meta.get("QHOPENSDK_APPID"));
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static void invokeActivity(Context context, Intent intent, IDispatcherCallback callback) {
        open(intent, callback);
    }

    public static void execute(Context context, Intent intent, IDispatcherCallback callback) {
        open(intent, callback);
    }

    /** Sets the JSON that the screen of this function code answers; null gives back its own. */
    public static void setAnswer(int functionCode, String json) {
        if (json == null) {
            answers.remove(functionCode);
        } else {
            answers.put(functionCode, json);
        }
    }

    /** The screens opened so far, oldest first. */
    public static List<Intent> screens() {
        return screens;
    }

    /** Forgets the screens opened and the answers set. */
    public static void reset() {
        screens.clear();
        answers.clear();
    }

    private static void open(Intent intent, final IDispatcherCallback callback) {
        screens.add(intent);
        final String answer = answer(intent);
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onFinished(answer);
                }
            });
        }
    }

    private static String answer(Intent intent) {
        int functionCode = intent.getIntExtra("function_code", 0);
        if (answers.containsKey(functionCode)) {
            return answers.get(functionCode);
        }
        switch (functionCode) {
            case 257:
            case 258:
                return "{\"errno\":0,\"data\":{\"access_token\":\"" + AUTH_CODE + "\"}}";
            case 1025:
                return "{\"error_code\":1,\"error_msg\":\"未支付\"}";
            case 2050:
                return "{\"which\":2}";
            case 2052:
                String qid = intent.getStringExtra("qihoo_user_id");
                if (TextUtils.isEmpty(intent.getStringExtra("access_token")) || TextUtils.isEmpty(qid)) {
                    return "{\"error_code\":4010201,\"error_msg\":\"access_token invalid\"}";
                }
                return "{\"error_code\":0,\"content\":{\"ret\":[{\"qid\":\"" + qid + "\",\"status\":2}]}}";
            case 2053:
            case 260:
                return "{\"errno\":0}";
            default:
                return "{\"errno\":-2,\"errmsg\":\"unknown function_code " + functionCode + "\"}";
        }
    }
}
