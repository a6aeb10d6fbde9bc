// Stand-in for OneSignal's OSNotification: holds its payload.
package com.onesignal;

public class OSNotification {
    public OSNotificationPayload payload;
}
