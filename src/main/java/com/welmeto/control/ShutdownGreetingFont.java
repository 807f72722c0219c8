package com.welmeto.control;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import java.util.Locale;

/**
 * Renders a greeting for one language slot (0 zh, 1 en, 2 ja) into a one-bit image, HEIGHT pixels
 * high, with the system's sans-serif fonts. The slot's locale picks the Chinese or Japanese Han
 * glyph forms.
 */
final class ShutdownGreetingFont {
    static final int HEIGHT = 24;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    ShutdownGreetingFont(int slot) {
        paint.setTypeface(Typeface.SANS_SERIF);
        paint.setColor(Color.BLACK);
        paint.setTextSize(20);
        paint.setTextLocale(slot == 0 ? Locale.SIMPLIFIED_CHINESE : slot == 2 ? Locale.JAPANESE : Locale.ENGLISH);
    }

    /**
     * Gives the width (two bytes, big-endian) and the height, then the rows top to bottom, each
     * row padded to whole bytes with the leftmost pixel in the top bit; a set bit is ink. Throws
     * IllegalArgumentException for a character no installed font can draw.
     */
    byte[] render(String text) {
        for (int index = 0; index < text.length(); ) {
            int codePoint = text.codePointAt(index);
            if (!paint.hasGlyph(new String(Character.toChars(codePoint)))) {
                throw new IllegalArgumentException("no glyph for U+" + Integer.toHexString(codePoint));
            }
            index += Character.charCount(codePoint);
        }
        int width = Math.max(1, (int) Math.ceil(paint.measureText(text)));
        if (width > 0xffff) throw new IllegalArgumentException("too wide");
        Bitmap bitmap = Bitmap.createBitmap(width, HEIGHT, Bitmap.Config.ARGB_8888);
        Paint.FontMetrics metrics = paint.getFontMetrics();
        // Centres the line's ascent-to-descent box in the image.
        new Canvas(bitmap).drawText(text, 0, (HEIGHT - metrics.ascent - metrics.descent) / 2, paint);
        int[] pixels = new int[width * HEIGHT];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, HEIGHT);
        bitmap.recycle();
        int stride = (width + 7) / 8;
        byte[] image = new byte[3 + stride * HEIGHT];
        image[0] = (byte) (width >>> 8);
        image[1] = (byte) width;
        image[2] = HEIGHT;
        for (int y = 0; y < HEIGHT; y++) {
            for (int x = 0; x < width; x++) {
                // Anti-aliased edges count as ink from half coverage up.
                if (pixels[y * width + x] >>> 24 >= 128) image[3 + y * stride + x / 8] |= (byte) (0x80 >>> (x % 8));
            }
        }
        return image;
    }
}
