package ru.jallerio.app;

import android.util.Log;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.firebase.messaging.FirebaseMessaging;

/**
 * Подавление push-уведомлений в открытом чате: JS сообщает открытый чат через
 * setActiveChat(peerId), пустой или отсутствующий peerId — чат закрыт.
 * При включённом отладочном логе FcPush плагин при старте пишет FCM-токен в logcat.
 */
@CapacitorPlugin(name = "PushChat")
public class PushChatPlugin extends Plugin {
    @Override
    public void load() {
        // The token is fetched only when FcPush debug logging is enabled. Any Throwable is
        // swallowed so plugin load cannot fail here.
        if (Log.isLoggable("FcPush", Log.DEBUG)) {
            try {
                FirebaseMessaging.getInstance().getToken().addOnSuccessListener(
                        t -> Log.d("FcPush", "token " + t));
            } catch (Throwable ignored) {}
        }
    }

    @PluginMethod
    public void setActiveChat(PluginCall call) {
        String peerId = call.getString("peerId");
        // An empty peerId is treated like a missing one. activeChat becomes null and nothing is
        // cancelled.
        if (peerId != null && peerId.isEmpty()) peerId = null;
        ChatState.activeChat = peerId;
        // Открыт чат с этим пиром — гасим его нотификации.
        if (peerId != null) DmNotifier.cancel(getContext(), peerId);
        call.resolve();
    }

}
