// Stand-in for the plug-in host app's SDK, which no registry serves: JSON through Gson, and the
// app's launch intent.
package com.lt.plugin;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

public final class PluginUtils {
    private static final Gson GSON = new Gson();

    /**
     * Returns null for null or unparsable JSON.
     */
    public static <T> T fromJson(String json, Class<T> type) {
        try {
            return json == null ? null : GSON.fromJson(json, type);
        } catch (JsonParseException e) {
            return null;
        }
    }

    public static String toJson(Object o) {
        return GSON.toJson(o);
    }

    /**
     * The app's launch intent, with uri as its data when one is given.
     */
    public static Intent getLaunchIntent(Context context, Uri uri) {
        Intent i = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (i != null && uri != null) {
            i.setData(uri);
        }
        return i;
    }
}
