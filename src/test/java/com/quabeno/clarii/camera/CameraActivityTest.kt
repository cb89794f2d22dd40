/*
 * Runs CameraActivity under Robolectric's camera shadow and feeds it preview frames by hand. A
 * blank frame leaves the activity running. A frame holding a QR code finishes it with RESULT_OK
 * and the decoded text in the "result" extra, and pausing then releases the camera. Back finishes
 * with RESULT_CANCELED.
 */
package com.quabeno.clarii.camera

import android.app.Activity
import android.hardware.Camera
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@Suppress("DEPRECATION")
@RunWith(RobolectricTestRunner::class)
class CameraActivityTest {
    /**
     * The activity keeps its camera in a private field, read here by reflection.
     */
    private fun cameraOf(activity: CameraActivity) =
        CameraActivity::class.java.getDeclaredField("camera").apply { isAccessible = true }.get(activity) as Camera

    /** A preview frame (NV21: luminance plane, then chroma) showing text as a QR code, or blank. */
    private fun frame(camera: Camera, text: String?): ByteArray {
        val size = camera.parameters.previewSize
        // NV21 holds width × height luminance bytes plus half as many chroma bytes; -1 is 0xFF,
        // full brightness, so an untouched frame is white.
        val bytes = ByteArray(size.width * size.height * 3 / 2) { -1 }
        if (text != null) {
            // A square code as tall as the frame, drawn from the top-left corner into the
            // luminance plane only.
            val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.height, size.height)
            for (y in 0 until matrix.height) for (x in 0 until matrix.width) {
                // Row y starts at y × width; dark modules become 0, black.
                if (matrix[x, y]) bytes[y * size.width + x] = 0
            }
        }
        return bytes
    }

    @Test
    fun frameWithQrCodeFinishesWithIt() {
        val controller = Robolectric.buildActivity(CameraActivity::class.java).setup()
        val activity = controller.get()
        val camera = cameraOf(activity)
        assertTrue(shadowOf(camera).isPreviewing)

        shadowOf(camera).invokePreviewCallback(frame(camera, null))
        assertFalse(activity.isFinishing)

        shadowOf(camera).invokePreviewCallback(frame(camera, "REDEEM-42"))
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals("REDEEM-42", shadowOf(activity).resultIntent.getStringExtra("result"))
        // Pausing the finished activity is what releases the camera.
        controller.pause()
        assertTrue(shadowOf(camera).isReleased)
    }

    @Test
    fun backFinishesCancelled() {
        val activity = Robolectric.buildActivity(CameraActivity::class.java).setup().get()
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
    }
}
