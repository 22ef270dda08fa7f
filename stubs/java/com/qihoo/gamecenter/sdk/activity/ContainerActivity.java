package com.qihoo.gamecenter.sdk.activity;

import android.app.Activity;

/**
 * Stand-in for the 360 SDK's screen host. Intents name it and carry a function_code; the Matrix
 * stand-in answers them in its place.
 */
public class ContainerActivity extends Activity {
}
