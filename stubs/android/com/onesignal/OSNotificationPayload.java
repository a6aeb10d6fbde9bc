// Stand-in for OneSignal's OSNotificationPayload: only the additional data.
package com.onesignal;

import org.json.JSONObject;

public class OSNotificationPayload {
    public JSONObject additionalData;
}
