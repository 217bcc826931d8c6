package com.ralronia.firebasemlscanner.processing;

import androidx.camera.core.ImageProxy;

import org.json.JSONObject;

/**
 * The receiver owns imageProxy and must close it; the analyzers never do.
 */
public interface OnAnalyzerDetectedListener {
    /**
     *
     * @param source Analyzer that is responsible for this value
     * @param data Detected Value
     * @param imageProxy Frame the value was detected in
     */
    void onDetected(Source source, JSONObject data, ImageProxy imageProxy);
}
