// Stand-in for OneSignal's OSNotificationAction: the action type and the pressed button's id.
package com.onesignal;

public class OSNotificationAction {
    public enum ActionType { Opened, ActionTaken }

    public ActionType type;
    public String actionID;
}
