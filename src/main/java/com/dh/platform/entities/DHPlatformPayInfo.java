/*
 * Keeps the fields public, so the JSON reader can fill them directly; only four of them also have
 * getters.
 */
package com.dh.platform.entities;

/**
 * One purchase, read from the JSON that the game's SDKHelper.payment builds.
 */
public class DHPlatformPayInfo {
    public String uid;
    public String uname;
    public String roleId;
    public int roleLevel;
    public String areaId;
    public String proId;
    public String proName;
    public int proNum;
    /**
     * A float, so prices with fractions can lose precision.
     */
    public float price;
    public String rate;
    public String memo;

    public String getUid() {
        return uid;
    }

    public String getProId() {
        return proId;
    }

    public float getPrice() {
        return price;
    }

    public int getRoleLevel() {
        return roleLevel;
    }
}
