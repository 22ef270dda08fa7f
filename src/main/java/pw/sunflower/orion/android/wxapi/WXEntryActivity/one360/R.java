package pw.sunflower.orion.android.wxapi.WXEntryActivity.one360;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int app_icon = 0x7f020000;
        public static final int onesdk_ic_launcher = 0x7f020001;
        public static final int orion_splash = 0x7f020002;
    }
    public static final class layout {
        public static final int splash = 0x7f030000;
    }
    public static final class string {
        public static final int app_name = 0x7f040000;
        public static final int orion_ok = 0x7f040003;
        public static final int orion_sdcard_error = 0x7f040002;
        public static final int orion_sdcard_title = 0x7f040001;
    }
}
