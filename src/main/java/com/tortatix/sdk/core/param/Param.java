package com.tortatix.sdk.core.param;

/**
 * One named init parameter of a channel, read from the SDK config.
 */
public class Param {
    private final String name;
    private final String value;
    private final boolean required;

    public Param(String name, String value, boolean required) {
        this.name = name;
        this.value = value;
        this.required = required;
    }

    public boolean getBooleanValue() {
        // True only for "true" in any case; null and any other text give false.
        return Boolean.parseBoolean(value);
    }
}
