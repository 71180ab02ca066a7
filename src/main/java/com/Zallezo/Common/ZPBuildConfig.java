package com.Zallezo.Common;

/**
 * Build settings in place of a generated BuildConfig.
 */
public class ZPBuildConfig {

    /**
     * Same answer as ZPApplication.isDebugMode(): the manifest's debuggable flag.
     */
    public static boolean isDebugMode() {
        return ZPApplication.isDebugMode();
    }
}
