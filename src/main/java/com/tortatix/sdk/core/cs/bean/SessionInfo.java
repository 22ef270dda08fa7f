/*
 * Carries what a customer-service request needs from the caller's screen: the player's user id and
 * token, the role and server, and the category and description of the question. It is a plain
 * holder with one getter and one setter per field and no checks, so any field left unset stays
 * null.
 */
package com.tortatix.sdk.core.cs.bean;

/**
 * Who asks for customer service and about what, as the caller's screen sets it.
 */
public final class SessionInfo {
    private String userId;
    /**
     * Nothing here ties the token to the login account; it is whatever the caller sets.
     */
    private String token;
    private String roleId;
    private String serverId;
    private String category;
    private String description;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
