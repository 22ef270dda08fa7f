/*
 * Holds the role that the game reports once the player is in a zone. SDKBase.submitUserInfo keeps
 * this same object, so changes made to it afterwards are seen there as well.
 */
package com.tortatix.sdk.core.open;

/**
 * The role that the game submits once the player is in a zone.
 */
public class UserInfo {
    private String roleId;
    private String roleName;
    /**
     * The level is a String, not a number, so it is passed on exactly as the game gives it.
     */
    private String lv;
    /**
     * zoneId is an int and reads 0 when it is never set.
     */
    private int zoneId;
    private String zoneName;

    public String getRoleId() {
        return roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public String getRoleName() {
        return roleName;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    public String getLv() {
        return lv;
    }

    public void setLv(String lv) {
        this.lv = lv;
    }

    public int getZoneId() {
        return zoneId;
    }

    public void setZoneId(int zoneId) {
        this.zoneId = zoneId;
    }

    public String getZoneName() {
        return zoneName;
    }

    public void setZoneName(String zoneName) {
        this.zoneName = zoneName;
    }
}
