/*
 * Loads the SDK's settings once, when the object is built: it reads the asset as UTF-8 text and
 * parses it as JSON. It keeps the app id, debug flag and channel class name, hands the three
 * server addresses to DownloadParams.init and asks readChannelInitParams for the channel's
 * parameters. A missing key or bad JSON, and a missing asset, both end the constructor with an
 * IllegalStateException, so no half-read reader is ever returned.
 */
package com.tortatix.sdk.core.config;

import android.content.Context;

import com.tortatix.sdk.core.net.DownloadParams;
import com.tortatix.sdk.core.param.Param;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the app's SDK config, the JSON asset CONFIG_FILE, and hands its "channel" part to the
 * channel's readChannelInitParams.
 */
public class ConfigReader {

    public static final String CONFIG_FILE = "tortatix_sdk_config.json";

    private int appId;
    private boolean debug;
    private String channelSdk;
    private HashMap<String, Param> initParams;

    public ConfigReader(Context context) {
        try {
            JSONObject json = new JSONObject(readAsset(context, CONFIG_FILE));
            appId = json.getInt("app_id");
            // getInt and getString throw JSONException when their key is absent, while debug alone
            // falls back to false when it is left out.
            debug = json.optBoolean("debug", false);
            channelSdk = json.getString("channel_sdk");
            // DownloadParams keeps these in static fields, so each new reader overwrites the
            // addresses that any earlier reader set.
            DownloadParams.init(json.getString("login_url"), json.getString("service_host"),
                    json.getString("service_port"));
            // readChannelInitParams can be overridden and runs inside this constructor, so a
            // subclass's own field initializers have not run yet when it is called.
            initParams = readChannelInitParams(json.getJSONObject("channel"));
        } catch (JSONException e) {
            throw new IllegalStateException("bad SDK config " + CONFIG_FILE, e);
        } catch (IOException e) {
            throw new IllegalStateException("no SDK config " + CONFIG_FILE, e);
        }
    }

    private static String readAsset(Context context, String name) throws IOException {
        InputStream in = context.getAssets().open(name);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int len;
            // read returns -1 at the end of the asset, and the loop stops there, or on any result
            // that is not positive.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /**
     * The channel's own init parameters; the core itself reads none.
     */
    protected HashMap<String, Param> readChannelInitParams(JSONObject initJson) throws JSONException {
        // A channel overrides this to turn the "channel" object into named Param entries; the base
        // version returns an empty map, so getInitParams is not null for it.
        return new HashMap<String, Param>();
    }

    public int getAppId() {
        return appId;
    }

    public boolean isDebug() {
        return debug;
    }

    /** The class name of the channel SDK that this app is built with. */
    public String getChannelSdk() {
        return channelSdk;
    }

    public HashMap<String, Param> getInitParams() {
        return initParams;
    }
}
