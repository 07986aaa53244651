// Stand-in for the plug-in host app's SDK, which no registry serves: receives a call's result.
package com.lt.plugin;

public interface PluginCallback {
    /**
     * code 0 is a result with its data; any other code is an error with its message.
     */
    void onResult(int code, String message, Object data);
}
