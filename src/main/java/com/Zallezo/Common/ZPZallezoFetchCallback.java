package com.Zallezo.Common;

import com.Zallezo.Model.ZPZallezoModel;

/**
 * done delivers a zallezo together with an exception. notFound delivers only the requested zallezo
 * code.
 */
@Deprecated
public interface ZPZallezoFetchCallback {

    public void done(ZPZallezoModel zallezo, Exception e);

    public void notFound(String zallezoCode);

}
