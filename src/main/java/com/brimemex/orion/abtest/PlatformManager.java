/*
 * Wraps one PlatformOneSDK, created in the constructor, and forwards game calls (login, pay, user
 * center, exit page) and Activity lifecycle callbacks to it. Every forward checks the platform for
 * null first, so without one a call does nothing or returns a default (0, false or null). Results
 * go back to Unity through sendUnityMessage as one colon-separated string. Toasts and the
 * missing-storage dialog are not shown here; they are posted to the shared UIHandler and run on
 * its thread. onResume checks external storage before it lets the platform resume, then acts on
 * the code the platform returns.
 */
package com.brimemex.orion.abtest;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;

import com.brimemex.orion.abtest.platforms.PlatformOneSDK;
import com.unity3d.player.UnityPlayer;

public class PlatformManager {

	private Activity mContext;
	private UIHandler mUIHandler;
	private PlatformOneSDK mPlatform;
	
	public final static String LOGIN_DEFAULT = "default";
	public final static String LOGIN_TORTATIX = "tortatix";
	public final static String LOGIN_LAOHU = "laohu";
	public final static String LOGIN_GAME = "game";
	public final static String RESULT_SUCCESS = "success";
	public final static String RESULT_FAIL = "fail";
	public final static String RESULT_CANCEL = "cancel";
	public final static String RESULT_ORDERED = "ordered";
	public final static String TAG = "com.brimemex.orion.abtest";
	/**
	 * onResume sends the same text as METHOD_LOGOUT and RESULT_SUCCESS, but writes it as literals.
	 */
	public final static String METHOD_LOGIN = "login";
	public final static String METHOD_LOGOUT = "logout";
	public final static String METHOD_INIT = "init";
	public final static String METHOD_PAY = "pay";
	public final static String METHOD_SESSION_INVALID = "onSessionInvalid";

	/**
	 * Codes returned by PlatformOneSDK.onResumeActivity, read in onResume: 0 means do nothing,
	 * CLOSE finishes the Activity, LOGOUT reports a logout to Unity.
	 */
	public final static int ACTIVITY_NOTHING = 0;
	public final static int ACTIVITY_CLOSE = 1;
	public final static int ACTIVITY_LOGOUT = 2;

	public PlatformManager(Activity context, UIHandler handler) {
		mContext = context;
		mUIHandler = handler;
		// The platform receives both the Activity and this manager.
		mPlatform = new PlatformOneSDK(context, this);
	}

	public PlatformOneSDK GetPlatform(){
		return mPlatform;
	}
	
	/**
	 * Returns 0 when there is no platform.
	 */
	public int getChannelID() {
		Log.d(TAG, "getChannelID");
		if (mPlatform == null) {
			return 0;
		} else {
			return mPlatform.getChannelID();
		}
	}

	public void login() {
		Log.d(TAG, "login");
		if (mPlatform != null) {
			mPlatform.login();
		}
	}

	public boolean isModuleAvailable(int index) {
		// The && skips the platform call when there is no platform; the result is logged either
		// way.
		boolean r = (mPlatform != null && mPlatform.isModuleAvailable(index));
		Log.d(TAG, "isModuleAvailable " + index + " " + r);
		return r;
	}

	public void launchUserCenter() {
		Log.d(TAG, "launchUserCenter");
		if (mPlatform != null) {
			mPlatform.launchUserCenter();
		}
	}

	public void launchCommunity() {
		Log.d(TAG, "launchCommunity");
		if (mPlatform != null) {
			mPlatform.launchCommunity();
		}
	}

	public void launchGameCenter() {
		Log.d(TAG, "launchGameCenter");
		if (mPlatform != null) {
			mPlatform.launchGameCenter();
		}
	}

	public void setToolbarVisibility(boolean visible) {
		Log.d(TAG, "setToolbarVisibility:" + visible);
		if (mPlatform != null) {
			mPlatform.setToolbarVisibility(visible);
		}
	}

	public void pay(PayInfo info) {
		// Both the platform and info must be non-null; a null PayInfo is dropped without any log
		// line.
		if (mPlatform != null && info != null){
			Log.d(TAG, "pay:" + info.serial);
			mPlatform.pay(info);
		}
	}
	
