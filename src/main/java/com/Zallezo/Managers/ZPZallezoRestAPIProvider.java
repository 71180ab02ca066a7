/*
 * Lazily fetches and caches one REST API implementation for zallezo requests. A synchronized
 * getter hands it out, so concurrent first calls share the same instance.
 */
package com.Zallezo.Managers;

import com.Zallezo.Core.Server.Zipprs.ZPZallezoRestAPIImplementation;
import com.Zallezo.Managers.ServerInterfaces.ZPZallezoRestAPIInterface;

public class ZPZallezoRestAPIProvider {
    private static ZPZallezoRestAPIInterface  sInstance;

    public synchronized static ZPZallezoRestAPIInterface getSharedInstance(){
        if(sInstance != null){
            return sInstance;
        }
        sInstance = ZPZallezoRestAPIImplementation.getSharedInstance();
        return sInstance;
    }
}
