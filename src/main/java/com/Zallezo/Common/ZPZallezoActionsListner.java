package com.Zallezo.Common;

import com.Zallezo.Model.ZPZallezoModel;

/**
 * Receives a zallezo and an integer action code. ZPZallezoActionsHandler dispatches on that code.
 */
public interface ZPZallezoActionsListner {
    void handleAction(ZPZallezoModel zallezo, int type);
}
