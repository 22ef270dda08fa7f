/*
 * Holds six integer constants under fixed values, named as icon, layout and string resource
 * identifiers.
 */
package com.brimemex.orion.abtest.platforms;

public class Resource {
	public static final int APP_ICON  = 0x7f020000;
	public static final int SPLASH_LAYOUT = 0x7f030000;
	public static final int APP_NAME = 0x7f040000;
	public static final int SDCARD_TITLE = 0x7f040001;
	public static final int SDCARD_ERROR = 0x7f040002;
	public static final int OK = 0x7f040003;
}
