/*
 * Has public fields set directly, and a non-empty token is what SdkConfig.isLogin checks.
 */
package com.dh.platform.entities;

/**
 * The signed-in account; its JSON is what the game receives. A guest has guestid and mobileinfo
 * in place of accountid and account.
 */
public class DHPlatformLoginResult {
    public String accountid;
    public String account;
    public String guestid;
    public String mobileinfo;
    public String logintype;
    public String token;
    public String sign;
    public String timestamp;
    public String accountview;
}
