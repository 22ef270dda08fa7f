package com.tortatix.sdk.core.ui.floatview;

/**
 * One entry of a channel's float view menu.
 */
public class FloatViewItem {
}
