/*
 * Turns named pieces of bundled artwork into drawables. A JSON index in the assets is read once
 * into a static field. It maps each key to an image asset, a source rectangle given as x, y, width
 * and height, and an optional path used to mask the crop. The decoded bitmap for each key is
 * cached in a static map, and each call wraps it in a new BitmapDrawable sized in dp.
 */
package com.welmeto.control;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import androidx.core.graphics.PathParser;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class App2Artwork {
  /**
   * Loaded on the first lookup and not reloaded afterwards.
   */
  private static JSONObject regions;
  /**
   * Bitmaps stored here are not evicted or recycled in the shown code.
   */
  private static final Map<String, Bitmap> CACHE = new HashMap<>();

  private App2Artwork() {}

  private static JSONObject region(Context context, String key) throws Exception {
    if (regions == null) {
      try (InputStream in = context.getAssets().open("app2/artwork-regions.json");
           ByteArrayOutputStream out = new ByteArrayOutputStream()) {
        byte[] buffer = new byte[2048];
        for (int count; (count = in.read(buffer)) != -1; ) out.write(buffer, 0, count);
        regions = new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
      }
    }
    return regions.getJSONObject(key);
  }

  static Drawable icon(Context context, String key, int width, int height) {
    Bitmap bitmap = CACHE.get(key);
    if (bitmap == null) {
      try {
        JSONObject metadata = region(context, key);
        JSONArray raw = metadata.getJSONArray("rect");
        // Converts x, y, width, height into left, top, right, bottom: [10, 20, 30, 40] gives
        // Rect(10, 20, 40, 60).
        Rect rect = new Rect(raw.getInt(0), raw.getInt(1), raw.getInt(0) + raw.getInt(2),
                raw.getInt(1) + raw.getInt(3));
        try (InputStream in = context.getAssets().open("app2/" + metadata.getString("asset"))) {
          BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(in, false);
          try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            Bitmap crop = decoder.decodeRegion(rect, options);
            bitmap = crop;
            if (metadata.has("mask")) {
              // The mask path is in crop coordinates, because the crop is drawn at the origin of a
              // new transparent bitmap through the clip; pixels outside the path stay transparent,
              // and the unmasked crop is released.
              bitmap = Bitmap.createBitmap(rect.width(), rect.height(), Bitmap.Config.ARGB_8888);
              Canvas canvas = new Canvas(bitmap);
              canvas.clipPath(PathParser.createPathFromPathData(metadata.getString("mask")));
              canvas.drawBitmap(crop, 0f, 0f, null);
              crop.recycle();
            }
            CACHE.put(key, bitmap);
          } finally {
            decoder.recycle();
          }
        }
      } catch (Exception fault) {
        // A missing key, bad JSON or decode failure becomes an unchecked exception naming the key;
        // nothing is cached for it, so a later call tries again.
        throw new IllegalStateException("Invalid bundled APP2 artwork: " + key, fault);
      }
    }
    BitmapDrawable drawable = new BitmapDrawable(context.getResources(), bitmap);
    drawable.setFilterBitmap(true);
    float density = context.getResources().getDisplayMetrics().density;
    // Size is in dp: 24 × 24 at density 2 gives 48 × 48 px bounds; each drawable is new, so
    // setting bounds on one leaves the others unchanged.
    drawable.setBounds(0, 0, Math.round(width * density), Math.round(height * density));
    return drawable;
  }
}
