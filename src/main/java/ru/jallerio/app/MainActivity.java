package ru.jallerio.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    // Register custom Capacitor plugins BEFORE super.onCreate so they're
    // available when the WebView initialises.
    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(MediaLibPlugin.class);
        registerPlugin(VideoToolsPlugin.class);
        registerPlugin(PushChatPlugin.class);
        super.onCreate(savedInstanceState);
    }

    // Отмечаем, что приложение на экране.
    @Override
    public void onResume() {
        super.onResume();
        ChatState.foreground = true;
        // Гасим нотификации уже открытого чата.
        String peer = ChatState.activeChat;
        if (peer != null) DmNotifier.cancel(this, peer);
    }

    @Override
    public void onPause() {
        // Reset on every pause, so foreground is true only between onResume and onPause.
        ChatState.foreground = false;
        super.onPause();
    }
}
