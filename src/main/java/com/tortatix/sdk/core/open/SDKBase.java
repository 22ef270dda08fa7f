package com.tortatix.sdk.core.open;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.tortatix.sdk.core.config.ConfigReader;
import com.tortatix.sdk.core.open.SDKInterface.CompleteCallBack;
import com.tortatix.sdk.core.open.SDKInterface.InitCallBack;
import com.tortatix.sdk.core.open.SDKInterface.LoginCallBack;
import com.tortatix.sdk.core.open.SDKInterface.LogoutCallBack;
import com.tortatix.sdk.core.open.SDKInterface.PayCallBack;
import com.tortatix.sdk.core.param.OrderParams;
import com.tortatix.sdk.core.param.Param;
import com.tortatix.sdk.core.ui.floatview.FloatViewItem;

import java.util.HashMap;
import java.util.UUID;

/**
 * The channel template: the game calls init / doLogin / doPay / logout / showFloatView, the channel
 * SDK does the work in the *Impl methods and reports back through initSucceed, loginSucceed, ...,
 * which call the callbacks that the game handed in.
 */
public abstract class SDKBase {

    /**
     * Package-private so that SDKCoreFacade can read it; null until getInstance first succeeds.
     */
    static SDKBase sInstance;

    ConfigReader mConfig;
    private Activity mActivity;
    private HashMap<String, Param> mInitConfig;
    private boolean mHasInit;
    private String mCommonOrderId;
    protected UserInfo mUserInfo;

    private InitCallBack mInitCallBack;
    private LoginCallBack mLoginCallBack;
    private LogoutCallBack mLogoutCallBack;
    private PayCallBack mPayCallBack;

    /**
     * The one channel SDK that the app's SDK config names; an Activity passed in becomes the
     * one that the channel's screens are opened from.
     */
    public static synchronized SDKBase getInstance(Context context) {
        if (sInstance == null) {
            ConfigReader config = new ConfigReader(context);
            try {
                // The class named in the config needs a public no-argument constructor. If this
                // fails, sInstance stays null and the next call tries again.
                sInstance = (SDKBase) Class.forName(config.getChannelSdk()).newInstance();
            } catch (Exception e) {
                throw new IllegalStateException("cannot create channel SDK " + config.getChannelSdk(), e);
            }
            // Set after construction, so the channel's constructor cannot see mConfig.
            sInstance.mConfig = config;
        }
        // The last Activity passed in wins; any other Context keeps the earlier one.
        if (context instanceof Activity) {
            sInstance.mActivity = (Activity) context;
        }
        return sInstance;
    }

    protected abstract void initImpl();

    protected abstract void doLoginImpl();

    protected abstract void doPayImpl(OrderParams orderParams);

    protected abstract void doLogoutImpl();

    protected abstract void showFloatViewImpl();

    protected abstract FloatViewItem[] getFloatViewItemImpl();

    protected abstract String getVersion();

    protected abstract String getLoginSchemeVersion();

    protected abstract ConfigReader getConfigReader();

    public abstract int getChannelId();

    public abstract String getChannelName();

    /**
     * The app id and key come from the SDK config; the arguments are the game's placeholders.
     */
    public void init(int appId, String appKey, InitCallBack callBack) {
        // appId and appKey are not used; the channel reads its init params from its own
        // ConfigReader.
        mInitCallBack = callBack;
        mInitConfig = getConfigReader().getInitParams();
        initImpl();
    }

    public void doLogin(LoginCallBack callBack) {
        mLoginCallBack = callBack;
        doLoginImpl();
    }

    public void doPay(OrderParams orderParams, PayCallBack callBack) {
        mPayCallBack = callBack;
        // A fresh id per order: a UUID without its four dashes, 32 hex characters. A second doPay
        // before the first reports replaces both this id and the callback.
        mCommonOrderId = UUID.randomUUID().toString().replace("-", "");
        // Needs getInstance to have been called with an Activity first, or mActivity is null.
        orderParams.setAppName(mActivity.getApplicationInfo().loadLabel(mActivity.getPackageManager()).toString());
        doPayImpl(orderParams);
    }

