package com.elvonia.core.notify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.elvonia.core.AppProcess;
import com.elvonia.objects.ObjectHandler;
import com.elvonia.objects.PendingEvents;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Push messages and token changes handed to FCMService as Firebase hands them. */
@RunWith(RobolectricTestRunner.class)
public class FCMServiceTest {
    private Application app;
    private FCMService service;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AppProcess.bootstrapped("101", "{\"uid\":\"101\",\"username\":\"asha\",\"groups\":[\"11\"]}");
        service = Robolectric.buildService(FCMService.class).create().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void generalMessageIsStoredAndShown() throws Exception {
        service.onMessageReceived(message("501", "general", "<p>The test opens at 9 &amp; closes at 10, please be on time for it</p>", null));

        assertTrue(ObjectHandler.getUserNotification("501", "101").contains("The test opens at 9"));
        List<Notification> shown = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("Exam", shown.get(0).extras.getString(Notification.EXTRA_TITLE));
        // longer than 50 characters: the unescaped text goes into the big text
        assertEquals("The test opens at 9 & closes at 10, please be on time for it",
                shown.get(0).extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
    }

    @Test
    public void messageWithAnImageShowsABigPicture() throws Exception {
        // nothing answers on port 9: the picture stays empty, the notification is still shown
        service.onMessageReceived(message("504", "general", "<p>New poster</p><img src=\"//localhost:9/poster.jpg\">", null));

        Notification shown = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals(Notification.BigPictureStyle.class.getName(), shown.extras.getString(Notification.EXTRA_TEMPLATE));
        assertEquals("New poster", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void actionMessageQueuesItsEventAndStartsTheBackgroundJob() throws Exception {
        String actions = "{\"action_type\":\"add_pending_event\",\"action_data\":{\"data\":[{\"url\":\"http://localhost/x\","
                + "\"formId\":\"objectsmodified-101\",\"data\":\"[]\"}]}}";
        service.onMessageReceived(message("502", "action", "<p>New content</p>", actions));

        assertTrue(PendingEvents.getPendingEventsJson().contains("objectsmodified-101"));
        // an action set is not kept as the user's notification, but is still shown
        assertEquals("{\"notification\":[]}", ObjectHandler.getUserNotification("502", "101"));
        assertEquals(1, shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().size());
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals("com.elvonia.core.START_BACKGROUND_SERVICE", started.getAction());
    }

    @Test
    public void nothingIsShownBeforeBootstrapAndANewTokenIsStored() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("bootStrap", "ready").commit();
        service.onMessageReceived(message("503", "general", "<p>Hello</p>", null));
        assertEquals(0, shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().size());

        service.onNewToken("token-2");
        assertEquals("token-2", service.getPreference("fcmregid", ""));
    }

    private static RemoteMessage message(String nid, String type, String body, String actions) {
        Map<String, String> data = new HashMap<>();
        data.put("title", "Exam");
        data.put("body", body);
        data.put("nid", nid);
        data.put("type", type);
        data.put("modified", "1700000900");
        if (actions != null)
            data.put("action_fields", actions);
        return new RemoteMessage(data);
    }
}
