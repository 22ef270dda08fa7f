package com.tortatix.sdk.core.open;

import android.app.Activity;

import com.tortatix.sdk.core.net.DownloadParams;
import com.tortatix.sdk.core.param.BaseLoginParams;
import com.tortatix.sdk.core.task.LoginTask;

/**
 * What the SDK core's own parts (channel SDKs, customer service) ask of the SDK: the app, the
 * channel, the signed-in account and the login at the SDK login server. SDKBase.getInstance must
 * have read the SDK config first.
 */
public final class SDKCoreFacade {
    /**
     * Created when the class loads; it does not depend on SDKBase.
     */
    private static final SDKCoreFacade instance = new SDKCoreFacade();

    private final Account account = new Account();

    private SDKCoreFacade() {
    }

    public static SDKCoreFacade getInstance() {
        return instance;
    }

    public int getAppId() {
        // Reads SDKBase.sInstance directly, so it throws NullPointerException before
        // SDKBase.getInstance has run.
        return SDKBase.sInstance.mConfig.getAppId();
    }

    public int getChannelId() {
        return SDKBase.sInstance.getChannelId();
    }

    public boolean isDebug() {
        return SDKBase.sInstance.mConfig.isDebug();
    }

    public Account getAccount() {
        return account;
    }

    /**
     * Sends the channel's login to the SDK login server; the callback runs on the main thread.
     */
    public void loginCommonSDK(Activity activity, BaseLoginParams params, LoginTask.LoginCallBack callBack) {
        // The activity passed here also becomes the SDK's current Activity.
        SDKBase sdk = SDKBase.getInstance(activity);
        // Written into params before getParams copies them, so these keys are sent and replace any
        // earlier values.
        params.setChannelParams(getAppId(), sdk.getChannelId(), sdk.getVersion(), sdk.getLoginSchemeVersion());
        new LoginTask(DownloadParams.getLoginUrl(), params.getParams(), callBack).execute();
    }

    /** The user that the SDK login server signed in ("channel_uid") and its SDK token. */
    public static final class Account {
        /**
         * set swaps both fields under one lock. The two getters lock separately, so reading both
         * can span a set.
         */
        private String userId;
        private String token;

        public synchronized String getUserId() {
            return userId;
        }

        public synchronized String getToken() {
            return token;
        }

        public synchronized void set(String userId, String token) {
            this.userId = userId;
            this.token = token;
        }
    }
}
