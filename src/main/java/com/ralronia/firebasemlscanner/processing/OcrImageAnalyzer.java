/*
 * Runs ML Kit's Latin text recognizer on a frame and turns the result into nested JSON of blocks,
 * lines and elements, each element holding its text. A result with at least one block goes to the
 * detected listener tagged Source.Ocr. An empty result or a recognizer failure goes to the
 * nothing-detected listener instead. The ImageProxy is passed along untouched, so closing it is
 * left to whichever listener receives it.
 */
package com.ralronia.firebasemlscanner.processing;

import android.util.Log;

import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;

import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * Implements custom analyzer based on ML Kit text recognition.
 */
public class OcrImageAnalyzer implements ImageAnalysis.Analyzer, RecognitionProcessor {
    private static String TAG = OcrImageAnalyzer.class.getSimpleName();
    /**
     * One recognizer client per analyzer, reused for every frame.
     */
    private final TextRecognizer _detector = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS);
    private OnAnalyzerDetectedListener onDetectedListener;
    private OnNothingDetectedListener onNothingDetectedListener;

    @Override
    public void analyze(ImageProxy image) {
        // Frames without a media image are skipped without any callback.
        if (image != null && image.getImage() != null) {
            // Passing the frame's rotation lets the recognizer read the text upright.
            InputImage inputImage = InputImage.fromMediaImage(image.getImage(), image.getImageInfo().getRotationDegrees());

            analyze(inputImage, image);
        }
    }

    /**
     * CombinedImageAnalyzer calls this directly with the InputImage already built for QR scanning,
     * so a frame is converted only once.
     */
    public void analyze(InputImage image, ImageProxy imageProxy) {
        // process returns at once; one of the two listeners later finishes the frame.
        _detector.process(image)
                .addOnSuccessListener(results -> onSuccess(image, results, imageProxy))
                .addOnFailureListener(e -> {
                    Log.w(TAG, "Text detection failed." + e);
                    OnNothingDetectedEvent(image, imageProxy);
                });
    }

    protected void onSuccess(InputImage image, Text results, ImageProxy imageProxy) {
        // Example: one block with one line reading PAY 10 yields
        // {"blocks":[{"lines":[{"elements":[{"text":"PAY"},{"text":"10"}]}]}]}.
        JSONObject obj = new JSONObject();
        JSONArray blocks = new JSONArray();
        try {
            // Each array is attached before it is filled; the object keeps the array itself, so
            // later puts still show in the output.
            obj.put("blocks", blocks);

            List<Text.TextBlock> tBlocks = results.getTextBlocks();
            for (int i = 0; i < tBlocks.size(); i++) {
                JSONObject block = new JSONObject();
                blocks.put(block);

                JSONArray lines = new JSONArray();
                block.put("lines", lines);

                List<Text.Line> tLines = tBlocks.get(i).getLines();
                for (int j = 0; j < tLines.size(); j++) {
                    JSONObject line = new JSONObject();
                    lines.put(line);

                    JSONArray elements = new JSONArray();
                    line.put("elements", elements);

                    List<Text.Element> tElements = tLines.get(j).getElements();
                    for (int k = 0; k < tElements.size(); k++) {
                        JSONObject elem = new JSONObject();
                        elements.put(elem);

                        elem.put("text", tElements.get(k).getText());
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // No blocks means no text was found, which is reported as a miss rather than as an empty
        // detection.
        if (blocks.length() == 0) {
            OnNothingDetectedEvent(image, imageProxy);
        } else {
            OnDetectedEvent(obj, imageProxy);
        }
    }

    private void OnDetectedEvent(JSONObject data, ImageProxy imageProxy) {
        OnAnalyzerDetectedListener handler = onDetectedListener;
        if (handler != null) {
            handler.onDetected(Source.Ocr, data, imageProxy);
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
