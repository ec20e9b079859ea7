/*
 * Routes incoming Firebase messages. A data-only message whose "fc" field is "dm" gets its
 * notification from DmNotifier and is still forwarded to Capacitor listeners, while every other
 * message goes through the inherited MessagingService handling.
 */
package ru.jallerio.app;

import android.util.Log;

import com.capacitorjs.plugins.pushnotifications.MessagingService;
import com.capacitorjs.plugins.pushnotifications.PushNotificationsPlugin;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Сервис пушей на основе MessagingService:
 * - dm data-only: нотификацию строит DmNotifier.
 * - всё остальное: дефолтная обработка MessagingService.
 */
public class FcMessagingService extends MessagingService {
    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();
        if (message.getNotification() == null && "dm".equals(data.get("fc"))) {
            // A failure while building the notification is only logged, so the Capacitor event
            // below is still sent.
            try {
                DmNotifier.show(this, data);
            } catch (Throwable e) {
                Log.w("FcPush", "dm notification failed: " + e);
            }
            // Событие для слушателей Capacitor.
            PushNotificationsPlugin.sendRemoteMessage(message);
            return;
        }
        super.onMessageReceived(message);
    }
}
