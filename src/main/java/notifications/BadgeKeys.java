/*
 * Keys shared by the receivers for values kept in the FlutterSharedPreferences file.
 */
package notifications;

public class BadgeKeys {

    // The app's badge count, stored as an int.
    public static final String badgeKey = "badgeCount";
}
