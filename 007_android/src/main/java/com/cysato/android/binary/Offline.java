/*
 * Keeps an encoded image in a static byte array and builds a drawable from it on request. Nothing
 * else is stored, so each call is independent of the others.
 */
package com.cysato.android.binary;

import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

/**
 * Placeholder icon, a 48x48 PNG showing a grey dot: no operator is online.
 */
public class Offline {
    /**
     * Shared by every call and never written after class loading; decoding reads the whole array,
     * offset 0 to its length.
     */
    private static final byte[] bytes = new byte[]{
            -119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 48,
            0, 0, 0, 48, 8, 6, 0, 0, 0, 87, 2, -7, -121, 0, 0, 0, -125, 73, 68, 65,
            84, 120, -38, -19, -103, -71, 17, -64, 48, 12, -61, -68, -1, 16, 90, 53, -39, 32, -123, -94,
            -57, -28, 1, 119, -23, -127, 42, 54, 125, 14, 0, -128, 21, 17, -15, 124, 125, -110, -46, -41,
            -58, 100, -59, -41, 67, -86, -60, 87, 66, -70, -28, 71, 34, -70, -27, 91, 35, -90, -28, 91,
            34, -90, -27, -53, 35, -92, 3, -74, -28, -53, 34, -92, 3, -74, -27, 127, 71, 16, -80, 25,
            112, -117, 124, 58, -126, 0, 2, 8, 32, -128, 0, -101, 127, 1, 71, 9, 78, -92, -36, 7,
            -72, 19, -117, 7, -56, -49, 42, 22, -61, -106, -59, -76, 104, 49, -18, 90, -52, -21, 54, 15,
            28, 54, 79, 76, 0, 0, 105, 94, 47, 17, 89, 66, -115, 68, 82, 88, 0, 0, 0, 0,
            73, 69, 78, 68, -82, 66, 96, -126,
    };

    /**
     * Decodes the bytes anew on each call, so each caller gets its own Bitmap and drawable.
     * BitmapFactory.decodeByteArray returns null when the bytes cannot be decoded.
     */
    public static BitmapDrawable getBitmapDrawable() {
        return new BitmapDrawable(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
    }
}
