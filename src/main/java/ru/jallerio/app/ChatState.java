package ru.jallerio.app;

final class ChatState {
    static volatile String activeChat;
    static volatile boolean foreground;
    private ChatState() {}
    static boolean isOpen(String chat) {
        // Read the volatile field once so the check uses a single consistent value
        String active = activeChat;
        // A null chat never matches, even when no chat is active.
        return foreground && chat != null && chat.equals(active);
    }
}
