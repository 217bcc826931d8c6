/*
 * Scans a frame for barcodes with ML Kit and reports the first one's raw bytes as a string under
 * "data", tagged Source.QrCode. An atomic flag allows one pending scan at a time. Frames that
 * arrive meanwhile, or lack a media image, go straight to the nothing-detected listener with a
 * null image. An empty or failed scan passes the converted image along so OCR can reuse it. The
 * ImageProxy is not closed here; the listener that receives it owns it.
 */
package com.ralronia.firebasemlscanner.processing;

import android.util.Log;

import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;

import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.common.InputImage;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * Implements custom analyzer based on ML Kit barcode scanning.
 */
public class QrCodeImageAnalyzer implements ImageAnalysis.Analyzer, RecognitionProcessor {
    private static String TAG = QrCodeImageAnalyzer.class.getSimpleName();
    /**
     * Set before a scan starts and cleared first in each result callback, before any listener
     * runs.
     */
    private final AtomicBoolean shouldThrottle = new AtomicBoolean(false);
    private final BarcodeScanner _detector = BarcodeScanning.getClient();
    private OnAnalyzerDetectedListener onDetectedListener;
    private OnNothingDetectedListener onNothingDetectedListener;

    @Override
    public void analyze(ImageProxy image) {
        if (shouldThrottle.get()) {
            OnNothingDetectedEvent(null, image);
            return;
        }
        shouldThrottle.set(true);

        if (image != null && image.getImage() != null) {
            InputImage inputImage = InputImage.fromMediaImage(image.getImage(), image.getImageInfo().getRotationDegrees());

            analyze(inputImage, image);
        } else {
            // No scan was started, so the flag is released right away.
            shouldThrottle.set(false);
            OnNothingDetectedEvent(null, image);
        }
    }

    private void analyze(InputImage image, ImageProxy imageProxy) {
        _detector.process(image)
                .addOnSuccessListener(barcodes -> {
                    shouldThrottle.set(false);

                    if (barcodes.isEmpty()) {
                        OnNothingDetectedEvent(image, imageProxy);
                        return;
                    }

                    // Only the first detected code is used.
                    String data = new String(barcodes.get(0).getRawBytes());
                    JSONObject obj = new JSONObject();
                    try {
                        obj.put("data", data);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    OnDetectedEvent(obj, imageProxy);
                })
                .addOnFailureListener(e -> {
                    shouldThrottle.set(false);
                    Log.w(TAG, "Text detection failed." + e);
                    OnNothingDetectedEvent(image, imageProxy);
                });
    }

    private void OnDetectedEvent(JSONObject data, ImageProxy imageProxy) {
        OnAnalyzerDetectedListener handler = onDetectedListener;
        if (handler != null) {
            handler.onDetected(Source.QrCode, data, imageProxy);
        }
    }

    @Override
    public void setDetectedEventListener(OnAnalyzerDetectedListener eventListener) {
        onDetectedListener = eventListener;
    }

    private void OnNothingDetectedEvent(InputImage image, ImageProxy imageProxy) {
        OnNothingDetectedListener handler = onNothingDetectedListener;
        if (handler != null) {
            handler.onNothingDetected(image, imageProxy);
        }
    }

    public void setNothingDetectedListener(OnNothingDetectedListener eventListener) {
        onNothingDetectedListener = eventListener;
    }
}
