/*
 * Stand-in for ML Kit's Latin-script recognizer options; the tesseract-backed TextRecognizer stand-in
 * reads English text.
 */
package com.google.mlkit.vision.text.latin;

/**
 * This stub holds no settings, unlike ML Kit's options, whose builder can set an executor.
 */
public class TextRecognizerOptions {
    public static final TextRecognizerOptions DEFAULT_OPTIONS = new TextRecognizerOptions();
}
