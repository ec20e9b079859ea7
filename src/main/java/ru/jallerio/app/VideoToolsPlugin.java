package ru.jallerio.app;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;

/**
 * Capacitor-плагин VideoTools: faststart для mp4 без перекодирования (Mp4FastStart).
 *   VideoTools.fastStart({path}) -> { result: "moved" | "already" | "failed" }
 *   moved — moov перенесён перед mdat на месте; already — уже faststart; failed — отказ, файл не тронут.
 */
@CapacitorPlugin(name = "VideoTools")
public class VideoToolsPlugin extends Plugin {

    @PluginMethod
    public void fastStart(PluginCall call) {
        String path = call.getString("path");
        if (path == null) { call.reject("Нужен path"); return; }
        int r = Mp4FastStart.apply(new File(path));
        JSObject o = new JSObject();
        o.put("result", r == Mp4FastStart.MOVED ? "moved" : r == Mp4FastStart.ALREADY ? "already" : "failed");
        call.resolve(o);
    }
}
