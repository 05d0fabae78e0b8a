/*
 * Holds an encoded image in a static byte array and turns it into a drawable whenever asked. No
 * other state is kept, and calls do not affect one another.
 */
package com.cysato.android.binary;

import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

/**
 * Placeholder icon, a 48x48 PNG showing a green dot: an operator is online.
 */
public class Online {
    /**
     * Read whole by every decode and never changed, so one array serves all the drawables this
     * class hands out.
     */
    private static final byte[] bytes = new byte[]{
            -119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 48,
            0, 0, 0, 48, 8, 6, 0, 0, 0, 87, 2, -7, -121, 0, 0, 0, -122, 73, 68, 65,
            84, 120, -38, -19, -103, -71, 17, -128, 48, 16, -60, 92, 17, -115, -48, 48, -35, 65, 7, 4,
            -25, 123, -68, 59, -46, 12, -71, 20, 97, -81, -41, 2, 0, -80, -30, 122, -18, -9, -17, -109,
            -108, 62, 54, 38, 42, 62, 30, -110, 37, 62, 18, 82, 37, -33, 18, 81, 45, 95, 26, -47,
            37, 95, 18, -47, 45, -97, 30, 33, 29, 48, 37, -97, 22, 33, 29, 48, 45, -65, 29, 65,
            -64, 100, -64, 41, -14, -31, 8, 2, 8, 32, -128, 0, 2, 108, -2, 5, 28, 37, 56, -111,
            114, 31, -32, 78, 44, 30, 32, 63, -85, 88, 12, 91, 22, -45, -94, -59, -72, 107, 49, -81,
            -37, 60, 112, -40, 60, 49, 1, 0, -124, -7, 0, 8, 19, -73, -71, 55, -6, -28, 38, 0,
            0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126,
    };

    /**
     * Each call decodes again and wraps the result, so no Bitmap is shared between callers.
     * BitmapFactory.decodeByteArray gives null for bytes it cannot decode.
     */
    public static BitmapDrawable getBitmapDrawable() {
        return new BitmapDrawable(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
    }
}
