/*
 * Sets up process-wide state when the app starts. onCreate opens a private preferences store and
 * its editor into static fields, sets a StrictMode VM policy, and starts OneSignal push
 * notifications with a handler for opened notifications. The static getters and setters read and
 * write three string keys through those fields, so they need onCreate to have run first; before
 * that the fields are null.
 */
package helper;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.StrictMode;
import android.util.Log;

import com.onesignal.OSNotificationAction;
import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OneSignal;

import org.json.JSONObject;

public class MyApplication extends Application{
    static SharedPreferences prefs;
    static SharedPreferences.Editor editor;


    @Override
    public void onCreate()

    {

        super.onCreate();
        prefs = getSharedPreferences( "PICZY", MODE_PRIVATE);
        editor = prefs.edit();

        try {
            // A builder with no detect or penalty calls yields a VM policy with no checks enabled,
            // and it replaces the current one.
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // Any exception from OneSignal setup is printed and swallowed, so startup goes on without
        // notifications.
        try {
            //ONE SIGNAL NOTIFICATIONS
            // Add your own notification opened handler
            OneSignal.startInit(this)
                    .setNotificationOpenedHandler(new AppNotificationOpenedHandler())
                    .unsubscribeWhenNotificationsAreDisabled(true)
                    .init();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public static void setLockTop(String lock)
    {
        // commit writes to disk before returning. Its boolean result is ignored, and all setters
        // share this one editor.
        editor.putString("lockTOP", lock).commit();
    }

    public static String getLockTop()
    {
        // An empty string comes back when the key was never set.
        return prefs.getString("lockTOP","");
    }

    public static void setLockLatest(String lock)
    {
        editor.putString("lockLATEST", lock).commit();
    }

    public static String getLockLatest()
    {
        return prefs.getString("lockLATEST","");
    }

    public static void setSResult(String lock)
    {
        editor.putString("SResult", lock).commit();
    }

    public static String getSResult()
    {
        return prefs.getString("SResult","");
    }



    /**
     * Only logs data from the opened notification and does not start any screen.
     */
    private class AppNotificationOpenedHandler implements OneSignal.NotificationOpenedHandler {
        // This fires when a notification is opened by tapping on it.
        @Override
        public void notificationOpened(OSNotificationOpenResult result) {
            OSNotificationAction.ActionType actionType = result.action.type;
            JSONObject data = result.notification.payload.additionalData;

            if (data != null) {
                // The null fallback makes a missing key return null, so nothing is logged in that
                // case.
                String customKey = data.optString("customkey", null);
                if (customKey != null)
                    Log.i("OneSignalExample", "customkey set with value: " + customKey);
            }

            // ActionTaken means a button on the notification was pressed, not the notification
            // itself.
            if (actionType == OSNotificationAction.ActionType.ActionTaken) {
                Log.i("OneSignalExample", "Button pressed with id: " + result.action.actionID);
            }
        }
    }

}
