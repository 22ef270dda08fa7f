package com.tortatix.sdk.core.cs.bean;

import com.google.gson.JsonObject;

/**
 * One line from the queue server: code 0 or an error with msg, the queue step, and the step's
 * data, which the client reads again as KeyData, MessageData or ServiceInfo.
 */
public final class Response {
    /**
     * Any value other than 0 ends the queue with no result.
     */
    private int code;
    private String msg;
    private int step;
    /**
     * Kept as raw JSON because its shape depends on step; it is read only at steps 100, 400 and
     * 500.
     */
    private JsonObject data;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public int getStep() {
        return step;
    }

    public JsonObject getData() {
        return data;
    }

    /** Step 100: the key for the auth request. */
    public static final class KeyData {
        private String key;

        public String getKey() {
            return key;
        }
    }

    /** Step 400: a message about the queue. */
    public static final class MessageData {
        private String message;

        public String getMessage() {
            return message;
        }
    }
}
