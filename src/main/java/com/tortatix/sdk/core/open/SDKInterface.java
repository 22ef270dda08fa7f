/*
 * Declares the callbacks through which the channel layer tells the game how init, login, logout
 * and payment ended, plus a bare completion signal for lifecycle calls.
 */
package com.tortatix.sdk.core.open;

/**
 * The callbacks through which a channel SDK reports back to the game.
 */
public interface SDKInterface {

    interface CompleteCallBack {
        void onComplete();
    }

    interface InitCallBack {
        void initSucceed(String msg);

        void initFailed(String msg);
    }

    interface LoginCallBack {
        /**
         * SDKBase.loginSucceed always passes an empty string as the password.
         */
        void succeed(String userId, String token, String password, String msg);

        void failed(String msg);

        void cancelled();
    }

    interface LogoutCallBack {
        void succeed();

        void failed(String reason);
    }

    interface PayCallBack {
        /**
         * orderId is the SDK's own id made in SDKBase.doPay, not the game's order number.
         */
        void succeed(String orderId, String msg);

        void ordered(String orderId, String msg);

        void failed(String orderId, String msg);

        void cancelled(String orderId, String msg);
    }
}
