package com.qihoo.gamecenter.sdk.common;

/**
 * Stand-in for the 360 SDK's callback type: each screen answers once with JSON.
 */
public interface IDispatcherCallback {
    void onFinished(String data);
}
