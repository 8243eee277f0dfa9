/*
 * Scans QR codes from the camera: the camera is opened in onResume and released in onPause, and
 * the preview starts when both the camera and the surface exist, whichever of onResume or
 * surfaceCreated comes second. Each preview frame is cropped to its centre and given to
 * QRCodeReader; the first decode sets RESULT_OK with the text and finishes, and frames without a
 * code are ignored.
 */
package com.welredor.qp;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.welredor.facility.Debug;

import java.io.IOException;

/**
 * Decodes QR codes in the camera preview, inside the SCAN_WIDTH x SCAN_HEIGHT centre of each frame.
 * The first code found is returned as SCAN_RESULT; back returns RESULT_CANCELED.
 */
public class ScanCodeActivity extends Activity implements Camera.PreviewCallback, SurfaceHolder.Callback {

    // package-private so that tests can hand frames to it
    Camera mCamera;
    private Camera.Size mPreviewSize;
    private SurfaceHolder mHolder;
    private boolean mHasSurface;
    private int mScanWidth;
    private int mScanHeight;
    private final QRCodeReader mReader = new QRCodeReader();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scan_code);
        // without a size the whole frame is scanned
        mScanWidth = getIntent().getIntExtra("SCAN_WIDTH", Integer.MAX_VALUE);
        mScanHeight = getIntent().getIntExtra("SCAN_HEIGHT", Integer.MAX_VALUE);
        mHolder = ((SurfaceView) findViewById(R.id.scan_preview)).getHolder();
        mHolder.addCallback(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Camera.open takes the first back-facing camera and throws a RuntimeException when it
        // cannot be opened.
        mCamera = Camera.open();
        mPreviewSize = mCamera.getParameters().getPreviewSize();
        mCamera.setPreviewCallback(this);
        // When the surface comes later, surfaceCreated starts the preview instead.
        if (mHasSurface) {
            startPreview();
        }
    }

    @Override
    protected void onPause() {
        // The callback is cleared before release so no frame is delivered for a released camera.
        mCamera.setPreviewCallback(null);
        mCamera.stopPreview();
        mCamera.release();
        mCamera = null;
        super.onPause();
    }

    public void surfaceCreated(SurfaceHolder holder) {
        mHasSurface = true;
        if (mCamera != null) {
            startPreview();
        }
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        mHasSurface = false;
    }

    private void startPreview() {
        try {
            mCamera.setPreviewDisplay(mHolder);
            mCamera.startPreview();
        } catch (IOException e) {
            Debug.DebugLog("ScanCodeActivity preview failed " + e);
        }
    }

    public void onPreviewFrame(byte[] data, Camera camera) {
        // The crop is capped at the frame size and centred: a 640x480 preview with a 300x300 scan
        // area starts at left 170 and top 90, and the default MAX_VALUE sizes give the whole frame
        // at 0, 0.
        int width = Math.min(mScanWidth, mPreviewSize.width);
        int height = Math.min(mScanHeight, mPreviewSize.height);
        // Reads the luminance plane at the start of the frame data; false means the image is not
        // mirrored.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, mPreviewSize.width, mPreviewSize.height,
                (mPreviewSize.width - width) / 2, (mPreviewSize.height - height) / 2, width, height, false);
        try {
            Result result = mReader.decode(new BinaryBitmap(new HybridBinarizer(source)));
            Intent intent = new Intent();
            intent.putExtra("SCAN_RESULT", result.getText());
            setResult(RESULT_OK, intent);
            finish();
        } catch (ReaderException e) {
            // no code in this frame
        } finally {
            // Reset after every frame, decoded or not, so the reader carries no state into the
            // next frame.
            mReader.reset();
        }
    }
}
