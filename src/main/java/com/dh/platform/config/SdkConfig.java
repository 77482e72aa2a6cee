/*
 * Exposes one mutable login result, and isLogin depends only on its token.
 */
package com.dh.platform.config;

import com.dh.framework.utils.DHTextUtils;
import com.dh.platform.entities.DHPlatformLoginResult;

/**
 * The login state: signed in while the shared login result holds a token.
 */
public class SdkConfig {
    private DHPlatformLoginResult loginResult = new DHPlatformLoginResult();

    public DHPlatformLoginResult getLoginResult() {
        return loginResult;
    }

    public boolean isLogin() {
        return !DHTextUtils.isEmpty(loginResult.token);
    }

    public void clearLogin() {
        // Replaces the object instead of clearing its fields, so a result fetched earlier with
        // getLoginResult keeps its old token.
        loginResult = new DHPlatformLoginResult();
    }
}
