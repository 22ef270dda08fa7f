package com.tortatix.sdk.core.net;

/**
 * The servers that the SDK talks to, as the SDK config names them.
 */
public final class DownloadParams {
    private static String loginUrl;
    private static String serviceHost;
    private static String servicePort;

    private DownloadParams() {
    }

    /**
     * Until this runs, every getter returns null.
     */
    public static void init(String login, String host, String port) {
        loginUrl = login;
        serviceHost = host;
        servicePort = port;
    }

    /** The SDK login server's address. */
    public static String getLoginUrl() {
        return loginUrl;
    }

    /** The customer-service queue server's host. */
    public static String getServiceHost() {
        return serviceHost;
    }

    /**
     * The port as the config gives it, as a string.
     */
    public static String getServicePort() {
        return servicePort;
    }
}
