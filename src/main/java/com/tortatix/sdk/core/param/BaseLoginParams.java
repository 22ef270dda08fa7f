package com.tortatix.sdk.core.param;

import java.util.HashMap;

/**
 * The fields that a login request sends to the SDK login server; a channel adds its own keys
 * through addExtraParams.
 */
public abstract class BaseLoginParams {
    private final HashMap<String, String> params = new HashMap<String, String>();

    /**
     * @param userId the channel's user id, if the channel gives one
     * @param token  the channel's token or auth code
     */
    public void setBasicParams(String userId, String token) {
        // Null values stay in the map, but LoginTask leaves them out of the form.
        params.put("user_id", userId);
        params.put("token", token);
    }

    public void setChannelParams(int appId, int channelId, String sdkVersion, String loginSchemeVersion) {
        // The ints are sent as decimal strings, e.g. 1001 -> "1001".
        params.put("app_id", String.valueOf(appId));
        params.put("channel_id", String.valueOf(channelId));
        params.put("sdk_version", sdkVersion);
        params.put("login_scheme_version", loginSchemeVersion);
    }

    public abstract HashMap<String, String> addExtraParams(HashMap<String, String> params);

    public HashMap<String, String> getParams() {
        // Extras go into a copy, so repeated calls do not pile them into params.
        return addExtraParams(new HashMap<String, String>(params));
    }
}
