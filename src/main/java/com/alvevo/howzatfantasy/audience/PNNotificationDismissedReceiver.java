/*
 * Handles a notification-dismissed broadcast. It posts an analytics event whose name records
 * whether the app process was in the foreground at that moment, then lowers the stored badge count
 * and reports the dismissal to NotificationTracker. Event and visit data are built from the
 * appConfig and device_info JSON strings and analytics_url in the FlutterSharedPreferences file. A
 * PostEventTask posts them, with goAsync keeping the broadcast open until its callback calls
 * finish. The badge and tracker steps run after the event step, whether or not anything was sent.
 */
package com.alvevo.howzatfantasy.audience;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import notifications.AnalyticsEvent;
import notifications.BadgeKeys;
import notifications.NotificationTracker;
import notifications.VisitInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import badge.BadgeStore;
import badge.BadgeUpdater;

public class PNNotificationDismissedReceiver extends BroadcastReceiver {

    /**
     * Returns true only when a running process whose name equals the package name has
     * IMPORTANCE_FOREGROUND. A null ActivityManager or a null process list counts as not
     * foreground, and a process with any other name never matches.
     */
    private boolean isAppInForeground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) return false;

        List<ActivityManager.RunningAppProcessInfo> appList = am.getRunningAppProcesses();
        if (appList == null) return false;

        final String packageName = context.getPackageName();
        for (ActivityManager.RunningAppProcessInfo appInfo : appList) {
            if (appInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appInfo.processName.equals(packageName)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Map<String, Object> notificationPayload = new HashMap<>();

        Bundle extras = intent.getExtras();

        // Without extras no event is sent, but the badge and tracker steps below still run.
        if (extras != null) {

            // Extract known values into the event payload
            notificationPayload.put("trackingId", extras.get("trackingId"));
            notificationPayload.put("sentTime", extras.get("sentTime"));

            // Sampled once, before the preferences are read, and used only to pick the event name.
            boolean isAppInForeground = isAppInForeground(context);

            SharedPreferences sharedPreferences = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
            String analyticsUrl = sharedPreferences.getString("analytics_url", null);

            try {
                String appConfigJson = sharedPreferences.getString("appConfig", null);
                String deviceInfoJson = sharedPreferences.getString("device_info", null);


                JSONObject appConfig = appConfigJson != null ? new JSONObject(appConfigJson) : null;
                JSONObject deviceInfo = deviceInfoJson != null ? new JSONObject(deviceInfoJson) : null;

                // All three stored values must be present, or the event step is skipped without
                // error.
                if (appConfig != null && deviceInfo != null && analyticsUrl != null) {
                    // A missing or mistyped key in either JSON object throws JSONException, so
                    // every key read here and in VisitInfo must exist.
                    int channelId = appConfig.getInt("channelId");
                    int productId = appConfig.getInt("productId");
                    int userId = appConfig.getInt("userId");
                    String platform = appConfig.getString("platform");
                    double appVersion = deviceInfo.getDouble("appVersion");
                    String fullAppVersion = deviceInfo.getString("fullAppVersion");
                    String cookie = appConfig.getString("cookie");


                    VisitInfo visitInfo = new VisitInfo(appVersion, deviceInfo.getString("fullAppVersion"), channelId, System.currentTimeMillis(), deviceInfo.getString("fcmToken"), platform, deviceInfo.getString("manufacturer"), deviceInfo.getString("model"), deviceInfo.getString("networkOperator"), deviceInfo.getString("networkType"), deviceInfo.getString("osName"), deviceInfo.getString("osVersion"), productId, deviceInfo.getString("serialId"), userId);

                    String eventName;
                    // For example, a foreground app yields notification_dismiss_foreground; a
                    // background or undetectable state yields notification_dismiss_background.
                    if (isAppInForeground) {
                        eventName = "notification_dismiss_foreground";
                    } else {
                        eventName = "notification_dismiss_background";
                    }
                    String area ="";
                    String detail ="";

                    AnalyticsEvent event = new AnalyticsEvent(eventName, area, detail, userId, appVersion, fullAppVersion, System.currentTimeMillis(), notificationPayload);


                    List<Map<String, Object>> listOfEvents = new ArrayList<>();

                    listOfEvents.add(event.toMap());

                    Map<String, Object> mainBody = new HashMap<>();

                    // Adding the "events" key with the listOfEvents
                    mainBody.put("events", listOfEvents);

                    // Adding the "visit" key with the visitInfo object
                    mainBody.put("visit", visitInfo.toMap());
                    JSONObject json = new JSONObject(mainBody);

                    // Called only after every field has been read, so it is always matched by one
                    // finish in the callbacks.
                    final PendingResult pendingResult = goAsync(); // Mark it as async work

                    PostEventTask.PostEventCallback listener = new PostEventTask.PostEventCallback() {
                        @Override
                        public void onSuccess() {
                            Log.d("PNNotificationDismissed", "POST request successful");
                            pendingResult.finish(); // Notify the system that the async task is finished
                        }

                        @Override
                        public void onFailure(Integer responseCode) {
                            Log.e("PNNotificationDismissed", "POST request failed with response code: " + responseCode);
                            pendingResult.finish(); // Finish even on failure
                        }
                    };

                    // PostEventTask reads the parameters by position: URL, body, cookie.
                    new PostEventTask(listener).execute(analyticsUrl, json.toString(), cookie);


                }
            } catch (JSONException e) {
                // Only the event is skipped; the badge decrement and the tracker call below still
                // run.
                Log.e("PNNotificationDismissed", "Stored analytics settings could not be read", e);
            }
        }

        // Falls back to 0 when the extra is absent, and the tracker is then called with 0.
        int notificationId = intent.getIntExtra("notificationId", 0);

        // Decrement the app badge count
        int count = BadgeStore.getCount(context, BadgeKeys.badgeKey);
        // A stored 0 is left as is. Otherwise, for example, 2 becomes 1 both in storage and on the
        // launcher icon.
        if (count != 0) {
            BadgeStore.setCount(context, BadgeKeys.badgeKey, --count);
            BadgeUpdater.update(count, context);
        }

        final String logTag = "PNNotificationDismissReceiver";
        Log.d(logTag, "Notification dismissed: " + notificationId);
        // Runs after the badge update on every path that reaches here, with or without extras.
        NotificationTracker.getInstance().onNotificationDismissed(context, notificationId);
    }
}
