// Stand-in for the plug-in host app's SDK, which no registry serves: hands results to callbacks.
package com.lt.plugin;

public final class CallbackHelper {
    public static void sendResult(Object data, PluginCallback callback) {
        callback.onResult(0, null, data);
    }

    public static void sendResult(int code, String message, PluginCallback callback) {
        callback.onResult(code, message, null);
    }
}
