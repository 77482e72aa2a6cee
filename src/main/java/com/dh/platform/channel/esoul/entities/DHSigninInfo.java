/*
 * Holds one row that DHSigninDBHelper.find builds. DHSigninHistoryDialog shows its accountview and
 * passes uid, uname and token on to the history sign-in.
 */
package com.dh.platform.channel.esoul.entities;

/**
 * A saved sign-in: the account's id and name, its token for history sign-in, and the name shown.
 */
public class DHSigninInfo {
    private String uid;
    private String uname;
    private String token;
    private String accountview;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getUname() {
        return uname;
    }

    public void setUname(String uname) {
        this.uname = uname;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getAccountview() {
        return accountview;
    }

    public void setAccountview(String accountview) {
        this.accountview = accountview;
    }
}
