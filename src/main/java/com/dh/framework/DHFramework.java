/*
 * Reads the application's manifest meta-data on the first getConf call and keeps it in one shared
 * DHConfig that every caller receives.
 */
package com.dh.framework;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.dh.framework.exception.DHException;

/**
 * Holds the SDK configuration: the application's manifest meta-data, read once.
 */
public class DHFramework {
    private static DHFramework instance = new DHFramework();
    private final DHConfig config = new DHConfig();

    private DHFramework() {
    }

    public static DHFramework getInstance() {
        return instance;
    }

    /**
     * Synchronized so concurrent first calls read the package manager only once; on
     * NameNotFoundException init stays false and DATA stays empty, so the next call tries again.
     */
    public synchronized DHConfig getConf(Context context) {
        if (!config.init) {
            try {
                Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                        PackageManager.GET_META_DATA).metaData;
                if (metaData != null) {
                    // A manifest without meta-data leaves DATA as the empty Bundle, never null,
                    // yet still counts as loaded.
                    config.DATA = metaData;
                }
                config.init = true;
            } catch (PackageManager.NameNotFoundException e) {
                new DHException(e).log();
            }
        }
        return config;
    }

    public static class DHConfig {
        public Bundle DATA = new Bundle();
        private boolean init = false;

        public boolean isInit() {
            return init;
        }
    }
}
