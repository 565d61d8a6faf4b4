// Stand-in for the YotaPhone SDK's BSDrawer (no registry serves that SDK).
// What it really does here: the back screen is an in-memory SCREEN_WIDTH x SCREEN_HEIGHT ARGB
// bitmap, white until first drawn. drawBitmap copies the given bitmap's pixels into it at (x, y),
// clipped to the screen, without blending (an e-ink screen has no alpha); the waveform is only
// logged. getScreenBitmap() returns that bitmap, so tests can look at the "back screen".
// Pixels are copied with getPixels/setPixels, not through a Canvas.
package com.yotadevices.sdk;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;

public class BSDrawer {
    public static final int SCREEN_WIDTH = 540;
    public static final int SCREEN_HEIGHT = 960;

    public enum Waveform {
        WAVEFORM_GC_FULL,
        WAVEFORM_GC_PARTIAL
    }

    private Bitmap screen;

    BSDrawer() {
    }

    public synchronized void drawBitmap(int x, int y, Bitmap bitmap, Waveform waveform) {
        if (bitmap == null) {
            return;
        }
        Bitmap target = screen();
        int left = Math.max(x, 0);
        int top = Math.max(y, 0);
        int right = Math.min(x + bitmap.getWidth(), SCREEN_WIDTH);
        int bottom = Math.min(y + bitmap.getHeight(), SCREEN_HEIGHT);
        if (left < right && top < bottom) {
            int w = right - left;
            int h = bottom - top;
            int[] pixels = new int[w * h];
            bitmap.getPixels(pixels, 0, w, left - x, top - y, w, h);
            target.setPixels(pixels, 0, w, left, top, w, h);
        }
        Log.d("BSDrawer", "drawBitmap " + bitmap.getWidth() + "x" + bitmap.getHeight()
                + " at " + x + "," + y + " " + waveform);
    }

    /** The bitmap that stands for the back screen (test hook). */
    public synchronized Bitmap getScreenBitmap() {
        return screen();
    }

    private Bitmap screen() {
        if (screen == null) {
            screen = Bitmap.createBitmap(SCREEN_WIDTH, SCREEN_HEIGHT, Bitmap.Config.ARGB_8888);
            screen.eraseColor(Color.WHITE);
        }
        return screen;
    }
}
