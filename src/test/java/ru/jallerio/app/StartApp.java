package ru.jallerio.app;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ContentProviderController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import media.MediaProvider;

/**
 * The README's start: Robolectric plays Android, MainActivity is the class it starts, and this does
 * the host's part and no more. {@code StartApp CALLS [MEDIA_FOLDER]}: registers the media provider
 * stand-in over MEDIA_FOLDER, starts MainActivity, posts each line of CALLS (one JSON message:
 * pluginId, methodName, options) to the bridge as the page's JS posts it, answers Allow to any
 * permission dialog that a call opens, and prints every reply and event sent back to the page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.class)
public class StartApp {
    public static void main(String[] args) {
        // Robolectric loads this class again in its sandbox: the arguments go by system properties.
        System.setProperty("start.calls", args[0]);
        if (args.length > 1) System.setProperty("start.media", args[1]);
        Result result = new JUnitCore().run(StartApp.class);
        for (Failure f : result.getFailures()) System.err.println(f.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        String media = System.getProperty("start.media");
        if (media != null) ContentProviderController.of(new MediaProvider(new File(media))).create("media");
        MainActivity activity = Page.start().get();
        int printed = print(0);
        for (String line : Files.readAllLines(Paths.get(System.getProperty("start.calls")))) {
            if (line.isBlank()) continue;
            JSONObject msg = new JSONObject(line);
            System.out.println("> " + line);
            Page.post(activity, msg.getString("pluginId"), msg.getString("methodName"), msg.optJSONObject("options"));
            while (Page.answer(activity, true)) {
                System.out.println("(permission dialog: Allow)");
            }
            printed = print(printed);
        }
    }

    private static int print(int from) {
        for (int i = from; i < Page.scripts.size(); i++) System.out.println("< " + Page.scripts.get(i));
        return Page.scripts.size();
    }
}
