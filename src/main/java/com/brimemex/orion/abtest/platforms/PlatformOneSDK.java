/*
 * Wraps one SDKBase instance for an Activity: it forwards lifecycle, key and intent events to the
 * SDK and turns SDK init, login, logout and pay callbacks into messages sent through
 * PlatformManager.sendUnityMessage. Login state lives in mUser, which holds the parsed user or
 * null when the SDK's id does not parse. hasUser needs both the SDK's user id and token and a
 * non-null mUser. onPauseActivity snapshots mUser into mTempUser, and onResumeActivity compares
 * that snapshot with the SDK's current user to detect an account change. onCreateActivity must run
 * first, because it initialises the SDK and registers the logout callback.
 */
package com.brimemex.orion.abtest.platforms;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.util.Log;
import android.view.KeyEvent;

import com.brimemex.orion.abtest.PayInfo;
import com.brimemex.orion.abtest.PlatformManager;
import com.brimemex.orion.abtest.SDKFix;
import com.tortatix.sdk.core.open.SDKBase;
import com.tortatix.sdk.core.open.SDKInterface.CompleteCallBack;
import com.tortatix.sdk.core.open.SDKInterface.InitCallBack;
import com.tortatix.sdk.core.open.SDKInterface.LoginCallBack;
import com.tortatix.sdk.core.open.SDKInterface.LogoutCallBack;
import com.tortatix.sdk.core.open.SDKInterface.PayCallBack;
import com.tortatix.sdk.core.open.UserInfo;
import com.tortatix.sdk.core.param.OrderParams;

public class PlatformOneSDK {
	/**
	 * Channel ids compared with mSdk.getChannelId(); this class branches only on SDK_UC, SDK_DUOKU
	 * and SDK_OPPO.
	 */
	public static final int SDK_91 = 1;
	public static final int SDK_UC = 2;
	public static final int SDK_360 = 3;
	public static final int SDK_DOWNJOY = 4;
	public static final int SDK_DUOKU = 5;
	public static final int SDK_MI = 6;
	public static final int SDK_OPPO = 8;
	public static final int SDK_LAOHU = 9;
	public static final int SDK_PP = 10;
	public static final int SDK_WANDOUJIA = 13;
	public static final int SDK_ANZHI = 14;
	
	/**
	 * Module ids; isModuleAvailable returns false for every one of them here.
	 */
	public static final int MODULE_USERCENTER = 1;
	public static final int MODULE_TOOLBAR = 2;
	public static final int MODULE_LOGOUT = 3;
	public static final int MODULE_SWITCHUSER = 4;
	public static final int MODULE_UPDATE = 5;
	public static final int MODULE_COMMUNITY = 6;
	public static final int MODULE_GAMECENTER = 7;
	public static final int MODULE_EXITPAGE = 8;

	/**
	 * fullUid rebuilds the "channel_uid" form that parseUser splits, e.g. channel 6 and uid "123"
	 * give "6_123", which onResumeActivity compares with mSdk.getUserId().
	 */
	public class User {
		public int channel;
		public String uid;
		public String token;
		public boolean isInGame;
		
		public String fullUid() {
			return channel + "_" + uid;
		}
	}

	/**
	 * Passed to mSdk.init together with COMMON_APPID by doInit.
	 */
	protected static final String COMMON_APPKEY = "YOUR_APP_KEY";
	protected static final int COMMON_APPID = 0;
	protected static final String TAG = "com.brimemex.orion.abtest";

	protected Activity mContext;
	protected PlatformManager mManager;
	protected SDKBase mSdk;
	protected User mUser;
	/**
	 * Holds the same reference as mUser from the last pause; onResumeActivity clears it after
	 * reading it.
	 */
	protected User mTempUser;

	public PlatformOneSDK(Activity context, PlatformManager manager) {
		mManager = manager;
		mContext = context;
		mSdk = SDKBase.getInstance(context);
	}

	public int getChannelID() {
		Log.d(TAG, "ChanneldId:" + mSdk.getChannelId());
		return mSdk.getChannelId();
	}
	
	public boolean waitForMethod(String command)
	{
		return true;
	}

	/**
	 * On the Duoku channel, a session-invalid listener is registered with the manager after the
	 * login call.
	 */
	public void login() {
		doLogin();
		if(mSdk.getChannelId() == SDK_DUOKU)
			SDKFix.SetBDSessionInvalidListener(mManager);
	}

