/*
 * Static hooks into UCGameSDK and BDGameSDK, each wrapped in a catch-all so that a failure is only
 * logged. On UC exit code -702 the float button is destroyed and the process exits; -703 does
 * nothing. On Baidu session result 0 the handler sets invalidSession, shows a long toast through
 * the manager, marks the platform user invalid and calls login again.
 */
package com.brimemex.orion.abtest;

import android.app.Activity;
import android.util.Log;

import cn.uc.gamesdk.UCCallbackListener;
import cn.uc.gamesdk.UCGameSDK;

import com.baidu.gamesdk.BDGameSDK;
import com.baidu.gamesdk.IResponse;
import com.brimemex.orion.abtest.platforms.PlatformOneSDK;

public class SDKFix {

	/**
	 * Set to true only by the session listener here; this class never resets it.
	 */
	public static boolean invalidSession = false;

	public static void showUCExitPage(final Activity context) {
		try {
			UCGameSDK.defaultSDK().exitSDK(context,
					new UCCallbackListener<String>() {
						public void callback(int code, String msg) {
							if (-703 == code) {

							} else if (-702 == code) {
								UCGameSDK.defaultSDK().destoryFloatButton(
										context);
								System.exit(0);
							}
						}
					});
		} catch (Exception e) {
			Log.d(PlatformManager.TAG, "cannot excute sdk fix code");
		}
	}

	public static void SetBDSessionInvalidListener(final PlatformManager manager) {
		try {
			BDGameSDK.setSessionInvalidListener(new IResponse<Void>() {
				public void onResponse(int resultCode, String resultDesc,
						Void extraData) {
					switch (resultCode) {
					case 0: // token 失效了
						Log.d(PlatformManager.TAG, "logout for invalid session");
						SDKFix.invalidSession = true;
						manager.showLongToast("在其它设备登陆或会话失效，请重新启动游戏");
						PlatformOneSDK platform = manager.GetPlatform();
						if (platform != null) {
							platform.SetUserInvalid();
						}
						manager.login();
						break;

					default:
						break;
					}
				}
			});
		} catch (Exception e) {
			Log.d(PlatformManager.TAG, "cannot excute sdk fix code");
		}
	}
}
