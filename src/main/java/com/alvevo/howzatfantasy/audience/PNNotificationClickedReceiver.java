/*
 * Handles a tap on a notification. It reports a notification_open analytics event, starts
 * MainActivity, and then lowers the stored badge count. The event and visit data come from the
 * appConfig and device_info JSON strings and the analytics_url value in the
 * FlutterSharedPreferences file. They are combined into one body with "events" and "visit" keys
 * and posted by a PostEventTask while goAsync holds the broadcast open. The activity is started
 * right after the post is queued, without waiting for its result, whenever extras are present,
 * even when the stored settings are missing or unreadable.
 */
package com.alvevo.howzatfantasy.audience;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.alvevo.howzatfantasy.MainActivity;

import notifications.AnalyticsEvent;
import notifications.BadgeKeys;
import notifications.VisitInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import badge.BadgeStore;
import badge.BadgeUpdater;

public class PNNotificationClickedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        // Filled with the trackingId and sentTime extras, stored as null values when absent.
        Map<String, Object> notificationPayload = new HashMap<>();


        Bundle extras = intent.getExtras();

        // With no extras, nothing is sent and no activity is started; only the badge count below
        // is lowered.
        if (extras != null) {

            // Extract known values into the event payload
            notificationPayload.put("trackingId", extras.get("trackingId"));
            notificationPayload.put("sentTime", extras.get("sentTime"));

            SharedPreferences sharedPreferences = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
            // A null URL, like a missing appConfig or device_info, skips the event but not the
            // activity launch.
            String analyticsUrl = sharedPreferences.getString("analytics_url", null);

            try {

                String appConfigJson = sharedPreferences.getString("appConfig", null);
                String deviceInfoJson = sharedPreferences.getString("device_info", null);


                // Invalid stored JSON throws JSONException here and ends up in the catch below.
                JSONObject appConfig = appConfigJson != null ? new JSONObject(appConfigJson) : null;
                JSONObject deviceInfo = deviceInfoJson != null ? new JSONObject(deviceInfoJson) : null;

                if (appConfig != null && deviceInfo != null && analyticsUrl != null) {

                    // Each getInt, getString and getDouble throws when its key is missing or has
                    // the wrong type. Every key named here and in the VisitInfo call must exist.
                    int channelId = appConfig.getInt("channelId");
                    int productId = appConfig.getInt("productId");
                    int userId = appConfig.getInt("userId");
                    String platform = appConfig.getString("platform");
                    double appVersion = deviceInfo.getDouble("appVersion");
                    String fullAppVersion = deviceInfo.getString("fullAppVersion");
                    String cookie = appConfig.getString("cookie");


                    VisitInfo visitInfo = new VisitInfo(appVersion,
                            deviceInfo.getString("fullAppVersion"), channelId, System.currentTimeMillis(), deviceInfo.getString("fcmToken"), platform, deviceInfo.getString("manufacturer"), deviceInfo.getString("model"), deviceInfo.getString("networkOperator"), deviceInfo.getString("networkType"), deviceInfo.getString("osName"), deviceInfo.getString("osVersion"), productId, deviceInfo.getString("serialId"), userId);

                        String eventName = "notification_open";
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


                        // Paired with exactly one finish, from whichever PostEventTask callback
                        // runs.
                        final PendingResult pendingResult = goAsync(); // Mark it as async work

                        PostEventTask.PostEventCallback listener = new PostEventTask.PostEventCallback() {
                            @Override
                            public void onSuccess() {
                                Log.d("PNNotificationClicked", "POST request successful");
                                pendingResult.finish(); // Notify the system that the async task is finished
                            }

                            @Override
                            public void onFailure(Integer responseCode) {
                                Log.e("PNNotificationClicked", "POST request failed with response code: " + responseCode);
                                pendingResult.finish(); // Finish even on failure
                            }
                        };

                        // The argument order is URL, body, cookie. The launch code below runs at
                        // once, while the request is still in flight.
                        new PostEventTask(listener).execute(analyticsUrl, json.toString(), cookie);
                }
            } catch (JSONException e) {
                // The event is skipped, and the launch and badge decrement below still run.
                Log.e("PNNotificationClicked", "Stored analytics settings could not be read", e);
            }

            // All four are read as String extras, are null when absent, and are
            // forwarded unchanged.
            String deepLink = intent.getStringExtra("deep_link");
            String notificationId = intent.getStringExtra("notificationId");
            String messageId = intent.getStringExtra("message_id");
            String remoteMessage = intent.getStringExtra("remoteMessage");

            // A null or empty deep link both take the plain launch branch, which
            // passes no extras.
            if (deepLink != null && !deepLink.isEmpty()) {
                // Create a new intent to launch the main app with the deep link
                Intent launchIntent = new Intent(context, MainActivity.class);

                // Add the deep link to the intent
                launchIntent.putExtra("deep_link", deepLink);

                // This flag ensures the app is launched in a new task if it's not already running
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                // Besides the deep link, the activity receives the ids, the raw
                // remoteMessage string, and two markers (AudienceNotiClick true and
                // source audienceNetwork) that identify launches from this receiver.
                launchIntent.putExtra("notificationId", notificationId);
                launchIntent.putExtra("AudienceNotiClick", true);
                launchIntent.putExtra("source", "audienceNetwork");
                launchIntent.putExtra("message_id", messageId);
                launchIntent.putExtra("remoteMessage", remoteMessage);

                // Start the activity with the intent
                context.startActivity(launchIntent);
            } else {
                // If deep link is missing, just launch the app normally
                Intent launchIntent = new Intent(context, MainActivity.class);
                // FLAG_ACTIVITY_NEW_TASK is required because startActivity is called
                // from a receiver Context rather than an Activity.
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(launchIntent);
            }


        }


        // Decrement the app badge count
        int count = BadgeStore.getCount(context, BadgeKeys.badgeKey);
        // A stored 0 stays 0. Otherwise, for example, 5 is saved as 4 and the launcher badge is
        // updated to 4.
        if (count != 0) {
            BadgeStore.setCount(context, BadgeKeys.badgeKey, --count);
            BadgeUpdater.update(count, context);
        }

    }
}
