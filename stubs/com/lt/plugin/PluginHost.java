// Stand-in for the plug-in host app's SDK, which no registry serves: the host's activity, which
// plug-ins use as their Context and through which they ask for runtime permissions.
package com.lt.plugin;

import android.app.Activity;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

public class PluginHost extends Activity {
    private static final int PERMISSION_REQUEST = 1;
    private BiConsumer<String[], String[]> permissionCallback;

    /**
     * Calls back with the granted and the denied permissions: at once when all are granted
     * already, else when the user has answered.
     */
    public void requestPermissions(BiConsumer<String[], String[]> callback, String[] permissions) {
        boolean all = true;
        for (String p : permissions) {
            all &= checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED;
        }
        if (all) {
            callback.accept(permissions, new String[0]);
            return;
        }
        permissionCallback = callback;
        requestPermissions(permissions, PERMISSION_REQUEST);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        BiConsumer<String[], String[]> callback = permissionCallback;
        if (requestCode != PERMISSION_REQUEST || callback == null) {
            return;
        }
        permissionCallback = null;
        List<String> granted = new ArrayList<>();
        List<String> denied = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            (grantResults[i] == PackageManager.PERMISSION_GRANTED ? granted : denied).add(permissions[i]);
        }
        callback.accept(granted.toArray(new String[0]), denied.toArray(new String[0]));
    }
}
