package com.Zallezo.Managers.ServerInterfaces;

import com.Zallezo.Model.ZPZallezoModel;

/**
 * Delivers the created zallezo model together with any exception from creation.
 */
public interface ZPCreateZallezoCallback {
    void onRequestCompleted(ZPZallezoModel model, Exception exception);
}
