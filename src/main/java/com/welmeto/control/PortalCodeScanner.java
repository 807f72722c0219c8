/*
 * Scans bar codes with the back camera and returns them to the caller. Opening waits until the
 * permission is granted and the preview surface is ready; frames then arrive on a background
 * thread, are decoded there, and each decoded code goes to found() on the main thread. In single
 * mode the first code ends the activity, while in carton mode distinct codes build up until the
 * done button is tapped. The camera, frame reader and thread fields are set and cleared on the
 * main thread by open() and close(), and onPause, surface loss and camera errors release them.
 */
package com.welmeto.control;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.media.ImageReader;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;

/**
 * Reads codes from the back camera for the dealer portal. Mode "single" returns the first code
 * read; "carton" gathers distinct codes until the user taps done. The result is RESULT_OK with the
 * string list "codes", plus an "error" string when the camera cannot be used; back cancels.
 */
public final class PortalCodeScanner extends Activity {
    /**
     * Request code checked in onRequestPermissionsResult so that replies to other permission
     * requests are ignored.
     */
    private static final int CAMERA_REQUEST = 0x1009;
    private static final int INK = 0xFF0C1626;
    private static final int TEAL_DARK = 0xFF0A524C;
    /**
     * Keeps codes in the order first read and drops repeats; found() relies on add returning false
     * for a code already held.
     */
    private final LinkedHashSet<String> codes = new LinkedHashSet<>();
    /**
     * Used only from the frame thread, one decode at a time, and reset after every attempt.
     */
    private final MultiFormatReader reader = new MultiFormatReader();
    private boolean carton; private int language;
    private TextureView preview; private TextView status;
    private HandlerThread thread; private CameraDevice camera; private ImageReader frames;

