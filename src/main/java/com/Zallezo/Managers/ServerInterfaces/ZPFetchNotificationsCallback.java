package com.Zallezo.Managers.ServerInterfaces;

import com.Zallezo.Notifications.ZPNotificationModel;

import java.util.List;

/**
 * Callback to be registered before fetching notifications from the server.
 */

public interface ZPFetchNotificationsCallback {
    /**
     * Receives the fetched notification list together with any exception from the fetch.
     */
    void onFetchCompleted(List<ZPNotificationModel> notifications, Exception exception);
}
