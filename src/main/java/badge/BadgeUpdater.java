/*
 * Shows the badge count on the launcher icon through ShortcutBadger, which picks the broadcast
 * that the device's launcher understands.
 */
package badge;

import android.content.Context;

import me.leolin.shortcutbadger.ShortcutBadger;

public class BadgeUpdater {

    public static void update(int count, Context context) {
        ShortcutBadger.applyCount(context, count);
    }
}
