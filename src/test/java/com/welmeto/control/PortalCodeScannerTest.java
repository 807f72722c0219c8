/*
 * Tests PortalCodeScanner without a camera by calling its frame method with synthetic grayscale
 * buffers. The frame helper draws a ZXing-encoded code in black on a white luminance buffer, and
 * can rotate it a quarter turn. feed hands that buffer over as a tightly packed image. Single mode
 * must finish with the first code read; carton mode must collect distinct codes until the tagged
 * done button is clicked. A denied camera permission must finish the scanner with an "error"
 * extra.
 */
package com.welmeto.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PortalCodeScannerTest {
    @Test
    public void singleModeReturnsTheFirstCodeRead() throws Exception {
        PortalCodeScanner scanner = open("single");
        // A 300×300 QR code centred in a 480×360 frame, so the code starts at left 90 and top 30.
        feed(scanner, 480, 360, frame(BarcodeFormat.QR_CODE, "SN-0001", 300, 300, 480, 360, false));
        ShadowActivity shadow = shadowOf(scanner);
        assertTrue(scanner.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals(Arrays.asList("SN-0001"), shadow.getResultIntent().getStringArrayListExtra("codes"));
    }

    @Test
    public void cartonModeGathersDistinctCodesUntilDone() throws Exception {
        PortalCodeScanner scanner = open("carton");
        feed(scanner, 480, 360, frame(BarcodeFormat.QR_CODE, "SN-0001", 300, 300, 480, 360, false));
        // new byte[] is all zeros, that is a black frame holding no code; it must neither add a
        // code nor end the scan.
        feed(scanner, 480, 360, new byte[480 * 360]);
        // A bar code held level lies across the portrait frame of a camera.
        feed(scanner, 360, 480, frame(BarcodeFormat.CODE_128, "SN-0002", 420, 120, 480, 360, true));
        // SN-0001 is read a second time and must not appear twice in the result.
        feed(scanner, 480, 360, frame(BarcodeFormat.QR_CODE, "SN-0001", 300, 300, 480, 360, false));
        assertFalse(scanner.isFinishing());
        // The done button is looked up by its tag; clicking it returns the codes in the order they
        // were first read.
        scanner.findViewById(android.R.id.content).findViewWithTag("scanner.done").performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        assertEquals(Arrays.asList("SN-0001", "SN-0002"),
                shadowOf(scanner).getResultIntent().getStringArrayListExtra("codes"));
    }

    @Test
    public void refusedCameraReturnsAnError() {
        PortalCodeScanner scanner = open("single");
        // setup() already made the scanner ask for the camera; the test answers that request with
        // a denial.
        ShadowActivity.PermissionsRequest request = shadowOf(scanner).getLastRequestedPermission();
        scanner.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(scanner.isFinishing());
        assertEquals("カメラの権限がありません", shadowOf(scanner).getResultIntent().getStringExtra("error"));
    }

    private static PortalCodeScanner open(String mode) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PortalCodeScanner.class).putExtra("mode", mode);
        // setup() runs the activity through create, start and resume, which is enough to trigger
        // the permission request.
        return Robolectric.buildActivity(PortalCodeScanner.class, intent).setup().get();
    }

    private static void feed(PortalCodeScanner scanner, int width, int height, byte[] luminance) {
        // The width is passed twice because rows are packed with no padding: each row takes
        // exactly width bytes.
        scanner.frame(luminance, width, width, height);
    }

    /** A white frame with the code drawn black in its middle, optionally turned a quarter clockwise. */
    private static byte[] frame(BarcodeFormat format, String text, int codeWidth, int codeHeight,
                                int width, int height, boolean turned) throws Exception {
        BitMatrix code = new MultiFormatWriter().encode(text, format, codeWidth, codeHeight);
        byte[] frame = new byte[width * height];
        Arrays.fill(frame, (byte) 255);
        // The code is centred; for example, a 420×120 CODE_128 in a 480×360 frame gives left 30
        // and top 120.
        int left = (width - code.getWidth()) / 2, top = (height - code.getHeight()) / 2;
        for (int y = 0; y < code.getHeight(); y++)
            for (int x = 0; x < code.getWidth(); x++)
                if (code.get(x, y)) frame[(top + y) * width + left + x] = 0;
        if (!turned) return frame;
        byte[] turnedFrame = new byte[width * height];
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++) turnedFrame[x * height + height - 1 - y] = frame[y * width + x];
        return turnedFrame;
    }
}
