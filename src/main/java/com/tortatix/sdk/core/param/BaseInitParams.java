package com.tortatix.sdk.core.param;

import java.util.HashMap;

/**
 * Init request parameters; a channel adds its own keys through addExtraParams.
 */
public abstract class BaseInitParams {
    /**
     * Gets the params and returns the map to send; the channel may add to the map it was given.
     */
    public abstract HashMap<String, String> addExtraParams(HashMap<String, String> params);
}
