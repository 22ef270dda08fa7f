package pw.sunflower.orion.android;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
