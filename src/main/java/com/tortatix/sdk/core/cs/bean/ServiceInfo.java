package com.tortatix.sdk.core.cs.bean;

/**
 * The queue server's answer: the chat server to connect to, the agent's account there and the
 * player's chat login.
 */
public final class ServiceInfo {
    private String serviceId;
    /**
     * Attached to every chat message the player sends.
     */
    private String workOrderId;
    private String host;
    /**
     * Used with host to open the chat connection; host is also the domain of the agent's JID.
     */
    private int port;
    private String account;
    private String nickname;
    private String userName;
    /**
     * Goes into the login info that becomes the chat password.
     */
    private String ticket;
    private int serviceType;

    public String getServiceId() {
        return serviceId;
    }

    public String getWorkOrderId() {
        return workOrderId;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    /** The agent's account on the chat server. */
    public String getAccount() {
        return account;
    }

    public String getNickname() {
        return nickname;
    }

    public String getUserName() {
        return userName;
    }

    public String getTicket() {
        return ticket;
    }

    public int getServiceType() {
        return serviceType;
    }
}
