/*
 * Tests the notification receivers under Robolectric, end to end. Before each test, setUp starts a
 * local HTTP server on a free port and stores its URL, appConfig, device_info and a badge of 3 in
 * the preferences. Each test sends a broadcast through Broadcasts.deliver, then checks the JSON
 * bodies and Cookie headers the server caught, the activity started, the stored badge, the
 * launcher badge broadcasts and the set of dismissed ids. The last two tests call PostEventTask
 * directly to see which callback runs. tearDown stops the server.
 */
package com.alvevo.howzatfantasy.audience;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;

import com.alvevo.howzatfantasy.Broadcasts;
import com.alvevo.howzatfantasy.MainActivity;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import notifications.BadgeKeys;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    /**
     * Supplies channelId, productId, userId, platform and cookie; the tests expect userId 42 in
     * both the event and the visit, and the cookie sent back as the Cookie header.
     */
    private static final String APP_CONFIG = "{\"channelId\":3,\"productId\":7,\"userId\":42,\"platform\":\"android\",\"cookie\":\"sid=abc\"}";
    /**
     * The tap test compares each string field with the posted visit; appVersion is a number, so
     * the event check reads it as a double.
     */
    private static final String DEVICE_INFO = "{\"appVersion\":1.5,\"fullAppVersion\":\"1.5.0+12\",\"fcmToken\":\"tok\","
            + "\"manufacturer\":\"Acme\",\"model\":\"A1\",\"networkOperator\":\"Op\",\"networkType\":\"wifi\","
            + "\"osName\":\"android\",\"osVersion\":\"15\",\"serialId\":\"s-1\"}";

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    private final SharedPreferences prefs = app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
    /**
     * The server handler runs on the server's threads, so these lists are synchronized and status
     * is volatile, which lets the handler see a change the test thread makes.
     */
    private final List<String> bodies = Collections.synchronizedList(new ArrayList<>());
    private final List<String> cookies = Collections.synchronizedList(new ArrayList<>());
    private volatile int status = 200;
    private HttpServer server;
    private String url;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which is read back when url is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            bodies.add(new String(exchange.getRequestBody().readAllBytes(), UTF_8));
            cookies.add(exchange.getRequestHeaders().getFirst("Cookie"));
            // A length of -1 answers with no response body.
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/events";
        // commit rather than apply, so every value is stored before the first broadcast is sent.
        prefs.edit().putString("analytics_url", url).putString("appConfig", APP_CONFIG)
                .putString("device_info", DEVICE_INFO).putInt(BadgeKeys.badgeKey, 3).commit();

        // A launcher that is the home activity and takes the badge broadcast.
        ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
        ComponentName home = new ComponentName("test.launcher", "test.launcher.Home");
        packageManager.addActivityIfNotPresent(home);
        IntentFilter homeFilter = new IntentFilter(Intent.ACTION_MAIN);
        homeFilter.addCategory(Intent.CATEGORY_HOME);
        homeFilter.addCategory(Intent.CATEGORY_DEFAULT);
        packageManager.addIntentFilterForActivity(home, homeFilter);
        // Gives the badge action a receiver in the launcher's package; launcherBadges reads the
        // broadcasts with that action from the sent intents.
        ComponentName badgeReceiver = new ComponentName("test.launcher", "test.launcher.BadgeReceiver");
        packageManager.addReceiverIfNotPresent(badgeReceiver);
        packageManager.addIntentFilterForReceiver(badgeReceiver, new IntentFilter("android.intent.action.BADGE_COUNT_UPDATE"));
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Carries every extra that a tapped notification holds; passing null stores a null deep_link,
     * which the no-deep-link test uses.
     */
    private Intent tap(String deepLink) {
        return new Intent(app, PNNotificationClickedReceiver.class).putExtra("trackingId", "trk-1")
                .putExtra("sentTime", "2026-12-16T10:00:00Z").putExtra("deep_link", deepLink)
                .putExtra("notificationId", "9").putExtra("message_id", "m-1").putExtra("remoteMessage", "{}");
    }

    /**
     * Implicit action limited to this package, so it goes to the manifest receiver that filters on
     * DISMISS_NOTIFICATION_ACTION; the id is an int extra.
     */
    private Intent dismissButton(int notificationId) {
        return new Intent("DISMISS_NOTIFICATION_ACTION").setPackage(app.getPackageName())
                .putExtra("notificationId", notificationId).putExtra("trackingId", "trk-2");
    }

    private Intent swipe() {
        return new Intent(app, PNNotificationDismissedReceiver.class).putExtra("notificationId", 6).putExtra("trackingId", "trk-3");
    }

    /**
     * Bodies arrive in posting order, so index 0 is the first request; each test reads only the
     * first event of a body.
     */
    private JSONObject event(int index) throws JSONException {
        return new JSONObject(bodies.get(index)).getJSONArray("events").getJSONObject(0);
    }

    private String platform(int index) throws JSONException {
        return new JSONObject(bodies.get(index)).getJSONObject("visit").getString("platform");
    }

    /**
     * An empty set by default, so tests that record nothing can compare with isEmpty.
     */
    private Set<String> dismissed() {
        return prefs.getStringSet("dismissed_notifications", Collections.emptySet());
    }

    /**
     * Collects the counts of every badge broadcast sent so far, in the order sent, and checks that
     * each names MainActivity as the badged class; -1 would show a broadcast with no count.
     */
    private List<Integer> launcherBadges() {
        List<Integer> counts = new ArrayList<>();
        for (Intent intent : shadowApp.getBroadcastIntents()) {
            if ("android.intent.action.BADGE_COUNT_UPDATE".equals(intent.getAction())) {
                assertEquals(MainActivity.class.getName(), intent.getStringExtra("badge_count_class_name"));
                counts.add(intent.getIntExtra("badge_count", -1));
            }
        }
        return counts;
    }

    @Test
    public void launcherOpensMainActivity() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());

        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        Robolectric.buildActivity(MainActivity.class, launch).setup();
    }

    /**
     * The badge starts at 3 from setUp, so one tap is expected to store 2 and send one launcher
     * broadcast with 2.
     */
    @Test
    public void tapPostsOpenEventStartsMainActivityAndLowersBadge() throws Exception {
        Broadcasts.deliver(app, tap("app://match/1"));

        JSONObject body = new JSONObject(bodies.get(0));
        JSONObject event = body.getJSONArray("events").getJSONObject(0);
        assertEquals("notification_open", event.getString("eventName"));
        assertEquals(42, event.getInt("userId"));
        assertEquals(1.5, event.getDouble("appVersion"), 0);
        assertEquals("1.5.0+12", event.getString("fullAppVersion"));
        assertEquals("trk-1", event.getJSONObject("payload").getString("trackingId"));
        JSONObject visit = body.getJSONObject("visit");
        assertEquals(3, visit.getInt("channelId"));
        assertEquals(7, visit.getInt("productId"));
        assertEquals(42, visit.getInt("userId"));
        assertEquals("android", visit.getString("platform"));
        JSONObject deviceInfo = new JSONObject(DEVICE_INFO);
        // Every string field of device_info must reach the visit unchanged; the key name is the
        // assertion message, so a failure names the field.
        for (String key : new String[] {"fullAppVersion", "fcmToken", "manufacturer", "model", "networkOperator", "networkType", "osName", "osVersion", "serialId"}) {
            assertEquals(key, deviceInfo.getString(key), visit.getString(key));
        }
        assertEquals("sid=abc", cookies.get(0));

        Intent started = shadowApp.getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("app://match/1", started.getStringExtra("deep_link"));
        assertEquals("9", started.getStringExtra("notificationId"));
        assertEquals("m-1", started.getStringExtra("message_id"));
        assertTrue(started.getBooleanExtra("AudienceNotiClick", false));
        assertEquals("audienceNetwork", started.getStringExtra("source"));

        assertEquals(2, prefs.getInt(BadgeKeys.badgeKey, -1));
        assertEquals(List.of(2), launcherBadges());
    }

    @Test
    public void dismissButtonCancelsNotificationPostsActionAndRecordsId() throws Exception {
        NotificationManager notificationManager = app.getSystemService(NotificationManager.class);
        // Posts notification 5 so the dismiss button has something to cancel; a size of 0
        // afterwards shows it was removed.
        notificationManager.notify(5, new Notification.Builder(app, "default").setSmallIcon(android.R.drawable.ic_dialog_info).build());

        Broadcasts.deliver(app, dismissButton(5));

        assertEquals(0, shadowOf(notificationManager).size());
        assertEquals("notification_action", event(0).getString("eventName"));
        assertEquals("android", platform(0));
        assertEquals("sid=abc", cookies.get(0));
        assertEquals(2, prefs.getInt(BadgeKeys.badgeKey, -1));
        assertEquals(List.of(2), launcherBadges());
        assertEquals(Set.of("5"), dismissed());
    }

    @Test
    public void swipeDismissInForegroundPostsForegroundEventAndRecordsId() throws Exception {
        Broadcasts.deliver(app, swipe());

        assertEquals("notification_dismiss_foreground", event(0).getString("eventName"));
        assertEquals("trk-3", event(0).getJSONObject("payload").getString("trackingId"));
        assertEquals("android", platform(0));
        assertEquals(2, prefs.getInt(BadgeKeys.badgeKey, -1));
        assertEquals(List.of(2), launcherBadges());
        assertEquals(Set.of("6"), dismissed());
    }

    @Test
    public void swipeDismissInBackgroundPostsBackgroundEventAndRecordsFallbackId() throws Exception {
        // Marks this app's process as background, so the swipe is expected to post the background
        // event instead of the foreground one.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, null);
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(List.of(process));

        // With no notificationId extra, the expected recorded id is "0".
        Broadcasts.deliver(app, new Intent(app, PNNotificationDismissedReceiver.class).putExtra("trackingId", "trk-4"));

        assertEquals("notification_dismiss_background", event(0).getString("eventName"));
        assertEquals(Set.of("0"), dismissed());
    }

    @Test
    public void withoutStoredSettingsNothingIsPostedButAppOpensAndBadgeIsLowered() throws Exception {
        // Without the URL nothing is posted, yet the three broadcasts still lower the badge 3 to 2
        // to 1 to 0, one launcher broadcast each; the tap records no id, so only 5 and 6 are
        // dismissed.
        prefs.edit().remove("analytics_url").commit();

        Broadcasts.deliver(app, tap("app://match/1"));
        Broadcasts.deliver(app, dismissButton(5));
        Broadcasts.deliver(app, swipe());

        assertTrue(bodies.isEmpty());
        assertEquals(MainActivity.class.getName(), shadowApp.getNextStartedActivity().getComponent().getClassName());
        assertEquals(0, prefs.getInt(BadgeKeys.badgeKey, -1));
        assertEquals(List.of(2, 1, 0), launcherBadges());
        assertEquals(Set.of("5", "6"), dismissed());
    }

    @Test
    public void storedZeroBadgeStaysZeroAndLauncherGetsNothing() throws Exception {
        // Starting from 0, a swipe is expected to keep the count at 0 and send no launcher
        // broadcast.
        prefs.edit().putInt(BadgeKeys.badgeKey, 0).commit();

        Broadcasts.deliver(app, swipe());

        assertEquals(0, prefs.getInt(BadgeKeys.badgeKey, -1));
        assertTrue(launcherBadges().isEmpty());
    }

    @Test
    public void dismissReceiverIgnoresOtherActions() throws Exception {
        // setClass makes the intent explicit, so NotificationDismissReceiver gets it despite the
        // other action; the badge stays 3 and no id is recorded.
        Broadcasts.deliver(app, dismissButton(5).setAction("OTHER_ACTION").setClass(app, NotificationDismissReceiver.class));

        assertTrue(bodies.isEmpty());
        assertEquals(3, prefs.getInt(BadgeKeys.badgeKey, -1));
        assertTrue(dismissed().isEmpty());
    }

    @Test
    public void tapWithoutDeepLinkStartsMainActivityWithoutExtras() throws Exception {
        Broadcasts.deliver(app, tap(null));

        Intent started = shadowApp.getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertNull(started.getExtras());
    }

    @Test
    public void storedConfigWithoutUserIdSkipsEventsButStillOpensAppLowersBadgeAndRecords() throws Exception {
        // appConfig without userId: no body is posted, but the deep link, the badge counts 2, 1, 0
        // and the ids 5 and 6 are expected as usual.
        prefs.edit().putString("appConfig", "{\"channelId\":3,\"productId\":7,\"platform\":\"android\",\"cookie\":\"sid=abc\"}").commit();

        Broadcasts.deliver(app, tap("app://match/1"));
        Broadcasts.deliver(app, dismissButton(5));
        Broadcasts.deliver(app, swipe());

        assertTrue(bodies.isEmpty());
        assertEquals("app://match/1", shadowApp.getNextStartedActivity().getStringExtra("deep_link"));
        assertEquals(List.of(2, 1, 0), launcherBadges());
        assertEquals(Set.of("5", "6"), dismissed());
    }

    /**
     * The one-element array lets the anonymous callback hand its result back; idleUntil polls at
     * most 1000 times at 10 ms, so if no callback runs within about ten seconds this returns null.
     */
    private String post(String target) throws InterruptedException {
        String[] outcome = new String[1];
        new PostEventTask(new PostEventTask.PostEventCallback() {
            @Override
            public void onSuccess() {
                outcome[0] = "success";
            }

            @Override
            public void onFailure(Integer responseCode) {
                outcome[0] = "failure " + responseCode;
            }
        }).execute(target, "{\"events\":[]}", "sid=abc");
        Broadcasts.idleUntil(() -> outcome[0] != null);
        return outcome[0];
    }

    @Test
    public void postEventTaskCallsOnSuccessOn200() throws Exception {
        assertEquals("success", post(url));
        assertEquals(List.of("{\"events\":[]}"), bodies);
        assertEquals(List.of("sid=abc"), cookies);
    }

    @Test
    public void postEventTaskReportsFailureWithCodeOrNull() throws Exception {
        // A 500 answer should give failure 500; once the server is stopped the connection fails,
        // and no response code is expected, so the callback gets null.
        status = 500;
        assertEquals("failure 500", post(url));
        server.stop(0);
        assertEquals("failure null", post(url));
    }
}