    private String tr(String zh) { return AppText.translate(zh, language); }

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        // With no saved choice the stored value defaults to 2 before it is normalized.
        language = AppLanguage.normalize(getSharedPreferences("app_ui", MODE_PRIVATE).getInt("language", 2));
        // A missing or unknown mode means single mode.
        carton = "carton".equals(getIntent().getStringExtra("mode"));
        reader.setHints(Collections.singletonMap(DecodeHintType.TRY_HARDER, Boolean.TRUE));
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(0xFF000000);
        preview = new TextureView(this);
        preview.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) { open(); }
            @Override public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {}
            @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) { close(); return true; }
            @Override public void onSurfaceTextureUpdated(SurfaceTexture texture) {}
        });
        // Height 0 with weight 1 lets the preview fill all the space above the bar.
        root.addView(preview, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        LinearLayout bar = new LinearLayout(this); bar.setGravity(Gravity.CENTER_VERTICAL); bar.setBackgroundColor(0xFFFFFFFF);
        // Converts 12 dp to pixels, so a density of 2 gives 24 px of padding.
        int pad = Math.round(12 * getResources().getDisplayMetrics().density); bar.setPadding(pad, pad, pad, pad);
        status = new TextView(this); status.setText(tr("将条码对准取景框")); status.setTextColor(INK); status.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        status.setTag("scanner.status");
        bar.addView(status, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        if (carton) {
            Button done = new Button(this); done.setText(tr("完成")); done.setAllCaps(false); done.setTextColor(TEAL_DARK);
            done.setTag("scanner.done");
            // Done with nothing gathered is the same as leaving.
            done.setOnClickListener(v -> { if (codes.isEmpty()) finish(); else finishWith(null); });
            bar.addView(done);
        }
        root.addView(bar);
        setContentView(root);
        // When the permission is already granted nothing is requested; the surface callback or
        // onResume opens the camera.
        if (checkSelfPermission(android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
            requestPermissions(new String[]{ android.Manifest.permission.CAMERA }, CAMERA_REQUEST);
    }

    @Override public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(request, permissions, results);
        if (request != CAMERA_REQUEST) return;
        // An empty results array, as happens when the prompt is dismissed, counts as a refusal.
        if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) open();
        else finishWith(tr("未获得相机权限"));
    }

    /** Opens the back camera once both the permission and the preview surface are there. */
    private void open() {
        // Called from three places, so it returns early when already started; a non-null thread
        // with a null camera means an open is still pending.
        if (camera != null || thread != null || !preview.isAvailable()
                || checkSelfPermission(android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) return;
        CameraManager manager = getSystemService(CameraManager.class);
        try {
            String id = null;
            for (String candidate : manager.getCameraIdList()) {
                Integer facing = manager.getCameraCharacteristics(candidate).get(CameraCharacteristics.LENS_FACING);
                // The first listed camera is the fallback, and any back-facing one replaces it, so
                // the last back camera in the list wins.
                if (id == null || facing != null && facing == CameraCharacteristics.LENS_FACING_BACK) id = candidate;
            }
            // Reached only when the device lists no cameras.
            if (id == null) { finishWith(tr("无法打开相机")); return; }
            thread = new HandlerThread("PortalCodeScanner"); thread.start();
            Handler background = new Handler(thread.getLooper());
            // The reader holds at most two images, and acquireLatestImage drops older ones, so
            // slow decoding skips frames instead of queueing them.
            frames = ImageReader.newInstance(1280, 720, ImageFormat.YUV_420_888, 2);
            frames.setOnImageAvailableListener(source -> {
                Image image = source.acquireLatestImage();
                if (image == null) return;
                // Only the luminance plane is decoded; its rows may be longer than the image.
                ByteBuffer plane = image.getPlanes()[0].getBuffer();
                // The plane is copied so the image can be closed at once and its buffer returned
                // to the reader before decoding starts.
                byte[] luminance = new byte[plane.remaining()]; plane.get(luminance);
                int stride = image.getPlanes()[0].getRowStride(), width = image.getWidth(), height = image.getHeight();
                image.close();
                frame(luminance, stride, width, height);
            }, background);
            // Camera callbacks run on the main thread, where close() runs too; only frames use
            // the background thread.
            manager.openCamera(id, new CameraDevice.StateCallback() {
                @Override public void onOpened(CameraDevice device) {
                    // The activity may have paused while the camera was opening.
                    if (frames == null || camera != null) { device.close(); return; }
                    camera = device; startPreview(device);
                }
                // The camera is released without finishing, so a later onResume can open it again.
                @Override public void onDisconnected(CameraDevice device) { device.close(); close(); }
                @Override public void onError(CameraDevice device, int error) {
                    device.close(); close(); finishWith(tr("无法打开相机"));
                }
            }, null);
        } catch (CameraAccessException | SecurityException e) {
            finishWith(tr("无法打开相机"));
        }
    }

    private void startPreview(CameraDevice device) {
        SurfaceTexture texture = preview.getSurfaceTexture();
        // The surface may already be gone if the view was torn down before the camera opened.
        if (texture == null) return;
        // Matches the preview buffer to the 1280 by 720 frame reader.
        texture.setDefaultBufferSize(1280, 720);
        Surface surface = new Surface(texture);
        try {
            device.createCaptureSession(Arrays.asList(surface, frames.getSurface()), new CameraCaptureSession.StateCallback() {
                @Override public void onConfigured(CameraCaptureSession session) {
                    try {
                        CaptureRequest.Builder builder = device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                        // Each repeating capture feeds both the screen and the decoder.
                        builder.addTarget(surface); builder.addTarget(frames.getSurface());
                        builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                        session.setRepeatingRequest(builder.build(), null, null);
                    } catch (CameraAccessException | IllegalStateException e) {
                        finishWith(tr("无法打开相机"));
                    }
                }
                @Override public void onConfigureFailed(CameraCaptureSession session) { finishWith(tr("无法打开相机")); }
            }, null);
        } catch (CameraAccessException | IllegalStateException e) {
            finishWith(tr("无法打开相机"));
        }
    }

    /**
     * Decodes one luminance frame, rows stride bytes apart. A frame that holds no code is tried
     * once more turned a quarter, since a bar code held level lies across a portrait camera frame.
     */
    void frame(byte[] luminance, int stride, int width, int height) {
        // The source is told rows are stride bytes long but crops to width, so with a stride of
        // 1344 and a width of 1280 the 64 padding bytes per row are skipped.
        String code = decode(new PlanarYUVLuminanceSource(luminance, stride, height, 0, 0, width, height, false));
        if (code == null) {
            byte[] turned = new byte[width * height];
            for (int y = 0; y < height; y++)
                for (int x = 0; x < width; x++) turned[x * height + height - 1 - y] = luminance[y * stride + x];
            // The turned image is height wide and width tall, with no row padding.
            code = decode(new PlanarYUVLuminanceSource(turned, height, width, 0, 0, height, width, false));
        }
        // The code is handed to the main thread, where codes and the views are touched.
        if (code != null) { String found = code; runOnUiThread(() -> found(found)); }
    }

    private String decode(PlanarYUVLuminanceSource source) {
        try {
            // Uses the hints set in onCreate; any failure to find or read a code comes back as
            // null.
            return reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source))).getText();
        } catch (ReaderException none) {
            return null;
        } finally {
            // Runs after success and failure alike, so no decoder state carries into the next
            // attempt.
            reader.reset();
        }
    }

    private void found(String code) {
        // Frames decoded after finishing are dropped, and a repeated code changes nothing, not
        // even the status text.
        if (isFinishing() || !codes.add(code)) return;
        // Single mode returns as soon as the first code is read.
        if (!carton) { finishWith(null); return; }
        status.setText(AppText.format(language, "已扫描 %d 个", codes.size()));
    }

    private void finishWith(String error) {
        // Stops a second result from replacing the first, for example when a session failure
        // follows a camera error.
        if (isFinishing()) return;
        // The list may be empty when an error ends the scan.
        Intent result = new Intent().putStringArrayListExtra("codes", new ArrayList<>(codes));
        if (error != null) result.putExtra("error", error);
        // Errors are also returned as RESULT_OK, so the caller tells them apart by the error
        // extra.
        setResult(RESULT_OK, result);
        finish();
    }

    private void close() {
        // Clearing camera lets a later open() start again.
        if (camera != null) { camera.close(); camera = null; }
        if (frames != null) {
            // Closed on the frame thread, so a frame being copied there is finished first.
            ImageReader closing = frames; frames = null;
            if (thread != null) new Handler(thread.getLooper()).post(closing::close); else closing.close();
        }
        // quitSafely lets the posted reader close run before the thread's loop ends.
        if (thread != null) { thread.quitSafely(); thread = null; }
    }

    // The camera is held only while the activity is in front; the permission prompt pauses it too.
    @Override protected void onResume() { super.onResume(); open(); }
    /**
     * The camera is released before the activity completes its pause.
     */
    @Override protected void onPause() { close(); super.onPause(); }
}
