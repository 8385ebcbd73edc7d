package gr.telvitia.digitaldelivery;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

/**
 * Shows the back camera's preview with the prompt over it and returns the first QR code read as
 * SCAN_RESULT. A camera that can't be opened or fails ends the scan with SCAN_ERROR instead of a
 * crash; Back cancels with no error.
 */
public final class SafeCameraScanActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private Camera camera;
    private Camera.Size size;
    private SurfaceView preview;
    private boolean surfaceReady;
    private final QRCodeReader reader = new QRCodeReader();

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        FrameLayout root = new FrameLayout(this);
        preview = new SurfaceView(this);
        root.addView(preview);
        TextView prompt = new TextView(this);
        prompt.setText(getIntent().getStringExtra("prompt"));
        prompt.setTextSize(18); prompt.setTextColor(Color.WHITE); prompt.setBackgroundColor(Color.argb(150, 0, 0, 0));
        prompt.setPadding(32, 32, 32, 32); prompt.setGravity(Gravity.CENTER);
        root.addView(prompt, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));
        setContentView(root);
        preview.getHolder().addCallback(this);
    }

    @Override protected void onResume() {
        super.onResume();
        try {
            int back = -1; Camera.CameraInfo info = new Camera.CameraInfo();
            for (int i = 0; i < Camera.getNumberOfCameras() && back < 0; i++) {
                Camera.getCameraInfo(i, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) back = i;
            }
            if (back < 0) { fail("Δεν βρέθηκε πίσω κάμερα στη συσκευή."); return; }
            camera = Camera.open(back);
            size = camera.getParameters().getPreviewSize();
            camera.setErrorCallback((error, c) -> fail("Η κάμερα σταμάτησε να λειτουργεί (" + error + ")."));
            camera.setPreviewCallback(this);
            if (surfaceReady) startPreview(preview.getHolder());
        } catch (RuntimeException e) {
            fail("Δεν άνοιξε η κάμερα. Έκλεισε άλλες εφαρμογές που τη χρησιμοποιούν ή εισήγαγε τον σύνδεσμο QR.");
        }
    }

    @Override protected void onPause() { release(); super.onPause(); }

    private void release() {
        if (camera == null) return;
        camera.setPreviewCallback(null); camera.stopPreview(); camera.release(); camera = null;
    }

    private void startPreview(SurfaceHolder holder) {
        try { camera.setPreviewDisplay(holder); camera.startPreview(); }
        catch (Exception e) { fail("Δεν ξεκίνησε η προεπισκόπηση της κάμερας."); }
    }

    private void fail(String message) {
        release();
        setResult(RESULT_CANCELED, new Intent().putExtra("SCAN_ERROR", message));
        finish();
    }

    @Override public void onPreviewFrame(byte[] data, Camera c) {
        if (camera == null || isFinishing()) return;
        try {
            String text = reader.decode(new BinaryBitmap(new HybridBinarizer(new PlanarYUVLuminanceSource(data,
                    size.width, size.height, 0, 0, size.width, size.height, false)))).getText();
            release();
            setResult(RESULT_OK, new Intent().putExtra("SCAN_RESULT", text));
            finish();
        } catch (ReaderException | IllegalArgumentException e) {
            // No readable code in this frame; the next one is tried.
        } finally { reader.reset(); }
    }

    @Override public void onBackPressed() { setResult(RESULT_CANCELED); finish(); }

    @Override public void surfaceCreated(SurfaceHolder holder) { surfaceReady = true; if (camera != null) startPreview(holder); }
    @Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}
    @Override public void surfaceDestroyed(SurfaceHolder holder) { surfaceReady = false; if (camera != null) camera.stopPreview(); }
}
