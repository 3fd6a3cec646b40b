/*
 * Records the ids of dismissed notifications in the FlutterSharedPreferences file, where they
 * outlive the receiver's process and the app can read them.
 */
package notifications;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

public class NotificationTracker {

    private static final NotificationTracker instance = new NotificationTracker();

    public static NotificationTracker getInstance() {
        return instance;
    }

    public void onNotificationDismissed(Context context, int notificationId) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
        // The stored set must not be changed in place, so the ids are copied first.
        Set<String> dismissed = new HashSet<>(sharedPreferences.getStringSet("dismissed_notifications", new HashSet<>()));
        dismissed.add(String.valueOf(notificationId));
        sharedPreferences.edit().putStringSet("dismissed_notifications", dismissed).apply();
    }
}
