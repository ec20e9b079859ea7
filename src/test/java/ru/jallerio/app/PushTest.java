package ru.jallerio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

/**
 * Robolectric tests of direct-message push handling. Each test clears ChatState.activeChat, starts
 * MainActivity through Page and registers a pushNotificationReceived listener; its callback id
 * later collects the events. deliver hands a RemoteMessage to a fresh FcMessagingService and idles
 * the loopers, so notifications and bridge events can be checked at once. Notifications are looked
 * up by tag, which DmNotifier sets to the peer id.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.class)
public class PushTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private NotificationManager nm;
    private String listener;

    @Before
    public void start() throws Exception {
        // ChatState is static, so an open chat left by an earlier test would suppress
        // notifications here.
        ChatState.activeChat = null;
        ShadowLog.setLoggable("FcPush", Log.DEBUG);
        controller = Page.start();
        activity = controller.get();
        nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The id returned here is the key under which Page.reply and Page.replies find the push
        // events.
        listener = Page.post(activity, "PushNotifications", "addListener",
                new JSONObject().put("eventName", "pushNotificationReceived"));
    }

    private void deliver(RemoteMessage message) {
        // A new service for each delivery, then an idle so that work it posts to other threads
        // runs before the checks.
        FcMessagingService service = Robolectric.setupService(FcMessagingService.class);
        service.onMessageReceived(message);
        Page.idle();
    }

    private static RemoteMessage dm(String peer, String title, String body) {
        // The message id joins peer and title, so each test message is distinct; fc=dm marks it as
        // a direct message.
        return new RemoteMessage.Builder("sender@fcm.googleapis.com").setMessageId("m-" + peer + title)
                .addData("fc", "dm").addData("peerId", peer).addData("title", title).addData("body", body).build();
    }

    private List<StatusBarNotification> shown() {
        return List.of(nm.getActiveNotifications());
    }

    private StatusBarNotification shownFor(String peer) {
        for (StatusBarNotification n : shown()) if (peer.equals(n.getTag())) return n;
        return null;
    }

    @Test
    public void dmPushForAClosedChatIsShownAndReachesThePage() throws Exception {
        // FirebaseApp is initialised by the manifest providers that Page.start creates.
        assertTrue(FirebaseApp.getApps(RuntimeEnvironment.getApplication()).size() > 0);
        deliver(dm("7", "Аня", "привет"));

        assertEquals(1, shown().size());
        StatusBarNotification sbn = shownFor("7");
        assertNotNull(sbn);
        Notification n = sbn.getNotification();
        assertEquals("Аня", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("привет", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.ic_stat_formcheck, n.getSmallIcon().getResId());
        assertEquals(activity.getColor(R.color.fc_notification), n.color);
        assertEquals(DmNotifier.CHANNEL, n.getChannelId());
        assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        assertEquals(MainActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

        JSONObject event = Page.reply(listener);
        assertNotNull(event);
        // The push's data map arrives nested under data.data in the event.
        assertEquals("7", event.getJSONObject("data").getJSONObject("data").getString("peerId"));

        // A newer message of the same chat replaces the older one.
        deliver(dm("7", "Аня", "ещё"));
        // The same tag and id replace the old notification, so the count stays at one and the text
        // is the new one.
        assertEquals(1, shown().size());
        assertEquals("ещё", shownFor("7").getNotification().extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void dmPushForTheOpenChatIsShownOnlyAfterPause() throws Exception {
        // With chat 7 open in the foreground, no notification is posted, but the page still gets
        // the event.
        Page.post(activity, "PushChat", "setActiveChat", new JSONObject().put("peerId", "7"));
        deliver(dm("7", "Аня", "привет"));
        assertEquals(0, shown().size());
        assertEquals(1, Page.replies(listener).size());

        // Once paused, the chat no longer counts as open, so the next message for it is shown.
        controller.pause();
        deliver(dm("7", "Аня", "ещё"));
        assertNotNull(shownFor("7"));
    }

    @Test
    public void openingAChatRemovesItsNotification() throws Exception {
        deliver(dm("7", "Аня", "привет"));
        deliver(dm("8", "Борис", "hi"));

        // An empty peerId clears the active chat and leaves both notifications in place.
        Page.post(activity, "PushChat", "setActiveChat", new JSONObject().put("peerId", ""));
        assertNull(ChatState.activeChat);
        assertEquals(2, shown().size());

        // Opening chat 7 cancels its notification only.
        Page.post(activity, "PushChat", "setActiveChat", new JSONObject().put("peerId", "7"));
        assertNull(shownFor("7"));
        assertNotNull(shownFor("8"));

        // Back in the foreground, the open chat's notification goes.
        controller.pause();
        // Set directly while paused, so nothing is cancelled now, and the delivery posts chat 8's
        // notification.
        ChatState.activeChat = "8";
        deliver(dm("8", "Борис", "hi"));
        controller.resume();
        Page.idle();
        assertEquals(0, shown().size());
    }

    @Test
    public void otherPushesGetNoDmNotificationAndStillReachThePage() throws Exception {
        // A non-dm push gets no notification but still reaches the listener.
        deliver(new RemoteMessage.Builder("sender@fcm.googleapis.com").setMessageId("x1")
                .addData("fc", "like").addData("peerId", "7").build());
        assertEquals(1, Page.replies(listener).size());

        // The gcm.n keys give the message a notification part with a title; it is tagged dm, yet
        // no notification is posted for it.
        Bundle withNotification = new Bundle();
        withNotification.putString("google.message_id", "x2");
        withNotification.putString("fc", "dm");
        withNotification.putString("peerId", "7");
        withNotification.putString("gcm.n.e", "1");
        withNotification.putString("gcm.n.title", "Аня");
        deliver(new RemoteMessage(withNotification));

        assertEquals(0, shown().size());
        List<JSONObject> events = Page.replies(listener);
        assertEquals(2, events.size());
        // The event carries the notification part's title at the top of its data.
        assertEquals("Аня", events.get(1).getJSONObject("data").getString("title"));
    }
}