	public void pay(PayInfo info) {
		OrderParams params = new OrderParams();
		// The serial is sent as both order number and ext, and the product id is the price as
		// text.
		params.setOrderNum(info.serial);
		params.setPrice(info.price);
		params.setServerId(info.server_id);
		params.setExchangeRate(10);
		params.setProductDesc(info.product_desc);
		params.setExt(info.serial);
		params.setProductId(String.valueOf(info.price));
		
		if(SDKBase.getInstance(mContext).getChannelId() == SDK_OPPO) {
			if (info.monthly_card) {
				params.setProductCount(1);
				params.setProductName(info.product);
			} else {
				// Integer division: price 65 gives count 6 and name "钻石x6"; a price below 10 gives
				// count 0.
				params.setProductCount(info.price / 10);
				params.setProductName("钻石x" + (info.price / 10));
			}
		} else {
			params.setProductName(info.product);
		}
		
		doPay(info, params);
	}

	public void onCreateActivity() {
		doInit();
	}
	
	/**
	 * Return codes: ACTIVITY_NOTHING means nothing to do. ACTIVITY_CLOSE means the SDK no longer
	 * has a user. ACTIVITY_LOGOUT means the account changed while mTempUser was in game. mTempUser
	 * is cleared on every path after it has been read.
	 */
	public int onResumeActivity() {
        if(mSdk == null) return PlatformManager.ACTIVITY_NOTHING;

		if (mSdk != null) {
			// The resume is forwarded to the SDK before the user comparison below.
			mSdk.onResume(new CompleteCallBack() {
				@Override
				public void onComplete() {
				}
			});
		}

		if (mSdk == null || mManager == null) {
			mTempUser = null;
			return PlatformManager.ACTIVITY_NOTHING;
		}

		if (mTempUser == null) {
			return PlatformManager.ACTIVITY_NOTHING;
		}
		
		if(mTempUser != null) {
			Log.d(TAG, "onResumeActivity:" + mSdk.getUserId());
			// isInGame is read before mTempUser is cleared, so the return value below can still
			// use it.
			boolean inGame = mTempUser.isInGame;
			if (mSdk.getUserId() == null) {
				mTempUser = null;
				return PlatformManager.ACTIVITY_CLOSE;
			} else {
				Log.d(TAG, "SwitchUser:"+(mTempUser==null?"null":mTempUser.uid)+" "+mSdk.getUserId()+" "+hasUser());
				// Snapshot "6_123" against an SDK id of "6_456", or a changed token, fails the
				// match and gives ACTIVITY_LOGOUT only if that user was in game.
				if (mTempUser == null || !(hasUser() && mTempUser.fullUid().equals(mSdk.getUserId())
						&& mTempUser.token.equals(mSdk.getToken()))) {
					mTempUser = null;
					return inGame ? PlatformManager.ACTIVITY_LOGOUT : PlatformManager.ACTIVITY_NOTHING;
				}
			}
		}
		mTempUser = null;
		return PlatformManager.ACTIVITY_NOTHING;
	}
	
	public void onPauseActivity() {
		// Taken before the SDK pause so that the next resume can tell whether the account changed.
		mTempUser = mUser;
		if (mSdk != null) {
			mSdk.onPause(new CompleteCallBack() {
				@Override
				public void onComplete() {
				}
			});
		}
	}
	
	public void onDestroyActivity() {
		if(mSdk != null) {
			Log.d(TAG, "onDestroyActivity");
			mSdk.onDestroy(new CompleteCallBack() {
				@Override
				public void onComplete() {
				}
			});
		}
	}
	
	public void onStopActivity() {
		if(mSdk != null) {
			Log.d(TAG, "onStopActivity");
			mSdk.onStop(new CompleteCallBack() {
				@Override
				public void onComplete() {
				}
			});
		}
	}
	
	public void onStartActivity() {
		if(mSdk != null) {
			mSdk.onStart(new CompleteCallBack() {
				@Override
				public void onComplete() {
				}
			});
		}
	}
	
