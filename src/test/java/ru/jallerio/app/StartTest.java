/*
 * Starts MainActivity through Page and checks that the bridge exists with all four plugins, that
 * ChatState marks the app as foreground, and that a setActiveChat call posted as the page posts it
 * is answered with success and stores the peer id.
 */
package ru.jallerio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.getcapacitor.Bridge;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.class)
public class StartTest {
    @Test
    public void mainActivityStartsTheBridgeWithThePluginsAndAnswersThePage() throws Exception {
        MainActivity activity = Page.start().get();
        Bridge bridge = activity.getBridge();
        assertNotNull(bridge);
        for (String id : new String[]{"MediaLib", "VideoTools", "PushChat", "PushNotifications"}) {
            assertNotNull(id, bridge.getPlugin(id));
        }
        assertTrue(ChatState.foreground);

        String cb = Page.post(activity, "PushChat", "setActiveChat", new JSONObject().put("peerId", "42"));
        // The reply is read from the scripts the bridge sent back, so it proves the whole round
        // trip.
        JSONObject reply = Page.reply(cb);
        assertNotNull(reply);
        assertTrue(reply.getBoolean("success"));
        assertEquals("42", ChatState.activeChat);
    }
}
