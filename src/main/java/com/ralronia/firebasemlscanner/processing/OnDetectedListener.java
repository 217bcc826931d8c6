package com.ralronia.firebasemlscanner.processing;

import org.json.JSONObject;

/**
 * App-facing callback; CombinedImageAnalyzer closes the frame after this returns.
 */
public interface OnDetectedListener {
    /**
     *
     * @param source Analyzer that is responsible for this value
     * @param data Detected Value
     */
    void onDetected(Source source, JSONObject data);
}
