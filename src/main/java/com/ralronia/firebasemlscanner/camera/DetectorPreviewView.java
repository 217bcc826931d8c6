/*
 * Wraps a CameraX PreviewView that shows the back camera and feeds each frame to a
 * CombinedImageAnalyzer, whose QR and OCR results are passed on to a single listener. startPreview
 * creates a single-thread executor for analysis. Once the view's queue runs, it obtains the camera
 * provider and binds preview plus analysis to the lifecycle owner on the main thread. The detector
 * can be paused and resumed without touching the preview, and results that arrive while paused are
 * dropped both here and in the analyzer. Tap-to-focus is wired only after a successful bind,
 * because it needs the bound Camera.
 */
package com.ralronia.firebasemlscanner.camera;

import android.content.Context;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewGroup;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.DisplayOrientedMeteringPointFactory;
import androidx.camera.core.FocusMeteringAction;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.MeteringPoint;
import androidx.camera.core.MeteringPointFactory;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.ListenableFuture;
import com.ralronia.firebasemlscanner.processing.CombinedImageAnalyzer;
import com.ralronia.firebasemlscanner.processing.OnDetectedListener;
import com.ralronia.firebasemlscanner.processing.Source;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class DetectorPreviewView {
    private static String TAG = DetectorPreviewView.class.getSimpleName();
    private static final double RATIO_4_3_VALUE = 4.0 / 3.0;
    private static final double RATIO_16_9_VALUE = 16.0 / 9.0;
    private LifecycleOwner _lifecycleOwner;
    private Context _ctx;
    private PreviewView _previewView;
    private ExecutorService _cameraExecutor;
    /**
     * Null until the provider future completes in startCamera; stopPreview unbinds only once it
     * has been set.
     */
    private ProcessCameraProvider _cameraProvider = null;
    /**
     * Set by a successful bind; performTapToFocus only logs while it is null.
     */
    private Camera _camera;
    /**
     * Created once in the constructor and reused across start and stop cycles, so a paused
     * detector stays paused after a restart.
     */
    private CombinedImageAnalyzer _imageAnalyzer;
    private OnDetectedListener onDetectedListener;

    public DetectorPreviewView(Context context, LifecycleOwner lifecycleOwner) {
        _ctx = context;
        _lifecycleOwner = lifecycleOwner;
        _previewView = new PreviewView(_ctx);
        // COMPATIBLE makes PreviewView draw through a TextureView instead of a SurfaceView.
        _previewView.setImplementationMode(PreviewView.ImplementationMode.COMPATIBLE);

        _imageAnalyzer = new CombinedImageAnalyzer();
        // Results are produced asynchronously and may land after pauseDetector, so the running
        // flag is checked again before forwarding.
        _imageAnalyzer.setDetectedEventListener((source, data) -> {
            if (!isDetectorRunning()) {
                return;
            }
            OnDetectedEvent(source, data);
        });
    }

    public void startPreview() {
        // A fresh executor per start, because stopPreview shuts the previous one down and a
        // shut-down executor cannot take new work; frame analysis runs on this one thread.
        _cameraExecutor = Executors.newSingleThreadExecutor();

        // Posting defers the camera start until the view's message queue runs it, which happens
        // once the view is attached.
        _previewView.post(() -> {
            startCamera();
        });
    }

    public void stopPreview() {
        _cameraExecutor.shutdown();
        if (_cameraProvider != null) {
            _cameraProvider.unbindAll();
        }
    }

    public boolean isRunning() {
        // False before the first startPreview and after stopPreview.
        return _cameraExecutor != null && !_cameraExecutor.isShutdown();
    }

    /*
     * Allow pausing processing of detected values without interrupting the preview.
     */
    public void pauseDetector() {
        _imageAnalyzer.pause();
    }

    public void startDetector() {
        _imageAnalyzer.resume();
    }

    public boolean isDetectorRunning() {
        return _imageAnalyzer.isRunning();
    }

    private void startCamera() {
        final ListenableFuture<ProcessCameraProvider> cameraProviderFuture = ProcessCameraProvider.getInstance(_ctx);
        // The listener runs on the main executor, which bindToLifecycle requires.
        cameraProviderFuture.addListener(() -> {
            try {
                _cameraProvider = cameraProviderFuture.get();
            } catch (ExecutionException | InterruptedException e) {
                e.printStackTrace();
            }

            Preview preview = new Preview.Builder()
                    .build();
            preview.setSurfaceProvider(_previewView.getSurfaceProvider());

            ImageAnalysis imageAnalysis = new ImageAnalysis.Builder()
                    .setImageQueueDepth(0)
                    .build();
            // A single-thread executor means the combined analyzer's analyze method is never
            // entered concurrently.
            imageAnalysis.setAnalyzer(_cameraExecutor, _imageAnalyzer);

            try {
                // Must unbind the use-cases before rebinding them.
                _cameraProvider.unbindAll();

                CameraSelector cameraSelector = new CameraSelector.Builder()
                        .requireLensFacing(CameraSelector.LENS_FACING_BACK)
                        .build();
                _camera = _cameraProvider.bindToLifecycle(
                        _lifecycleOwner, cameraSelector, preview, imageAnalysis);

                // Wired only here because tap handling needs the Camera just returned by the bind.
                setUpTapToFocus();
            } catch (Exception exc) {
                Log.e(TAG, "Use case binding failed", exc);
            }
        }, ContextCompat.getMainExecutor(_ctx));
    }

    // Tap-to-focus.
    private void setUpTapToFocus() {
        _previewView.setOnTouchListener((v, event) -> {
            // Only the initial touch triggers focus; returning false for other actions leaves move
            // and up events to other handlers.
            if (event.getAction() != MotionEvent.ACTION_DOWN) {
                return false;
            }
            performTapToFocus(event.getX(), event.getY());
            return true;
        });
    }

    public void performTapToFocus(float x, float y) {
        if (_camera != null) {
            // The factory maps view coordinates to normalized sensor coordinates using the display
            // rotation and the view's current size, so a tap at the view centre meters the centre
            // of the visible frame.
            MeteringPointFactory factory = new DisplayOrientedMeteringPointFactory(_previewView.getDisplay(), _camera.getCameraInfo(), getView().getWidth(), getView().getHeight());
            MeteringPoint autoFocusPoint = factory.createPoint(x, y);
            FocusMeteringAction action = new FocusMeteringAction
                    .Builder(autoFocusPoint)
                    .build();

            // With the builder defaults the point is used for focus, exposure and white balance
            // together.
            _camera.getCameraControl().startFocusAndMetering(action);
        } else {
            Log.d(TAG, "_camera == null, returning");
        }
    }

    /**
     * Callers add this view to their layout; the bound preview draws into it.
     */
    public ViewGroup getView() {
        return _previewView;
    }

    public void setDetectedEventListener(OnDetectedListener eventListener) {
        onDetectedListener = eventListener;
    }

    private void OnDetectedEvent(Source source, JSONObject data) {
        // Reading the field into a local ensures the call uses the same listener that passed the
        // null check.
        OnDetectedListener handler = onDetectedListener;
        if (handler != null) {
            handler.onDetected(source, data);
        }
    }
}
