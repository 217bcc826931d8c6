/*
 * Robolectric tests that run MainActivity with CameraX's real provider against a back camera
 * registered on Robolectric's shadow CameraManager. They check five things: the camera opens once
 * permission is held; a frame given to the view's analyzer reaches the result text; pausing and
 * restarting detection keep the camera open; a tap starts focusing; and stopping or destroying the
 * activity unbinds the camera. ProcessCameraProvider is a process-wide singleton, so every test
 * shuts it down afterwards and the next test gets a fresh one. Camera state changes on CameraX's
 * threads, so the tests poll it through idleUntil. StartApp reuses addBackCamera,
 * startWithCameraOpen and cameraState.
 */
package com.ralronia.qrzahlteilscanner;

import static com.ralronia.firebasemlscanner.processing.CombinedImageAnalyzerTest.idleUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.os.SystemClock;
import android.util.Size;
import android.view.MotionEvent;

import androidx.camera.core.CameraInfo;
import androidx.camera.core.CameraState;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.camera.lifecycle.ProcessCameraProvider;

import com.ralronia.firebasemlscanner.camera.DetectorPreviewView;
import com.ralronia.firebasemlscanner.processing.CombinedImageAnalyzerTest;

import java.lang.reflect.Field;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        addBackCamera();
    }

    /** One back camera, with what CameraX asks of it. */
    static void addBackCamera() {
        // A 320x240 size is offered both as PRIVATE, for the preview surface, and as YUV_420_888,
        // for image analysis, and the active array has the same size. One metering region each for
        // AF, AE and AWB lets CameraX accept focus-and-metering actions.
        CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics characteristics = shadowOf(back);
        characteristics.set(CameraCharacteristics.LENS_FACING, CameraMetadata.LENS_FACING_BACK);
        characteristics.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL,
                CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED);
        characteristics.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        characteristics.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
                StreamConfigurationMapBuilder.newBuilder()
                        .addOutputSize(ImageFormat.PRIVATE, new Size(320, 240))
                        .addOutputSize(ImageFormat.YUV_420_888, new Size(320, 240)).build());
        characteristics.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 320, 240));
        characteristics.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AF, 1);
        characteristics.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AE, 1);
        characteristics.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AWB, 1);
        // With this single camera registered, cameraState's get(0) always refers to it.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(CameraManager.class)).addCamera("0", back);
    }

    @After
    public void shutDownCameraX() throws Exception {
        // Waiting on the shutdown future makes sure the old provider is gone before the next test
        // calls getInstance.
        ProcessCameraProvider.shutdown().get();
    }

    @Test
    public void showsPreviewOfBoundBackCameraAndLatestResult() throws Exception {
        MainActivity activity = startWithCameraOpen();
        // The preview view being attached to the window shows that the activity placed it in its
        // content.
        assertTrue(activity.detector.getView().isAttachedToWindow());

        // The camera's frames go to the analyzer that the view made.
        Field analyzer = DetectorPreviewView.class.getDeclaredField("_imageAnalyzer");
        analyzer.setAccessible(true);
        ImageProxy frame = CombinedImageAnalyzerTest.frame(CombinedImageAnalyzerTest.qrCode(), 0);
        ((ImageAnalysis.Analyzer) analyzer.get(activity.detector)).analyze(frame);
        // MainActivity's listener joins source and data with a colon and a space, so this is the
        // QR code's JSON as the overlay shows it.
        String shown = "QrCode: " + new JSONObject().put("data", CombinedImageAnalyzerTest.SLIP);
        assertTrue(idleUntil(() -> activity.result.getText().toString().equals(shown)));
    }

    @Test
    public void asksForCameraAndStartsOnlyOnceGranted() throws Exception {
        // No permission is granted here, so onCreate launches the permission request and does not
        // start the preview.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.CAMERA}, request.requestedPermissions);
        assertFalse(activity.detector.isRunning());
        // The tap goes unhandled here, while tapOnPreviewFocusesBoundCamera expects true, so touch
        // handling depends on a started preview.
        assertFalse(tap(activity));

        // Granting in the shadow application first makes later permission checks agree. The result
        // is then delivered by hand, and ComponentActivity routes it to the launcher callback that
        // starts the preview.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(idleUntil(() -> cameraState() == CameraState.Type.OPEN));
        // destroy runs onDestroy, which stops the running preview, so isRunning turns false.
        controller.destroy();
        assertFalse(activity.detector.isRunning());
    }

    @Test
    public void pausesAndResumesDetectionWithCameraOpen() throws Exception {
        MainActivity activity = startWithCameraOpen();
        activity.detector.pauseDetector();
        assertFalse(activity.detector.isDetectorRunning());
        activity.detector.startDetector();
        assertTrue(activity.detector.isDetectorRunning());
        // Unlike stopPreview, pausing and restarting detection must leave the bound camera open.
        assertEquals(CameraState.Type.OPEN, cameraState());
    }

    @Test
    public void tapOnPreviewFocusesBoundCamera() throws Exception {
        MainActivity activity = startWithCameraOpen();
        assertTrue(tap(activity));
        // CameraX's focus-and-metering control starts auto focus with a capture request.
        assertTrue(idleUntil(() -> ShadowLog.getLogsForTag("Camera2CameraImpl").stream()
                .anyMatch(log -> log.msg.contains("Issue capture request"))));
    }

    @Test
    public void stopPreviewUnbindsCameraAndStopsAnalysis() throws Exception {
        MainActivity activity = startWithCameraOpen();
        activity.detector.stopPreview();
        assertFalse(activity.detector.isRunning());
        // isRunning changes as soon as stopPreview returns, but the camera closes on CameraX's
        // threads, so its state is polled.
        assertTrue(idleUntil(() -> cameraState() == CameraState.Type.CLOSED));
    }

    static MainActivity startWithCameraOpen() throws InterruptedException {
        // Granting before setup makes onCreate start the preview directly, without asking for
        // permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // The camera opens on CameraX's threads, so the main looper is run until its state reports
        // OPEN; otherwise the test fails here.
        assertTrue(idleUntil(() -> cameraState() == CameraState.Type.OPEN));
        return activity;
    }

    private static boolean tap(MainActivity activity) {
        // Equal down and event times make a single ACTION_DOWN at view point (100, 100). The
        // result is whether the view consumed it.
        long now = SystemClock.uptimeMillis();
        return activity.detector.getView().dispatchTouchEvent(
                MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
    }

    static CameraState.Type cameraState() {
        try {
            // get blocks until the provider is ready; the list holds the one camera from
            // addBackCamera.
            List<CameraInfo> cameras = ProcessCameraProvider.getInstance(RuntimeEnvironment.getApplication()).get().getAvailableCameraInfos();
            CameraState state = cameras.get(0).getCameraState().getValue();
            // The state can be null before CameraX has posted one, and polling callers treat that
            // as not yet open or closed.
            return state == null ? null : state.getType();
        } catch (Exception e) {
            // Checked exceptions are rethrown as AssertionError, so callers such as idleUntil
            // conditions need no try block.
            throw new AssertionError(e);
        }
    }
}
