/*
 * The app and device details sent as "visit" beside the events, read from the stored appConfig
 * and device_info JSON.
 */
package notifications;

import java.util.HashMap;
import java.util.Map;

/**
 * Packs the visit fields into a map under fixed key names, so toMap can hand the receivers a map
 * that JSONObject turns into the "visit" object read back in the tests.
 */
public class VisitInfo {

    private final Map<String, Object> values = new HashMap<>();

    /**
     * Each argument goes in under the key with its own name, and the numbers are stored boxed; a
     * null string argument is kept as a null value, since HashMap accepts nulls.
     */
    public VisitInfo(double appVersion, String fullAppVersion, int channelId, long timestamp, String fcmToken, String platform, String manufacturer, String model, String networkOperator, String networkType, String osName, String osVersion, int productId, String serialId, int userId) {
        values.put("appVersion", appVersion);
        values.put("fullAppVersion", fullAppVersion);
        values.put("channelId", channelId);
        values.put("timestamp", timestamp);
        values.put("fcmToken", fcmToken);
        values.put("platform", platform);
        values.put("manufacturer", manufacturer);
        values.put("model", model);
        values.put("networkOperator", networkOperator);
        values.put("networkType", networkType);
        values.put("osName", osName);
        values.put("osVersion", osVersion);
        values.put("productId", productId);
        values.put("serialId", serialId);
        values.put("userId", userId);
    }

    /**
     * Returns the field itself, not a copy, so anything put into the returned map changes this
     * VisitInfo too.
     */
    public Map<String, Object> toMap() {
        return values;
    }
}
