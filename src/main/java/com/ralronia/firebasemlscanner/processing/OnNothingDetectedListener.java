/*
 * Callback for frames where an analyzer found nothing; image may be null.
 */
package com.ralronia.firebasemlscanner.processing;

import androidx.camera.core.ImageProxy;

import com.google.mlkit.vision.common.InputImage;

public interface OnNothingDetectedListener {
    void onNothingDetected(InputImage image, ImageProxy imageProxy);
}
