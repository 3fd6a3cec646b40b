/*
 * The app and device details sent as "visit" beside the events, read from the stored appConfig
 * and device_info JSON.
 */
package notifications;

import java.util.HashMap;
import java.util.Map;

public class VisitInfo {

    private final double appVersion;
    private final String fullAppVersion;
    private final int channelId;
    private final long timestamp;
    private final String fcmToken;
    private final String platform;
    private final String manufacturer;
    private final String model;
    private final String networkOperator;
    private final String networkType;
    private final String osName;
    private final String osVersion;
    private final int productId;
    private final String serialId;
    private final int userId;

    public VisitInfo(double appVersion, String fullAppVersion, int channelId, long timestamp, String fcmToken, String platform, String manufacturer, String model, String networkOperator, String networkType, String osName, String osVersion, int productId, String serialId, int userId) {
        this.appVersion = appVersion;
        this.fullAppVersion = fullAppVersion;
        this.channelId = channelId;
        this.timestamp = timestamp;
        this.fcmToken = fcmToken;
        this.platform = platform;
        this.manufacturer = manufacturer;
        this.model = model;
        this.networkOperator = networkOperator;
        this.networkType = networkType;
        this.osName = osName;
        this.osVersion = osVersion;
        this.productId = productId;
        this.serialId = serialId;
        this.userId = userId;
    }

    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("appVersion", appVersion);
        map.put("fullAppVersion", fullAppVersion);
        map.put("channelId", channelId);
        map.put("timestamp", timestamp);
        map.put("fcmToken", fcmToken);
        map.put("platform", platform);
        map.put("manufacturer", manufacturer);
        map.put("model", model);
        map.put("networkOperator", networkOperator);
        map.put("networkType", networkType);
        map.put("osName", osName);
        map.put("osVersion", osVersion);
        map.put("productId", productId);
        map.put("serialId", serialId);
        map.put("userId", userId);
        return map;
    }
}
