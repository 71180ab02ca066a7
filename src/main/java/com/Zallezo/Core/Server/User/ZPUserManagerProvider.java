package com.Zallezo.Core.Server.User;

public class ZPUserManagerProvider {

    /**
     * Always returns the shared ZPUserManagerZallezoServerImpl instance, so every caller works on
     * the same user.
     */
    public static ZPUserManagerInterface getUser() {
        return ZPUserManagerZallezoServerImpl.getSharedInstance();
    }

}
