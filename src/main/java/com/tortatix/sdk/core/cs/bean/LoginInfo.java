/*
 * Collects the chat login that becomes the XMPP password as JSON. It has setters only and no
 * getters, so whatever turns it into JSON reads the private fields directly, and with a reflective
 * serializer the field names become the keys.
 */
package com.tortatix.sdk.core.cs.bean;

/**
 * The chat login, sent as JSON in the XMPP password.
 */
public final class LoginInfo {
    private String userName;
    private int appId;
    private int channelId;
    private String ticket;
    private String userId;
    private String token;
    private String serverId;
    private String roleId;
    private String deviceId;
    /**
     * Like appId and channelId, this is an int and stays 0 when never set, while every String
     * field left unset stays null.
     */
    private int serviceType;

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setAppId(int appId) {
        this.appId = appId;
    }

    public void setChannelId(int channelId) {
        this.channelId = channelId;
    }

    public void setTicket(String ticket) {
        this.ticket = ticket;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setServiceType(int serviceType) {
        this.serviceType = serviceType;
    }
}
