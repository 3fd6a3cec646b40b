/*
 * One analytics event, as the receivers post it in the "events" list of the request body.
 */
package notifications;

import java.util.HashMap;
import java.util.Map;

public class AnalyticsEvent {

    private final Map<String, Object> values = new HashMap<>();

    public AnalyticsEvent(String eventName, String area, String detail, int userId, double appVersion, String fullAppVersion, long timestamp, Map<String, Object> payload) {
        values.put("eventName", eventName);
        values.put("area", area);
        values.put("detail", detail);
        values.put("userId", userId);
        values.put("appVersion", appVersion);
        values.put("fullAppVersion", fullAppVersion);
        values.put("timestamp", timestamp);
        // The payload stays a map, so that JSONObject writes it as a nested object.
        values.put("payload", payload);
    }

    public Map<String, Object> toMap() {
        return values;
    }
}
