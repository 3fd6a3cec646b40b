/*
 * The app's start, with Robolectric playing Android: it stores the settings that the app's Flutter
 * side keeps, opens MainActivity as the launcher would, then delivers a notification tap, a
 * dismiss-button press and a swipe-dismiss through the manifest. The events go to the URL given
 * as the system property analytics.url (see README). Not part of the test run.
 */
package com.alvevo.howzatfantasy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.alvevo.howzatfantasy.audience.PNNotificationClickedReceiver;
import com.alvevo.howzatfantasy.audience.PNNotificationDismissedReceiver;

import notifications.BadgeKeys;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Under Robolectric the manifest's launcher activity and receivers resolve as they would on a
 * device; the single method prints what happened instead of asserting, so its outcome is read from
 * the output.
 */
@RunWith(RobolectricTestRunner.class)
public class AppExample {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same preferences file that BadgeStore and the receivers open, so what this class writes
     * is what they read.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);

    @Test
    public void run() throws Exception {
        // commit writes synchronously, so the URL, appConfig, device_info and a badge of 3 are
        // stored before the first broadcast; starting at 3 lets each of the three deliveries show
        // the badge going down.
        prefs.edit()
                .putString("analytics_url", System.getProperty("analytics.url"))
                .putString("appConfig", "{\"channelId\":3,\"productId\":7,\"userId\":42,\"platform\":\"android\",\"cookie\":\"sid=abc\"}")
                .putString("device_info", "{\"appVersion\":1.5,\"fullAppVersion\":\"1.5.0+12\",\"fcmToken\":\"token-1\","
                        + "\"manufacturer\":\"Acme\",\"model\":\"A1\",\"networkOperator\":\"Operator\",\"networkType\":\"wifi\","
                        + "\"osName\":\"android\",\"osVersion\":\"15\",\"serialId\":\"serial-1\"}")
                .putInt(BadgeKeys.badgeKey, 3)
                .commit();

        // The launch intent is the one a launcher would fire; setup drives the activity through
        // create, start and resume.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity launched = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        System.out.println("launcher opened " + launched.getClass().getName() + "; badge " + prefs.getInt(BadgeKeys.badgeKey, 0));

        deliver("tap", new Intent(app, PNNotificationClickedReceiver.class)
                .putExtra("trackingId", "trk-1").putExtra("sentTime", "2026-12-16T10:00:00Z")
                .putExtra("deep_link", "app://match/1").putExtra("notificationId", "9")
                .putExtra("message_id", "m-1").putExtra("remoteMessage", "{}"));
        // The action is implicit and limited by setPackage to this app, so it reaches the receiver
        // the manifest declares for that action rather than a named class; the id is an int here
        // but a String in the tap.
        deliver("dismiss button", new Intent("DISMISS_NOTIFICATION_ACTION").setPackage(app.getPackageName())
                .putExtra("notificationId", 9).putExtra("trackingId", "trk-1"));
        deliver("swipe-dismiss", new Intent(app, PNNotificationDismissedReceiver.class)
                .putExtra("notificationId", 10).putExtra("trackingId", "trk-2"));
    }

    /**
     * Sends one broadcast, waits for any async receivers to finish, then prints the activity it
     * started with that activity's extras, and the stored badge.
     */
    private void deliver(String name, Intent intent) throws InterruptedException {
        Broadcasts.deliver(app, intent);
        // getNextStartedActivity takes the intent off the queue, so each call reports only
        // activities started since the previous delivery, and null means none.
        Intent started = shadowOf(app).getNextStartedActivity();
        StringBuilder line = new StringBuilder(name + ": started " + (started == null ? "nothing" : started.getComponent().getClassName()));
        // A started intent with no extras gives null, so only the name and badge are printed.
        Bundle extras = started == null ? null : started.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                line.append(' ').append(key).append('=').append(extras.get(key));
            }
        }
        System.out.println(line.append("; badge ").append(prefs.getInt(BadgeKeys.badgeKey, 0)));
    }
}
