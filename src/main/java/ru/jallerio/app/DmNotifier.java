/*
 * Posts a high-priority notification for a direct-message push, one per chat. The tag is the peer
 * id and the numeric id is shared, so a later post for the same peer replaces the earlier one, and
 * cancel removes it by the same tag and id pair. show posts nothing while ChatState reports that
 * peer's chat as open. On API 26 and above it creates the channel on first use, and it builds a
 * tap intent that brings MainActivity forward.
 */
package ru.jallerio.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.PendingIntentCompat;
import androidx.core.content.ContextCompat;

import java.util.Map;

/** Нотификации личных сообщений: одна на чат (tag = peerId), новая заменяет старую. */
final class DmNotifier {
    static final String CHANNEL = "dm";
    private static final int ID = 1; // чат различает tag, id у всех один

    private DmNotifier() {}

    static void show(Context ctx, Map<String, String> data) {
        String peer = data.get("peerId");
        // Чат открыт и приложение на экране — сообщение и так видно.
        if (ChatState.isOpen(peer)) return;
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel is created once and then left as is; below API 26 there are no channels, and
        // NotificationCompat ignores the channel id.
        if (Build.VERSION.SDK_INT >= 26 && nm.getNotificationChannel(CHANNEL) == null) {
            nm.createNotificationChannel(new NotificationChannel(CHANNEL, "Личные сообщения",
                    NotificationManager.IMPORTANCE_HIGH));
        }
        Intent open = new Intent(ctx, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The request code comes from the peer's hash, or 0 when peerId is absent, so each chat
        // gets its own PendingIntent slot; the final false makes it immutable.
        PendingIntent tap = PendingIntentCompat.getActivity(ctx, peer != null ? peer.hashCode() : 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT, false);
        Notification n = new NotificationCompat.Builder(ctx, CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_formcheck)
                .setColor(ContextCompat.getColor(ctx, R.color.fc_notification))
                .setContentTitle(data.get("title"))
                .setContentText(data.get("body"))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setContentIntent(tap)
                .build();
        // The same tag and ID pair replaces that chat's current notification rather than adding a
        // second one; a null tag is allowed and shares one slot.
        nm.notify(peer, ID, n);
    }

    static void cancel(Context ctx, String peer) {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // Uses the same tag and ID pair that show posts under, so it removes only that peer's
        // notification.
        nm.cancel(peer, ID);
    }
}
