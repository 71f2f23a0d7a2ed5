package talneno.top.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.provider.FirebaseInitProvider;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import server.AppServer;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {

    private MyFirebaseMessagingService service;
    private NotificationManager manager;

    static RemoteMessage message(Map<String, String> data) {
        return new RemoteMessage.Builder("app@fcm.example").setData(data).build();
    }

    @Before
    public void setUp() throws Exception {
        AppServer.start();
        service = Robolectric.setupService(MyFirebaseMessagingService.class);
        manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private Map<String, String> newPm(String sound) {
        return new HashMap<>(Map.of(
                "status", "new_pm", "title", "Ann", "description", "See you at 5", "sound", sound));
    }

    @Test
    public void newPmPostsNotification() {
        Map<String, String> data = newPm("on");
        data.put("number", "3");
        data.put("id", "7");
        service.onMessageReceived(message(data));

        Notification notification = shadowOf(manager).getNotification(7);
        assertEquals("Ann", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("See you at 5", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(3, notification.number);
        assertEquals(service.getString(R.string.app_name), notification.getChannelId());
        assertNotNull(manager.getNotificationChannel(notification.getChannelId()));
        assertNull(notification.getLargeIcon());
    }

    @Test
    public void otherOrMissingStatusPostsNothing() {
        Map<String, String> data = newPm("on");
        data.put("status", "read");
        service.onMessageReceived(message(data));
        data.remove("status");
        service.onMessageReceived(message(data));

        assertEquals(0, shadowOf(manager).size());
    }

    @Test
    public void soundOffOrMissingIsSilent() {
        service.onMessageReceived(message(newPm("off")));
        Map<String, String> data = newPm("off");
        data.remove("sound");
        data.put("id", "2");
        service.onMessageReceived(message(data));

        Notification notification = shadowOf(manager).getNotification(0);
        assertTrue((notification.flags & Notification.FLAG_ONLY_ALERT_ONCE) != 0);
        assertNull(manager.getNotificationChannel(notification.getChannelId()).getSound());
        assertTrue((shadowOf(manager).getNotification(2).flags & Notification.FLAG_ONLY_ALERT_ONCE) != 0);
    }

    @Test
    public void imgFromServerBecomesLargeIcon() {
        Map<String, String> data = newPm("on");
        data.put("img", "https://app.example/src/main/res/drawable/ic_notif.png");
        service.onMessageReceived(message(data));

        assertNotNull(shadowOf(manager).getNotification(0).getLargeIcon());
    }

    @Test
    public void secondTokenReplacesFirstOnServer() {
        MySharedPref pref = new MySharedPref(service);
        int calls = AppServer.log.size();

        service.onNewToken("token-1");
        assertEquals(calls, AppServer.log.size());
        assertEquals("token-1", pref.getToken());

        service.onNewToken("token-2");
        assertEquals("token token-1 -> token-2 forUsers=null typ=ludoxapp", AppServer.log.get(calls));
        assertTrue(AppServer.tokens.contains("token-2"));
        assertEquals("token-2", pref.getToken());
    }

    @Test
    public void deleteFirTokenReachesItsListener() throws Exception {
        Robolectric.setupContentProvider(FirebaseInitProvider.class);

        MyFirebaseMessagingService.deleteFirToken();
        for (int i = 0; i < 50 && ShadowLog.getLogsForTag("MyFirebaseService").isEmpty(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals("Token deleted successfully.", ShadowLog.getLogsForTag("MyFirebaseService").get(0).msg);
    }
}