	public void onRestartActivity() {
		if (mSdk != null) {
			mSdk.onRestart(new CompleteCallBack() {
				@Override
				public void onComplete() {
				}
			});
		}
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(mSdk != null) {
			mSdk.onActivityResult(requestCode, resultCode, data, new CompleteCallBack() {
				@Override
				public void onComplete() {
				}
			});
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(mSdk == null) return false;
		// Returns the SDK's answer, so the caller can tell whether the key was consumed.
		return mSdk.onKeyDown(keyCode, event, new CompleteCallBack() {
			@Override
			public void onComplete() {
			}
		});
	}

	public void onNewIntent(Intent intent) {
		if(mSdk != null) {
			mSdk.onNewIntent(intent, new CompleteCallBack() {
				@Override
				public void onComplete() {
				}
			});
		}
	}

	public boolean isModuleAvailable(int module) {
		return false;
	}
	
	public void launchUserCenter() {
		
	}
	
	public void launchCommunity() {
		
	}
	
	public void launchGameCenter() {
		
	}

	public void setToolbarVisibility(boolean visible) {
		
	}

	public void switchUser(boolean showLogin) {
		
	}
	
	public void logout() {
		
	}

	public void submitUserInfo(String roleId, String roleName, String roleLv,
			int zoneId, String zoneName) {
		UserInfo info = new UserInfo();
		info.setRoleId(roleId);
		info.setRoleName(roleName);
		info.setLv(roleLv);
		info.setZoneId(zoneId);
		info.setZoneName(zoneName);
		Log.d(TAG, String.format("submitUesrInfo:%s;%s;%s;%d;%s", roleId, roleName, roleLv, zoneId, zoneName));
		// mSdk is not null-checked here, unlike the lifecycle methods.
		mSdk.submitUserInfo(info, new CompleteCallBack() {
			@Override
			public void onComplete() {
			}
		});
	}

	public void showExitPage() {
        try {    
		// Only the UC channel shows an exit page; any exception, including one from a null mSdk,
		// is printed and swallowed.
		if(mSdk.getChannelId() == SDK_UC) {
			SDKFix.showUCExitPage(mContext);
		} 
        }
        catch(Exception e) {     
        e.printStackTrace();     
     }     
	}

	public String getVersion() {
		// Stays null when there is no context or the package is not found.
		String versionName = null;
		try {
			if (mContext != null) {
				PackageInfo pi = mContext.getPackageManager().getPackageInfo(
						mContext.getPackageName(), 0);
				versionName = pi.versionName;
			}
		} catch (NameNotFoundException e) {
			Log.d(TAG, e.toString());
		}
		Log.d(TAG, "getVersion:"+versionName);
		return versionName;
	}

	public boolean hasUser() {
		// A user id of "0" counts as no user, and a logged-in SDK user without a parsed mUser also
		// returns false.
		if (mSdk != null && mSdk.getUserId() != null
				&& !mSdk.getUserId().equals("0") && mSdk.getToken() != null) {
			if (mUser != null)
				return true;
		}
		return false;
	}

	protected User setUser(String uid, String token) {
		mUser = parseUser(uid, token);
		return mUser;
	}
	
	protected User parseUser(String uid, String token) {
		User user = null;
		// "6_123" gives channel 6 and uid "123"; "abc_1" fails parseInt and gives null; "6_1_2"
		// and "6_" do not split into two parts and also give null.
		if(uid != null && uid.contains("_")) {
			String[] temp = uid.split("_");
			if(temp.length == 2) {
				try {
					user = new User();
					user.channel = Integer.parseInt(temp[0]);
					user.uid = temp[1].trim();
					user.token = token;
					// Every parsed user starts as in game, which onLoginSucceed and
					// onResumeActivity rely on.
					user.isInGame = true;
				} catch(Exception e) {
					//not a number
					user = null;
				}
			}
		}
		return user;
	}

	protected void doInit() {
		// The init result reaches Unity as an "init" message; the logout callback is registered
		// straight after the call, whatever the result.
		mSdk.init(COMMON_APPID, COMMON_APPKEY, new InitCallBack() {
			@Override
			public void initSucceed(String msg) {
				Log.d(TAG, "initSucceed:" + msg);
				mManager.sendUnityMessage("init", "success");
			}

			@Override
			public void initFailed(String msg) {
				Log.d(TAG, "initFailed: " + msg);
				mManager.sendUnityMessage("init", "fail", msg);
			}
		});
		
		mSdk.setLogoutCallBack(getLogoutCallBack());
	}
	
	protected LogoutCallBack getLogoutCallBack() {
		return new LogoutCallBack() {
			
			@Override
			public void succeed() {
				Log.d(TAG, "logoutSucceed");
				// A logout is only reported when a user was known, and mUser is cleared before the
				// message.
				if(hasUser()) {
					mUser = null;
					mManager.sendUnityMessage("logout", "success");
				}
			}
			
			@Override
			public void failed(String reason) {
				Log.d(TAG, "logoutFailed:"+reason);
				mManager.showToast("初始化失败：" + reason);
			}
		};
	}

	protected void doLogin() {
		Log.d(TAG, "USER "+mSdk.getUserId());
		// Starts an SDK login when there is no user or the session was flagged invalid; otherwise
		// it re-reports the cached user with the SDK's current token.
		if (!hasUser() || SDKFix.invalidSession){
			mSdk.doLogin(getLoginListener());
		} else {
			if (mUser != null)
				mManager.sendUnityMessage("login", "success", mUser.channel, mUser.uid, mSdk.getToken(), "");
		}
	}
	
	protected LoginCallBack getLoginListener() {
		return new LoginCallBack() {
			
			@Override
			public void succeed(String userId, String token, String password, String msg) {
				Log.d(TAG, "loginSucceed:"+userId+","+msg);
				onLoginSucceed(userId, token, password, msg);
				// Every outcome clears the flag only after its handler has run, because
				// onLoginCancelled reads it first.
				SDKFix.invalidSession = false;
			}
			
			@Override
			public void failed(String msg) {
				Log.d(TAG, "loginFailed:"+msg);
				mManager.showToast(msg);
				onLoginFailed("登录失败：" + msg);
				SDKFix.invalidSession = false;
			}
			
			@Override
			public void cancelled() {
				Log.d(TAG, "loginCanceled:");
				onLoginCancelled();
				SDKFix.invalidSession = false;
			}
		};
	}
	
	protected void onLoginSucceed(String userId, String token, String password, String msg) {
		// A first login or a login while not in game is reported as login; while in game, the new
		// user replaces mUser and a logout is reported. If parsing fails, no message is sent.
		if(mUser == null || !mUser.isInGame) {
			User user = setUser(userId, token);
			if (user != null)
				mManager.sendUnityMessage("login", "success", user.channel, user.uid, token, "");
		} else {
			setUser(userId, token);
			mManager.sendUnityMessage("logout", "success");
		}
	}
	
	protected void onLoginFailed(String msg) {
		mManager.sendUnityMessage("login", "fail", msg);
	}
	
	protected void onLoginCancelled() {
		// On Duoku, a cancel after a session was flagged invalid is reported as a logout.
		if(mSdk.getChannelId() == SDK_DUOKU && SDKFix.invalidSession) {
			SDKFix.invalidSession = false;
			mManager.sendUnityMessage("logout", "success");
		} else {
			mManager.sendUnityMessage("login", "cancel");
		}
	}
	
	protected void doPay(final PayInfo info, OrderParams params) {
		Log.d(TAG, "pay:"+info.serial);
		// Each result echoes info.serial along with the SDK order id, so Unity can match the
		// result to its order.
		mSdk.doPay(params, new PayCallBack() {		
			@Override
			public void succeed(String orderId, String msg) {
				Log.d(TAG, "paySucceed:"+msg+" "+orderId);
				mManager.sendUnityMessage("pay", "success", orderId, info.serial);
			}
			
			@Override
			public void ordered(String orderId, String msg) {
				Log.d(TAG, "payOrdered:"+msg+" "+orderId);
				mManager.sendUnityMessage("pay", "ordered", orderId, info.serial);
			}
			
			@Override
			public void failed(String orderId, String msg) {
				Log.d(TAG, "payFailed:"+msg+" "+orderId);
				mManager.sendUnityMessage("pay", "fail", orderId, info.serial, msg);
			}
			
			@Override
			public void cancelled(String orderId, String msg) {
				Log.d(TAG, "payCancelled:"+msg+" "+orderId);
				mManager.sendUnityMessage("pay", "cancel", orderId, info.serial);
			}
		});
	}

	public void SetUserInvalid()
	{
		// Makes hasUser false, so the next login call starts a fresh SDK login.
		mUser = null;
	}	
}
