/*
 * Stand-in for ML Kit's TextRecognition: its recognizer is a native Android library that cannot load
 * on a JVM; this one hands out the tesseract-backed TextRecognizer beside it.
 */
package com.google.mlkit.vision.text;

import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

public class TextRecognition {
    /**
     * This stub ignores the options argument.
     */
    public static TextRecognizer getClient(TextRecognizerOptions options) {
        return new TextRecognizer();
    }
}
