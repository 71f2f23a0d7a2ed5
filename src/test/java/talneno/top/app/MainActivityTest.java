package talneno.top.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.AppServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void startServer() throws Exception {
        AppServer.start();
    }

    private static String shownUrl(MainActivity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return shadowOf((WebView) content.getChildAt(0)).getLastLoadedUrl();
    }

    @Test
    public void startShowsBaseUrlAndRegistersCrashReporter() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals(MainActivity.baseUrl, shownUrl(activity));
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof MyUncaughtExceptionHandler);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void tappedNotificationOpensItsUrl() {
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        service.onMessageReceived(MyFirebaseMessagingServiceTest.message(Map.of(
                "status", "new_pm", "title", "Hi", "description", "Open me", "sound", "on",
                "url", "https://app.example/pm/42")));
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(0);

        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        assertEquals("https://app.example/pm/42", shownUrl(activity));
    }

    @Test
    public void crashReachesLogServerWithLineStackAndDevice() {
        Throwable[] passedOn = new Throwable[1];
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> passedOn[0] = e);
        Robolectric.buildActivity(MainActivity.class).setup().recreate();
        int reports = AppServer.reports.size();
        RuntimeException crash = new RuntimeException("boom");

        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);

        assertSame(crash, passedOn[0]);
        assertEquals(reports + 1, AppServer.reports.size());
        Map<String, String> report = AppServer.reports.get(AppServer.reports.size() - 1);
        assertEquals("talneno.top.app", report.get("app"));
        assertEquals(String.valueOf(crash.getStackTrace()[0].getLineNumber()), report.get("line"));
        assertTrue(report.get("msg").startsWith("[talneno.top.app.MainActivityTest.crashReachesLogServerWithLineStackAndDevice("));
        assertTrue(report.get("userData").startsWith("VERSION_NAME:1.0|VERSION_CODE:1|MODEL:"));
        assertTrue(report.get("userData").endsWith("|ANDROID_LVL:35  "));
    }
}
