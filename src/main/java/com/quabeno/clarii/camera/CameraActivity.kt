/*
 * Runs a camera preview for QR scanning. onResume opens the camera and starts the preview, and the
 * surface callbacks attach the display whichever of the two comes first. Every preview frame is
 * decoded until one holds a code, which ends the activity, and onPause gives the camera back.
 */
package com.quabeno.clarii.camera

import android.content.Intent
import android.hardware.Camera
import android.os.Bundle
import android.view.SurfaceHolder
import androidx.activity.ComponentActivity
import androidx.databinding.DataBindingUtil
import com.google.zxing.BinaryBitmap
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.quabeno.clarii.R
import databinding.ActivityCameraBinding
import databinding.FragmentCameraBinding

/**
 * The QR-code scanner: shows the camera's preview and decodes its frames; the first code found is
 * returned as the extra "result" with RESULT_OK. Back leaves with RESULT_CANCELED.
 */
@Suppress("DEPRECATION")
class CameraActivity : ComponentActivity(), SurfaceHolder.Callback, Camera.PreviewCallback {
    private lateinit var binding: ActivityCameraBinding
    private lateinit var preview: FragmentCameraBinding
    /**
     * Non-null only between onResume and onPause.
     */
    private var camera: Camera? = null
    private val reader = QRCodeReader()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = DataBindingUtil.setContentView(this, R.layout.activity_camera)
        preview = FragmentCameraBinding.inflate(layoutInflater)
        binding.cameraContainer.addView(preview.root)
        preview.viewFinder.holder.addCallback(this)
    }

    override fun onResume() {
        super.onResume()
        // Camera.open gives null when the device has no back-facing camera; the field then stays
        // null and no frames arrive.
        camera = Camera.open()?.apply {
            setPreviewCallback(this@CameraActivity)
            // If the surface is not ready yet, surfaceCreated attaches it later.
            if (preview.viewFinder.holder.surface?.isValid == true) setPreviewDisplay(preview.viewFinder.holder)
            startPreview()
        }
    }

    override fun onPause() {
        super.onPause()
        camera?.apply {
            // The preview callback is cleared before release, so no frame reaches onPreviewFrame
            // for a released camera.
            setPreviewCallback(null)
            stopPreview()
            release()
        }
        camera = null
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        camera?.setPreviewDisplay(holder)
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

    override fun surfaceDestroyed(holder: SurfaceHolder) {}

    override fun onPreviewFrame(data: ByteArray, camera: Camera) {
        val size = camera.parameters.previewSize
        // Preview frames are NV21 by default. Their first width*height bytes are the luminance
        // plane, which this source reads over the whole frame, unmirrored.
        val source = PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false)
        try {
            val text = reader.decode(BinaryBitmap(HybridBinarizer(source))).text
            setResult(RESULT_OK, Intent().putExtra("result", text))
            finish()
        } catch (e: ReaderException) {
            // no code in this frame: wait for the next one
        }
    }
}
