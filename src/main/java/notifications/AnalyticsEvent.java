/*
 * One analytics event, as the receivers post it in the "events" list of the request body.
 */
package notifications;

import java.util.HashMap;
import java.util.Map;

public class AnalyticsEvent {

    private final String eventName;
    private final String area;
    private final String detail;
    private final int userId;
    private final double appVersion;
    private final String fullAppVersion;
    private final long timestamp;
    private final Map<String, Object> payload;

    public AnalyticsEvent(String eventName, String area, String detail, int userId, double appVersion, String fullAppVersion, long timestamp, Map<String, Object> payload) {
        this.eventName = eventName;
        this.area = area;
        this.detail = detail;
        this.userId = userId;
        this.appVersion = appVersion;
        this.fullAppVersion = fullAppVersion;
        this.timestamp = timestamp;
        this.payload = payload;
    }

    // The payload stays a map, so that JSONObject writes it as a nested object.
    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("eventName", eventName);
        map.put("area", area);
        map.put("detail", detail);
        map.put("userId", userId);
        map.put("appVersion", appVersion);
        map.put("fullAppVersion", fullAppVersion);
        map.put("timestamp", timestamp);
        map.put("payload", payload);
        return map;
    }
}
