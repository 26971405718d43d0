package com.zaltatec.holdemclose.view;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * Text drawing helpers that squeeze text horizontally rather than wrap or truncate it.
 */
public class DrawUtil {

    /**
     * Draws the given text scaling it as necessary (but not more than 100%) to fit within the given max width.
     */
    public static void drawText(Canvas canvas, Paint paint, String text, float x, float y, float maxWidth) {
        // measure at 100% scale and adjust as necessary
        paint.setTextScaleX(1.0f);
        // Measured at scale 1.0 so the ratio below is true; e.g. text 200 wide with maxWidth 150
        // gets scaleX 0.75. The scale stays set on the paint for later calls.
        float measuredWidth = paint.measureText(text);
        if (measuredWidth > maxWidth) {
            paint.setTextScaleX(maxWidth / measuredWidth);
        } else {
            paint.setTextScaleX(1.0f);
        }

        canvas.drawText(text, x, y, paint);
    }
}
