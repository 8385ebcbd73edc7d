package gr.telvitia.digitaldelivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

public class ScanTest extends Screens {
    private static final String CAMERA = Manifest.permission.CAMERA;

    private void device(boolean camera, boolean granted) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, camera);
        if (granted) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA);
        profile(false, false); launch();
    }
    /** Runs the scanner that MainActivity started, shows it a frame holding a QR of the text, and returns its result. */
    private void scanner(String qr) throws Exception {
        Intent started = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals("Στόχευσε το QR του ψηφιακού δελτίου", started.getStringExtra("prompt"));
        Activity scanner = Robolectric.buildActivity(SafeCameraScanActivity.class, started).setup().get();
        Camera camera = ReflectionHelpers.getField(scanner, "camera");
        if (qr != null) {
            byte[] frame = new byte[640 * 480 * 3 / 2];
            Arrays.fill(frame, (byte) 128);
            BitMatrix code = new QRCodeWriter().encode(qr, BarcodeFormat.QR_CODE, 300, 300);
            for (int y = 0; y < 480; y++) for (int x = 0; x < 640; x++)
                frame[y * 640 + x] = (byte) (x >= 170 && x < 470 && y >= 90 && y < 390 && code.get(x - 170, y - 90) ? 16 : 235);
            shadowOf(camera).invokePreviewCallback(frame);
        }
        assertTrue(scanner.isFinishing());
        shadowOf(a).receiveResult(started, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        settle();
    }

    @Test public void scannedLinkOpensTheRoleScreen() throws Exception {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        device(true, true);
        click("Σάρωση δελτίου"); scanner(QR);
        assertTrue(texts().contains("Τι θέλεις να κάνεις;"));
        click("Αρχική"); click("Σάρωση δελτίου"); scanner("ΔΕΛΤΙΟ 42");
        assertTrue(alert().contains("Σάρωσε έγκυρο QR δελτίου"));
        assertFalse(texts().contains("Τι θέλεις να κάνεις;"));
    }

    @Test public void permissionIsAskedThenHelpedWhenDenied() throws Exception {
        device(true, false);
        click("Σάρωση δελτίου");
        assertEquals(CAMERA, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA);
        a.onRequestPermissionsResult(7002, new String[]{CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent started = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(SafeCameraScanActivity.class.getName(), started.getComponent().getClassName());
        shadowOf(a).receiveResult(started, Activity.RESULT_CANCELED, null);
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(CAMERA);
        click("Σάρωση δελτίου");
        a.onRequestPermissionsResult(7002, new String[]{CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(alert().startsWith("Ενεργοποίηση άδειας κάμερας"));
        ReflectionHelpers.setField(shadowOf(a), "lastRequestedPermission", null);
        click("Σάρωση δελτίου");
        assertTrue(alert().startsWith("Ενεργοποίηση άδειας κάμερας"));
        assertNull(shadowOf(a).getLastRequestedPermission());
    }

    @Test public void noCameraPointsToTheScannerOrLink() throws Exception {
        device(false, true);
        click("Σάρωση δελτίου");
        assertTrue(alert().contains("scanner Sunmi ή να εισαγάγεις τον σύνδεσμο QR"));
    }

    @Test public void cameraThatCannotOpenIsReported() throws Exception {
        device(true, true);
        click("Σάρωση δελτίου"); scanner(null);
        assertTrue(alert().contains("Δεν βρέθηκε πίσω κάμερα"));
    }
}
