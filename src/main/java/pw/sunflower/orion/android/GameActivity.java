/*
 * Builds the plug-in objects in a fixed order in onCreate and forwards each Activity callback to
 * PlatformManager. The manager runs after super on the start side and before super on the stop
 * side. The getters exist so other code can reach the three objects through the Activity.
 */
package pw.sunflower.orion.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.brimemex.orion.abtest.PlatformManager;
import com.brimemex.orion.abtest.ResManager;
import com.brimemex.orion.abtest.UIHandler;

/**
 * The game's Activity: it shows the splash while the Unity side starts, creates the plug-in's
 * UIHandler, PlatformManager and ResManager for the Unity scripts, and hands every lifecycle call
 * on to the PlatformManager.
 */
public class GameActivity extends Activity {

	private UIHandler mUIHandler;
	private PlatformManager mPlatformManager;
	private ResManager mResManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
		// UIHandler and PlatformManager refer to each other, so the handler is built first and is
		// given the manager through the setter once the manager exists.
		mUIHandler = new UIHandler(this);
		mPlatformManager = new PlatformManager(this, mUIHandler);
		mUIHandler.setPlatformManager(mPlatformManager);
		mResManager = new ResManager(this, mUIHandler);
		// Called only after all three objects exist, so the manager's onCreate sees a fully wired
		// handler.
		mPlatformManager.onCreate();
	}

	public UIHandler getUIHandler() {
		return mUIHandler;
	}

	public PlatformManager getPlatformManager() {
		return mPlatformManager;
	}

	public ResManager getResManager() {
		return mResManager;
	}

	@Override
	protected void onStart() {
		super.onStart();
		mPlatformManager.onStart();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		mPlatformManager.onRestart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mPlatformManager.onResume();
	}

	@Override
	protected void onPause() {
		// Pause, stop and destroy reach the manager before super, which mirrors the start side,
		// where super runs first.
		mPlatformManager.onPause();
		super.onPause();
	}

	@Override
	protected void onStop() {
		mPlatformManager.onStop();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		mPlatformManager.onDestroy();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		mPlatformManager.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes later getIntent calls return this intent rather than the one that first
		// started the Activity.
		setIntent(intent);
		mPlatformManager.onNewIntent(intent);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The manager may consume the key; Activity's own handling runs only when it returns
		// false.
		return mPlatformManager.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
	}
}
