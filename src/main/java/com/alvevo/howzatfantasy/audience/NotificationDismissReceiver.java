/*
 * Handles a dismiss-action broadcast for a notification. It lowers the stored badge count, cancels
 * the notification by id, and reports the dismissal to NotificationTracker. When the stored
 * analytics settings exist, it also posts a notification_action event. The request body holds one
 * AnalyticsEvent map under "events" and a VisitInfo map under "visit", both built from the
 * appConfig and device_info JSON strings in the FlutterSharedPreferences file. A PostEventTask
 * sends it, and goAsync keeps the broadcast open until the task's callback calls finish.
 */
package com.alvevo.howzatfantasy.audience;

import android.app.NotificationManager;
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

public class NotificationDismissReceiver extends BroadcastReceiver {

    private final String logTag ="NotificationUtils2";

    /**
     * Decrements the app badge count and updates the launcher icon accordingly.
     * @param context The application context.
     */
    void decrementBadge(Context context) {
        // Reads the persisted count under BadgeKeys.badgeKey and leaves a stored 0 unchanged.
        // Otherwise, for example, 3 is saved as 2 and the launcher badge is redrawn with 2.
        int count = BadgeStore.getCount(context, BadgeKeys.badgeKey);
        if (count != 0) {
            // The pre-decrement makes the stored value and the value passed to BadgeUpdater the
            // same lowered number.
            BadgeStore.setCount(context, BadgeKeys.badgeKey, --count);
            BadgeUpdater.update(count, context);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // Holds only trackingId and sentTime from the extras and becomes the payload of the
        // analytics event.
        Map<String, Object> notificationPayload = new HashMap<>();
        Log.d(logTag,"onReceive triggered button");

        // Any other action, or a null intent, is ignored entirely: no badge change, no cancel and
        // no tracker call.
        if (intent != null && "DISMISS_NOTIFICATION_ACTION".equals(intent.getAction())) {

            // Decrement the badge count
            decrementBadge(context);

            // A missing extra falls back to 0, so cancel and the tracker are then called with id
            // 0.
            int notificationId = intent.getIntExtra("notificationId", 0);
            Log.d(logTag, "Notification ID: " + notificationId);
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(notificationId);
            Log.d(logTag, "Notification dismissed: " + notificationId);

            Bundle extras = intent.getExtras();

            if (extras != null) {
                // Extract known values into the event payload
                notificationPayload.put("trackingId", extras.get("trackingId"));
                // The values are copied as raw objects, and a key absent from the extras is stored
                // with a null value.
                notificationPayload.put("sentTime", extras.get("sentTime"));


                SharedPreferences sharedPreferences = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
                // The URL, appConfig and device_info must all be present, or no event is built or
                // sent.
                String analyticsUrl = sharedPreferences.getString("analytics_url", null);

                try {

                    String appConfigJson = sharedPreferences.getString("appConfig", null);
                    String deviceInfoJson = sharedPreferences.getString("device_info", null);


                    // A stored string that is not valid JSON throws JSONException here.
                    JSONObject appConfig = appConfigJson != null ? new JSONObject(appConfigJson) : null;
                    JSONObject deviceInfo = deviceInfoJson != null ? new JSONObject(deviceInfoJson) : null;

                    if (appConfig != null && analyticsUrl != null && deviceInfo != null) {
                        // getInt and getString throw JSONException when a key is missing or has
                        // the wrong type. Every key read here and in the VisitInfo call must
                        // therefore exist in the stored JSON.
                        int channelId = appConfig.getInt("channelId");
                        int productId = appConfig.getInt("productId");
                        int userId = appConfig.getInt("userId");
                        String platform = appConfig.getString("platform");
                        double appVersion = deviceInfo.getDouble("appVersion");
                        String fullAppVersion = deviceInfo.getString("fullAppVersion");
                        String cookie = appConfig.getString("cookie");


                        VisitInfo visitInfo = new VisitInfo(appVersion,
                                deviceInfo.getString("fullAppVersion"), channelId, System.currentTimeMillis(), deviceInfo.getString("fcmToken"), platform, deviceInfo.getString("manufacturer"), deviceInfo.getString("model"), deviceInfo.getString("networkOperator"), deviceInfo.getString("networkType"), deviceInfo.getString("osName"), deviceInfo.getString("osVersion"), productId, deviceInfo.getString("serialId"), userId);

                        String eventName = "notification_action";
                        String area ="";
                        String detail ="";

                        AnalyticsEvent event = new AnalyticsEvent(eventName,area,detail,userId,appVersion,fullAppVersion,System.currentTimeMillis(),notificationPayload);


                        List<Map<String, Object>> listOfEvents = new ArrayList<>();

                        listOfEvents.add(event.toMap());

                        Map<String, Object> mainBody = new HashMap<>();

                        // Adding the "events" key with the listOfEvents
                        mainBody.put("events", listOfEvents);

                        // Adding the "visit" key with the visitInfo object
                        mainBody.put("visit", visitInfo.toMap());
                        JSONObject json = new JSONObject(mainBody);


                        // goAsync is reached only after all parsing has succeeded, so it is always
                        // paired with the single finish call made by one of the callbacks below.
                        final PendingResult pendingResult = goAsync(); // Mark it as async work

                        PostEventTask.PostEventCallback listener = new PostEventTask.PostEventCallback() {
                            @Override
                            public void onSuccess() {
                                Log.d("NotificationDismiss", "POST request successful");
                                pendingResult.finish(); // Notify the system that the async task is finished
                            }

                            @Override
                            public void onFailure(Integer responseCode) {
                                Log.e("NotificationDismiss", "POST request failed with response code: " + responseCode);
                                pendingResult.finish(); // Finish even on failure
                            }
                        };

                        // The argument order must be URL, JSON body, then cookie, matching the
                        // indexes PostEventTask reads.
                        new PostEventTask(listener).execute(analyticsUrl, json.toString(), cookie);



                    }

                } catch (JSONException e) {
                    // Only the event is skipped; the tracker call below still runs.
                    Log.e(logTag, "Stored analytics settings could not be read", e);
                }



            }

            // Runs whenever the action matched, even when extras were null or the analytics
            // settings were missing.
            NotificationTracker.getInstance().onNotificationDismissed(context, notificationId);



        }
    }
}
