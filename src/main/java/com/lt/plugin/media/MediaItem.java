/*
 * Holds one media entry as a url, an icon bitmap, a name and an untyped extra, plus nested holder
 * classes, where only BinaryData carries any data, a byte array.
 */
package com.lt.plugin.media;

import android.graphics.Bitmap;

public class MediaItem {
    public String url;
    public Bitmap icon;
    public String name;
    public Object extra;

    public static class Option { }
    public static class BinaryData {
        public byte[] bytes;
    }
    public static class Flag { }
    
    public static class Setting { }

    public static class Placeholder { }
    public static class Marker { }
}
