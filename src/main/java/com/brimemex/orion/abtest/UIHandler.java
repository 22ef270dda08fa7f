/*
 * A Handler that runs UI work and platform calls on its Looper's thread. Senders post a code and
 * an object through sendMessage(what, obj), and handleMessage dispatches on the code. Toast codes
 * reuse one Toast. SDK_* codes forward to PlatformManager, which must first be set through
 * setPlatformManager; until then they are ignored. SDK_SDCARD_MISSING shows a dialog that cannot
 * be cancelled and whose only button exits the process.
 */
package com.brimemex.orion.abtest;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import pw.sunflower.orion.android.R;

public class UIHandler extends Handler {
	
	public final static int SDK_LOGIN = 12;
	public final static int SDK_LAUNCH_UC = 13;
	public final static int SDK_TOOLBAR = 14;
	public final static int SDK_PAY = 15;
	public final static int SDK_SWITCHUSER = 16;
	public final static int SDK_LOGOUT = 17;
	public final static int SDK_SDCARD_MISSING = 18;
	public final static int SDK_LAUNCH_COMMUNITY = 19;
	public final static int SDK_LAUNCH_GAMECENTER = 20;
	public final static int SDK_EXITPAGE = 21;

	public final static int SHOW_TOAST = 1;
	public final static int HIDE_TOAST = 2;
	public final static int SHOW_LONG_TOAST = 3;
	
	private Context mContext; 
	private Toast mToast;
	private PlatformManager mPlatformManager;
	
	/**
	 * The no-argument Handler constructor binds to the Looper of the thread that creates this
	 * object.
	 */
	public UIHandler(Context context){
		mContext = context;
	}
	
	public void setPlatformManager(PlatformManager manager){
		mPlatformManager = manager;
	}
	
	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case SHOW_TOAST:
			// msg.obj must be non-null; PlatformManager.showToast replaces null with "".
			showToast(msg.obj.toString(), Toast.LENGTH_SHORT);
			break;
		case SHOW_LONG_TOAST:
			showToast(msg.obj.toString(), Toast.LENGTH_LONG);
			break;
		// msg.obj is not read here, so ResManager can post null.
		case HIDE_TOAST:
			if (mToast != null) {
				mToast.cancel();
				mToast = null;
			}
			break;
		case SDK_SWITCHUSER:
			if (mPlatformManager != null){
				// msg.obj must be a Boolean for this unboxing cast.
				mPlatformManager.switchUser((Boolean) msg.obj);
			}
			break;
		case SDK_PAY:
			if (mPlatformManager != null){
				// Objects that are not a PayInfo are ignored.
				if (msg.obj != null && (msg.obj instanceof PayInfo)){
					mPlatformManager.pay((PayInfo) msg.obj);
				}
			}
			break;
		case SDK_SDCARD_MISSING:
			new AlertDialog.Builder(mContext)
					.setTitle(R.string.orion_sdcard_title)
					.setMessage(R.string.orion_sdcard_error).setCancelable(false)
					.setPositiveButton(R.string.orion_ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialog, int id) {
									System.exit(0);
								}
							}).show();
			break;
		case SDK_LOGIN:
			if (mPlatformManager != null){
				mPlatformManager.login();
			}
			break;
		case SDK_LAUNCH_UC:
			if (mPlatformManager != null){
				mPlatformManager.launchUserCenter();
			}
			break;
		case SDK_LAUNCH_COMMUNITY:
			if (mPlatformManager != null){
				mPlatformManager.launchCommunity();
			}
			break;
		case SDK_LAUNCH_GAMECENTER:
			if (mPlatformManager != null){
				mPlatformManager.launchGameCenter();
			}
			break;
		case SDK_LOGOUT:
			if (mPlatformManager != null){
				mPlatformManager.logout();
			}
			break;
		case SDK_TOOLBAR:
			if (mPlatformManager != null){
				mPlatformManager.setToolbarVisibility((Boolean) msg.obj);
			}
			break;
		case SDK_EXITPAGE:
			if (mPlatformManager != null){
				mPlatformManager.showExitPage();
			}
			break;
		}
	}
	
	public void sendMessage(int what, Object obj){
		Message message = new Message();
		message.what = what;
		message.obj = obj;
		sendMessage(message);		
	}
	
	/**
	 * Reusing one Toast updates its text and duration instead of stacking new toasts.
	 */
	private void showToast(String message, int length) {
		if (mToast != null) {
			mToast.setText(message);
			mToast.setDuration(length);
		} else {
			mToast = Toast.makeText(mContext, message, length);
		}
		mToast.show();
	}
	
	
}