    public void logout() {
        doLogoutImpl();
    }

    public void showFloatView() {
        showFloatViewImpl();
    }

    public void setLogoutCallBack(LogoutCallBack callBack) {
        mLogoutCallBack = callBack;
    }

    protected void initSucceed(String msg) {
        // Set before the callback, so the game sees isHasInit true inside it.
        mHasInit = true;
        if (mInitCallBack != null) {
            mInitCallBack.initSucceed(msg);
        }
    }

    /** The login server's user and token are already kept in SDKCoreFacade's account. */
    protected void loginSucceed(String msg) {
        if (mLoginCallBack != null) {
            // The password is always empty.
            mLoginCallBack.succeed(getUserId(), getToken(), "", msg);
        }
    }

    protected void loginFailed(String msg) {
        if (mLoginCallBack != null) {
            mLoginCallBack.failed(msg);
        }
    }

    protected void loginCancelled() {
        if (mLoginCallBack != null) {
            mLoginCallBack.cancelled();
        }
    }

    /** The game hears of the logout first, then the SDK's user is dropped. */
    protected void logoutSucceed() {
        if (mLogoutCallBack != null) {
            mLogoutCallBack.succeed();
        }
        // Runs even when no logout callback is set.
        SDKCoreFacade.getInstance().getAccount().set(null, null);
    }

    /**
     * The pay reports need doPay to have set mPayCallBack.
     */
    protected void paySucceed(String msg) {
        mPayCallBack.succeed(mCommonOrderId, msg);
    }

    protected void payFailed(String msg) {
        mPayCallBack.failed(mCommonOrderId, msg);
    }

    protected void payCancelled(String msg) {
        mPayCallBack.cancelled(mCommonOrderId, msg);
    }

    protected void payOrdered(String msg) {
        mPayCallBack.ordered(mCommonOrderId, msg);
    }

    public String getUserId() {
        return SDKCoreFacade.getInstance().getAccount().getUserId();
    }

    public String getToken() {
        return SDKCoreFacade.getInstance().getAccount().getToken();
    }

    public boolean isHasInit() {
        return mHasInit;
    }

    public boolean isHasLogin() {
        // Login state is the account's user id, which LoginTask sets and logoutSucceed clears.
        return getUserId() != null;
    }

    public HashMap<String, Param> getInitConfig() {
        return mInitConfig;
    }

    /** The SDK's own id of the order that is being paid. */
    public String getCommonOrderId() {
        return mCommonOrderId;
    }

    public Activity getActivity() {
        return mActivity;
    }

    /**
     * The defaults here and in the lifecycle methods complete at once. A channel that overrides
     * one must call onComplete itself.
     */
    public void submitUserInfo(UserInfo info, CompleteCallBack callBack) {
        mUserInfo = info;
        callBack.onComplete();
    }

    public void onResume(CompleteCallBack callBack) {
        callBack.onComplete();
    }

    public void onPause(CompleteCallBack callBack) {
        callBack.onComplete();
    }

    public void onStart(CompleteCallBack callBack) {
        callBack.onComplete();
    }

    public void onRestart(CompleteCallBack callBack) {
        callBack.onComplete();
    }

    public void onStop(CompleteCallBack callBack) {
        callBack.onComplete();
    }

    public void onDestroy(CompleteCallBack callBack) {
        callBack.onComplete();
    }

    public void onNewIntent(Intent intent, CompleteCallBack callBack) {
        callBack.onComplete();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data, CompleteCallBack callBack) {
        callBack.onComplete();
    }

    /** @return true when the channel handles the key and calls the callback once it is done */
    public boolean onKeyDown(int keyCode, KeyEvent event, CompleteCallBack callBack) {
        // The default neither handles the key nor calls the callback.
        return false;
    }
}
