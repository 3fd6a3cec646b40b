/*
 * The app's launcher activity. PNNotificationClickedReceiver starts it when a notification is
 * tapped, with the deep link and ids as extras when the notification carries a deep link.
 */
package com.alvevo.howzatfantasy;

import android.app.Activity;

public class MainActivity extends Activity {
}
