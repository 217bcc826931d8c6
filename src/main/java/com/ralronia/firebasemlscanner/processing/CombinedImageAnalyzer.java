/*
 * Routes each camera frame first through QR scanning and, when no code is found, through text
 * recognition at roughly 750 ms intervals behind a throttle flag. Any result is forwarded as a
 * Source and JSON pair. The QR analyzer's callbacks decide the rest of a frame's path: a hit is
 * forwarded, a miss may start OCR, and the OCR callbacks forward the result or drop it. These
 * callbacks are where the frames' ImageProxy objects get closed, and CameraX delivers no new frame
 * until the current one is closed. The volatile running flag lets pause and resume, called from
 * another thread, stop delivery without stopping the camera.
 */
package com.ralronia.firebasemlscanner.processing;

import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;

import com.google.mlkit.vision.common.InputImage;

import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

// Only analyze for OCR about every 750 ms.
public class CombinedImageAnalyzer implements ImageAnalysis.Analyzer {
    private static String TAG = CombinedImageAnalyzer.class.getSimpleName();
    private volatile boolean _isRunning = true;
    /**
     * Starts at construction time, so the first OCR pass can run only 750 ms after the analyzer is
     * created.
     */
    private Date _lastOcrAnalyzed = new Date();
    private final QrCodeImageAnalyzer _qrAnalyzer;
    private final OcrImageAnalyzer _ocrAnalyzer;
    /**
     * Set when an OCR request starts and cleared by both OCR callbacks.
     */
    private final AtomicBoolean ocrThrottle = new AtomicBoolean(false);
    private OnDetectedListener onDetectedListener;
    public CombinedImageAnalyzer() {
        _qrAnalyzer = new QrCodeImageAnalyzer();
        // The QR result arrives asynchronously, so the running flag is checked again in case the
        // detector was paused in between.
        _qrAnalyzer.setDetectedEventListener((source, data, imageProxy) -> {
            if (!isRunning()) {
                imageProxy.close();
                return;
            }

            OnDetectedEvent(source, data);
            imageProxy.close();
        });
        _qrAnalyzer.setNothingDetectedListener((image, imageProxy) -> {
            // A null image means the QR analyzer skipped the frame, so OCR is not attempted and
            // the frame is just closed.
            if (image != null && isRunning()) {
                // Example: last OCR at 1000 ms and a miss at 1500 ms gives 1750 > 1500, so the
                // frame is closed; a miss at 1800 ms passes, moves the stamp to 1800 and runs OCR.
                if (_lastOcrAnalyzed.getTime() + 750 > new Date().getTime()) {
                    onOcrNothingDetected(imageProxy);
                    return;
                } else {
                    // The stamp moves forward even if analyzeOcr then finds a pass already flagged
                    // as pending.
                    _lastOcrAnalyzed = new Date();
                }

                analyzeOcr(image, imageProxy);
            } else {
                imageProxy.close();
            }
        });

        _ocrAnalyzer = new OcrImageAnalyzer();
        _ocrAnalyzer.setDetectedEventListener((source, data, imageProxy) -> {
            if (!isRunning()) {
                ocrThrottle.set(false);
                imageProxy.close();
                return;
            }

            OnDetectedEvent(source, data);
            ocrThrottle.set(false);
            imageProxy.close();
        });
        _ocrAnalyzer.setNothingDetectedListener((image, imageProxy) -> {
            onOcrNothingDetected(imageProxy);
        });
    }

    private void onOcrNothingDetected(ImageProxy imageProxy) {
        ocrThrottle.set(false);
        imageProxy.close();
    }

    @Override
    public void analyze(ImageProxy imageProxy) {
        // While paused, frames are closed at once so the preview keeps running with nothing
        // analyzed.
        if (!_isRunning) {
            imageProxy.close();
            return;
        }

        if (imageProxy != null && imageProxy.getImage() != null) {
            _qrAnalyzer.analyze(imageProxy);
        }
    }

    private void analyzeOcr(InputImage image, ImageProxy imageProxy) {
        // Only one OCR analysis at a time.
        if (ocrThrottle.get()) {
            return;
        }

        ocrThrottle.set(true);
        _ocrAnalyzer.analyze(image, imageProxy);
    }

    private void OnDetectedEvent(Source source, JSONObject data) {
        OnDetectedListener handler = onDetectedListener;
        if (handler != null) {
            handler.onDetected(source, data);
        }
    }

    public void setDetectedEventListener(OnDetectedListener eventListener) {
        onDetectedListener = eventListener;
    }

    /**
     * Allow pausing processing of detected values
     */
    public void pause() {
        _isRunning = false;
    }

    /**
     * Allow resuming processing of detected values
     */
    public void resume() {
        _isRunning = true;
    }

    public boolean isRunning() {
        return _isRunning;
    }
}
