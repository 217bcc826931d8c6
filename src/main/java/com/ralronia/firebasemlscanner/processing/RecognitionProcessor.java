/*
 * Common way to register a result listener on either analyzer.
 */
package com.ralronia.firebasemlscanner.processing;

public interface RecognitionProcessor {
    void setDetectedEventListener(OnAnalyzerDetectedListener eventListener);
}
