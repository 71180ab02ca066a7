package com.Zallezo.Notifications;

import java.util.Date;

/**
 * One notification as stored and listed: its server id, times, payload and status ("received"
 * or "acted"), and whether its acted status has reached the server.
 */
public class ZPNotificationModel {

    private String mObjectId;
    private Date mCreatedAt;
    private Date mExpiry;
    private ZPNotificationPayload mNotificationPayload;
    private String mStatus;
    /**
     * 1 once the acted status has reached the server, 0 before.
     */
    private int mServerUpdateStatus = 0;

    public ZPNotificationModel() {
    }

    public String getObjectId() {
        return mObjectId;
    }

    public void setObjectId(String objectId) {
        mObjectId = objectId;
    }

    public Date getCreatedAt() {
        return mCreatedAt;
    }

    public void setCreatedAt(Date createdAt) {
        mCreatedAt = createdAt;
    }

    /**
     * Null when the notification doesn't expire.
     */
    public Date getExpiry() {
        return mExpiry;
    }

    public void setExpiry(Date expiry) {
        mExpiry = expiry;
    }

    public ZPNotificationPayload getNotificationPayload() {
        return mNotificationPayload;
    }

    public void setNotificationPayload(ZPNotificationPayload notificationPayload) {
        mNotificationPayload = notificationPayload;
    }

    public String getStatus() {
        return mStatus;
    }

    public void setStatus(String status) {
        mStatus = status;
    }

    public boolean isActed() {
        return "acted".equals(mStatus);
    }

    public boolean isUpdatedToServer() {
        return mServerUpdateStatus == 1;
    }

    public void setServerUpdateStatus(int serverUpdateStatus) {
        mServerUpdateStatus = serverUpdateStatus;
    }
}
