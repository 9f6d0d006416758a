/*
 * Opens the camera once the preview surface exists, feeds every preview frame to one QRCodeReader,
 * and on the first decode sets RESULT_OK and finishes. The camera field is the only shared state.
 * releaseCamera clears it and is called on success, on a failed open, on pause and when the
 * surface goes, so any of these may come first.
 */
package com.talvalia.agenthub;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.appcompat.app.AppCompatActivity;

import com.example.agenthub.R;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

// Shows the camera's preview and decodes its frames until one holds a QR code, whose text is
// returned in the extra "qr_uri". Back finishes without a result.
public class QrScannerActivity extends AppCompatActivity
    implements SurfaceHolder.Callback, Camera.PreviewCallback {

  private final QRCodeReader reader = new QRCodeReader();
  /**
   * Null whenever no camera is held, which makes a second releaseCamera call do nothing.
   */
  private Camera camera;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_qr_scanner);
    ((SurfaceView) findViewById(R.id.preview)).getHolder().addCallback(this);
  }

  @Override
  public void surfaceCreated(SurfaceHolder holder) {
    try {
      // Camera.open() gives null on a device with no back-facing camera, and the call below then
      // throws into the catch.
      camera = Camera.open();
      camera.setPreviewDisplay(holder);
      camera.setPreviewCallback(this);
      camera.startPreview();
    } catch (Exception e) {
      // No result is set on this path, so the caller gets RESULT_CANCELED.
      releaseCamera();
      finish();
    }
  }

  @Override
  public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}

  @Override
  public void surfaceDestroyed(SurfaceHolder holder) {
    releaseCamera();
  }

  // Preview frames are NV21, whose first width * height bytes are the luminance plane.
  @Override
  public void onPreviewFrame(byte[] data, Camera frameCamera) {
    Camera.Size size = frameCamera.getParameters().getPreviewSize();
    try {
      String text = reader.decode(new BinaryBitmap(new HybridBinarizer(new PlanarYUVLuminanceSource(
          data, size.width, size.height, 0, 0, size.width, size.height, false)))).getText();
      setResult(RESULT_OK, new Intent().putExtra("qr_uri", text));
      releaseCamera();
      finish();
    } catch (ReaderException notFound) {
      // No code in this frame; the next one is tried.
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    releaseCamera();
  }

  private void releaseCamera() {
    if (camera != null) {
      // The callback is cleared first so no frame reaches onPreviewFrame after the camera is
      // released.
      camera.setPreviewCallback(null);
      camera.stopPreview();
      camera.release();
      camera = null;
    }
  }
}
