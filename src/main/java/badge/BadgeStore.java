/*
 * Keeps the app's badge count as an int in the FlutterSharedPreferences file, the settings file
 * that the receivers read their analytics values from.
 */
package badge;

import android.content.Context;
import android.content.SharedPreferences;

public class BadgeStore {

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
    }

    // Returns 0 when no count is stored.
    public static int getCount(Context context, String key) {
        return preferences(context).getInt(key, 0);
    }

    public static void setCount(Context context, String key, int count) {
        preferences(context).edit().putInt(key, count).apply();
    }
}