	public void logout() {
		Log.d(TAG, "logout");
		if (mPlatform != null) {
			mPlatform.logout();
		}
	}

	public void showExitPage() {
		Log.d(TAG, "showExitPage");
		if (mPlatform != null) {
			mPlatform.showExitPage();
		}
	}

	public void switchUser(boolean shouldLogin) {
		Log.d(TAG, "switchUser");
		if (mPlatform != null) {
			mPlatform.switchUser(shouldLogin);
		}
	}

	/**
	 * False when there is no platform; otherwise the platform decides for the named method.
	 */
	public boolean waitForMethod(String method) {
		return mPlatform != null && mPlatform.waitForMethod(method);
	}

	public void showToast(String message){
		// An empty string replaces null because UIHandler calls toString on the message object.
		if (message == null){
			message = "";
		}
    	mUIHandler.sendMessage(UIHandler.SHOW_TOAST, message);
	}
	
	public void showLongToast(String message){
		if (message == null){
			message = "";
		}
    	mUIHandler.sendMessage(UIHandler.SHOW_LONG_TOAST, message);
	}
	
	/**
	 * Builds "method:result" and appends ":" plus toString for each param; for example ("pay",
	 * "success", 42) gives "pay:success:42", and no params gives "pay:success". The string goes to
	 * ExternCallback on the "_app_" object.
	 */
	public void sendUnityMessage(String method, String result, Object ...params){
		String p = "";
		for(int i = 0; i < params.length; i++) {
			p += ":" + params[i].toString();
		}
		Log.d(TAG, "ExternCallback " + method + ":" + result + p);
    	UnityPlayer.UnitySendMessage("_app_", "ExternCallback", method + ":" + result +p);
	}
	
	public void onCreate() {
		if (mPlatform != null) {
			mPlatform.onCreateActivity();
		}
	}

	public void onResume() {
		// If storage is not mounted, the storage dialog is posted and the platform's resume step
		// is skipped entirely.
		if (!checkExternalStorage(true)){
			return;
		}
		if (mPlatform != null) {
			int r = mPlatform.onResumeActivity();
			Log.d(TAG, "onActivityResume:" + r);
			if (r == ACTIVITY_CLOSE){
				mContext.finish();
			} else if (r == ACTIVITY_LOGOUT){
				sendUnityMessage("logout", "success");
			}
		}
	}

	public void onPause() {
		if (mPlatform != null) {
			mPlatform.onPauseActivity();
		}
	}

	public void onDestroy() {
		if (mPlatform != null) {
			mPlatform.onDestroyActivity();
		}
	}

	public void onStop() {
		if (mPlatform != null) {
			mPlatform.onStopActivity();
		}
	}

	public void onStart() {
		if (mPlatform != null) {
			mPlatform.onStartActivity();
		}
	}

	public void onRestart() {
		if (mPlatform != null) {
			mPlatform.onRestartActivity();
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (mPlatform != null) {
			mPlatform.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * False, meaning not consumed, when there is no platform.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return mPlatform != null && mPlatform.onKeyDown(keyCode, event);
	}

	public void onNewIntent(Intent intent) {
		if (mPlatform != null) {
			mPlatform.onNewIntent(intent);
		}
	}

	public String getVersion(){
		return mPlatform != null ? mPlatform.getVersion() : null;
	}
	
	public boolean hasUser(){
		return mPlatform != null && mPlatform.hasUser();
	}
	
	/**
	 * Storage counts as available only when its state equals MEDIA_MOUNTED; pass false to check
	 * without showing the dialog.
	 */
	public boolean checkExternalStorage(boolean sendMessage) {
		boolean state = Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
		if (!state && sendMessage) {
			mUIHandler.sendMessage(UIHandler.SDK_SDCARD_MISSING, "");
		}
		return state;
	}

	/**
	 * Role and zone values are passed to the platform unchanged.
	 */
	public void submitUserInfo(final String roleId, final String roleName,
			final String roleLv, final int zoneId, final String zoneName) {
		if (mPlatform != null) {
			mPlatform.submitUserInfo(roleId, roleName, roleLv, zoneId, zoneName);
		}
	}
	
}
